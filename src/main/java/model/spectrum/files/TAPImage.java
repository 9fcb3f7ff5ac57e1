/*
 * Parses ZX Spectrum TAP and TZX tape images into numbered blocks, then replays them as a signal
 * level timed in 3.5 MHz T-states, or copies a data block straight into emulated memory when a
 * fast load is asked for. prepareTAP or prepareTZX fill the blocks map with keys from 1, reading
 * through the shared buffer pointer p. calculateSize then walks the blocks to stamp start and end
 * times and leaves block 1 loaded. While play is set, each clockcycle call advances the position
 * by one T-state, calls the current block's nextStage whenever pulseLength is zero, and calls
 * pulse() when the countdown runs out. Blocks hand over through nextBlock and share stage,
 * numberOfPulses, blockLength, p and the other outer fields.
 */
package model.spectrum.files;

import app.Application;

import debug.DebugUtils;

import gameloop.GameLoopController;

import java.util.Map;
import java.util.TreeMap;

import model.spectrum.ZXSpectrumPLA;

public class TAPImage {
    /**
     * Remaining repeat count and the index of the LoopStart block; LoopStart.nextStage writes both
     * and LoopEnd reads them to jump back.
     */
    private int loop = 0, loopStart = 0;
    /**
     * Block whose nextStage and pulse drive playback; only nextBlock assigns it.
     */
    protected TapeBlock currentBlock;
    /**
     * Both are in T-states: calculatedSize is the sum of every block's calculateTime, and
     * currentPosition advances by one per clockcycle while the motor runs and is reset to a
     * block's startTime when that block is initiated.
     */
    public long calculatedSize = 0, currentPosition = 0;
    /**
     * blockLength counts the bytes still to emit for the current data or direct-recording block;
     * currentByte holds the byte being emitted.
     */
    public int blockLength = 0, currentByte = 0;
    /**
     * Single-bit mask that selects which bit of currentByte sets the current pulse length or
     * level.
     */
    private int currentByteMask = 0;
    /**
     * pulse is the emitted signal level; eoi marks that p has reached the end of buffer, which
     * also stops nextBlock; fastLoad turns on warp mode while data blocks play.
     */
    public boolean pulse = false, eoi, fastLoad = true;
    //IO stuff
    public byte[] buffer = new byte[0];
    /**
     * p is the read position in buffer, shared by all parsing and playback reads; idxHeader is the
     * key of the current block, with 0 meaning no block is loaded.
     */
    public int p, idxHeader;
    public boolean play = false;
    /**
     * Phase of the DataBlock state machine: 2 while pilot pulses run, 3 after the first sync is
     * scheduled, 4 to fetch the first byte, 5 while bits are emitted, 1 during the trailing pause.
     */
    private int stage = 0;
    /**
     * Blocks are keyed 1, 2, 3 in file order; the TreeMap keeps getBlockInfo rows in that order,
     * and nextBlock steps from one key to the next.
     */
    private final Map<Integer, TapeBlock> blocks = new TreeMap<>();
    /**
     * Pulses or samples left in the current tone, sequence or byte.
     */
    private int numberOfPulses = 0;
    //TAP stuff
    protected int pulseLength = 0;
    /**
     * When set, StopTheTape48 blocks halt playback instead of being skipped.
     */
    public boolean spectrum48KMode = true;

    /**
     * Builds one standard-speed DataBlock per TAP record, which is a little-endian length word
     * followed by that many bytes, and gives each block a 1000 ms pause. The DataBlock constructor
     * reads the length itself and moves p past the record, so the loop ends once p reaches the end
     * of the buffer.
     */
    public void prepareTAP(byte[] buffer) {
        this.buffer = buffer;
        blocks.clear();
        // reset puts p at 0 and sets eoi only for an empty buffer, so the header tests below start
        // from byte 0.
        reset();
        //checks for valid header
        if (buffer.length < 19 || !(buffer[0] == 19 || buffer[1] == 0)) {
            eoi = true;
        } else if (buffer[2] != 0) {
            //Variants without headers aren't useable
            eoi = true;
        } else {
            // Keys start at 1 because idxHeader 0 means no block is loaded.
            int block = 1;
            while (!eoi) {
                DataBlock newBlock = new DataBlock(1000);
                blocks.put(block++, newBlock);
            }

            // Parsing leaves p at the end with eoi set; reset rewinds both so that a later
            // nextBlock can load block 1.
            reset();
        }
    }

