/*
 * Shows a labelled slider whose position is mapped to a 0 to 1 fraction written back into a colour
 * component, with the shown value scaled by the component's multiplier; subclasses react to each
 * change through actionOnChange.
 */
package ui;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import ui.video.Color_component;

/* Custom JSlider to add in JLabels */
public abstract class Custom_JSlider extends JPanel {

    public final JSlider slider;

    private final JLabel display_value;
    private final Color_component c;

    protected Custom_JSlider(Color_component c) {
        this.c = c;
        slider = new JSlider();
        // The shown text starts from the component's current value, while the slider is positioned
        // from its default value.
        display_value = resizedLabel(c.value * c.multiplier + "", 5);
        this.add(resizedLabel(c.label, 10));
        this.add(display_value);
        this.add(slider);

        // With the default minimum of 0 the slider spans 0 to 2000, so a default of 0.5 puts it at
        // 1000.
        slider.setMaximum(2000);
        slider.setValue((int) (c.default_value * slider.getMaximum()));

        // The listener is attached after the initial setValue, so building the slider does not
        // overwrite the component's current value.
        slider.addChangeListener(e -> {
            int v = slider.getValue();
            // Turns the position back into a fraction, e.g. 1500 of 2000 gives 0.75, which is then
            // displayed times the multiplier.
            c.value = (float) v / slider.getMaximum();
            display_value.setText(c.value * c.multiplier + "");
            Custom_JSlider.this.actionOnChange(v);
        });
    }

    public void reset() {
        // Going back to the default fires the change listener, and thus actionOnChange, only if
        // the position actually changes.
        slider.setValue((int) (c.default_value * slider.getMaximum()));
    }

    abstract protected void actionOnChange(int v);

    public static JLabel resizedLabel(String title, int width) {
        JLabel new_label = new JLabel(title);
        Font new_font = new_label.getFont();
        // The width is given in multiples of the font size, e.g. width 10 with a 12-point font
        // gives a 120-pixel-wide label.
        new_label.setPreferredSize(new Dimension(width * new_font.getSize(), new_font.getSize()));
        return new_label;
    }
}
