/*
 * Reads a text table whose lines hold a key name and three numbers. Each triple is stored under
 * its third number joined to the key's AWT code. getMapping looks up that same pair and returns a
 * new zero triple when nothing matches.
 */
package app.dallelin;

import debug.Convert;

import java.util.HashMap;
import java.util.Map;

public class VKM {
	final Map<String, int[]> keyCodes = new HashMap<>();

	public int[] getMapping(int code, int key) {
		return keyCodes.getOrDefault(code + "_" + key, new int[3]);
	}

	public void parse(String source) {
		String[] lines = source.split("\n");
		for (String l : lines) {
			// Empty lines and lines starting with # are ignored, as are lines that do not split
			// into exactly four fields.
			if (l.length() > 0 && l.charAt(0) != '#') {
				String[] line = l.split("\\s+");
				if (line.length == 4) {
					int keyCode = VKMConstants.getKeyEvent(line[0]);
					if (keyCode != -1) {
						int[] args = new int[3];
						args[0] = Convert.convertToInt(line[1]);
						args[1] = Convert.convertToInt(line[2]);
						args[2] = Convert.convertToInt(line[3]);
						// all three values must fit in a byte
						if (((args[0] | args[1] | args[2]) & ~0x000000FF) != 0) {
							continue;
						}
						keyCodes.put(args[2] + "_" + keyCode, args);
					}
				}
			}
		}
	}
}