    /**
     * Reads the signature and then one block ID at a time until eoi. IDs it supports become
     * playable blocks, and the bodies of info blocks are consumed or printed. An unknown ID ends
     * parsing, and the blocks read so far stay in the map.
     */
    public void prepareTZX(byte[] buffer) {
        this.buffer = buffer;
        blocks.clear();
        reset();

        // The first 7 bytes must spell the signature; getString drops everything after a zero
        // byte, so a padded header fails the comparison.
        String header = getString(7);
        getByte();
        getByte();
        getByte();//eof, and major and minor versions

        if (!header.equals("ZXTape!")) {
            System.out.println(header + " not recognised");
            return;
        }

        int block = 1;
        while (!eoi) {
            int id = getByte();
            switch (id) {
                case 0x10:
                    // Standard speed block: only the pause in ms comes before the data, and the
                    // DataBlock constructor reads the 2-byte length itself.
                    int pause = getWord();
                    TapeBlock newBlock = new DataBlock(pause);
                    blocks.put(block++, newBlock);
                    break;
                case 0x11:
                    int pilot = getWord();
                    int sync = getWord();
                    int sync2 = getWord();
                    int zero = getWord();
                    int one = getWord();
                    int pilotTone = getWord();
                    // Number of bits used in the final data byte, counted from bit 7.
                    int lastBit = getByte();
                    pause = getWord();
                    // Turbo block fields are passed in file order; this constructor reads a 3-byte
                    // length and skips the data.
                    newBlock = new DataBlock(0x11, pilot, sync, sync2, zero, one, pilotTone, lastBit, pause);
                    blocks.put(block++, newBlock);
                    break;
                case 0x12:
                    int length = getWord();
                    int number = getWord();
                    newBlock = new PureTone(length, number);
                    // offset is taken after the fields so that initiate can return p here; this
                    // block has no further payload.
                    newBlock.offset = p;
                    blocks.put(block++, newBlock);
                    break;
                case 0x13:
                    int pulseSequence = getByte();
                    newBlock = new PulseSequence(pulseSequence);
                    newBlock.offset = p;
                    // The pulse lengths stay in the buffer as words and PulseSequence rereads them
                    // from offset, so only the count is stored and p skips 2 bytes per pulse.
                    incP(pulseSequence * 2);
                    blocks.put(block++, newBlock);
                    break;
                case 0x14:
                    zero = getWord();
                    one = getWord();
                    lastBit = getByte();
                    pause = getWord();
                    // Pure data has no pilot or sync; the zero pilot count and zero lengths make
                    // the state machine pass from stage 2 to the first byte within one clockcycle.
                    newBlock = new DataBlock(0x14, 0, 0, 0, zero, one, 0, lastBit, pause);
                    blocks.put(block++, newBlock);
                    break;
                case 0x15:
                    // DirectRecording reads its own header fields and skips its sample bytes.
                    newBlock = new DirectRecording();
                    blocks.put(block++, newBlock);
                    break;
                case 0x20:
                    pause = getWord();
                    // A zero pause means stop the tape; see StopTheTape.nextStage.
                    newBlock = new StopTheTape(pause);
                    newBlock.offset = p;
                    blocks.put(block++, newBlock);
                    break;
                case 0x21:
                    int nameLength = getByte();
                    // The name is read before offset is taken, so offset points past it.
                    newBlock = new GroupStart(getString(nameLength));
                    newBlock.offset = p;
                    blocks.put(block++, newBlock);
                    break;
                case 0x22:
                    newBlock = new GroupEnd();
                    newBlock.offset = p;
                    blocks.put(block++, newBlock);
                    break;
                case 0x24:
                    // The word is the repeat count.
                    newBlock = new LoopStart(getWord());
                    newBlock.offset = p;
                    blocks.put(block++, newBlock);
                    break;
                case 0x25:
                    newBlock = new LoopEnd();
                    newBlock.offset = p;
                    blocks.put(block++, newBlock);
                    break;
                case 0x2A:
                    // The two words skip the 4-byte length field that follows this ID.
                    getWord();
                    getWord();
                    blocks.put(block++, new StopTheTape48());
                    break;
                case 0x30:
                    // Text description: it is printed and not stored as a block.
                    int descriptionLength = getByte();
                    System.out.println(getString(descriptionLength));
                    break;
                case 0x32:
                    // Archive info: the word is the total length, followed by a count of entries,
                    // each a type byte, a length byte and that many characters.
                    getWord();
                    number = getByte();
                    for (int i = 0; i < number; i++) {
                        int type = getByte();
                        int textSize = getByte();
                        System.out.println(type + ":" + getString(textSize));
                    }
                    break;
                case 0x33:
                    // Hardware info: a count of 3-byte entries, all skipped.
                    number = getByte();
                    for (int i = 0; i < number; i++) {
                        getByte();//port, ignored
                        getByte();//mask, ignored
                        getByte();//set, ignored
                    }
                    break;
                default:
                    System.out.println(DebugUtils.hex(2, id) + " not implemented");
                    return;
            }
        }

        // Rewinds p and idxHeader so that block 1 can be loaded next.
        reset();
    }

