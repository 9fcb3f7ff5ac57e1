/*
 * Reads a game controller through JInput and turns it into an active-low byte of direction and
 * button bits. The constructor points JInput at a lib folder beside the jar. If every listed
 * native library is present there, it picks the first gamepad or stick. setup copies missing
 * libraries out of the classpath first and then looks for a controller again. getValue polls the
 * chosen controller and returns 0xff until a refresh has found one.
 */
package input;

import app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

public class Joystick extends InputDevice {
	/**
	 * Jar directory plus lib and a trailing separator, so a library name can be appended directly.
	 */
	private final String libraryDirectory;
	/**
	 * Shared by all instances and set by check_installed; while it is true, a new Joystick skips
	 * the refresh in its constructor.
	 */
	public static boolean installed = false;
	private Controller firstController;
	private final String[] libraries = new String[]{"jinput-dx8.dll", "jinput-dx8_64.dll", "jinput-raw.dll", "jinput-raw_64.dll","jinput-wintab.dll","libjinput-linux.so","libjinput-linux64.so","libjinput-osx.jnilib"};

	public Joystick()
	{
		enabled = false;

		libraryDirectory = Application.jarDir + File.separator + "lib" + File.separator;
		// The library path property is set here only when the folder already exists; setup sets it
		// after creating the folder.
		if (new File(libraryDirectory).exists())
		{
			System.setProperty("net.java.games.input.librarypath", libraryDirectory);
			if (!installed && check_installed()) refresh();
		}
	}
	
	private void refresh()
	{
		firstController = null;
		PrintStream err = System.err;
		// Standard error is swapped for a sink that drops every byte while controllers are
		// enumerated, then restored, so messages printed during discovery are hidden.
		System.setErr(new PrintStream(new OutputStream() { public void write(int b) { /* do nothing */ } }));
		Controller[] controllers = ControllerEnvironment.getDefaultEnvironment().getControllers();
		System.setErr(err);

		for (int i = 0; i < controllers.length && firstController == null; i++)
		{
			// The type is matched by its printed name; the first Gamepad or Stick in enumeration
			// order is kept and any others are ignored.
			if (controllers[i].getType().toString().equals("Gamepad") || controllers[i].getType().toString().equals("Stick"))
			{
				firstController = controllers[i];
				break;
			}
		}
		// getValue relies on this flag so it never polls a null controller.
		enabled = firstController != null;

		if (enabled) System.out.println("First controller of a desired type is: " + firstController.getName());
		else System.out.println("Found no desired controller!");
	}

	public int getValue()
	{
		// Every bit starts at 1 and a pressed direction or button clears its bit, so 0xff means
		// nothing pressed. Example: hat at UP gives Y = -1 and joy = 0xff & ~0x01 = 0xfe.
		int joy = 0xff;
		if (enabled) {
			firstController.poll();
			Component[] components = firstController.getComponents();

			boolean button = false;

			int X = 0;
			int Y = 0;

			for (Component component : components) {
				Component.Identifier componentIdentifier = component.getIdentifier();

				if (componentIdentifier == Component.Identifier.Axis.POV) {
					float hatSwitchPosition = component.getPollData();
					// 0.0f is the centred hat; a value matching none of the directions leaves X
					// and Y unchanged.
					if (hatSwitchPosition != 0.0f) {
						if (hatSwitchPosition == Component.POV.DOWN) {
							Y = 1;
						}
						else if (hatSwitchPosition == Component.POV.DOWN_LEFT) {
							X = -1;
							Y = 1;
						}
						else if (hatSwitchPosition == Component.POV.DOWN_RIGHT) {
							Y = 1;
							X = 1;
						}
						else if (hatSwitchPosition == Component.POV.LEFT) {
							X = -1;
						}
						else if (hatSwitchPosition == Component.POV.RIGHT) {
							X = 1;
						}
						else if (hatSwitchPosition == Component.POV.UP) {
							Y = -1;
						}
						else if (hatSwitchPosition == Component.POV.UP_LEFT) {
							Y = -1;
							X = -1;
						}
						else if (hatSwitchPosition == Component.POV.UP_RIGHT) {
							X = 1;
							Y = -1;
						}
					}
					// Skips the axis and button tests below, since the hat has been handled fully
					// here.
					continue;
				}

				// The float axis is truncated toward zero, so only a full deflection of 1.0 or
				// -1.0 counts: 0.9 becomes 0 and reads as centred. An X or Y axis later in the
				// component array overwrites what the hat set.
				if (componentIdentifier == Component.Identifier.Axis.X)
					X = (int) component.getPollData();
				else if (componentIdentifier == Component.Identifier.Axis.Y)
					Y = (int) component.getPollData();
				else if (componentIdentifier == Component.Identifier.Button._0 || componentIdentifier == Component.Identifier.Button.TRIGGER)
					if (component.getPollData() == 1.0f) button = true;
			}

			// Each axis clears at most one bit, so opposite directions on the same axis are never
			// reported together.
			if (X == 1) joy &= ~RIGHT;
			else if (X == -1) joy &= ~LEFT;

			if (Y == 1) joy &= ~DOWN;
			else if (Y == -1) joy &= ~UP;

			if (button) joy &= ~BUTTON;
		}
		// Stored in the inherited value as well as returned, also when disabled.
		value = joy;
		return joy;
	}
	
	/**
	 * Bit masks within the byte getValue builds; each is cleared, not set, when active.
	 */
	private final int UP = 0x01;
	private final int DOWN = 0x02;
	private final int LEFT = 0x04;
	private final int RIGHT = 0x08;
	private final int BUTTON = 0x10;

	private boolean check_installed()
	{
		installed = true;
		// The shared flag becomes an AND over every file in libraries, so one missing file gives
		// false.
		for (final String library : libraries) installed &= new File(libraryDirectory+library).exists();
		return installed;
	}
	
	public void setup()
	{
		File lib = new File(libraryDirectory);
		// If mkdirs fails the property stays unset, and each copy below fails with a printed stack
		// trace.
		if (!lib.exists()) { if (lib.mkdirs()) System.setProperty("net.java.games.input.librarypath", libraryDirectory); }
		for (final String library : libraries) copyNativeFile(library);
		// Controllers are looked up only when all files now exist.
		if (check_installed()) refresh();
	}
	
	private void copyNativeFile(String name)
	{
		File out = new File(libraryDirectory+name);
		// Existing files are never overwritten, so setup can be run repeatedly.
		if (!out.exists())
		{
			// A relative resource name resolves against this class's package, so the file is
			// looked up under input/lib on the classpath.
			InputStream is = getClass().getResourceAsStream("lib/"+name);
			try
			{
				OutputStream os = new FileOutputStream(libraryDirectory+name);
				byte[] buffer = new byte[4096];
				int length;
				while ((length = is.read(buffer)) > 0) os.write(buffer, 0, length);
				os.close(); is.close();
			}
			catch (IOException e) { e.printStackTrace(); }
		}
	}
}
