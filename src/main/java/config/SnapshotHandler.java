/*
 * Collects named Snapshot objects, writes their states into one binary file, and restores them
 * from such a file. createSnapshot lays out a 37-byte file header (19-byte padded text, two
 * version bytes, 16-byte machine name), then one block per registered module: a 16-byte name, two
 * version bytes, a little-endian 4-byte size that includes the 22 block-header bytes, and the
 * data. read(byte[]) walks the same layout with the shared cursor pos and hands each block to the
 * matching registered Snapshot. read(ZSF) does the same from an already parsed ZSF.
 */
package config;

import app.Application;

import debug.SystemLog;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SnapshotHandler {

    public String header = "";
    public int VMAJOR;
    public int VMINOR;
    public String MODULENAME = "";
    private int pos;
    byte[] buffer;
    boolean eoi;
    Map<String, Snapshot> modules = new LinkedHashMap<>();

    public void clear()
    {
        modules.clear();
    }

    public void register(String name, Snapshot state) {
        modules.put(name, state);
    }

    public void createSnapshot(String[] modules, String filename, String MACHINENAME)
    {
        // Starts at the 37 header bytes, and each registered module adds its data plus 22
        // block-header bytes, so the buffer is sized to what the loop below writes; names with no
        // registered module are dropped.
        int fileSize = 16 + 5 + 16;
        // Blocks are written in this HashMap's iteration order, which need not match the order of
        // the names passed in.
        Map<String, byte[]> data = new HashMap<>();
        for (String module : modules)
        {
            if (this.modules.containsKey(module)) {
                byte[] moduleData = this.modules.get(module).getState();
                fileSize += moduleData.length + 16 + 6;
                data.put(module, moduleData);
            }
        }

        buffer = new byte[fileSize];
        pos = 0;
        writePaddedString("Z64K Snapshot File ", 19);
        buffer[pos++] = 4; // major version
        buffer[pos++] = 0; // minor version
        writePaddedString(MACHINENAME, 16);
        for (Map.Entry<String, byte[]> m : data.entrySet())
        {
            writePaddedString(m.getKey(), 16);
            buffer[pos++] = 0; // module major version
            buffer[pos++] = 0; // module minor version
            byte[] moduleData = m.getValue();
            // The size field counts the 22 block-header bytes too: 100 bytes of data are stored as
            // 122, and read subtracts 22 again.
            writeWord(moduleData.length + 16 + 6);
            System.arraycopy(moduleData, 0, buffer, pos, moduleData.length);
            pos += moduleData.length;
        }
        Application.writeFile(new File(filename), buffer);
    }

    private void writePaddedString(String s, int n)
    {
        for (int i = 0; i < n; i++)
        {
            // Pads with zero bytes up to n and cuts longer strings at n; the byte cast keeps only
            // the low 8 bits of each char.
            buffer[pos++] = (byte) (i < s.length() ? s.charAt(i) : 0);
        }
    }

    private void writeWord(int value)
    {
        for (int i = 0; i < 4; i++)
        {
            // Little-endian, low byte first: 122 is written as 7A 00 00 00.
            buffer[pos++] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * Only names with a registered module are restored; other entries in the ZSF are ignored
     * without a log line.
     */
    public void read(ZSF zsf) {
        for (Map.Entry<String, byte[]> entry : zsf.file.entrySet()) {
            String MODULENAME = entry.getKey();
            if (modules.containsKey(MODULENAME)) {
                modules.get(MODULENAME).restoreState(entry.getValue());
                SystemLog.out(MODULENAME + " restored");
            }
        }
    }

    public void read(byte[] buffer) {
        // Puts pos back to 0; otherwise parsing would start wherever a previous read or write left
        // the cursor.
        reset();
        // Input this short returns before this.buffer is replaced, leaving the "N/A" header values
        // from reset.
        if (buffer.length < 43) return; // not a zsf file
        this.buffer = buffer;
        header = getString(19);
        VMAJOR = buffer[pos++];
        VMINOR = buffer[pos++];
        MODULENAME = getString(16);
        // The file header ends at byte 37, where the first module block begins.
        pos = 16 + 5 + 16;
        eoi = false;
        // A block needs more than its 22 header bytes left; a shorter tail ends the loop and is
        // reported below.
        while (pos + 22 < buffer.length) {
            String MODULENAME = getString(16);
            // Skips the two module version bytes.
            pos += 2;
            // Subtracts the 22 header bytes from the little-endian size. A stored size below 22 or
            // one running past the buffer end stops parsing.
            int size = ((buffer[pos++] & 0xFF) | ((buffer[pos++] & 0xFF) << 8) | ((buffer[pos++] & 0xFF) << 16) | (buffer[pos++] << 24)) - 16 - 6;
            if (size < 0 || buffer.length < pos + size) {
                SystemLog.out("Corrupt Module Data " + MODULENAME);
                break;
            }
            if (modules.containsKey(MODULENAME)) {
                byte[] moduleData = new byte[size];
                System.arraycopy(buffer, pos, moduleData, 0, moduleData.length);
                modules.get(MODULENAME).restoreState(moduleData);
                SystemLog.out(MODULENAME + " restored");
            } else {
                SystemLog.out("Unknown module:" + MODULENAME);
            }
            // Unknown modules are still skipped by their size so the next block header lines up.
            pos += size;
        }
        // A well-formed file ends with pos exactly at buffer.length.
        if (pos < buffer.length) SystemLog.out("Corrupt Module Header");
    }

    protected String getString(int length)
    {
        StringBuilder t = new StringBuilder();
        boolean valid = true;
        for (int i = 0; i < length; i++)
        {
            int c = buffer[pos++];
            // After the first zero byte valid stays false, so nothing more is appended, but pos
            // still advances by the full length.
            if (valid &= (c != 0))
                t.append((char) c);
        }
        return t.toString();
    }

    public void reset()
    {
        pos = 0;
        VMINOR = 0;
        VMAJOR = 0;
        // Does not touch the registered modules or the buffer.
        MODULENAME = "N/A";
        header = "N/A";
    }
}