    /**
     * T-states per second. Pause fields in ms are converted with referenceClock() / 1000, so a
     * 1000 ms pause becomes 1000 * 3500 = 3,500,000 T-states.
     */
    protected int referenceClock() {
        return 3500000;
    }

    public void setFastLoad(boolean set) {
        fastLoad = set;
    }

    protected void setPulse(boolean state) {
        pulse = state;
    }

    /**
     * Walks the blocks through nextBlock, which initiates each one and moves p, then asks
     * calculateTime for its length in T-states to set startTime and endTime. Loop blocks add
     * nothing and their jumps are not followed, so a repeated section is counted once. The walk
     * ends when nextBlock finds no next key or finds eoi set.
     */
    public void calculateSize() {
        calculatedSize = 0;
        idxHeader = 0;
        eoi = false;

        while (nextBlock()) {
            TapeBlock block = blocks.get(idxHeader);
            block.startTime = calculatedSize;

            calculatedSize += block.calculateTime();

            block.endTime = calculatedSize;
        }

        // The walk leaves idxHeader on the last block; reset and nextBlock put block 1 back in
        // place, stopped.
        reset();
        nextBlock();
    }

    /**
     * Jumps the position counter to the end of the current block, as a fast load does after
     * skipping playback.
     */
    public void updateEndTime() {
        if (blocks.containsKey(idxHeader)) {
            currentPosition = blocks.get(idxHeader).endTime;
        }
    }

    protected boolean motorON() {
        return play;
    }

    /**
     * Called after every default edge; it does nothing here.
     */
    protected void smartStop() {
    }

    /**
     * The while loop lets one call run through any number of zero-length stages, such as marker
     * blocks or a pure data block's missing pilot, before time advances. play is rechecked because
     * nextStage can call stop(). When the countdown reaches zero, pulse() emits the edge, and the
     * next call schedules the following one.
     */
    public void clockcycle() {
        if (motorON()) {
            while (pulseLength == 0 && play) {
                currentBlock.nextStage();
            }

            currentPosition++;

            if (play && --pulseLength <= 0) {
                currentBlock.pulse();
            }
        }
    }

    /**
     * Starting is refused once eoi is set; the return value reports whether the tape now runs.
     */
    public boolean play() {
        return play = !eoi;
    }

    public void stop() {
        play = false;
    }

    public void eject() {
        play = false;
        // An empty buffer fails the TAP length check, which leaves no blocks and eoi set.
        prepareTAP(new byte[0]);
    }

    /**
     * Moves back one block: idxHeader drops by 2 so that nextBlock's +1 lands on the block before.
     * From block 3 it drops to 1 and nextBlock loads 2. From block 1 there is no key 0, so reset
     * and nextBlock reload block 1.
     */
    public void rewind() {
        eoi = false;
        play = false;
        if (blocks.containsKey(idxHeader - 1)) {
            idxHeader -= 2;
        } else {
            reset();
        }
        nextBlock();
    }

    /**
     * eoi is cleared only when a next block exists, because nextBlock refuses to move while it is
     * set.
     */
    public void ffwd() {
        play = false;
        if (blocks.containsKey(idxHeader + 1)) {
            eoi = false;
            nextBlock();
        }
    }

