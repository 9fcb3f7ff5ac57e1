/*
 * Swing panel for choosing the audio sample rate and buffer length. Each change goes straight to
 * GameLoopController.scheduler, and Save copies the scheduler's current sampleRate and bufferSize
 * into Application.globalConfig. The rate buttons come from a fixed list whose last button,
 * "Custom", stays disabled until setSampleRate is given a rate not in the list. Two buttons step
 * the buffer length up and down, and setBufferSize clamps it to 25 to 350 ms. Save starts
 * disabled, and every user change turns it back on.
 */
package config;

import app.Application;

import gameloop.GameLoopController;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import ui.GroupedButtons;

public class SoundSettings extends JPanel {
    private int bufferSize;
    private final JLabel bufferSizeLabel;
    private final JButton decrease;
    private final JButton increase;
    /**
     * The last entry is the Custom slot; setSampleRate overwrites it with any rate not found among
     * the others.
     */
    private final float[] sampleRates = new float[] {8000, 11025, 22050, 44100, 48000, 88200, 96000, 176400, 192000, 0};
    private final GroupedButtons rates;
    public SoundSettings()
    {
        int lastIndex = sampleRates.length - 1;
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        JPanel container = new JPanel(new BorderLayout());
        Font debuggerFont = new Font("Monospaced", Font.BOLD, 14);
        //Sample Rate
        JPanel sr = new JPanel();
        sr.setLayout(new BoxLayout(sr, BoxLayout.PAGE_AXIS));
        sr.add(new JLabel("Sample rate"));
        String[] s = new String[sampleRates.length];
        // Float concatenation gives labels such as "44100.0 Hz".
        for (int i = 0; i < lastIndex; i++) s[i] = sampleRates[i] + " Hz";
        s[lastIndex] = "Custom (" + sampleRates[lastIndex] + " Hz)";

        final JButton save = new JButton("Save");
        rates = new GroupedButtons(s) {
            @Override
            public void execute() {
                // Applies the rate at the selected button's index and marks the settings as
                // unsaved.
                SoundSettings.this.setSampleRate(sampleRates[selected]);
                save.setEnabled(true);
            }
        };
        rates.populate(sr);
        // The Custom button cannot be picked until setSampleRate fills it in.
        rates.items[lastIndex].setEnabled(false);
        // This must come after rates is built, because setSampleRate selects one of its buttons.
        setSampleRate(DefaultValues.soundRate);
        container.add(sr, BorderLayout.WEST);

        JPanel buffer = new JPanel() ;
        buffer.setLayout(new BoxLayout(buffer, BoxLayout.PAGE_AXIS));
        buffer.add(new JLabel("Buffer Size"));
        JToolBar bufferControl = new JToolBar();
        bufferControl.setFloatable(false);
        bufferSizeLabel = new JLabel();
        bufferSizeLabel.setFont(debuggerFont);
        decrease = new JButton(Application.getAppIcon("assets/images/size16/decrease.png"));
        increase = new JButton(Application.getAppIcon("assets/images/size16/increase.png"));
        bufferControl.add(bufferSizeLabel);
        decrease.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The steps mirror those of increase: 125 - 25 = 100 undoes 100 + 25, and 60 - 10
                // = 50 undoes 50 + 10; below 60 the step is 5.
                if (bufferSize >= 125) bufferSize -= 25;
                else if (bufferSize >= 60) bufferSize -= 10;
                else bufferSize -= 5;
                setBufferSize(bufferSize);
                save.setEnabled(true);
            }
        });
        increase.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // For example, 95 is at least 50, so it goes to 105, and decrease takes 105 back
                // to 95.
                if (bufferSize >= 100) bufferSize += 25;
                else if (bufferSize >= 50) bufferSize += 10;
                else bufferSize += 5;
                setBufferSize(bufferSize);
                save.setEnabled(true);
            }
        });
        bufferControl.add(decrease);
        bufferControl.add(increase);
        buffer.add(bufferControl);
        container.add(buffer, BorderLayout.CENTER);
        //Save Button
        save.setEnabled(false);
        save.addActionListener(e -> {
            save.setEnabled(false);
            // Copies the values from the scheduler, so Save stores whatever the scheduler holds
            // now.
            Application.globalConfig.sampleRate = GameLoopController.scheduler.sampleRate;
            Application.globalConfig.soundBufferSize = GameLoopController.scheduler.bufferSize;
        });
        // bufferSizeLabel, decrease and increase must exist before this call, since setBufferSize
        // uses all three.
        setBufferSize(DefaultValues.soundBufferSize);
        add(container);
        add(save);
    }

    private void setSampleRate(float sample) {
        GameLoopController.scheduler.setSampleRate(sample);
        // Exact float comparison over every slot except Custom.
        for (int i = 0; i < sampleRates.length - 1; i++)
            if (sampleRates[i] == sample) {
                rates.setButton(i);
                return;
            }
        // For example, 32000 is not in the list, so the Custom slot becomes 32000, is labeled
        // "Custom (32000.0 Hz)" and is selected.
        sampleRates[sampleRates.length - 1] = sample;
        rates.items[sampleRates.length - 1].setEnabled(true);
        rates.items[sampleRates.length - 1].setText("Custom (" + sample + " Hz)");
        rates.setButton(sampleRates.length - 1);
    }

    private void applyBufferSize(int bufferSize)
    {
        GameLoopController.scheduler.setBufferSize(bufferSize);
    }

    private void setBufferSize(int milliseconds)
    {
        // Clamps to 25 to 350 ms: 20 becomes 25 and 400 becomes 350.
        if (milliseconds < 25) milliseconds = 25;
        else if (milliseconds > 350) milliseconds= 350;
        bufferSize = milliseconds;
        // A leading space for values below 100 gives two- and three-digit values the same width in
        // the monospaced font.
        bufferSizeLabel.setText((milliseconds < 100 ? " " : "") + milliseconds + " ");
        // The step buttons turn off at the limits, so the values the listeners compute stay near
        // the clamp range.
        decrease.setEnabled(milliseconds > 25);
        increase.setEnabled(milliseconds < 350);
        applyBufferSize(bufferSize);
    }
}
