/*
 * Holds the database entry for one SID file: song lengths given as text through init and raw STIL
 * text, which processStil turns once into per-song titles, authors, lengths in seconds and a
 * file-level comment.
 */
package app.prinovia;

public class HVSC {
	public int number_of_songs;

	private boolean processed = false;
	public String md5;
	private String[] sl;
	public String filename;
	public String stil = "";
	public String[] titles;
	public String[] authors;
	public int[] song_lengths;
	public String sid_comment = "";
	private int current_song = 0;

	/**
	 * The processed flag makes later calls do nothing, so fields set before the first call are the
	 * ones used.
	 */
	public void processStil() {
		if (!processed) {
			titles = new String[number_of_songs];
			authors = new String[number_of_songs];
			song_lengths = new int[number_of_songs];
			for (int t = 0; t < number_of_songs; t++) {
				titles[t] = "Tune " + (t + 1);
				authors[t] = "";
				if (sl == null) {
					song_lengths[t] = 0;
				} else {
					// Each length is "minutes:seconds" with only two second digits read, so
					// "3:25.5" gives 3*60+25 = 205; a parse failure leaves that entry at 0.
					String[] time = sl[t].split(":");
					try {
						int minutes = Integer.parseInt(time[0]);
						int seconds = Integer.parseInt(time[1].substring(0, 2));
						song_lengths[t] = minutes * 60 + seconds;
					} catch (NumberFormatException e) {
						System.out.println("NumberFormatException: " + e.getMessage());
					}
				}
			}
			String[] lines = stil.split("\n");
			if (!stil.equals("")) {
				int mode = 0;
				for (String line : lines) {
					// The test looks at the next-to-last character, so one character must follow
					// the closing parenthesis; "(#3)\r" selects song 3, and a number above the
					// song count falls back to song 1.
					if (line.length() > 1 && line.charAt(0) == '(' && line.charAt(1) == '#' && line.charAt(line.length() - 2) == ')') {
						mode = 0;
						try {
							current_song = Integer.parseInt(line.substring(2, line.length() - 2));
							if (current_song > number_of_songs) {
								current_song = 1;
							}
						} catch (NumberFormatException e) {
							System.out.println("NumberFormatException: " + e.getMessage());
						}
					} else if (line.length() > 9) {
						// The first eight columns name the field, and the value starts after one
						// more separator column.
						String command = line.substring(0, 8);
						String value = line.substring(9);
						switch (command) {
						case "   NAME:":
							mode = 0;
							if (current_song > 0) {
								titles[current_song - 1] = value;
							}
							break;
						case " AUTHOR:":
							mode = 0;
							if (current_song > 0) {
								authors[current_song - 1] = value;
							}
							break;
						case "COMMENT:":
							// The file comment is only taken before any song header; blank-label
							// lines keep appending to it while mode is 1.
							if (current_song == 0) {
								mode = 1;
								sid_comment = value + " ";
							}
							break;
						case "        ":
							if (mode == 1) {
								sid_comment += value + " ";
							}
							break;
						default:
							mode = 0;
							break;
						}
					}
				}
			}
			processed = true;
		}
	}

	public void init(String[] song_lengths) {
		sl = song_lengths;
		this.number_of_songs = song_lengths.length;
	}

}