    /**
     * Returns bytes as 0 to 255. eoi is set while reading the last byte: with a 10-byte buffer,
     * the read at p = 9 still returns buffer[9] and leaves eoi true. After that, every call
     * returns 0 without moving p.
     */
    public int getByte() {
        if (eoi) {
            return 0;
        }

        eoi = p >= (buffer.length - 1);
        return buffer[p++] & 0xFF;
    }

    /**
     * Little-endian: Java evaluates the left operand first, so the first byte read is the low one;
     * bytes 0x13 then 0x00 give 19.
     */
    public int getWord() {
        return getByte() | getByte() << 8;
    }

    /**
     * Always consumes length bytes, but stops appending at the first zero byte because valid stays
     * false once a zero is seen.
     */
    protected String getString(int length) {
		final StringBuilder text = new StringBuilder();
		boolean valid = true;

		for(int i = 0; i < length; i++) {
			int value = getByte();
			if(valid &= (value != 0)) {
				text.append((char) value);
			}
		}
		
		return text.toString();
    }

// ============================================================================================
// TAP Blocks
// ============================================================================================

    public class TapeBlock {
        /**
         * Block type ID; DataBlock uses it in getType and fastLoad.
         */
        final int blockTypeID;
        /**
         * Buffer position of the block's payload, which initiate restores.
         */
        int offset;
        /**
         * Cumulative T-state bounds set by calculateSize.
         */
        long startTime, endTime;

        public TapeBlock(int id) {
            blockTypeID = id;
        }

        /**
         * clockcycle calls this each time pulseLength is zero; subclasses schedule the next pulse
         * here or move to the next block.
         */
        void nextStage() {
        }

        /**
         * Runs when nextBlock makes this the current block: it rewinds p to the payload and sets
         * the position counter to the block's start.
         */
        void initiate() {
            set_pointer(offset);
            currentPosition = startTime;
        }

        int calculateTime() {
            return 0;
        }

        String getInfo() {
            return "";
        }

        String getType() {
            return "";
        }

        public boolean fastLoad(ZXSpectrumPLA pla) {
            return false;
        }

        /**
         * Default edge: flips the level, then calls smartStop; DirectRecording replaces this with
         * a level taken from its data.
         */
        public void pulse() {
            setPulse(!pulse);
            smartStop();
        }
    }

    private class StopTheTape48 extends TapeBlock {
        public StopTheTape48() {
            super(0x2a);
        }

        @Override
        void nextStage() {
            // nextBlock is evaluated first, so even when stopping the tape is left on the
            // following block, and pressing play resumes from there.
            if (!nextBlock() || spectrum48KMode) {
                stop();
            }
        }

        @Override
        public boolean fastLoad(ZXSpectrumPLA pla) {
            // Also advances first. Outside 48K mode the fast load is handed to the next block;
            // otherwise the tape stops and true is returned.
            if (nextBlock() && !spectrum48KMode) {
                return currentBlock.fastLoad(pla);
            } else {
                stop();
                return true;
            }
        }

        @Override
        String getType() {
            return "48K Mode Stop";
        }
    }

    private class GroupStart extends TapeBlock {
        final String name;

        GroupStart(String name) {
            super(21);
            this.name = name;
        }

        @Override
        String getType() {
            return "Group Start";
        }

        @Override
        String getInfo() {
            return name;
        }

        @Override
        void nextStage() {
            // Forces the level low before moving on.
            setPulse(false);

            if (!nextBlock()) {
                stop();
            }
        }

        @Override
        public boolean fastLoad(ZXSpectrumPLA pla) {
            // A fast load request passes through this marker to the block after it.
            if (!nextBlock()) {
                stop();
                return false;
            }
            return currentBlock.fastLoad(pla);
        }
    }

    private class GroupEnd extends TapeBlock {
        public GroupEnd() {
            super(0x22);
        }

        @Override
        String getType() {
            return "Group End";
        }

        @Override
        void nextStage() {
            if (!nextBlock()) {
                stop();
            }
        }

        @Override
        public boolean fastLoad(ZXSpectrumPLA pla) {
            // Like GroupStart, hands the fast load request to the following block.
            if (!nextBlock()) {
                stop();
                return false;
            }
            return currentBlock.fastLoad(pla);
        }
    }

    private class PureTone extends TapeBlock {
        /**
         * A tone of number pulses, each length T-states long; 1000 pulses of 2168 last 2,168,000
         * T-states.
         */
        final int length, number;

