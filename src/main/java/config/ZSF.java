/*
 * Parses a snapshot file with the cursor helpers from FileFormat. It reads the 37-byte header,
 * then reads module blocks until eoi is set. Each block's bytes are stored in file as a byte array
 * and in files as getByte values. write does nothing.
 */
package config;

import files.FileFormat;

import java.util.HashMap;
import java.util.Map;

public class ZSF extends FileFormat {

    public int VMAJOR;
    public int VMINOR;
    public String MODULENAME;
    public final Map<String, int[]> files = new HashMap<>();
    public final Map<String, byte[]> file = new HashMap<>();

    public ZSF() {
        super("zsf");
        reset();
    }

    @Override
    public void prepareFileBuffer(byte[] buffer) {
        super.prepareFileBuffer(buffer);
        reset();
        header = getString(19);
        VMAJOR = getByte();
        VMINOR = getByte();
        MODULENAME = getString(16);
        // Module blocks are parsed only when the header string has at least 18 characters.
        if (header.length() >= 18) {
            while (!eoi) {
                readModule();
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        VMINOR = 0;
        VMAJOR = 0;
        MODULENAME = "N/A";
        header = "N/A";
        // Clears both maps so a reused ZSF drops the modules from the previous file.
        files.clear();
        file.clear();
    }

    private void readModule() {
        // Fewer than 22 bytes left ends parsing.
        if (dataBuffer.length < p + 22) {
            eoi = true;
            return;
        }
        //header for data block
        String MODULENAME = getString(16);
        int VMAJOR = getByte();
        int VMINOR = getByte();
        int SIZE = getDWord();
        // For major versions below 17 the stored size includes the 22 header bytes: 122 becomes
        // 100. SnapshotHandler writes version 0, so its files take this branch.
        if (VMAJOR < 17) SIZE -= 16 + 6;
        if (dataBuffer.length >= p + SIZE && SIZE >= 0)
        {
            int[] data = new int[SIZE];
            // Zero-length blocks are logged, not stored, and parsing goes on.
            if (data.length == 0) {
                System.out.println("Unsupported module size for " + MODULENAME);
            } else {
                byte[] d = new byte[SIZE];
                // The copy is taken before the getByte loop moves p over the same bytes.
                System.arraycopy(dataBuffer, p, d, 0, SIZE);
                for (int l = 0; l < SIZE; l++) {
                    data[l] = getByte();
                }
                files.put(MODULENAME, data);
                file.put(MODULENAME, d);
                System.out.println(MODULENAME + " " + VMAJOR + "," + VMINOR + " " + SIZE);
            }
        } else {
            // A negative size, or one running past the end of the data, stops parsing.
            eoi = true;
        }
    }

    @Override
    public void write(String filename) {

    }

}
