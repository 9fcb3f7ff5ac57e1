/*
 * Parses a PSID or RSID music file header and payload, computes its MD5 fingerprint and attaches
 * the matching HVSC entry. Static state shared by all instances holds the HVSC root, read from a
 * config file when the class loads. It also holds two maps that init_HVSC fills from the
 * song-length list and stil enriches from STIL.txt. Constructing an instance points the file
 * selector at that root, which loads the database; prepareFileBuffer then looks each loaded file
 * up by checksum.
 */
package app.prinovia;

import app.Application;

import debug.DebugUtils;

import files.MD5FileFormat;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

import ui.FileSelector;

public class PSID extends MD5FileFormat {
	/**
	 * 2 when Songlengths.txt is used, hashing selected header fields with the payload; 0 when
	 * falling back to Songlengths.md5, hashing the whole file.
	 */
	private static int MD5offset;
	private static boolean HVSC_installed = false;
	/**
	 * Maps MD5 text to its database entry; filenames maps a listed path to that MD5, so stil can
	 * reach an entry by path.
	 */
	private static final Map<String, HVSC> fingerprints = new HashMap<>();
	private static final Map<String, String> filenames = new HashMap<>();
	public static File root_directory = getRootDirectory();
	private static File configFile;
	private int offset;
	private int loadAddress;
	public int initAddress;
	public int playAddress;
	public int songs;
	public int startSong;
	public int speed;

	/**
	 * Takes the first line of the form HVSC=path; with no config file or no such line it returns
	 * an empty path.
	 */
	private static File getRootDirectory() {
		configFile = new File(Application.jarDir + File.separator + "config" + File.separator + "prinoVia.cfg");
		if (configFile.exists()) {
			byte[] buffer = Application.readFile(configFile);
			String filecontents = new String(buffer, Charset.defaultCharset());
			String[] lines = filecontents.split("\n");
			for (String line : lines) {
				String[] option = line.split("=");
				if (option.length == 2) {
					switch (option[0]) {
					case "HVSC":
						return new File(option[1]);
					}
				}
			}
		}
		return new File("");
	}

	public String name = " ";
	public String author = " ";
	public String released = " ";
	public int flags;
	private int startPage;
	private int pageLength;
	public int secondSIDAddress;
	private int thirdSIDAddress;
	public String checksum = " ";
	public byte[] data = new byte[] { 0 };
	public final FileSelector fileSelector = new FileSelector(new JLabel("HVSC"), true) {
		{
			eject.setEnabled(false);
			eject.setVisible(false);
		}

		// Choosing a directory reloads the database from it and writes the directory to the config
		// only if any entry was found.
		@Override
		public boolean selectFile(File file) {
			root_directory = file;
			init_HVSC();
			if (HVSC_installed) {
				PSID.this.save();
			}
			return super.selectFile(file);
		}
	};
	public static final JLabel psid_status = new JLabel();
	private static final JLabel number_of_sids = new JLabel("Number of SIDS:0");
	private static final JLabel number_of_songs = new JLabel("Number of songs:0");
	private int[] songlengths;
	private String[] song_titles;
	public HVSC hvsc;

	public PSID() {
		super("sid");
		fileSelector.selectFile(root_directory);
	}

	@Override
	public void prepareFileBuffer(byte[] buffer) {
		super.prepareFileBuffer(buffer);
		reset();
		header = getString(4);
		boolean rsid = header.equals("RSID");
		version = getWordH();
		offset = getWordH();
		loadAddress = getWordH();
		initAddress = getWordH();
		playAddress = getWordH();
		songs = getWordH();
		startSong = getWordH();
		// A start song of 0 with songs present, or one beyond the count, becomes song 1.
		if (startSong == 0 && songs > 0 || startSong > songs) {
			startSong = 1;
		}
		speed = getDWordH();
		name = getString(32);
		author = getString(32);
		released = getString(32);
		thirdSIDAddress = 0;
		secondSIDAddress = 0;
		if (version > 1) {
			flags = getWordH();
			startPage = getByte();
			if (startPage > 0) {
				System.out.println("Start page=" + startPage);
			}
			pageLength = getByte();
			if (pageLength > 0) {
				System.out.println("Page length=" + pageLength);
			}
			secondSIDAddress = getSIDAddress(getByte());
			thirdSIDAddress = getSIDAddress(getByte());
		}
		// Everything from the header's data offset to the end of the buffer is copied as the
		// payload.
		p = offset;
		data = new byte[buffer.length - p];
		for (int i = 0; i < data.length; i++) {
			data[i] = buffer[p++];
		}
		if (MD5offset == 2) {
			md5(data, MD5offset);
			md5_word(initAddress);
			md5_word(playAddress);
			md5_word(songs);
			int s = speed;
			for (int i = 0; i < songs; i++) {
				// Adds one byte per song: 0x3C when the file is RSID or that song's speed bit is
				// set, else 0. Speed 0b101 with three songs adds 0x3C, 0, 0x3C.
				md5_byte(rsid || ((s & 1) == 1) ? 0b00111100 : 0);
				s >>= 1;
			}
		} else {
			md5(buffer, 0);
		}
		checksum = get_md5();
		song_titles = new String[songs];
		// A checksum not in the database gets a new entry with default titles and all lengths 0.
		if (fingerprints.containsKey(checksum)) {
			hvsc = fingerprints.get(checksum);
		} else {
			hvsc = new HVSC();
			hvsc.number_of_songs = songs;
			songlengths = new int[songs];
		}
		hvsc.processStil();
		actionOnLoad();
	}

