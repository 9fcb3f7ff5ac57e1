package app.testbench;

import app.Application;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class TestProgramResult {
	public enum Status {
		/**
		 * Each status loads its 16-pixel icon when the enum is initialised.
		 */
		idle("exclamation"), 
		pending("pending"), 
		playing("play"),
		passed("tick"), 
		failed("cross"), 
		fileNotFound("warning"), 
		timeOut("timeout"), 
		cancel("cancel");
		final ImageIcon icon;
		Status(String name) {
			icon = Application.getAppIcon("assets/images/size16/" + name + ".png");
		}
	}
	final TestProgram testProgram;
	public long startTime = 0;
	byte[] screenshot;
	Status status = Status.idle;
	final TestBenchTreeNode node;
	
	public TestProgramResult(TestProgram testProgram) {
		this.testProgram = testProgram;
		screenshot = TestBench.blank_compressed;
		this.node = new TestBenchTreeNode(testProgram.name, this);
	}

	/**
	 * Stores the test result of the given program. THis can be either the screen shot captured, or an timeout or file note found, or a generic test result
	 * @param result can be exit code from the running test program, or a generic code, such as -1==no test done in case the application was cancelled
	 * @param plugin the plugin that provides the screen shot
	 */
	public void processResult(int result, PlugIn plugin) {
		// results of a cancelled test are ignored
		if (status != Status.cancel) {
			// get a screen shot of the video and compare it with the reference 
			if (screenshotRequired()) {
				screenshot = plugin.getScreenshot(this);
				// For screenshot tests the image comparison replaces the passed-in result, so only
				// 0 or 255 reach the switch.
				result = bufferedImagesEqual() ? 0 : 255;
			} else if (plugin.forceScreenShot) {
				screenshot = plugin.getScreenshot(this);
			}
			switch (result) {
			case -1:	// test was cancelled during running
				status = Status.cancel;
				break;
			case 0:	// test passed
				status = Status.passed;
				break;
			case 1:	// test is timed out, might not pass the test, because of hanging etc.
				status = Status.timeOut;
				break;
			case 2:	// test not done because of test program is not found
				status = Status.fileNotFound;
				break;
			case 255:	// test failed - no special error code is given
				status = Status.failed;
				break;
			// Unknown codes leave the status unchanged.
			default:
				System.out.println("Test failed :"+result);
			}
		}
	}

	/**
	 * Checks whether for this test program requires screen shots 
	 * @return true if the screen needs to be compared to evaluate the test outcome
	 */
	public boolean screenshotRequired() {
		return testProgram.type == TestProgram.TestType.screenshot;
	}


	public boolean fileExists() {
		// Either the disk or the program file existing counts as present.
		return testProgram.path.toFile().exists() || testProgram.fullPath.toFile().exists();
	}

	/** Compares 2 images
	 * @return true - If the current screen image is exactly the same as the reference image ELSE false
	 */
	private boolean bufferedImagesEqual() {
		int differences = 0;
		BufferedImage	image, iconImage;
		try {
			image = ImageIO.read(new ByteArrayInputStream(screenshot));
			iconImage = ImageIO.read(new ByteArrayInputStream(testProgram.getReference()));
			// Differing sizes fail at once, before the per-pixel loop indexes out of range.
			if (image.getWidth() != iconImage.getWidth() || image.getHeight() != iconImage.getHeight()) {
				return false;
			}

			for (int x = 0; x < image.getWidth(); x++) {
				for (int y = 0; y < iconImage.getHeight(); y++) {
					// Counts every differing pixel rather than stopping at the first, for the
					// logged total.
					if (image.getRGB(x, y) != iconImage.getRGB(x, y)) {
						differences++;
					}
				}
			}
			if (differences > 0) System.out.println("differences="+differences);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return differences == 0;
	}
	
	void initialise() {
		// Resets to the blank screenshot so an earlier run's image is not shown or compared.
		status = Status.pending;
		screenshot = TestBench.blank_compressed;
	}
}
