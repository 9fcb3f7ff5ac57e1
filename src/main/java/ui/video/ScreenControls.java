/*
 * Builds the colour settings panel: seven sliders bound to a VideoSignal's colour components, a
 * reset button, the signal's palette and deinterlace panels, and the border editor with its preset
 * buttons. Every slider change ends in videoSignal.createColors. The saturation, brightness and
 * contrast sliders first call the matching setter on the signal and copy their value into the
 * ScreenComponent. update copies those three values back into the sliders.
 */
package ui.video;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import ui.Custom_JSlider;

public class ScreenControls extends JPanel {

    /**
     * Indexes 0 to 2 are the RGB components, 3 is saturation, 4 brightness, 5 contrast and 6
     * gamma. update relies on indexes 3 to 5.
     */
    private final Custom_JSlider[] sliders = new Custom_JSlider[7];
    private final VideoSignal videoSignal;

    public ScreenControls(VideoSignal videoSignal) {
        this.videoSignal = videoSignal;
        setLayout(new BorderLayout());
        sliders[0] = new ColorSlider(videoSignal.RGB[0]);
        sliders[1] = new ColorSlider(videoSignal.RGB[1]);
        sliders[2] = new ColorSlider(videoSignal.RGB[2]);
        sliders[3] = new ColorSlider(videoSignal.saturationComponent) {
            @Override
            protected void actionOnChange(int value) {
                // The signal-specific setter runs first. super.actionOnChange then calls
                // createColors.
                videoSignal.setSaturation();
                // Stored here so that getState users and update can read back the slider value
                // from the ScreenComponent.
                videoSignal.sd.screenComponent.saturation = value;
                super.actionOnChange(value);
            }
        };
        sliders[4] = new ColorSlider(videoSignal.brightnessComponent) {
            @Override
            protected void actionOnChange(int value) {
                videoSignal.setBrightness();
                videoSignal.sd.screenComponent.brightness = value;
                super.actionOnChange(value);
            }
        };
        sliders[5] = new ColorSlider(videoSignal.contrast) {
            @Override
            protected void actionOnChange(int value) {
                videoSignal.setContrast();
                videoSignal.sd.screenComponent.contrast = value;
                super.actionOnChange(value);
            }
        };
        sliders[6] = new ColorSlider(videoSignal.gammaComponent) {
            @Override
            protected void actionOnChange(int value) {
                // Gamma is not stored in the ScreenComponent, so update leaves this slider alone.
                videoSignal.setGamma();
                super.actionOnChange(value);
            }
        };
        JPanel colors = new JPanel(new BorderLayout());
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createTitledBorder("Colour Output"));
        JPanel screenControl = new JPanel();
        screenControl.setLayout(new BoxLayout(screenControl, BoxLayout.PAGE_AXIS));
        for (var slider : sliders) screenControl.add(slider);
        JButton reset_sliders = new JButton("Reset Sliders");
        reset_sliders.addActionListener(e -> {
            // Resets all seven sliders, the three RGB ones included.
            for (var slider : sliders) slider.reset();
        });
        JPanel reset_holder = new JPanel(new FlowLayout(FlowLayout.CENTER));
        reset_holder.add(reset_sliders);
        screenControl.add(reset_holder);
        panel.add(screenControl);
        colors.add(panel, BorderLayout.WEST);
        // palette
        JPanel misc = new JPanel((new BorderLayout()));
        misc.add(videoSignal.palettePanel, BorderLayout.NORTH);
        misc.add(videoSignal.deinterlace_mode, BorderLayout.CENTER);
        colors.add(misc, BorderLayout.CENTER);
        JPanel screen = new JPanel(new BorderLayout());
        screen.setBorder(BorderFactory.createTitledBorder("Border mode"));
        screen.add(videoSignal.sd, BorderLayout.WEST);
        screen.add(videoSignal.sd.border_mode, BorderLayout.CENTER);
        JPanel screenHolder = new JPanel(new BorderLayout());
        screenHolder.add(screen, BorderLayout.NORTH);

        add(colors, BorderLayout.CENTER);
        add(screenHolder, BorderLayout.NORTH);
        // With focus traversal keys disabled, Tab presses reach the panel as key events instead of
        // moving focus.
        setFocusTraversalKeysEnabled(false);
    }

    private class ColorSlider extends Custom_JSlider {
        ColorSlider(Color_component c) {
            super(c);
        }

        @Override
        protected void actionOnChange(int value) {
            // Shared reaction for every slider. The overrides above reach it last through super.
            videoSignal.createColors();
        }
    }

    public void update(ScreenComponent sc) {
        sliders[3].slider.setValue(sc.saturation);
        sliders[4].slider.setValue(sc.brightness);
        sliders[5].slider.setValue(sc.contrast);
    }
}