        private PureTone(int length, int number) {
            super(0x12);
            this.length = length;
            this.number = number;
        }

        @Override
        void initiate() {
            super.initiate();
            // The first pulse is scheduled here, so nextStage counts down the remaining number - 1
            // pulses.
            numberOfPulses = number;
            pulseLength = length;
        }

        @Override
        void nextStage() {
            if (--numberOfPulses <= 0) {
                if (!nextBlock()) {
                    stop();
                }
            } else {
                pulseLength = length;
            }
        }

        @Override
        int calculateTime() {
            return length * number;
        }

        @Override
        String getInfo() {
            return number + " x " + length;
        }

        @Override
        String getType() {
            return "Pure Tone";
        }
    }

    private class PulseSequence extends TapeBlock {
        /**
         * The pulse lengths are words read from the buffer, with p as the cursor into that list,
         * so playback depends on nothing else moving p in the meantime.
         */
        final int number;

        private PulseSequence(int number) {
            super(0x13);
            this.number = number;
        }

        @Override
        void initiate() {
            super.initiate();
            set_pointer(offset);
            numberOfPulses = number;
            // The first length is read here; each nextStage reads the next one.
            pulseLength = getWord();
        }

        @Override
        void nextStage() {
            if (--numberOfPulses <= 0) {
                if (!nextBlock()) {
                    stop();
                }
            } else {
                pulseLength = getWord();
            }
        }

        @Override
        int calculateTime() {
            // Sums the stored lengths; pulses of 667 and 735 give 1402.
            set_pointer(offset);

            int time = 0;
            for (int i = 0; i < number; i++) {
                time += getWord();
            }
            return time;
        }

        @Override
        String getInfo() {
            return number + "";
        }

        @Override
        String getType() {
            return "Pulse Sequence";
        }
    }

    /*
    Length = length of data block
    Offset = the number of bytes from start of file to start of data block
    pilotPulse = pilot pulse length
    pilotTone = length of pilot tone in PILOT PULSE lengths
    Sync1 = first sync pulse length
    Sync2 = second sync pulse length
    Zero = length of zero bit pulse
    One = length of one bit pulse
    Type = data block type (FF=data, 00 = Header)
    Pause = pause after data block in milliseconds (zero for no pause)
     */
    private class DataBlock extends TapeBlock {
        final int pilotPulse, sync1, sync2, zero, one, pilotTone, pause, lastBit, length, type;

        /**
         * Standard-speed block built while parsing. It reads the 2-byte length and records offset
         * at the flag byte. It then reads the flag to choose the pilot length and skips the rest
         * of the record.
         */
        private DataBlock(int pause) {
            super(0x10);
            this.length = getWord();
            offset = p;
            pilotPulse = 2168;
            sync1 = 667;
            sync2 = 735;
            zero = 855;
            one = 1710;
            type = getByte();
            incP(length - 1);
            // Header blocks (flag below 128) get a pilot of 8063 pulses, data blocks 3223.
            pilotTone = (type < 128) ? 8063 : 3223;
            // All 8 bits of the last byte are played.
            lastBit = 8;
            this.pause = pause;
        }

        /**
         * Turbo and pure data blocks: the length is 3 bytes and no flag is read, so type is fixed
         * to DATA and p skips the full length.
         */
        private DataBlock(int id, int pilotPulse, int sync1, int sync2, int zero, int one, int pilotTone, int lastBit, int pause) {
            super(id);
            length = getWord() | getByte() << 16;
            offset = p;
            this.pilotPulse = pilotPulse;
            this.sync1 = sync1;
            this.sync2 = sync2;
            this.zero = zero;
            this.one = one;
            this.pilotTone = pilotTone;
            this.lastBit = lastBit;
            this.pause = pause;
            this.type = 0xFF;
            incP(length);
        }

