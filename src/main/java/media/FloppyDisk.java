/*
 * Models a disk drive's mechanism for a subclass: head stepping over number_of_tracks half-track
 * positions, side selection, the write-protect sensor, a timed disk change and snapshot state.
 * Stepping and side changes end in set_track, which points rawData at the current track. Reaching
 * or leaving track 0 and write-protect changes fire the Runnable hooks; these start null until
 * prepareForNewDevice sets them all to Application.nullCommand. updateDisk must be called
 * repeatedly for a change_disk to finish.
 */
package media;

import app.Application;

import config.SnapshotModule;

import gameloop.MasterClock;

public abstract class FloppyDisk extends SnapshotModule {
    private int disk_change_delay;
    private int disk_change_count;
    public boolean imageUpdated = false;
    public DiskSurface rawData;
    public boolean writeON;
    public int directoryTrack;
    private boolean write_protect;
    public boolean dirTrack;
    public boolean diskChanged = true;
    public Runnable WP_set;
    public Runnable WP_reset;
    public Runnable SYNC_set;
    public Runnable SYNC_reset;
    public Runnable BYTE_set;
    public Runnable BYTE_reset;
    private int head;
    public boolean changed;
    public boolean dirChanged;
    public int track_number = 0;
    public boolean inserted;
    int stepper_count;
    int stepper = 0x0a + 0x10;
    private final int number_of_tracks;
    public int stepper_interval = 8;
    public Runnable action_track_0;
    public Runnable action_exit_track_0;
    public Runnable ip;
    public MasterClock clock;
    public boolean RPM_valid;
    int last_RPM_check;
    boolean RPM_valid_next;
    int current_cycles_per_second = 0;

    FloppyDisk(int numberOfTracks) {
        this.number_of_tracks = numberOfTracks;
    }

    public void move_head_OUT() {
        // Stops at 0; stepping onto track 0 fires action_track_0 before the track is set.
        if (track_number == 0)
            return;
        if (--track_number == 0)
            action_track_0.run();
        set_track();
    }

    public void move_head_IN() {
        if (track_number == number_of_tracks - 1)
            return;
        if (++track_number == 1)
            action_exit_track_0.run();
        set_track();
    }

    public void set_track() {
        dirTrack = track_number == directoryTrack;
        rawData.setTrack(track_number);
    }

    public void set_SYNC(boolean SYNC) {}

    public void WRITE_PROTECT(boolean write_protect) {
        // Acts only on a change, so each hook fires once per transition rather than on every call.
        if (this.write_protect ^ write_protect) {
            this.write_protect = write_protect;
            if (write_protect)
                WP_set.run();
            else
                WP_reset.run();
        }
    }

    public abstract boolean rotateDisk();

    public void select_head(int head) {
        if (this.head != head) {
            this.head = head;
            // A side change tells rawData and reapplies the track; selecting the current head does
            // nothing.
            rawData.setSide2(head != 0);
            set_track();
        }
    }

    public String getTrack() {
        // (n + 2) >> 1 gives the 1-based track, padded to two digits, and odd values add .5.
        // Example: 34 gives 18.0, 35 gives 18.5, 0 gives 01.0.
        String text = Integer.toString((track_number + 2) >> 1);
        if (text.length() < 2)
            text = '0' + text;
        text += (track_number & 1) == 1 ? ".5" : ".0";
        return text;
    }

    public void prepareForNewDevice() {
        ip = WP_reset = WP_set = BYTE_reset = BYTE_set = SYNC_reset = SYNC_set = action_exit_track_0 = action_track_0 = Application.nullCommand;
    }

    /**
     * Starts the change sequence: the disk reads as removed and write protected until updateDisk
     * runs it down.
     */
    public void change_disk() {
        disk_change_delay = 30;
        disk_change_count = 3;
        WRITE_PROTECT(true);
        inserted = false;
    }

    public void updateDisk() {
        if (disk_change_count == 0)
            return;
        // Each step waits 31 calls, with the delay counting from 30 to below 0. Count 2 clears
        // write protect, 1 sets it, and 0 loads the image, marks it inserted and changed, then
        // clears it; after that the method returns at once.
        if (--disk_change_delay < 0) {
            disk_change_delay = 30;
            switch (--disk_change_count) {
                case 0:
                    loadFromDiskImage();
                    inserted = true;
                    diskChanged = true;
                    set_track();
                    // falls through
                case 2:
                    WRITE_PROTECT(false);
                    break;
                case 1:
                    WRITE_PROTECT(true);
                    break;
                default:
                    break;
            }
        }
    }

    public void loadFromDiskImage() {}

    @Override
    public void restoreState(byte[] state) {
        // Fields are read back in the exact order createState writes them, so a change to one must
        // be mirrored in the other.
        ss_pos = 0;
        snapshot = state;
        ssr(0); // half-track bit, ignored on restore
        track_number = ssr(0) - 2;
        stepper_interval = ssr(0);
        stepper = ssr(0);
        stepper_count = ssr(0);
        disk_change_count = ssr(0);
        disk_change_delay = ssr(0);
        WRITE_PROTECT(ssr(0) == 1);
        inserted = ssr(0) == 1;
        writeON = ssr(0) == 1;
        select_head(ssr(0));
        // select_head calls set_track only when the head changes, so this call positions rawData
        // in every case.
        set_track();
        rawData.pointer = ssr(3);
        ssrIntArray(rawData.raw);
        dirChanged = true; // force directory refresh
    }

    @Override
    public boolean include() {
        return true;
    }

    @Override
    protected void createState() {
        // restoreState skips this value, since track_number + 2 already carries the half-track.
        ssw(0, track_number & 1);
        ssw(0, track_number + 2);
        ssw(0,  stepper_interval);
        ssw(0,  stepper);
        ssw(0,  stepper_count);
        ssw(0,  disk_change_count);
        ssw(0,  disk_change_delay);
        ssw(0,  write_protect ? 1 : 0);
        ssw(0,  inserted ? 1 : 0);
        ssw(0,  writeON ? 1 : 0);
        ssw(0,  head);
        ssw(3,  rawData.pointer);
        sswIntArray(rawData.raw);
    }
}
