package app.prinovia;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.*;

import app.Application;
import app.ApplicationManager;

import gameloop.GameLoopController;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import model.MicroComputer;

import org.junit.jupiter.api.Test;

import ui.Components;

class PrinoViaTest {

	/**
	 * Opened from a running C64 as its Applications menu does, the player pauses and resumes the
	 * tune, and closing it hands the game loop back to the C64, again and again; suspending it
	 * only suspends.
	 */
	@Test
	void playerPausesAndReturnsToItsHost() {
		ApplicationManager.initialise();
		MicroComputer c64 = (MicroComputer) ApplicationManager.getApp("c64");
		Application player = ApplicationManager.getApp("prinovia");
		JFrame frame = Components.getFrame("prinovia");
		c64.startUp(new String[0]);
		// Preemptive, so a hung game loop fails the test instead of blocking it.
		assertTimeoutPreemptively(ofSeconds(60), () -> {
			for (int i = 0; i < 3; i++) {
				// Started on the event thread, as a menu action would be.
				SwingUtilities.invokeAndWait(() -> player.startUp(new String[] { "c64" }));
				// The player runs on its own machine, "vsid", not on the C64.
				assertEquals("vsid", GameLoopController.microComputer.hostId);
				// While playing, the button shows the pause icon.
				JButton play = playButton(frame.getContentPane());
				SwingUtilities.invokeAndWait(play::doClick);
				// The pause takes effect on the game loop, so the test waits for it.
				while (GameLoopController.isRunning)
					Thread.sleep(10);
				SwingUtilities.invokeAndWait(play::doClick);
				assertTrue(GameLoopController.isRunning);
				SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
				assertSame(c64, GameLoopController.microComputer);
				int tick = c64.pla.masterClock.tick;
				// A moving clock shows the C64 runs again, not just that it was selected.
				while (c64.pla.masterClock.tick == tick)
					Thread.sleep(10);
			}
			// Suspending the player's machine (its File > Suspend) suspends the player and starts
			// no host.
			SwingUtilities.invokeAndWait(() -> player.startUp(new String[] { "c64" }));
			SwingUtilities.invokeAndWait(() -> GameLoopController.microComputer.suspend());
			assertEquals(Application.SUSPENDED, player.status);
			assertEquals("vsid", GameLoopController.microComputer.hostId);
			assertFalse(GameLoopController.isRunning);
		});
	}

	private static JButton playButton(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton && ((JButton) c).getIcon() == Application.pauseIcon)
				return (JButton) c;
			// The nested result is found once more on return; a miss falls through to the next
			// component.
			if (c instanceof Container && playButton((Container) c) != null)
				return playButton((Container) c);
		}
		return null;
	}
}
