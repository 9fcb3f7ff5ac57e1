/*
 * Checks that choices made in the settings panels are kept and applied. The first test runs main
 * in a second JVM, then starts the program in this JVM with no app id and waits for the C64; the
 * global settings file is backed up first and put back afterwards.
 */
package portal;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import app.ApplicationManager;

import config.Config;

import gameloop.GameLoopController;

import international.LanguageManager;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ui.Components;

class SettingsTest {

	/**
	 * Chooses the C64 as default application in Settings > General, then quits as the program
	 * does, which saves the global settings. Runs in a second JVM, since quitting ends it.
	 */
	public static void main(String[] args) throws Exception {
		ApplicationManager.initialise();
		SwingUtilities.invokeAndWait(() -> {
			// Every combo box in the general panel is offered "Commodore 64", not only the one for
			// the default application.
			for (Component c : Launch.all(Components.getPanel("general"), new ArrayList<>()))
				if (c instanceof JComboBox)
					((JComboBox<?>) c).setSelectedItem("Commodore 64");
		});
		ApplicationManager.shutDown();
	}

	@Test
	void defaultApplicationChosenInSettingsStartsWhenNoAppIdIsGiven() throws Exception {
		final File settings = new File(Config.globalSettingsFile);
		// Null when no settings file exists yet, so the finally block deletes the file the run
		// created instead of writing one back.
		final byte[] saved = settings.exists() ? Files.readAllBytes(settings.toPath()) : null;
		try {
			// An uncaught exception in main would end the second JVM with code 1 instead of 0.
			assertEquals(0, Launch.runMain(60, SettingsTest.class.getName()));
			Z64K.main(new String[0]);
			assertTimeoutPreemptively(ofSeconds(30), () -> {
				while (!GameLoopController.isRunning || !GameLoopController.hostID.equals("c64"))
					Thread.sleep(10);
			});
			GameLoopController.exit();
		} finally {
			if (saved == null)
				settings.delete();
			else
				Files.write(settings.toPath(), saved);
		}
	}

	@Test
	void languageChosenInSettingsChangesTheMenuTexts() throws Exception {
		ApplicationManager.initialise();
		SwingUtilities.invokeAndWait(() -> ApplicationManager.getApp("portal").startUp(new String[0]));
		SwingUtilities.invokeAndWait(Launch.find(LanguageManager.languagePanel.getComponents(), "English")::doClick);
		// The button is found by its English text before the switch; the assertion then needs that
		// same object relabelled in German, not a replacement.
		final AbstractButton settings = Launch.find(Components.getFrame("main").getContentPane().getComponents(), "Settings");
		SwingUtilities.invokeAndWait(Launch.find(LanguageManager.languagePanel.getComponents(), "Deutsch")::doClick);
		assertEquals("Einstellungen", settings.getText());
	}
}