        @Override
        void nextStage() {
            // Called each time a pulse ends. The pilot runs pilotTone pulses, counting the one set
            // in initiate, then sync1, sync2 and the bytes. Each bit takes two equal pulses, so a
            // full byte needs 16. Finally the pause plays, after which stage 1 moves on.
            switch (stage) {
                case 1:
                    if (!nextBlock()) {
                        stop();
                    }
                    break;
                case 2:
                    if (fastLoad) {
                        GameLoopController.setTempWarpMode(true);
                    }

                    if (--numberOfPulses <= 0) {
                        stage = 3;
                        pulseLength = sync1;
                    } else {
                        pulseLength = pilotPulse;
                    }
                    break;
                case 3:
                    pulseLength = sync2;
                    stage = 4;
                    break;
                case 4:
                    // Case 4 fetches the first byte and falls through to case 5, whose decrement
                    // uses up one count; this is why 1 is added, so 16 + 1 becomes 16 on entry.
                    // The final byte plays lastBit * 2 pulses.
                    numberOfPulses = (blockLength == 1 ? lastBit * 2 : 16) + 1;
                    currentByteMask = 0x100;
                    stage = 5;
                    currentByte = getByte();
                case 5:
                    if (--numberOfPulses <= 0) {
                        // blockLength counts the bytes still to play. At zero the trailing pause
                        // is scheduled, and 1000 ms gives 3,500,000 T-states.
                        if (--blockLength <= 0) {
                            pulseLength = pause * (referenceClock() / 1000);
                            stage = 1;
                            break;
                        } else {
                            currentByte = getByte();
                            numberOfPulses = blockLength == 1 ? lastBit * 2 : 16;
                            currentByteMask = 0x100;
                        }
                    }

                    // The mask moves on even counts only, so each bit plays as two pulses: counts
                    // 16 and 15 use 0x80, 14 and 13 use 0x40, and so on down to 2 and 1, which use
                    // 0x01.
                    if ((numberOfPulses & 1) == 0) {
                        currentByteMask = currentByteMask >> 1;
                    }

                    pulseLength = (currentByte & currentByteMask) == 0 ? zero : one;
                    break;
                default:
                    break;
            }
        }

        /**
         * Rewinds to the flag byte and starts the pilot, with the first pilot pulse scheduled
         * here.
         */
        @Override
        void initiate() {
            set_pointer(offset);
            currentPosition = startTime;
            numberOfPulses = pilotTone;
            pulseLength = pilotPulse;
            blockLength = length;

            stage = 2;
        }

        /**
         * Follows playback without running it: pilot, both syncs, two pulses per bit, then the
         * pause. For a standard header, 8063 * 2168 + 667 + 735 = 17,481,986 T-states come before
         * the data.
         */
        @Override
        int calculateTime() {
            set_pointer(offset);

            int time = pilotTone * pilotPulse + sync1 + sync2;

            for (int size = length; size-- > 0; ) {
                currentByte = getByte();
                // For the last byte only the top lastBit bits count. With lastBit 6, end = (1 <<
                // 2) >> 1 = 2, so masks 0x80 to 0x04 are summed; with 8, end is 0 and all bits
                // count.
                int end = size == 0 ? ((1 << (8 - lastBit)) >> 1) : 0;
                for (int mask = 0x80; mask > end; mask >>= 1) {
                    time += 2 * ((currentByte & mask) == 0 ? zero : one);
                }
            }
            time += pause * (referenceClock() / 1000);

            return time;
        }

        @Override
        String getType() {
            switch (blockTypeID) {
                case 0x14:
                    return "Pure Data";
                case 0x11:
                    return "Turbo Speed Data";
                case 0x10:
                default:
                    return "Standard Speed Data";
            }
        }

        /**
         * Names the block from its flag byte; for headers, the byte after the flag gives the
         * Spectrum file type, once the buffer length has been checked.
         */
        String type() {
            switch (type) {
                case 0:
                    if (buffer.length - 1 < offset + 1) {
                        return "N/A";
                    }
                    switch (buffer[offset + 1] & 0xFF) {
                        case 0:
                            return "Program";
                        case 1:
                            return "Number Array";
                        case 2:
                            return "Char Array";
                        case 3:
                            return "Bytes Array";
                        default:
                            return "HEADER";
                    }
                case 0xFF:
                    return "DATA";
                default:
                    return type + ":UNKNOWN";
            }
        }

        @Override
        String getInfo() {
            // Header blocks show the 10-character filename stored after the flag and type bytes,
            // when the buffer holds them.
            if (buffer.length - 1 < offset + 1 + 10) {
                return type();
            }
            switch (type) {
                case 0:
                    byte[] nameBytes = new byte[10];
                    System.arraycopy(buffer, offset + 2, nameBytes, 0, 10);
                    return type() + ": \"" + new String(nameBytes) + "\"";
                default:
                    return length + " bytes";
            }
        }

