/*
 * Shows a video signal's cropped and rescaled image in a Swing panel, and switches its frame
 * between windowed, borderless and exclusive full-screen modes. In multi-threaded mode a dedicated
 * renderer thread draws once and then waits on the panel's monitor until refresh() or
 * startRenderer(false) notifies it. Otherwise callers draw directly on their own thread. Each draw
 * applies any pending mode change, adopts a new panel size, crops the signal into the output
 * image, and then repaints it or hands it to the full-screen device. Screenshots swap in a
 * requested palette, render into a separate image and return PNG bytes.
 */
package ui.video;

import config.Snapshot;

import debug.SystemLog;

import gameloop.GameLoopController;

import input.Keyboard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;

import pcb.GPU;

import ui.Components;

public class VDU extends JPanel implements Snapshot {
    /**
     * Picks the capture() geometry: 1 derives the height from the width at 4:3, 2 derives the
     * width from the height at 4:3, and any other value uses the signal's own display size.
     */
    public static int screenShotMode = 0;
    public static boolean testBenchScreenShot = false;
    int screenWidth;
    int screenHeight;
    SCREENMODE currentMode = SCREENMODE.NONE;
    /**
     * refreshImage calls setMode whenever this differs from currentMode, so setting it and drawing
     * is how a switch is triggered. Because currentMode starts as NONE, the first draw builds the
     * window.
     */
    private SCREENMODE requestedMode = SCREENMODE.WINDOW;

    enum SCREENMODE {
        NONE, IDLE, WINDOW, EXCLUSIVE, BORDERLESS
    }

    public static boolean allowDisplay = true;
    /**
     * A plain flag rather than a mutex: it only stops draw from re-entering itself, for example
     * when the resize listener fires while refreshImage is resizing or packing.
     */
    private volatile boolean lock = false;
    private volatile boolean resize = false;
    /**
     * While true, the resize listener is detached and the next successful crop calls resizeScreen.
     * requestResize(boolean) keeps the flag and the listener registration in step.
     */
    private volatile boolean requestResize;
    private volatile boolean isRunning;
    private final RescaledImage output = new RescaledImage();

    public VideoSignal videoSignal;
    public GPU gpu;

    private long startTime = 0;
    private final int id;
    /**
     * The panel itself, used as the monitor for the renderer's wait/notify and for screenshots.
     */
    private final Object object;
    private final ComponentListener resizeListener;
    public final JFrame frame;
    private Keyboard keyboard;
    private final ScreenBoundaries screenshotBoundaries = new ScreenBoundaries();
    private boolean firstRun = true;
    FullScreenDevice fullScreen;
    boolean fullScreenMode;
    protected JTextField status = new JTextField();
    public JPanel rightPanel = new JPanel();
    private JPanel bottom = new JPanel(new BorderLayout());
    private final Runnable rendererThread;
    private Point location;
    public JMenuBar menu;

