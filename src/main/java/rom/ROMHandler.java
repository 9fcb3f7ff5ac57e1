/*
 * Loads, patches and serves ROM images for several emulated systems, loading each system's default
 * images from bundled assets the first time any of its IDs is asked for. Images are stored per ID
 * ("system_part") as named byte sets inside ROM objects and are handed out as unsigned int arrays.
 * getSystemROM assembles those arrays into per-host memory images that it caches, and the update
 * methods later overwrite those same cached arrays in place. getState and restoreState carry the
 * user's custom ROM files as a compact binary record, and restoring re-inserts them under the
 * set's name.
 */
package rom;

import app.Application;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ROMHandler {

    /**
     * Cache of assembled memory images keyed "hostID_name"; callers hold the returned arrays, so
     * later updates must copy into them rather than replace them.
     */
    static final Map<String, int[]> systemROMs = new HashMap<>();

    /**
     * Each group table has three rows: the short system name and its display name, the part
     * suffixes, and the asset file names loaded for those parts by position.
     */
    static final String[][] c64ROMs = {
        {"c64", "Commodore 64"},
        {"basic", "chargen", "kernal"},
        {"basic.rom", "chargen.rom", "kernal.rom"}
    };

    static final String[][] c128ROMs = {
        {"c128", "Commodore 128"},
        {"basic", "chargen", "kernal"},
        {"basic.318022-01.bin", "characters.390059-01.bin", "kernal.318020-03.bin"}
    };

    /**
     * There are four part suffixes but only three files, so createGroup loads basic, chargen and
     * kernalpal from assets and builds kernalntsc separately.
     */
    static final String[][] vic20ROMs = {
        {"vic20", "VIC 20"},
        {"basic", "chargen", "kernalpal", "kernalntsc"},
        {"basic.rom", "chargen.rom", "kernal.rom"}
    };

    static final String[][] driveROMs = {
        {"drive", "Disk Drive"},
        {"1541", "1571", "1581"},
        {"1541-II.251968-03.bin", "1571-rom.310654-05.bin", "1581-rom.318045-02.bin"}
    };

    static final String[][] spectrum48ROMs = {
        {"zx48", "Spectrum 16K/48K"},
        {"rom"},
        {"spectrum48k.rom"}
    };

    static final String[][] spectrum128ROMs = {
        {"zx128", "Spectrum 128K"},
        {"rom0", "rom1"},
        {"128-0.rom", "128-1.rom"}
    };

    static final String[][] spectrumPLUS2ROMs = {
        {"zxplus2", "Spectrum +2"},
        {"rom0", "rom1"},
        {"plus2-0.rom", "plus2-1.rom"}
    };

    static final String[][] spectrumPLUS3ROMs = {
        {"zxplus3", "Spectrum +3"},
        {"rom0", "rom1", "rom2", "rom3"},
        {"plus3-0.rom", "plus3-1.rom", "plus3-2.rom", "plus3-3.rom"},
    };

    /**
     * ROM objects keyed by "short_part", for example "c64_kernal"; insertion order is kept.
     */
    public static final Map<String, ROM> roms = new LinkedHashMap<>();
    /**
     * Custom ROM sets by set name, each mapping a ROM ID to the file it was loaded from; this is
     * what getState writes out.
     */
    static final Map<String, Map<String, File>> romList = new LinkedHashMap<>();
    
    public static class ROM {

        /**
         * Turns true on the first createRevision call, which also snapshots the original image as
         * "Version 1".
         */
        public boolean revisionAvailable;
        /**
         * The array given when the object was built; setRevision copies revision bytes into this
         * same array, so it holds whichever revision was last chosen.
         */
        final byte[] defaultROM;

        public final Map<String, byte[]> romData = new LinkedHashMap<>();
        public final Map<String, String> revision = new LinkedHashMap<>();

        private ROM(String defaultName, byte[] defaultROM) {
            this.romData.put(defaultName, defaultROM);
            this.defaultROM = defaultROM;
        }

        /**
         * Looks up the named image and falls back to the default image for any unknown name, then
         * widens each signed byte to 0..255, so a stored byte of -1 comes back as 255.
         */
        int[] getRom(String id) {
            byte[] currentROM = romData.getOrDefault(id,defaultROM);
            int[] result = new int[currentROM.length];
            for (int i = 0;i < currentROM.length;i++) {
                result[i] = currentROM[i] & 0xFF;
            }
            return result;
        }

        /**
         * The first call copies the default image into "r_Version 1" before any revision is
         * applied, so the original bytes can still be selected later. Each revision is stored in
         * romData under "r_" plus its id, while the revision map keeps the display id.
         */
        void createRevision(String id, byte[] info) {
            if (!this.revisionAvailable) {
                this.revisionAvailable = true;
                byte[] defaultRevision = new byte[this.defaultROM.length];
                System.arraycopy(defaultROM, 0, defaultRevision, 0, defaultRevision.length);
                this.revision.put("Version 1", "defaultRevision");
                this.romData.put("r_Version 1", defaultRevision);
            }
            this.revision.put(id, "r_" + id);
            id = "r_" + id;
            byte[] dest = createROM(info);
            this.romData.put(id, dest);
        }

        /**
         * Ignores ids that were never registered; otherwise it overwrites the default array in
         * place, so every holder of that array sees the chosen revision.
         */
        void setRevision(String id) {
            if (this.revisionAvailable && this.revision.containsKey(id)) {
                byte[] revisionData = this.romData.get("r_" + id);
                System.arraycopy(revisionData, 0, this.defaultROM, 0, revisionData.length);
            }
        }

        /**
         * Builds a patched copy of the default image from three-byte entries. For example, the
         * entry {0x01, 0x02, 0x7F} writes 0x7F at offset 0x0102, which is 258. If the length check
         * fails, the default array itself is returned rather than a copy.
         */
        byte[] createROM(byte[] info) {
            if (info.length % 3 != 0
                    || info.length * 3 > this.defaultROM.length) {
                return defaultROM;
            }
            byte[] dest = new byte[this.defaultROM.length];
            System.arraycopy(this.defaultROM, 0, dest, 0, defaultROM.length);
            // each patch entry is three bytes: high address, low address, value
            for (int i = 0; i < info.length;) {
                // The three i++ steps are evaluated left to right, so they read the high byte,
                // then the low byte, then the value.
                dest[(info[i++] & 255) << 8 | info[i++] & 255] = info[i++];
            }
            return dest;
        }
    }

    /**
     * Checks the group's first part ID as the sign that the group is already loaded, so each group
     * is read from assets at most once.
     */
    private static void createGroup(String[][] defaultROM) {
        String shortName = defaultROM[0][0];
        if (roms.containsKey(shortName + "_" + defaultROM[1][0])) {
            return;
        }

        for (int i = 0; i < defaultROM[2].length; i++) {
            insertROM(shortName + "_" + defaultROM[1][i], "Default", Application.getResource("assets/" + shortName + "/" + defaultROM[2][i]));
        }

        switch (shortName) {
            // The C128 second revisions are patch files applied to the default BASIC and KERNAL
            // images through createRevision.
            case "c128":
                roms.get("c128_basic").createRevision("Version 2", Application.getResource("assets/c128/basic.318022-02"));
                roms.get("c128_kernal").createRevision("Version 2", Application.getResource("assets/c128/kernal.318020-05"));
                break;
            case "vic20":
                // The NTSC kernal is the PAL kernal with a patch applied, stored as a separate ID.
                insertROM("vic20_kernalntsc", "Default", roms.get("vic20_kernalpal").createROM(Application.getResource("assets/vic20/kernalNTSC")));
                break;
            default:
                break;
        }
    }

    /**
     * Adds a named image to an existing ROM, or creates the ROM with that image as its default
     * when the ID is new; the first image inserted for an ID therefore becomes its fallback.
     */
    static void insertROM(String id, String name, byte[] data) {
        if (roms.containsKey(id)) {
            roms.get(id).romData.put(name, data);
        } else {
            roms.put(id, new ROM(name, data));
        }
    }

    static void removeROM(String id, String name) {
        roms.get(id).romData.remove(name);
    }

    /**
     * Returns an empty array when the ID cannot be found or loaded.
     */
    public static int[] getROM(String id, String name) {
        return romExists(id) ? roms.get(id).getRom(name) : new int[0];
    }

    /**
     * Only the text before the first underscore picks the group to load, so "c64_anything" loads
     * the C64 group but is still false unless that exact ID was created.
     */
    static boolean romExists(String id) {
        if (roms.containsKey(id)) {
            return true;
        }
        String[] s = id.split("_");
        if (s.length < 2) {
            return false;
        }
        String shortName = s[0];
        switch (shortName) {
            case "c64":
                createGroup(c64ROMs);
                break;
            case "c128":
                createGroup(c128ROMs);
                break;
            case "vic20":
                createGroup(vic20ROMs);
                break;
            case "drive":
                createGroup(driveROMs);
                break;
            case "zx48":
                createGroup(spectrum48ROMs);
                break;
            case "zx128":
                createGroup(spectrum128ROMs);
                break;
            case "zxplus2":
                createGroup(spectrumPLUS2ROMs);
                break;
            case "zxplus3":
                createGroup(spectrumPLUS3ROMs);
                break;
            default:
                break;
        }
        return roms.containsKey(id);
    }

    /**
     * Goes through romExists, so it can trigger the group's first load.
     */
    static int getDefaultSize(String id) {
        if (romExists(id)) {
            return roms.get(id).defaultROM.length;
        }
        return 0;
    }

    /**
     * Each set is written as a 21-byte header: the name truncated or zero-padded to 16 bytes, a
     * zero byte, then the set's total size in 4 little-endian bytes. Each entry follows as one
     * key-length byte, a 3-byte little-endian file-name length, the key bytes and the file-name
     * bytes. For example, a set "mine" with key "c64_kernal" and file "k.rom" has a size of 21 +
     * 10 + 5 + 4 = 40.
     */
    public static byte[] getState() {
        Queue<byte[]> temp = new LinkedList<>();
        for (Map.Entry<String, Map<String, File>> entry : romList.entrySet()) {
            int romSetSize = 21;
            byte[] id = entry.getKey().getBytes();
            byte[] header = new byte[romSetSize];
            int length = Math.min(id.length, 16);
            System.arraycopy(id, 0, header, 0, length);
            for (int i = length; i < 16; i++) {
                header[i] = 0;
            }
            header[16] = 0;
            // The header array is queued before its size is known; the queue holds a reference to
            // it, so the size written into it after the entry loop still ends up in the snapshot.
            temp.add(header);
            for (Map.Entry<String, File> e : entry.getValue().entrySet()) {
                String key = e.getKey();
                byte[] fileName = e.getValue().toString().getBytes();
                int fileNameSize = fileName.length;
                byte[] data = new byte[4];

                int keySize = key.length();
                romSetSize += keySize + fileNameSize + 4;
                
                data[0] = (byte) keySize;
                for (int i = 1; i < 4; i++) {
                    data[i] = (byte) fileNameSize;
                    fileNameSize >>= 8;
                }
                temp.add(data);
                temp.add(key.getBytes());
                temp.add(fileName);
            }
            for (int i = 17; i < 21; i++) {
                header[i] = (byte) romSetSize;
                romSetSize >>= 8;
            }
        }
        int size = 0;
        for (byte[] t : temp) {
            size += t.length;
        }
        byte[] snapshot = new byte[size];
        int pos = 0;
        for (byte[] t : temp) {
            System.arraycopy(t, 0, snapshot, pos, t.length);
            pos += t.length;
        }
        return snapshot;
    }

    /**
     * Reads the layout written by getState. It stops early when a declared set size or entry size
     * runs past the end of the data. Entries whose files no longer exist are skipped, but the set
     * is still recorded.
     */
    public static void restoreState(byte[] state) {
        romList.clear();
        int pos = 0;
        while (pos + 21 < state.length) {
            int end = pos + 16;
            StringBuilder romSetName = new StringBuilder();
            while (pos < end && state[pos] != 0) {
                romSetName.append((char) state[pos++]);
            }
            pos = end;
            // The byte after the name is read only to step past it.
            int type = state[pos++];
            int romSetSize = (state[pos++] & 255) | (state[pos++] & 255) << 8 | 
                    (state[pos++] & 255) << 16 | state[pos++] << 24;
            if (romSetSize + pos - 21 > state.length) {
                break;
            }
            Map<String, File> customROM = new HashMap<>();
            // romSetSize counts the 21-byte header, and pos is already past that header, so the
            // entries end at pos + size - 21.
            end = pos + romSetSize - 21;
            while (pos < state.length && pos < end) {
                int keySize = state[pos++] & 255;
                int fileNameSize = 0;
                // Reads the three length bytes from the highest to the lowest so that the first
                // byte ends up least significant.
                for (int i = 2;i >= 0;i--) {
                    fileNameSize <<= 8;
                    fileNameSize |= state[pos+i] & 255;
                }
                pos += 3;
                if (keySize + fileNameSize + pos > state.length) {
                    break;
                }
                StringBuilder getKey = new StringBuilder();
                for (int i = 0; i < keySize; i++) {
                    getKey.append((char) state[pos++]);
                }
                File file = new File(new String(state, pos, fileNameSize));
                pos += fileNameSize;
                if (file.exists()) {
                    // Loads the group defaults first, so insertROM adds the custom image as a
                    // named set and does not make it the ID's default.
                    romExists(getKey.toString());
                    customROM.put(getKey.toString(), file);
                    insertROM(getKey.toString(), romSetName.toString(), Application.readFile(file));
                }
            }
            romList.put(romSetName.toString(), customROM);
        }
        ROMConfiguration.updateROMS();
    }

    /**
     * Builds each image once per host and name, then returns the cached array so later updates
     * reach every user of it. An unknown name yields a zero-filled array of 16384 entries.
     */
    public static int[] getSystemROM(String hostID, String name) {
        String id = hostID + "_" + name;
        if (systemROMs.containsKey(id)) {
            return systemROMs.get(id);
        }
        int[] newROM;
        switch (name) {
            case "c64":
                newROM = new int[65536];
                // The C64 image is a full 65536-entry space, and the three parts are placed at
                // fixed offsets by updateC64Rom.
                updateC64Rom("basic", getROM("c64_basic", "default"), newROM);
                updateC64Rom("chargen", getROM("c64_chargen", "default"), newROM);
                updateC64Rom("kernal", getROM("c64_kernal", "default"), newROM);
                break;
            case "vic20chargen":
                newROM = new int[4096];
                int[] vic20chargen = getROM("vic20_chargen", "default");
                System.arraycopy(vic20chargen, 0, newROM, 0, 4096);
                break;
            case "vic20basic":
                newROM = new int[8192];
                int[] vic20basic = getROM("vic20_basic", "default");
                System.arraycopy(vic20basic, 0, newROM, 0, 8192);
                break;
            case "vic20pal":
                newROM = new int[8192];
                int[] vic20kernalpal = getROM("vic20_kernalpal", "default");
                System.arraycopy(vic20kernalpal, 0, newROM, 0, 8192);
                break;
            case "vic20ntsc":
                newROM = new int[8192];
                int[] vic20kernalntsc = getROM("vic20_kernalntsc", "default");
                System.arraycopy(vic20kernalntsc, 0, newROM, 0, 8192);
                break;
            case "1541":
                newROM = new int[16384];
                updateDriveRom(getROM("drive_1541", "default"), newROM);
                break;
            case "1571":
            case "1581":
                newROM = new int[32768];
                updateDriveRom(getROM("drive_" + name, "default"), newROM);
                break;
            case "cpmrom":
                newROM = new int[4096];
                int[] kernal = getROM("c128_kernal", "default");
                System.arraycopy(kernal, 4096, newROM, 0, 4096);
                break;
            case "lowrom":
                newROM = new int[16384];
                int[] basic = getROM("c128_basic", "default");
                System.arraycopy(basic, 0, newROM, 0, 16384);
                break;
            case "midrom":
                newROM = new int[16384];
                basic = getROM("c128_basic", "default");
                System.arraycopy(basic, 16384, newROM, 0, 16384);
                // Building the mid ROM also moves the C128 revision selector in the configuration
                // UI to its second entry.
                ROMConfiguration.getRevisionComboBox("c128").setSelectedIndex(1);
                break;
            case "hirom":
                newROM = new int[16384];
                kernal = getROM("c128_kernal", "default");
                int[] chargen = getROM("c128_chargen", "default");
                // The high ROM takes kernal bytes 0..4095, chargen in 4096..8191 and kernal bytes
                // 8192..16383 at the same offsets; kernal bytes 4096..8191 go to "cpmrom" instead.
                System.arraycopy(kernal, 0, newROM, 0, 4096);
                System.arraycopy(chargen, 0, newROM, 4096, 4096);
                System.arraycopy(kernal, 8192, newROM, 8192, 8192);
                break;
            default:
                newROM = new int[16384];
                break;
        }
        systemROMs.put(id, newROM);
        return newROM;
    }

    /**
     * Copies a chosen ROM set into the cached system images; for "drive" the type, for example
     * "1541", also names the system image.
     */
    public static void updateROM(String hostID, String name, String romSet, String type) {
        switch (name) {
            case "vic20":
                // VIC 20 updates always go to images cached under the "vic20" host, whatever
                // hostID is passed.
                updateVIC20Rom(type, getROM(name + "_" + type, romSet));
                break;
            case "c64":
                updateC64Rom(type, getROM(name + "_" + type, romSet), getSystemROM(hostID, name));
                break;
            case "c128":
                updateC128Rom(hostID, type, getROM(name + "_" + type, romSet));
                break;
            case "drive":
                updateDriveRom(getROM(name + "_" + type, romSet), getSystemROM(hostID, type));
                break;
            default:
        }
    }

    /**
     * Copies 8192 entries to offset 40960 for basic, 4096 to 53248 for chargen and 8192 to 57344
     * for kernal.
     */
    private static void updateC64Rom(String type, int[] data, int[] systemROM) {
        switch (type) {
            case "basic":
                System.arraycopy(data, 0, systemROM, 40960, 8192);
                break;
            case "chargen":
                System.arraycopy(data, 0, systemROM, 53248, 4096);
                break;
            case "kernal":
                System.arraycopy(data, 0, systemROM, 57344, 8192);
                break;
            default:
                break;
        }
    }

    private static void updateVIC20Rom(String type, int[] data) {
        switch (type) {
            case "basic":
                System.arraycopy(data, 0, ROMHandler.getSystemROM("vic20", "vic20basic"), 0, 8192);
                break;
            case "chargen":
                System.arraycopy(data, 0, ROMHandler.getSystemROM("vic20", "vic20chargen"), 0, 4096);
                break;
            case "kernalpal":
                System.arraycopy(data, 0, ROMHandler.getSystemROM("vic20", "vic20pal"), 0, 8192);
                break;
            case "kernalntsc":
                System.arraycopy(data, 0, ROMHandler.getSystemROM("vic20", "vic20ntsc"), 0, 8192);
                break;
            default:
                break;
        }
    }

    /**
     * Splits one ROM across the cached images in the same way getSystemROM builds them, so that a
     * rebuild and an update place bytes identically.
     */
    public static void updateC128Rom(String hostId, String type, int[] data) {
        switch (type) {
            case "basic":
                System.arraycopy(data, 0, ROMHandler.getSystemROM(hostId, "lowrom"), 0, 16384);
                System.arraycopy(data, 16384, ROMHandler.getSystemROM(hostId, "midrom"), 0, 16384);
                break;
            case "chargen":
                System.arraycopy(data, 0, ROMHandler.getSystemROM(hostId, "hirom"), 4096, 4096);
                break;
            case "kernal":
                int[] hiROM = ROMHandler.getSystemROM(hostId, "hirom");
                System.arraycopy(data, 0, hiROM, 0, 4096);
                System.arraycopy(data, 4096, ROMHandler.getSystemROM(hostId, "cpmrom"), 0, 4096);
                System.arraycopy(data, 8192, hiROM, 8192, 8192);
                break;
            default:
                break;
        }
    }

    /**
     * Copies exactly as many entries as the target holds, so the source must be at least that long
     * or arraycopy throws.
     */
    private static void updateDriveRom(int[] source, int[] systemROM) {
        System.arraycopy(source, 0, systemROM, 0, systemROM.length);
    }
}