        /**
         * Performs the load directly. It compares the expected flag in A with the block's flag,
         * then copies up to DE bytes to memory from IX, XORing each into A as a checksum, and
         * updates IX, DE and the flags. Returns false when nothing is done (pure data or end of
         * input).
         */
        @Override
        public boolean fastLoad(ZXSpectrumPLA pla) {
            // Pure data blocks have no flag byte to match, so they are not fast loaded.
            if (blockTypeID == 0x14) {
                return false;
            }

            // With no data left, carry is cleared before returning.
            if (eoi) {
                pla.z80.clearCarry();
                return false;
            }
            // After initiate, p sits at the flag byte, so this first read is the flag.
            int flag = getByte();

            if (pla.z80.getRegA() != flag) {
                //problem with flag
                pla.z80.xor(flag);

                // On a flag mismatch, A is XORed with the flag and the block is skipped.
                if (!TAPImage.this.nextBlock()) {
                    stop();
                }
                return true;
            }
            //good flag
            pla.z80.setRegA(flag);
            int count = 0;
            int address = pla.z80.getRegIX();
            // length includes the flag and checksum, so at most length - 1 bytes follow the flag.
            // A 19-byte header loaded with DE = 17 copies 17 bytes, then reads the checksum.
            int bytesToRead = Math.min(pla.z80.getRegDE(), length - 1);

            if (length == 0) {
                return true;
            }
            for (; count < bytesToRead && count < (length - 1); count++) {
                int data = getByte();
                pla.updateRAM(address++, data);
                pla.z80.xor(data);
                // Addresses wrap at 64K.
                address &= 0xFFFF;
            }

            if (count == bytesToRead) {
                //checksum check
                pla.z80.xor(getByte());
                pla.z80.cp(1);
            }

            if (count < bytesToRead) {
                pla.z80.setFlags(0b01010000);
            }

            // IX ends just past the last byte written, and DE holds the count not loaded, which is
            // 0 after a complete load.
            pla.z80.setRegIX(address);
            pla.z80.setRegDE(bytesToRead - count);

            // Jumps the position counter to the block's end, since no pulses were played.
            updateEndTime();

            if (!nextBlock()) {
                stop();
            }

            return true;
        }
    }

    private class LoopStart extends TapeBlock {
        final int number;

        LoopStart(int number) {
            super(0x24);
            this.number = number;
        }

        @Override
        void nextStage() {
            // Saves the repeat count and this block's own index, so LoopEnd can resume at the
            // block after this one.
            loop = number;
            loopStart = idxHeader;
            if (!nextBlock()) {
                stop();
            }
        }

        @Override
        String getType() {
            return "Loop Start";
        }

        @Override
        String getInfo() {
            return number + "";
        }
    }

    private class LoopEnd extends TapeBlock {
        private LoopEnd() {
            super(0x25);
        }

        @Override
        void nextStage() {
            // With a count of 3, the first two LoopEnds jump back and the third reaches 0 and
            // plays on, so the body plays 3 times. Setting idxHeader to loopStart makes nextBlock
            // load the first block inside the loop, so LoopStart is not rerun and the count is
            // kept.
            if (--loop > 0) {
                idxHeader = loopStart;
            }

            if (!nextBlock()) {
                stop();
            }
        }

        @Override
        String getType() {
            return "Loop End";
        }
    }

    private class DirectRecording extends TapeBlock {
        /**
         * Each bit of the payload, most significant first, sets the level for tStates T-states;
         * the last byte uses only lastBit bits.
         */
        final int tStates, pause, lastBit, length;
        boolean running = false;

        public DirectRecording() {
            super(0x15);
            tStates = getWord();
            pause = getWord();
            lastBit = getByte();
            // A 3-byte length, as in turbo blocks.
            length = getWord() | getByte() << 16;
            offset = p;
            incP(length);
        }

        @Override
        void initiate() {
            super.initiate();

            blockLength = length;
            pulseLength = tStates;
            // A count of zero makes the first nextStage load the first byte.
            numberOfPulses = 0;
            running = true;

            if (fastLoad) {
                GameLoopController.setTempWarpMode(true);
            }
        }

