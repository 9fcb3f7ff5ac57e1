/*
 * Base for video chips that fill a pixel buffer at a running position, hand it to a VideoSignal at
 * each vertical sync and refresh an attached VDU. Palettes come either from asset files listed at
 * construction, chosen through a combo box whose choice waits in paletteChange until updatePalette
 * applies it, or from a by-name cache filled through PaletteManager. paintScreen ends a frame, and
 * its frameDetected flag lets the computer step exactly to the next frame. A VDU must be connected
 * before frames are painted or debug pixels are drawn, and frames() turns the frame counter into a
 * rate string.
 */
package pcb;

import config.SnapshotModule;

import gameloop.Scheduler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;

import ui.video.Palette;
import ui.video.PaletteManager;
import ui.video.ScreenComponent;
import ui.video.VDU;
import ui.video.VideoSignal;

public abstract class GPU extends SnapshotModule {
    /**
     * Cache of palettes created on demand by getPalette, keyed by name and separate from the
     * palettes array.
     */
    private final Map<String, Palette> palette = new HashMap<>();
    public final ScreenComponent screenComponent = new ScreenComponent();
    /**
     * Set by paintScreen and cleared by detectFrame, so each frame end is reported once.
     */
    boolean frameDetected;
    public Palette[] palettes;
    protected Palette currentPalette;
    public VDU vdu;
    protected final VideoSignal videoSignal;
    public int pos;
    protected int[] pixels;
    public boolean displayThisFrame;
    protected int sx;
    protected int displayWidth;
    protected int sy;
    protected int displayHeight;
    /**
     * Frames painted since the last frames() call, which resets it.
     */
    private int frame;
    /**
     * Beam position, in thousandths of a frame, recorded by the previous frames() call.
     */
    private int lastpos;

    protected int cycles_per_line, lines_per_frame;

    public final JComboBox<String> internalPalette = new JComboBox<>();
    public boolean paletteChange = false;

    protected GPU() {
        // getVideoSignal runs here, before subclass field initialisers, so implementations must
        // not rely on their own instance fields; this constructor leaves palettes and
        // currentPalette null.
        videoSignal = getVideoSignal();
    }

    protected GPU(String[] paletteid) {
        videoSignal = getVideoSignal();
        palettes = new Palette[paletteid.length];
        for (int i = 0; i < paletteid.length; i++) {
            // Each file is read from the chip's asset folder named by get_name(), which is also
            // called during construction; palette i matches combo box item i.
            palettes[i] = new Palette(Palette.readPalette("assets/palette/" + get_name() + "/" + paletteid[i] + ".vpl"), 2.2);
            internalPalette.addItem(paletteid[i]);
        }
        internalPalette.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only records the choice; updatePalette applies it to the video signal later.
                currentPalette = palettes[internalPalette.getSelectedIndex()];
                paletteChange = true;
            }
        });
        // Needs at least one palette id, or this index fails.
        currentPalette = palettes[0];
    }

    protected abstract VideoSignal getVideoSignal();

    public abstract String get_name();

    protected void paintScreen(boolean syncLost) {
        // The signal gets the final position, and the buffer it returns is filled from position 0
        // onward.
        pixels = videoSignal.vSync(syncLost, pos);
        pos = 0;
        frameDetected = true;
        frame++;
        if (displayThisFrame && Scheduler.allowDisplayRefresh) vdu.refresh();
        // Whether the next frame is shown is decided now, from Scheduler.limit_speed.
        displayThisFrame = Scheduler.limit_speed;
    }

    boolean detectFrame() {
        if (frameDetected) {
            frameDetected = false;
            return true;
        }
        return false;
    }


    protected abstract void switchModel();


    public void connectVDU(VDU VDUFrame) {
        vdu = VDUFrame;
        vdu.gpu = this;
        vdu.videoSignal = videoSignal;
        videoSignal.sd.screenComponent = screenComponent;
        // Painting with sync lost gives the new VDU a pixel buffer before the status and renderer
        // flags, the palette panel and the model switch are set up.
        paintScreen(true);
        videoSignal.updateStatus = true;
        videoSignal.changeRenderer = true;
        videoSignal.palettePanel.removeAll();
        videoSignal.palettePanel.add(internalPalette);
        switchModel();
        System.out.println("VDU connected");
    }


    /**
     * Applies a combo box choice at most once per choice by consuming the paletteChange flag.
     */
    public void updatePalette() {
        if (paletteChange) {
            paletteChange = false;
            videoSignal.switchPalette(currentPalette);
        }
    }


    public void start() {
        prepareForDisplay();
        videoSignal.switchPalette(currentPalette);
        videoSignal.sd.refresh();
    }

    /**
     * Applies at once and uses the by-name cache, not the palettes array.
     */
    public void selectPalette(String name) {
        currentPalette = getPalette(name);
        videoSignal.switchPalette(currentPalette);
    }

    protected abstract void prepareForDisplay();

    public abstract void reset();


    public static class Simple_Color {
        public int value;
    }

    protected int getWhite() {
        return 1;
    }

    public void updateDebug() {
        // Needs a connected VDU and a pixel buffer with pos inside it; the pixel at pos is marked
        // with getWhite().
        vdu.videoSignal.currentFrame.prepareForRender(pos);
        pixels[pos] = getWhite();
    }

    private Palette getPalette(String name) {
        if (palette.containsKey(name)) {
            return palette.get(name);
        } else {
            final Palette newPalette = PaletteManager.createPalette(get_name(), name);
            palette.put(name, newPalette);
            return newPalette;
        }
    }


    /**
     * Combines frames counted since the previous call with the beam position as a three-digit
     * fraction. Example: with 50 frames counted, the beam now at 250 thousandths and last time at
     * 900, the difference -650 wraps to 350 and one frame is taken back, giving " 49.350Hz".
     */
    public String frames() {
        int framecount = frame;
        frame = 0;
        // videoSignal.lastPos() must not be zero, or this integer division throws.
        int current_pos = pos * 1000 / (videoSignal.lastPos());
        int displaypos = current_pos - lastpos;
        if (displaypos < 0) {
            displaypos = 1000 + displaypos;
            framecount--;
        }
        lastpos = current_pos;
        String dPos;
        // Zero-pads to three digits, so 5 prints as 005.
        if (displaypos < 10) {
            dPos = ("00" + displaypos);
        } else if (displaypos < 100) {
            dPos = ("0" + displaypos);
        } else {
            dPos = ("" + displaypos);
        }
        return (" " + framecount + "." + dPos + "Hz");
    }
}
