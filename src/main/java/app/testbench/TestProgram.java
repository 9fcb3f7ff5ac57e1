package app.testbench;

import app.Application;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class TestProgram {
	static public String refType="";
	static public Map<String, byte[]> reference = new HashMap<>();
	final Path path;
	final Path fullPath;
	final String testprog;
	final TestType type;
	long timeout;
	final String[] options;
	public enum TestType {
		exitcode,	// exitcode describes a type of test with a termination exitcode
		screenshot,	// screenshot describes a test with screenshot input
		interactive;	// interactive describes a test without screenshot input (interactive input required)
		static final HashMap<String, TestType> values = new HashMap<>();
		static {
			for(TestType type : TestType.values())
				values.put(type.name(), type);
		}
	}
	String screenshotLocation ="";
	final String name;
	final String id;

	/** Prepare a new TestProgram
	 * @param args The data presents a row of comma separated values:
	 * <path-to-prog>		<prog>	<test_type> <timeout> <various options>
	 * a disk image option has the form: 
	 * mountd64:ImageFile		- e.g. "mountd64:Test Disk.d64"
	 * @param testBenchDirectory the directory the test paths are relative to
	 */
	TestProgram(String[] args, Path testBenchDirectory) {
		String testpath = args[0];
		testprog = args[1];
		type = TestType.values.get(args[2]);
		try {
			// A non-numeric timeout falls back to 0.
			timeout = Long.parseLong(args[3]);
		} catch (NumberFormatException e) {
			timeout = 0;
		}
		// Without a mount option the program file itself is the disk; a mountd64, mountg64 or
		// mountcrt option overrides it.
		String disk = testprog;	// a mount option replaces the disk
		if (testpath.length() > 0) {
			// Ensures a trailing slash so the path and the file name concatenate correctly; an
			// empty path stays empty.
			if (testpath.charAt(testpath.length() - 1) != '/') {
				testpath += '/';
			}
		}
		// any remaining parameters are listed as options
		options = new String[args.length - 4];
		for (int option = 4; option < args.length; option++) {
			options[option - 4] = args[option];
			String arg = args[option].toLowerCase();
			// Matches "mount" plus a three-letter type plus ':' and at least one character of file
			// name, e.g. "mountd64:Test Disk.d64" gives "Test Disk.d64".
			if (arg.length() > 9 && arg.startsWith("mount") && arg.charAt(8) == ':') {
				switch (arg.substring(5, 8)) {
				case "d64":
				case "g64":
				case "crt":
					// The name is taken from the original argument, so its case is kept.
					disk = args[option].substring(9);
				default:
					break;
				}
			}
		}
		path = testBenchDirectory.resolve(testpath+disk).normalize();

		fullPath = testBenchDirectory.resolve(testpath+testprog).normalize();
		// With an empty program name the test is named after its disk.
		name = testprog.equals("") ? disk : testprog;
		// The id is also the reference cache key prefix, so equal path and name share cached
		// references.
		id = testpath+name;
	}

	public byte[] getReference() {
		// Only screenshot tests have a reference image; the others compare against the blank
		// screen.
		if (type == TestProgram.TestType.screenshot)
			return getReference(TestProgram.refType);
		return TestBench.blank_compressed;
	}

	/**
	 * Results are cached per id and reference type in a static map, so a reference file changed on
	 * disk is not reread.
	 */
	private byte[] getReference(String refType) {
		String key = id + refType;
		if (TestProgram.reference.containsKey(key))
			return TestProgram.reference.get(key);
		File referenceScreen = new File(path.getParent()+File.separator+"references"+File.separator+name+refType+".png");
		byte[] reference;
		if (referenceScreen.exists()) {
			reference = Application.readFile(referenceScreen);
		} else if (!refType.equals("")) {
			reference = getReference("");
		} else {
			reference = TestBench.blank_compressed;
		}
		TestProgram.reference.put(key, reference);
		return reference;
	}
}
