/*
 * Parses a comma separated test list file into TestProgram entries keyed by a zero padded running
 * number. The map is filled on the first getTests call and returned unchanged on later calls.
 */
package app.testbench;

import app.Application;

import java.io.File;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class TestList {
	private final Map<String, TestProgram> tests = new Hashtable<>();
	private boolean initialised = false;
	private final File file;
	private final Path testBenchDirectory; 

	TestList(File file, Path testBenchDirectory) {
		this.file = file;
		this.testBenchDirectory = testBenchDirectory;
	}

	Map<String, TestProgram> getTests() {
		if (!initialised) {
			initialised = true;
			AtomicInteger nextId = new AtomicInteger(0);
			String[] lines = new String(Application.readFile(file)).split("\n");
			for (String rawLine : lines) {
				String line = rawLine.trim();
				if (line.length() > 0 && line.charAt(0) != '#') {
					String[] args = line.split(",");
					// Rows need at least four fields and a known test type in the third field;
					// other rows are skipped and use up no id.
					if (args.length >= 4 && TestProgram.TestType.values.containsKey(args[2])) {
						TestProgram testProgram = new TestProgram(args, testBenchDirectory);
						// id is a running number, zero padded to five digits
						String idNumber = nextId.getAndIncrement()+"";
						StringBuilder id = new StringBuilder(5);
						// E.g. the number "42" has length 2, so three zeros are prepended, giving
						// "00042".
						for (int i = 5 - idNumber.length(); i > 0; i--) {
							id.append('0');
						}
						id.append(idNumber);
						tests.put(id.toString(),testProgram);
					}
				}
			}
		}
		return tests;
	}
}
