/*
 * Builds a custom ROM set through the C64 ROM card and checks that it reaches the system ROM.
 * Editable text fields get the set name, the kernal selector's file chooser is answered with a
 * file, and Save is clicked; choosing the set in the select-all combo box must then load the file.
 */
package rom;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import app.ApplicationManager;

import config.SettingsUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import portal.Launch;

import ui.FileSelectGroup;

class ROMConfigurationTest {

	@TempDir
	File dir;

	@Test
	void customSetMadeInTheRomCardIsLoadedIntoTheMachineChoosingIt() throws Exception {
		final byte[] kernal = new byte[8192];
		// An 8K kernal sits at $E000, so index $1FFC lands at $FFFC, the low byte of the 6502
		// reset vector, which is checked at the end.
		kernal[0x1ffc] = 0x12;
		final File file = new File(dir, "kernal.rom");
		Files.write(file.toPath(), kernal);
		ApplicationManager.initialise();
		SwingUtilities.invokeAndWait(() -> SettingsUI.portal("c64"));
		final List<Component> card = Launch.all(SettingsUI.romConfiguration, new ArrayList<>());
		for (Component c : card) {
			if (c instanceof JTextField && ((JTextField) c).isEditable())
				SwingUtilities.invokeAndWait(() -> ((JTextField) c).setText("mine"));
			// The fourth child of the kernal selector is clicked with invokeLater, not
			// invokeAndWait, since the click opens a file chooser that this thread must then find
			// and answer.
			if (c instanceof FileSelectGroup.FileSelector && ((FileSelectGroup.FileSelector) c).id.equals("c64_kernal"))
				SwingUtilities.invokeLater(((AbstractButton) ((Container) c).getComponent(3))::doClick);
		}
		assertTimeoutPreemptively(ofSeconds(20), () -> {
			JFileChooser chooser = null;
			while (chooser == null) {
				Thread.sleep(10);
				// Polls every window, depth first, until a file chooser is on screen.
				for (Window w : Window.getWindows())
					for (Component c : Launch.all(w, new ArrayList<>()))
						if (c instanceof JFileChooser && c.isShowing())
							chooser = (JFileChooser) c;
			}
			final JFileChooser found = chooser;
			SwingUtilities.invokeAndWait(() -> {
				found.setSelectedFile(file);
				found.approveSelection();
			});
		});
		for (Component c : card)
			if (c instanceof AbstractButton && "Save".equals(((AbstractButton) c).getText()))
				SwingUtilities.invokeAndWait(((AbstractButton) c)::doClick);
		SwingUtilities.invokeAndWait(() -> ROMConfiguration.getSelectAllComboBox("c64").setSelectedItem("mine"));
		assertEquals(0x12, ROMHandler.getSystemROM("c64", "c64")[0xfffc]);
	}
}