    public VDU(int id, JFrame frame) {
        object = this;
        setLayout(new BorderLayout());
        // Only records that the panel changed size; the next refreshImage reads getWidth/getHeight
        // and resizes the output.
        resizeListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                resize = true;
                draw();
            }
        };

        add(output.image, BorderLayout.CENTER);
        setFocusTraversalKeysEnabled(false);
        // wait() releases the monitor, so refresh and requestScreenshot can enter it. Once
        // isRunning is false the loop ends and the thread saves the screen state itself.
        rendererThread = new Runnable() {
            @Override
            public void run() {
                SystemLog.out("Renderer started " + id);
                while (isRunning) {
                    synchronized (object) {
                        try {
                            draw();
                            object.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                saveScreenState();
                SystemLog.out("Renderer " + id + " terminated");
            }
        };
        location = new Point(0, 0);
        this.id = id;
        this.frame = frame;
        requestResize = true;
        bottom.add(status, BorderLayout.WEST);
        bottom.add(rightPanel, BorderLayout.EAST);
        status.setEditable(false);
        status.setFocusable(false);
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                requestFocus();
                super.mouseClicked(e);
            }
        });
    }

    /**
     * The frame is disposed before setUndecorated because Swing rejects decoration changes on a
     * displayable frame. Window state is saved only when leaving WINDOW, so returning restores the
     * last windowed location. setLocation is passed on to windowedMode.
     */
    public void setMode(boolean setLocation) {
        if (allowDisplay) {
            switch (requestedMode) {
                case WINDOW:
                    if (currentMode == SCREENMODE.BORDERLESS || currentMode == SCREENMODE.EXCLUSIVE) {
                        if (currentMode == SCREENMODE.EXCLUSIVE) {
                            fullScreen.setFullScreen(false, frame);
                        }
                        frame.setExtendedState(JFrame.NORMAL);
                        frame.dispose();
                        frame.setUndecorated(false);
                    }
                    output.keepAspectRatio = false;
                    windowedMode(setLocation);
                    break;
                case BORDERLESS:
                    if (currentMode == SCREENMODE.WINDOW)
                        saveState();
                    output.keepAspectRatio = fullScreen.keep_aspect.isSelected();
                    frame.dispose();
                    frame.setUndecorated(true);
                    frame.getContentPane().removeAll();
                    frame.add(this);
                    frame.setJMenuBar(null);
                    frame.setVisible(true);
                    frame.setLocation(location);
                    frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                    requestFocus();
                    break;
                case EXCLUSIVE:
                    if (currentMode == SCREENMODE.WINDOW)
                        saveState();
                    fullScreen.setFullScreen(true, frame);
                    if (!fullScreen.fullscreen) {
                        requestedMode = currentMode;
                    }
                    requestFocus();
                    break;
            }
            currentMode = requestedMode;
            fullScreenMode = currentMode == SCREENMODE.BORDERLESS || currentMode == SCREENMODE.EXCLUSIVE;
        }
    }

    /**
     * A call made while a draw is in progress is dropped, not queued.
     */
    private void draw() {
        if (lock)
            return;
        lock = true;
        refreshImage();
        lock = false;
    }

    private void refreshImage() {
        // The keyboard is reset on every mode change, including the first draw (NONE to WINDOW).
        // connectInput must therefore run before the first draw.
        if (currentMode != requestedMode) {
            setMode(true);
            keyboard.reset_keyboard();
        }
        if (resize) {
            resize = false;
            output.setSize(screenWidth = getWidth(), screenHeight = getHeight());
        }
        // Nothing is resized, updated or shown when cropImage returns false.
        if (videoSignal.cropImage(output)) {
            if (requestResize)
                resizeScreen();
            switch (currentMode) {
                case WINDOW:
                    if (videoSignal.updateStatus) {
                        videoSignal.updateStatus = false;
                        status.setText(videoSignal.status());
                    }
                    //break intentionally omitted as we are running in window mode also need to repaint
                case BORDERLESS:
                    output.image.repaint();
                    break;
                case EXCLUSIVE:
                    // Exclusive mode bypasses the Swing component and paints the processed image
                    // straight onto the frame through the full-screen device.
                    fullScreen.draw(output.processedImage, frame);
                    break;
            }
        }
    }

    /**
     * Makes the output accept the next size and forces a resize on the next draw.
     */
    public void applySoftwareRendering() {
        output.forceSetSize = true;
        resize = true;
    }

    public byte[] requestScreenshot() {
        // Holding the monitor keeps the renderer thread from drawing at the same time.
        // refreshImage runs first so the signal is current before the screenshot is cropped.
        synchronized (object) {
            refreshImage();
            return screenshotBoundaries.process();
        }
    }

    public void refresh() {
        if (isRunning) {
            if (GameLoopController.MULTI_THREAD)
                synchronized (object) {
                    object.notify();
                }
            else
                draw();
        }
    }

    public void refreshIfRunning() {
        if (isRunning)
            draw();
    }

    /**
     * In window mode this saves the window state and resets to NONE, so the next start rebuilds
     * the window. In full-screen modes it records the mode in the screen component instead. Either
     * way the signal is cleared.
     */
    private void saveScreenState() {
        if (currentMode == SCREENMODE.WINDOW) {
            saveState();
            currentMode = SCREENMODE.NONE;
            requestResize(true);
        } else {
            videoSignal.sd.screenComponent.mode = currentMode;
        }
        videoSignal.clear();
    }

    void requestedFullscreenState(boolean set) {
        // A true value picks EXCLUSIVE when method 1 is selected and BORDERLESS otherwise. A false
        // value returns to WINDOW.
        requestedMode = set ? fullScreen.method.selected == 1 ? SCREENMODE.EXCLUSIVE : SCREENMODE.BORDERLESS : SCREENMODE.WINDOW;
        draw();
    }

    private void resizeScreen() {
        output.setSize(screenWidth, screenHeight);
        // A zero width means layout has not happened yet. requestResize then stays true and the
        // resize is retried on the next successful crop. Once it succeeds, the listener is
        // reattached.
        if (output.image.getWidth() > 0) {
            revalidate();
            repack();
            screenWidth = output.image.getWidth();
            requestResize(false);
        }
    }

    public void repack() {
        frame.revalidate();
        frame.pack();
    }

    /**
     * Integer arithmetic. For x=4, y=3 and an 800x500 image: 800*3/4=600 > 500, and 500*4/3=666 >=
     * 500, so the result is 666x500. For 600x500: 600*3/4=450 < 500, so the result is 600x450. The
     * width shrinks only if it stays at 500 or more.
     */
    public void forceAspectRatio(int x, int y) {
        int width = output.image.getWidth();
        int height = output.image.getHeight();

        if (width * y / x == height)
            return;
        else if (width * y / x > height && height * x / y >= 500) {
            screenWidth = height * x / y;
            screenHeight = height;
        } else {
            screenWidth = width;
            screenHeight = width * y / x;
        }
        requestResize(true);
        draw();
    }

    /**
     * With multi-threading, stopping only clears the flag and notifies, and the thread saves the
     * state on exit. Without it, there is no thread, so stopping saves the state here.
     */
    public void startRenderer(boolean enable) {
        if (allowDisplay)
            if (GameLoopController.MULTI_THREAD)
                synchronized (object) {
                    if (enable) {
                        if (!isRunning) {
                            isRunning = true;
                            new Thread(rendererThread, "Screen " + id + " Renderer").start();
                        }
                    } else if (isRunning) {
                        isRunning = false;
                        System.out.println("Stopping Renderer " + id);
                        object.notify();
                    }
                }
            else {
                //NO RENDERER THREAD
                if (enable) {
                    if (!isRunning) {
                        isRunning = true;
                    }
                } else if (isRunning) {
                    isRunning = false;
                    saveScreenState();
                }
            }
    }

    public boolean getIsRunning() {
        return isRunning;
    }

    public void connectInput(Keyboard keyboard) {
        // The previous keyboard is removed first so keystrokes are not delivered to two listeners.
        if (this.keyboard != null) {
            removeKeyListener(this.keyboard);
            System.out.println("Remove KeyListener");
        }
        this.keyboard = keyboard;
        addKeyListener(keyboard);
        requestFocus();
    }

    public byte[] requestScreenshot(int sx, int display_width, int sy, int display_height, Palette palette) {
        // The display region size is passed as the output size, giving an unscaled capture of that
        // region.
        return requestScreenshot(display_width, display_height, sx, display_width, sy, display_height, palette);
    }

    public byte[] capture() {
        switch (screenShotMode) {
            case 1:
                // With display_width 320, this captures at 320x240.
                return requestScreenshot(videoSignal.display_width, videoSignal.display_width * 3 / 4);
            case 2:
                return requestScreenshot(videoSignal.display_height * 4 / 3, videoSignal.display_height);
            default:
                return requestScreenshot(videoSignal.display_width, videoSignal.display_height);
        }
    }

    public byte[] requestScreenshot(int width, int height) {
        return requestScreenshot(width, height, videoSignal.sx, videoSignal.display_width, videoSignal.sy, videoSignal.display_height, videoSignal.palette);
    }

    /**
     * Stores the parameters for ScreenBoundaries and then renders under the monitor.
     */
    public byte[] requestScreenshot(int width, int height, int sx, int display_width, int sy, int display_height, Palette palette) {

        screenshotBoundaries.width = width;
        screenshotBoundaries.height = height;
        screenshotBoundaries.sx = sx;
        screenshotBoundaries.sy = sy;
        screenshotBoundaries.display_width = display_width;
        screenshotBoundaries.display_height = display_height;
        screenshotBoundaries.palette = palette;
        return requestScreenshot();

    }

    /**
     * Renders into its own RescaledImage so the live output's size and contents are left alone.
     */
    private class ScreenBoundaries {
        private final RescaledImage screenShotImage = new RescaledImage(1, 1);
        Palette palette;
        int sx, sy, display_width, display_height, width, height;

        byte[] process() {
            Palette current = videoSignal.palette;
            // The current palette is saved and restored after cropping, so the live display keeps
            // its palette.
            videoSignal.switchPalette(palette);
            screenShotImage.setScreenDimensions(display_width, display_height);
            screenShotImage.setSize(width, height);
            videoSignal.crop(sx, sy, display_width, screenShotImage);
            screenShotImage.render();
            videoSignal.switchPalette(current);
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            try {
                // A screen that never had a signal (the SID player's) gives a black picture.
                ImageIO.write(screenShotImage.processedImage != null ? screenShotImage.processedImage : new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "PNG", s);
            } catch (IOException e) {
                // On a write failure the trace is printed and whatever bytes were written,
                // possibly none, are returned.
                e.printStackTrace();
            }
            return s.toByteArray();
        }
    }

    private void saveState() {
        videoSignal.sd.screenComponent.saveState(this);
        // The stored location is reapplied when windowed or borderless mode is set up.
        location = frame.getLocation();
    }

    public byte[] getState() {
        return videoSignal.sd.screenComponent.getState();
    }

    public void restoreState(byte[] state) {
        videoSignal.sd.screenComponent.restoreState(state);
        requestResize(true);
    }

    /**
     * Reports the panel as excluded from snapshots with zero size, even though getState and
     * restoreState delegate to the screen component.
     */
    public boolean include() {
        return false;
    }

    public int getSnapshotSize() {
        return 0;
    }

    private void requestResize(boolean set) {
        // The XOR acts only on a real change, so the listener is never added twice. It is detached
        // while a resize is pending, so the packing done by resizeScreen does not set the resize
        // flag again.
        if (set ^ requestResize) {
            requestResize = set;
            if (requestResize)
                removeComponentListener(resizeListener);
            else
                addComponentListener(resizeListener);
        }
    }

    /**
     * Rebuilds the content pane with the control panel above, this panel in the centre and the
     * status bar below, then restores the saved screen state. The output size is forced only on
     * the first call.
     */
    private void windowedMode(boolean setLocation) {
        frame.getContentPane().removeAll();
        JPanel ms = new JPanel(new BorderLayout());
        ms.add(Components.getPanel("vduControl" + id), BorderLayout.NORTH);
        ms.add(this, BorderLayout.CENTER);
        ms.add(bottom, BorderLayout.SOUTH);
        frame.add(ms);
        frame.setJMenuBar(menu);
        videoSignal.sd.screenComponent.restoreState(this);
        requestResize(true);
        if (setLocation)
            frame.setLocation(location);
        frame.setResizable(true);
        if (firstRun) {
            firstRun = false;
            output.forceSize(screenWidth, screenHeight);
        }
        frame.setVisible(true);
        requestFocus();
        status.setText(videoSignal.status());
    }

    public void applyMinimumSize() {
        // Keeps the panel at least 480x360 by adding the frame's decoration overhead. For example,
        // with a frame of 820x700 and a panel of 800x600, the minimum is 500x460.
        frame.setMinimumSize(new Dimension(frame.getWidth() + 480 - getWidth(), frame.getHeight() + 360 - getHeight()));
    }
}
