/*
 * Swing panel with a volume slider, a three-digit readout and a level icon, plus check boxes that
 * switch the sound chip and forced sleep in GameLoopController. The slider listener sends the
 * slider position to the scheduler's audio driver as a fraction of the slider maximum. It also
 * swaps both the panel icon and the public volume_button icon among four levels; this panel does
 * not add volume_button itself. Icons are loaded as class-path resources in 16- and 24-pixel
 * sizes.
 */
package config;

import debug.DebugUtils;

import gameloop.GameLoopController;

import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class VolumeControl  extends JPanel {
    public final JButton volume_button;
    public final JSlider slider;
    private final JLabel display_value;
    /**
     * Row 0 holds the 16-pixel icons for volume_button and row 1 the 24-pixel ones for
     * volume_icon; the column is the level from 0 (mute) to 3.
     */
    private final ImageIcon[][] volume_icons = new ImageIcon[2][4];
    private final JLabel volume_icon;
    private int current_level;
    public JCheckBox enableSoundChip = new JCheckBox("Enable Sound Chip");
    public JCheckBox forceSleep = new JCheckBox("Use Audio Plugin to control Gameloop speed");

    public VolumeControl() {
        String[] v = new String[] {"mute", "volume_low", "volume_mid", "volume_full"};
        for (int i = 0; i < 4; i++) {
            volume_icons[0][i] = get_icon(16, v[i]);
            volume_icons[1][i] = get_icon(24, v[i]);
        }
        volume_button = new JButton(volume_icons[0][3]);
        volume_button.revalidate();
        slider = new JSlider();
        display_value = new JLabel("100");
        display_value.setFont(new Font("monospaced", Font.BOLD, 14));
        int fontSize = display_value.getFont().getSize();
        display_value.setPreferredSize(new Dimension(3 * fontSize, fontSize));
        volume_icon = new JLabel(volume_icons[1][3]);
        JPanel controlContainer = new JPanel();
        controlContainer.add(volume_icon);
        controlContainer.add(slider);
        controlContainer.add(display_value);
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(controlContainer);
        add(enableSoundChip);
        add(forceSleep);

        slider.addChangeListener(e -> {
            int v1 = slider.getValue();
            display_value.setText(DebugUtils.leftPad(3, v1));
            // With the default 0 to 100 range, 0 gives level 0, 1 to 33 give 1, 34 to 67 give 2,
            // and 68 to 100 give 3 (100 / 34 + 1 = 3).
            int level = v1 > 0 ? v1 / 34 + 1 : 0;
            // Icons are swapped only when the level changes.
            if (current_level != level) update_component(level);
            GameLoopController.scheduler.audioDriver.setVolume(v1 / (slider.getMaximum() * 1.0f));
        });
        // A JSlider starts at 50, so this change fires the listener and sends full volume to the
        // driver.
        slider.setValue(slider.getMaximum());
        enableSoundChip.setSelected(true);
        // The listeners are added after setSelected, so setting the starting state does not call
        // GameLoopController.
        enableSoundChip.addChangeListener(e -> enableSound());
        // Inverted: checked means FORCE_SLEEP is false, and forceSleep() writes back the negation.
        forceSleep.setSelected(!GameLoopController.FORCE_SLEEP);
        forceSleep.addChangeListener(e -> forceSleep());
    }

    private void update_component(int level) {
        current_level = level;
        volume_button.setIcon(volume_icons[0][level]);
        volume_icon.setIcon(volume_icons[1][level]);
    }

    private ImageIcon get_icon(int size, String filename) {
        try
        {
            // requireNonNull throws NullPointerException for a missing resource, which is not
            // caught; only IOException falls back to an empty icon.
            return new ImageIcon(ImageIO.read(Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream("assets/images/size" + size + "/" + filename + ".png"))));
        }
        catch (IOException e) { e.printStackTrace(); }
        return new ImageIcon();
    }

    protected void enableSound() {
        GameLoopController.setEnableAudio(enableSoundChip.isSelected());
    }

    protected void forceSleep() {
        GameLoopController.setForceSleep(!forceSleep.isSelected());
    }
}
