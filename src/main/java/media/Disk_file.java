/*
 * Holds one directory entry; getType names the low three type bits and appends '<' when bit 0x40
 * is set, otherwise a space.
 */
package media;

public class Disk_file {
    private static final String types[] = {"DEL", "SEQ", "PRG", "USR", "REL", "CBM", "---", "---"};

    public boolean selected;
    public int type;
    public int track;
    public int sector;
    public String name;
    public int size;

    public String getType() {
        return types[type & 7] + ((type & 0x40) == 0x40 ? '<' : ' ');
    }
}