        @Override
        void nextStage() {
            if (running) {
                // The mask shifts on every sample and is reset to 0x80 when a new byte is loaded.
                currentByteMask = currentByteMask >> 1;

                if (--numberOfPulses <= 0) {
                    // blockLength reaching -1 marks the data as done, and the pause is then
                    // scheduled once; running goes false, so the next stage moves to the next
                    // block.
                    if (--blockLength < 0) {
                        if (blockLength == -1) {
                            pulseLength = pause * (referenceClock() / 1000);
                            running = false;
                        }
                        return;
                    } else {
                        currentByte = getByte();
                        numberOfPulses = blockLength == 0 ? lastBit : 8;
                        currentByteMask = 0x80;
                    }
                }
                pulseLength = tStates;
            } else if (!nextBlock()) {
                stop();
            }
        }

        @Override
        public void pulse() {
            setPulse((currentByte & currentByteMask) != 0);
        }

        @Override
        int calculateTime() {
            // With 79 T-states per sample over 100 bytes and no pause, the time is 79 * 100 * 8 =
            // 63,200.
            return tStates * length * 8 + pause * (referenceClock() / 1000);
        }

        @Override
        String getType() {
            return "Direct Recording";
        }
    }

    private class StopTheTape extends TapeBlock {
        /**
         * Pause in ms during which the level is held low.
         */
        final int pause;

        private StopTheTape(int pause) {
            super(0x2A);
            this.pause = pause;
        }

        @Override
        void initiate() {
            setPulse(false);
            // 500 ms gives 1,750,000 T-states; with 0, the next clockcycle reaches nextStage at
            // once.
            pulseLength = pause * (referenceClock() / 1000);
        }

        @Override
        void nextStage() {
            // stop() is followed by nextBlock, so the tape waits on the following block until play
            // is pressed again.
            if (pause == 0) {
                stop();
            }
            if (!nextBlock()) {
                stop();
            }
        }

        @Override
        int calculateTime() {
            return pause * (referenceClock() / 1000);
        }

        @Override
        String getInfo() {
            return pause + " ms";
        }

        @Override
        String getType() {
            return "Pause (silence)";
        }
    }
//============================================================================================

    public boolean nextBlock() {
        // Advances only when the next key exists and eoi is clear; initiating the block sets p,
        // the counters and the position for it.
        if (blocks.containsKey(idxHeader + 1) && !eoi) {
            TapeBlock block = currentBlock = blocks.get(++idxHeader);
            block.initiate();

            return true;
        }

        return false;
    }

    /**
     * Rewinds to before block 1 and loads it, stopped.
     */
    public void hardReset() {
        reset();
        nextBlock();
    }

    private void reset() {
        // Keeps the block map; eoi is set here only for an empty buffer.
        eoi = buffer.length == 0;
        p = 0;
        idxHeader = 0;
        stop();
        setPulse(false);
    }

    /**
     * Both pointer setters recompute eoi, which becomes true once p reaches the index of the last
     * byte or goes beyond it.
     */
    public void set_pointer(int value) {
        p = value;
        eoi = p >= (buffer.length - 1);
    }

    public void incP(int value) {
        p += value;
        eoi = p >= (buffer.length - 1);
    }

    /**
     * One row per block in key order. With includeStartPosition the columns are a blank, the key,
     * the start time in whole seconds, the type and the info; otherwise they are the key, type and
     * info.
     */
    Object[][] getBlockInfo(boolean includeStartPosition) {
        final Object[][] chipInfo = new Object[blocks.size()][includeStartPosition ? 5 : 3];

        int i = 0;
        for (Map.Entry<Integer, TapeBlock> entry : blocks.entrySet()) {
            final TapeBlock block = entry.getValue();
            int pos = 0;

            if (includeStartPosition) {
                chipInfo[i][pos++] = " ";
            }

            chipInfo[i][pos++] = entry.getKey();
            if (includeStartPosition) {
                // startTime / 3,500,000 gives whole seconds, so 7,000,000 T-states shows as 2.
                chipInfo[i][pos++] = Application.timerOutput((int) (block.startTime / referenceClock()), true);
            }
            chipInfo[i][pos++] = block.getType();
            chipInfo[i][pos] = block.getInfo();
            i++;
        }

        return chipInfo;
    }

    public boolean fastLoader() {
        return false;
    }
}