	private int getSIDAddress(int id) {
		System.out.println("SID ID = " + DebugUtils.hex(2, id));
		// Only even IDs above 0x41 and outside 0x80–0xDF are accepted; 0x42 gives 0xD000 | 0x420 =
		// 0xD420, and anything else gives 0.
		if ((id & 1) != 1 && id > 0x41 && (id < 0x80 || id > 0xDF)) {
			return 0xD000 | (id << 4);
		}
		return 0;
	}

	protected void actionOnLoad() {
	}

	private static void init_HVSC() {
		File song_lengths;
		MD5offset = 2;
		song_lengths = new File(root_directory + File.separator + "DOCUMENTS" + File.separator + "Songlengths.txt");
		// If neither list file exists, it returns before clearing, so the previous database and
		// status remain.
		if (!song_lengths.exists()) {
			song_lengths = new File(root_directory + File.separator + "DOCUMENTS" + File.separator + "Songlengths.md5");
			MD5offset = 0;
		}
		if (!song_lengths.exists()) {
			return;
		}
		byte[] buffer = Application.readFile(song_lengths);
		int total = 0;
		int total_songs = 0;
		String filecontents = new String(buffer, Charset.defaultCharset());
		String[] lines = filecontents.split("\n");
		fingerprints.clear();
		filenames.clear();
		String filename = "";
		for (String line : lines) {
			if (line.startsWith("[")) {
				continue;
			}
			if (line.startsWith(";")) {
				// Comment lines carry the path for the following MD5 line, skipping their two
				// leading characters.
				filename = line.substring(2);
			} else if (line.length() >= 32) {
				HVSC psid_info = new HVSC();
				psid_info.md5 = line.substring(0, 32);
				// After the 32-character MD5 and one separator come space-separated lengths, one
				// per song.
				psid_info.init(line.substring(33).split(" "));
				psid_info.filename = filename;
				total++;
				total_songs += psid_info.number_of_songs;
				fingerprints.put(psid_info.md5, psid_info);
				filenames.put(psid_info.filename, psid_info.md5);
			}
		}
		stil();
		HVSC_installed = total > 0;
		psid_status.setText("Status: " + (HVSC_installed ? "    I" : "Not i") + "nstalled");
		number_of_sids.setText("Number of SIDS: " + total);
		number_of_songs.setText("Number of songs: " + total_songs);
	}

	private static void stil() {
		File stil = new File(root_directory + File.separator + "DOCUMENTS" + File.separator + "STIL.txt");
		byte[] buffer = Application.readFile(stil);
		String filecontents = new String(buffer, Charset.defaultCharset());
		String[] lines = filecontents.split("\n");
		HVSC psid_info = null;
		boolean valid = false;
		for (String line : lines) {
			if (line.startsWith("#")) {
				valid = false;
			} else if (line.startsWith("/")) {
				// A path line starts a block for a known file and resets its text. Lines longer
				// than three characters are appended until a short line or a # line ends the
				// block.
				valid = filenames.containsKey(line);
				if (valid) {
					psid_info = fingerprints.get(filenames.get(line));
					psid_info.stil = "";
				}
			} else if (valid) {
				if (line.length() > 3) {
					psid_info.stil += line + "\n";
				} else {
					valid = false;
				}
			}
		}
	}

	private void save() {
		File theDir = configFile.getParentFile();
		if (!theDir.exists()) {
			theDir.mkdirs();
		}
		Application.writeFile(configFile, output().getBytes());
	}

	private String output() {
		return "HVSC=" + root_directory.getAbsolutePath() + "\n";
	}
}
