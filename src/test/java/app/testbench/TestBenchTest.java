/*
 * Runs the test bench's two-entry c64 test list through its Swing components, found by walking
 * everything under its tabs, and checks the reported statuses. One test hosts the bench on a
 * running c128 app, and the other points it at a manifest-only jar and then checks the saved
 * settings. Both share play, which sets up the UI on the event thread and then waits from the test
 * thread on the static PlugIn.isRunning flag.
 */
package app.testbench;

import static app.testbench.TestProgramResult.Status.failed;
import static app.testbench.TestProgramResult.Status.passed;
import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Application;
import app.ApplicationManager;

import gameloop.GameLoopController;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import portal.Launch;

import ui.FileSelector;

class TestBenchTest {

	@TempDir
	File dir;

	/**
	 * Gives the folder to every FileSelector whose first child, cast to a JLabel, reads exactly
	 * the given text. If none matches, nothing is selected. Both callers run it on the event
	 * thread.
	 */
	private void select(TestBench bench, String selector, File folder) {
		for (Component c : Launch.all(bench.tabs, new ArrayList<>()))
			if (c instanceof FileSelector && ((JLabel) ((FileSelector) c).getComponent(0)).getText().equals(selector))
				((FileSelector) c).selectFile(folder);
	}

	/**
	 * Picks a folder with a c64 test list of a passing and a failing Ultimax program, chooses the
	 * machine type, plays all tests and returns their results.
	 */
	private List<TestProgramResult.Status> play(TestBench bench, int machineType) throws Exception {
		// A space in the folder name must not split the test's arguments.
		File tests = Files.createDirectories(dir.toPath().resolve("test bench")).toFile();
		// The two programs differ only in their second byte, 0x00 here and 0xff in the fail
		// folder, and the list expects the pass folder's program to pass.
		Launch.ultimax(Files.createDirectories(tests.toPath().resolve("pass")).toFile(), 0xa9, 0x00, 0x8d, 0xff, 0xd7, 0x4c, 0x05, 0xe0);
		Launch.ultimax(Files.createDirectories(tests.toPath().resolve("fail")).toFile(), 0xa9, 0xff, 0x8d, 0xff, 0xd7, 0x4c, 0x05, 0xe0);
		// Each line names a folder under the list's folder, the cartridge test.crt inside it,
		// exitcode and the number 5000000.
		Files.writeString(new File(tests, "c64-testlist.in").toPath(), "pass,test.crt,exitcode,5000000\nfail,test.crt,exitcode,5000000\n");
		SwingUtilities.invokeAndWait(() -> {
			select(bench, "Test Repository Folder", tests);
			// The machine type box is told apart as a combo with more than one item whose first
			// item starts with z64k. machineType is the index chosen: 1 from the c128 test and 0
			// from the external one.
			for (Component c : Launch.all(bench.tabs, new ArrayList<>()))
				if (c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() > 1 && ((JComboBox<?>) c).getItemAt(0).toString().startsWith("z64k"))
					((JComboBox<?>) c).setSelectedIndex(machineType);
			// Play is clicked last, after the folder and machine type are set. Buttons without an
			// Action are skipped.
			for (Component c : Launch.all(bench.tabs, new ArrayList<>()))
				if (c instanceof AbstractButton && ((AbstractButton) c).getAction() != null && "Play".equals(((AbstractButton) c).getAction().getValue(Action.NAME)))
					((AbstractButton) c).doClick();
		});
		assertTimeoutPreemptively(ofSeconds(120), () -> {
			while (PlugIn.isRunning)
				Thread.sleep(50);
		});
		// Copying into a TreeMap orders the results by key, so they compare against a fixed order
		// whatever order the hook's map keeps.
		return new TreeMap<>(bench.plugin.hook.getTests()).values().stream().map(result -> result.status).toList();
	}

	@Test
	void c128BenchRunsTheC64ListInC64ModeWithItsOwnPlugIn() throws Exception {
		ApplicationManager.initialise();
		// The c128 app runs before the bench starts, and the bench is then started with c128 as
		// its argument.
		ApplicationManager.getApp("c128").startUp(new String[] { "-warp" });
		TestBench bench = (TestBench) ApplicationManager.getApp("testbench");
		SwingUtilities.invokeAndWait(() -> bench.startUp(new String[] { "c128" }));
		assertEquals(List.of(passed, failed), play(bench, 1));
		GameLoopController.exit();
	}

	@Test
	void externalBenchRunsTheJarAndSavesItsSettings() throws Exception {
		// A jar holding only a manifest stands in for the built Z64K.jar.
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.put(Attributes.Name.MAIN_CLASS, "portal.Z64K");
		StringBuilder classPath = new StringBuilder();
		// Surefire's test class path is used when it is set, else java.class.path. Each entry goes
		// in as a file URI followed by a space, because the manifest Class-Path is a
		// space-separated list of URLs and the URI form escapes spaces in paths.
		for (String path : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
			classPath.append(new File(path).toURI()).append(' ');
		attributes.put(Attributes.Name.CLASS_PATH, classPath.toString());
		File jarFolder = Files.createDirectories(dir.toPath().resolve("z64k folder")).toFile();
		new JarOutputStream(new FileOutputStream(new File(jarFolder, "Z64K.jar")), manifest).close();
		// The list of a folder chosen before must not stay behind.
		File other = Files.createDirectories(dir.toPath().resolve("other")).toFile();
		// This other list is selected first. The expected result has only the two entries of
		// play's list, so this x entry must be dropped when the folder changes.
		Files.writeString(new File(other, "c64-testlist.in").toPath(), "x,x.crt,exitcode,1\n");
		ApplicationManager.initialise();
		TestBench bench = (TestBench) ApplicationManager.getApp("testbench");
		SwingUtilities.invokeAndWait(() -> {
			bench.startUp(new String[0]);
			select(bench, "Test Repository Folder", other);
			select(bench, "Z64K:", jarFolder);
		});
		assertEquals(List.of(passed, failed), play(bench, 0));
		SwingUtilities.invokeAndWait(bench::suspend);
		// suspend writes the settings under Application.jarDir, not the temp folder, and they must
		// hold the jar's folder as the Z64K entry.
		assertTrue(Files.readString(new File(Application.jarDir, "Testbench/default.cfg").toPath()).contains("Z64K=" + jarFolder.getPath()));
	}
}
