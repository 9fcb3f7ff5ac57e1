/*
 * Walks one C64 session through its life in this JVM: it starts from the command line with sound
 * options, is suspended from the menu bar, has its session discarded in the portal, has its
 * settings opened and is started again. Each wait polls the shared GameLoopController state or the
 * Swing tree under a timeout.
 */
package portal;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import config.ConfigManager;
import config.DefaultValues;
import config.SettingsUI;

import gameloop.GameLoopController;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ui.Components;

class Z64KUITest {

    @Test
    void machineStartedWithSoundOptionsIsSuspendedToThePortalWhichDiscardsItsSessionAndStartsIt() throws Exception {
        // Saved here and put back once the machine runs, so these shared defaults end as they
        // began, whatever the start-up options did to them.
        float rate = DefaultValues.soundRate;
        int size = DefaultValues.soundBufferSize;
        Z64K.main(new String[] { "c64", "-soundrate", "22050", "-soundbufsize", "80" });
        assertTimeoutPreemptively(ofSeconds(30), () -> {
            while (!GameLoopController.isRunning || !GameLoopController.hostID.equals("c64"))
                Thread.sleep(10);
        });
        DefaultValues.soundRate = rate;
        DefaultValues.soundBufferSize = size;
        // Checked after the defaults are restored, so the scheduler must hold its own copies of
        // 22050 and 80.
        assertEquals(22050, GameLoopController.scheduler.sampleRate);
        assertEquals(80, GameLoopController.scheduler.bufferSize);
        JFrame frame = Components.getFrame("main");
        SwingUtilities.invokeAndWait(Launch.find(frame.getJMenuBar().getComponents(), "Suspend")::doClick);
        // The portal lists the suspended machine with its session.
        AbstractButton discard = assertTimeoutPreemptively(ofSeconds(30), () -> {
            AbstractButton button;
            // The button may exist before the portal enables it, so the loop waits for both
            // conditions.
            while ((button = Launch.find(frame.getContentPane().getComponents(), "Discard Session")) == null || !button.isEnabled())
                Thread.sleep(10);
            return button;
        });
        SwingUtilities.invokeAndWait(discard::doClick);
        assertFalse(discard.isEnabled() || ConfigManager.getConfig("c64").active);
        SwingUtilities.invokeAndWait(Launch.find(frame.getContentPane().getComponents(), "Settings")::doClick);
        // Settings in the portal opens the settings frame of the listed machine, titled after it.
        assertEquals("C64 Settings", SettingsUI.frame.getTitle());
        assertTrue(SettingsUI.frame.isVisible());
        SwingUtilities.invokeAndWait(Launch.find(frame.getContentPane().getComponents(), "Start")::doClick);
        assertTimeoutPreemptively(ofSeconds(30), () -> {
            while (!GameLoopController.isRunning)
                Thread.sleep(10);
        });
        GameLoopController.exit();
    }
}
