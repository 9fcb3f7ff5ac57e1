/*
 * Emulates the Atari 2600 video chip one color clock at a time. The clockCycle of tiaClock walks
 * each 228-clock line through a state machine in 4-clock steps (57 per line), advances the player,
 * missile and ball position counters, and writes one palette index per clock into the inherited
 * pixels buffer, two clocks late, through pipe1 and pipe2. CPU reads and writes arrive through
 * getByte and setByte, which update registers, the playfield bits, object latches and the HMOVE
 * state that the clock later uses. The int pixel holds the live per-clock flags: bit 0 playfield,
 * bits 1 to 5 the object masks, 0x40 left half, 0x80 horizontal blank, 0x100 VBLANK, and 0x200 and
 * 0x400 from CTRPF. HSYNC closes each line, decides when a frame ends and picks the PAL or NTSC
 * palette from the line count.
 */
package model.atari2600.tia;

import gameloop.MasterClock;

import input.InputDevice;

import model.atari2600.Atari2600PLA;

import pcb.GPU;

import ui.Components;
import ui.video.Palette;
import ui.video.VideoSignal;

/**
 * This class defines two coordinates systems:
 * a TIA raster coordinate system 228 x 312
 * a Screen coordinates system 160 x 192
 */
public class TIA extends GPU {

    /**
     * Four input devices read back through INPT0 to INPT3 in getByte, indexed by the low two
     * address bits.
     */
    public final InputDevice[] ports = new InputDevice[4];

    /**
     * True while the 16-step HMOVE countdown in poly is running; set when a delayed HMOVE write is
     * applied and cleared when poly drops below 0.
     */
    private boolean hmovetriggered;

    /**
     * pipe1 holds the pixel flags from one clock ago (used for collisions), pipe2 from two clocks
     * ago (used for the color output).
     */
    private int pipe1, pipe2;//2 pixels pipeline
    public final TIASound audio;
    /**
     * Set by an HMOVE write; RHB then enters LRHB for this line, delaying drawing by two steps (8
     * clocks), and it is cleared at the end of the line.
     */
    private boolean lrhb;//late RHB
    /**
     * Object mask bits (62 = all five objects) that still get extra position clocks from HMOVE;
     * each bit is cleared when poly reaches that object's slot in hmv.
     */
    private int hmoveLatch;
    private int poly;//15 position counter at 4 MHz
    /**
     * Indexed by poly: each entry is 62 with the bits cleared for objects whose HMOVE slot (15 -
     * hm) is that index, so ANDing it into hmoveLatch stops those objects.
     */
    private final int[] hmv = new int[16];
    /**
     * Step index within the line, 0 to 56; each step is 4 clocks, so 57 steps make the 228-clock
     * line.
     */
    private int HCount;
    /**
     * Value of tick & 3 on which a 4-clock step begins; RSYNC and the CPU restart realign it to
     * (tick + 2) & 3.
     */
    private int rsyncPOS;
    private DECODETIA.MODEL videoType = DECODETIA.MODEL.PAL;
    /**
     * Current line within the frame; HSYNC uses it for the frame end test and for realigning pos
     * after RSYNC.
     */
    public int raster = 0;
    private int pixel;
    private boolean VSYNC;
    /**
     * Set when VSYNC goes from on to off; the next HSYNC treats it as the end of the frame.
     */
    private boolean sync_request;
    /**
     * Palette indices: each color register write is shifted right once, dropping bit 0 of the
     * written value.
     */
    private int
            colup0 = 0,
            colup1 = 0,
            colubk = 0,
            colupf = 0;//playfield color

    /**
     * sign selects the playfield scan direction, true counting up and false counting down in the
     * mirrored right half.
     */
    private boolean playfieldmirror, sign;
    /**
     * playfieldBits is a 20-bit playfield in scan order (bits 0-3 PF0, 4-11 PF1 reversed, 12-19
     * PF2); playFieldPOS is the bit being shown.
     */
    private int playfieldBits, playFieldPOS;
    /**
     * Collision latches ORed from the DECODETIA.collision table each clock; getByte reads two bits
     * per CXxx register and CXCLR zeroes them.
     */
    private int collisions;

    private boolean left_side = true;
    private final Atari2600PLA memory;

    /**
     * When true, INPT4 and INPT5 hold a low input until the next VBLANK write resets their
     * latches.
     */
    private boolean INTPT4_5;//latched mode for INPT4/INPT5

    public final MasterClock tiaClock;
    /**
     * The clock whose tick the TIA clock compares to release the CPU after WSYNC.
     */
    private final MasterClock clock;

    public final INPT inpt4 = new INPT();
    public final INPT inpt5 = new INPT();

    private boolean delayedWrite;
    private boolean delayUpdate;

    private int AB;
    private int DATA;

    private DECODETIA.STATE state = DECODETIA.STATE.STARTOFLINE;
    private boolean rsync;
    private final PLAYER player0;
    private final PLAYER player1;
    private final MISSILE missile0;
    private final MISSILE missile1;
    private final MISSILE ball;

    /**
     * Builds both palettes, the ports, audio and the TIA clock, then the objects; the anonymous
     * overrides refer to player1 and ball, which are assigned later in this constructor but are
     * only used once registers are written.
     */
    public TIA(Atari2600PLA memory, MasterClock clock) {
        this.memory = memory;
        this.clock = clock;

        //PAL and NTSC palettes, PAL selected first
        palettes = new Palette[2];
        // PAL is the starting model, matching the initial videoType.
        currentPalette = palettes[0] = new Palette(TIApalette.PAL, 2.2);
        palettes[1] = new Palette(TIApalette.NTSC, 2.2);

        ports[0] = new InputDevice();
        ports[1] = new InputDevice();
        ports[2] = new InputDevice();
        ports[3] = new InputDevice();

        audio = new TIASound(clock);

        tiaClock = createTIAClock();

        //start blanked
        pixel |= 0x80;

        // Writing GRP0 also moves player1's pending latch into its drawn value, giving player1 its
        // vertical delay behaviour.
        player0 = new PLAYER(2, 8) {
            @Override
            void setLatch(int data) {
                super.setLatch(data);
                player1.transferLatch();
            }
        };

        // Writing GRP1 moves the pending latches of player0 and the ball into their drawn values.
        player1 = new PLAYER(4, 16) {
            @Override
            void setLatch(int data) {
                super.setLatch(data);
                player0.transferLatch();
                ball.transferLatch();
            }
        };

        // Missiles belong to their players so RESMP and NUSIZ can update them together.
        missile0 = player0.missile;
        missile1 = player1.missile;

        // The ball uses bit 32 of pixel; unlike missiles its switchON ignores resm and leaves
        // ready set, and RES arms ready at once.
        ball = new MISSILE(32) {
            @Override
            void RES() {
                super.RES();
                ready = true;
            }

            @Override
            protected void switchON() {
                on = true;
                if (value)
                    pixel |= mask;
            }
        };
    }

    /**
     * Only the low four address bits select a register; bits not driven by a register come from
     * memory.DATA.
     */
    public int getByte(int address) {
        address &= 0x0F;
        switch (address) {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07://CXxx
                // Register n returns collision bits 20-2n and 21-2n in bits 6 and 7; for CXM0P (0)
                // the shift is 14, so bits 20 and 21 land at 0xC0.
                return (collisions >> (14 - ((address) << 1))) & 0xC0 | (memory.DATA & 0x3F);
            case 0x08://INPT0-INPT3
            case 0x09:
            case 0x0A:
            case 0x0B:
                return ports[address & 3].getValue();

            case 0x0C:
                return inpt4.getByte();
            case 0x0D:
                return inpt5.getByte();
            default:
                return memory.DATA;
        }
    }

    /**
     * Only the low six address bits are decoded; addresses 0x2D to 0x3F fall through the switch
     * and change nothing.
     */
    public void setByte(int address, int data) {
        address &= 0x3F;
        switch (address) {
            case 0x00:// VSYNC
                // Acts only when bit 1 differs from the current VSYNC state, so repeated writes of
                // the same value do nothing.
                if (((data & 0x02) == 0x02) ^ VSYNC) {
                    VSYNC = !VSYNC;
                    if (!VSYNC)
                        sync_request = true;
                }
                break;
            case 0x01: // VBLANK
                if ((data & 0x02) == 0x02)
                    pixel |= 0x100;
                else
                    pixel &= ~0x100;
                // Bit 6 selects latched INPT4/5 mode, and every VBLANK write rearms both latches.
                INTPT4_5 = (data & 0x40) == 0x40;
                inpt4.latch = inpt5.latch = true;
                break;
            case 0x02: // WSYNC
                // Halts the CPU; the TIA clock restarts it at the next STARTOFLINE.
                memory.mos6507.stop(1);
                break;

            case 0x03:
                // RSYNC restarts the line: step boundaries realign to two clocks ahead, and rsync
                // makes the next HSYNC reposition pos.
                rsyncPOS = (tiaClock.tick + 2) & 3;
                HCount = 0;//restart h counter
                state = DECODETIA.STATE.STARTOFLINE;
                rsync = true;
                break;
            case 0x04: //NUSIZ0
                player0.NUSIZ(data);
                break;
            case 0x05: //NUSIZ1
                player1.NUSIZ(data);
                break;

            case 0x06: // COLUP0
                colup0 = data >> 1;
                break;
            case 0x07: // COLUP1
                colup1 = data >> 1;
                break;
            case 0x08: // COLUPF
                colupf = data >> 1;
                break;
            case 0x09: //COLUBK
                colubk = data >> 1;
                break;
            case 0x0A: //CTRPF
                playfieldmirror = (data & 1) == 1;
                // Bits 4-5 give the ball width as 2^n clocks; sizeMask becomes 0, 1, 3 or 7.
                ball.sizeMask = (1 << ((data >> 4) & 3)) - 1;
                if ((data & 4) == 4)//score
                    pixel |= 0x200;
                else
                    pixel &= ~0x200;
                // 0x400 is set only when bit 1 is set and bit 2 is clear.
                if ((data & 6) == 2) //priority
                    pixel |= 0x400;
                else
                    pixel &= ~0x400;
                break;
            case 0x0B: // REFP0
                player0.REF(data);
                break;
            case 0x0C: // REFP1
                player1.REF(data);
                break;
            case 0x0D://PF0
                // PF0 uses only its high nibble, stored in bits 0-3.
                playfieldBits &= 0xFFFF0;
                playfieldBits |= (data >> 4);
                break;
            case 0x0E://PF1
            {
                // PF1 is stored reversed in bits 4-11: data bit 0 goes to bit 11 and bit 7 to bit
                // 4, so 0x80 sets bit 4.
                playfieldBits &= 0xFF00F;
                int mask = (1 << 11);
                while (data != 0) {
                    if ((data & 1) == 1)
                        playfieldBits |= mask;
                    mask >>= 1;
                    data >>= 1;
                }
            }
            break;
            case 0x0F://PF2
                // PF2 is stored unreversed in bits 12-19.
                playfieldBits &= 0x00FFF;
                playfieldBits |= data << 12;
                break;

            case 0x010:
                player0.RES();
                break;
            case 0x011:
                player1.RES();
                break;
            case 0x012:
                missile0.RES();
                break;
            case 0x013:
                missile1.RES();
                break;
            case 0x014:
                ball.RES();
                break;

            case 0x015:
                audio.voice[0].audc = data & 0x0F;
                break;
            case 0x016:
                audio.voice[1].audc = data & 0x0F;
                break;
            case 0x017:
                audio.voice[0].audf = data & 0x1F;
                break;
            case 0x018:
                audio.voice[1].audf = data & 0x1F;
                break;
            case 0x019:
                audio.voice[0].audv = data & 0x0F;
                break;
            case 0x01A:
                audio.voice[1].audv = data & 0x0F;
                break;

            case 0x01B:
                player0.setLatch(data);
                break;
            case 0x01C:
                player1.setLatch(data);
                break;
            case 0x01D:
                missile0.setLatch(data);
                break;
            case 0x01E:
                missile1.setLatch(data);
                break;
            case 0x01F:
                ball.setLatch(data);
                break;

            case 0x020:
                player0.setHM(data);
                break;
            case 0x021:
                player1.setHM(data);
                break;
            case 0x022:
                missile0.setHM(data);
                break;
            case 0x023:
                missile1.setHM(data);
                break;
            case 0x024:
                ball.setHM(data);
                break;

            case 0x025:
                player0.VDEL(data);
                break;
            case 0x026:
                player1.VDEL(data);
                break;
            case 0x027:
                ball.VDEL(data);
                break;
            case 0x028://RESMP0
                player0.RESMP(data);
                break;
            case 0x029://RESMP1
                player1.RESMP(data);
                break;
            case 0x02A:
                // HMOVE is not applied immediately: delayedWrite makes the clock load hmoveLatch
                // at the end of the current step.
                lrhb = true;
                delayedWrite = true;
                break;

            //HMCLR
            case 0x02B:
                HMCLR();
                break;
            //CXCLR
            case 0x02C:
                collisions = 0;
                break;
        }
    }

    /**
     * Refreshes bit 0 of pixel from the current playfield position, doing nothing outside 0 to 19.
     */
    private void updatePlayField() {
        if (playFieldPOS < 0 || playFieldPOS >= 20) //only inside the playfield
            return;
        if ((playfieldBits & (1 << playFieldPOS)) != 0)
            pixel |= 1;
        else
            pixel &= ~1;
    }

    /**
     * Advances the playfield one position per step: counting up from 0 on the left half, then at
     * 20 either restarting at 0 or, when mirrored, counting down from 19.
     */
    private void getPlayFieldPixel() {
        if (sign) {
            if (++playFieldPOS == 20 && left_side) {
                left_side = false;
                pixel &= ~0x40;//leaving the left half of the playfield
                if (playfieldmirror) {
                    sign = false;
                    playFieldPOS = 19;
                } else
                    playFieldPOS = 0;
            }

        } else
            playFieldPOS--;


        if ((playfieldBits & (1 << playFieldPOS)) != 0)
            pixel |= 1;
        else
            pixel &= ~1;
    }

    /**
     * Clocks since the start of the line, reset at STARTOFLINE; audio is generated at 0 and 114,
     * twice per line, and RES checks it for 1.
     */
    private int p = 0;

    /**
     * True only from STARTDRAW to the end of the line; outside it objects move only through
     * HMOVE's extra clocks.
     */
    private boolean enableDraw = true;

    /**
     * Clears the six object and playfield bits in the live pixel and both pipeline stages.
     */
    private void updateStart() {
        pixel &= ~63;
        pipe1 &= ~63;
        pipe2 &= ~63;
    }

    /**
     * Each clockCycle is one color clock: release the CPU if due, run one state step on each
     * fourth clock, advance objects while drawing, then emit the pixel from two clocks ago.
     */
    private MasterClock createTIAClock() {
        return new MasterClock() {
            private int waitClock;
            private boolean restartCPU;

            {
                isReportable = false;
            }

            @Override
            public void clockCycle() {
                p++;
                //this will be audio clock also
                //gets rate from same clock
                if (p == 114)
                    audio.generate();


                // The CPU is released on the first TIA clock after the CPU clock's tick has moved
                // past the one recorded at STARTOFLINE.
                if (restartCPU && waitClock != clock.tick) {
                    memory.mos6507.start(1);
                    restartCPU = false;
                    rsyncPOS = (tick + 2) & 3;
                }

                // State steps run only on one phase of tick & 3, so every step spans four clocks.
                if ((tick & 3) == rsyncPOS) {
                    switch (state) {
                        // STARTOFLINE falls through into FRONTPORCH, so steps 0-5 are the front
                        // porch, 6 HSYNC and 7-15 the back porch.
                        case STARTOFLINE:
                            state = DECODETIA.STATE.FRONTPORCH;
                            audio.generate();
                            enableDraw = false;

                            restartCPU = true;
                            waitClock = clock.tick;

                            // Sets horizontal blank (0x80) and the left-half flag (0x40) for the
                            // new line.
                            pixel |= 0xC0;

                            //update to left side mode;
                            left_side = true;
                            p = 0;
                        case FRONTPORCH:
                            if (HCount++ == 5)
                                state = DECODETIA.STATE.HSYNC;
                            hMove();
                            break;
                        case HSYNC:
                            HSYNC();
                            state = DECODETIA.STATE.BACKPORCH;
                            HCount++;
                            hMove();
                            break;
                        case BACKPORCH:
                            if (HCount++ == 15)
                                state = DECODETIA.STATE.RHB;
                            hMove();
                            break;
                        // RHB is step 16; the playfield starts at -1 so its first increment gives
                        // position 0.
                        case RHB:
                            state = lrhb ? DECODETIA.STATE.LRHB : DECODETIA.STATE.STARTDRAW;
                            //update sign
                            sign = true;
                            playFieldPOS = -1;
                            HCount++;
                            hMove();
                            break;
                        // LRHB covers steps 17 and 18 and still advances the playfield, so it
                        // keeps its alignment while 8 fewer pixels are drawn.
                        case LRHB:
                            getPlayFieldPixel();
                            hMove();
                            if (HCount++ == 18)
                                state = DECODETIA.STATE.STARTDRAW;
                            break;
                        // Without LRHB, drawing covers steps 17-56: 40 steps of 4 clocks give 160
                        // pixels, 20 playfield positions per half.
                        case STARTDRAW:
                            enableDraw = true;
                            pixel &= ~0x80;
                            state = DECODETIA.STATE.FETCHPF;
                        case FETCHPF:
                            getPlayFieldPixel();
                            if (HCount++ == 56) {
                                HCount = 0;
                                state = DECODETIA.STATE.STARTOFLINE;
                                lrhb = false;
                            }
                            hMoveVisible();
                            break;
                    }

                    // Applies a pending HMOVE: all five object bits (62) are latched and poly
                    // counts down from 15, one value per step.
                    if (delayedWrite) {
                        delayedWrite = false;
                        hmoveLatch = 62;
                        poly = 15;//to counter de 0 shift
                        hmovetriggered = true;
                    }
                }

                //advance every object's position counter while drawing
                if (enableDraw) {
                    player0.updatePoly();
                    player1.updatePoly();
                    missile0.updatePoly();
                    missile1.updatePoly();
                    ball.updatePoly();
                }

                //output with a 2 pixels delay
                switch (DECODETIA.pixelColor[pipe2]) {
                    case 0:
                        pixels[pos++] = 0;//just background would suffice
                        break;
                    case 1:
                        pixels[pos++] = colup0;
                        break;
                    case 2:
                        pixels[pos++] = colup1;
                        break;
                    case 3:
                        pixels[pos++] = colubk;
                        break;
                    case 4:
                        pixels[pos++] = colupf;
                        break;
                }
                //collisions are based on the low 6 bits of the pixel
                collisions |= DECODETIA.collision[pipe1 & 63];
                pipe2 = pipe1;
                pipe1 = pixel;
            }
        };
    }

    /**
     * Emits a horizontal sync pulse and, when VSYNC has ended or raster passes 340, ends the frame
     * and checks the video model.
     */
    private void HSYNC() {
        //do hsync rutine during hsync waiting
        //if rsync do right now
        if (rsync) {
            rsync = false;
            // After RSYNC the write position is snapped to the start of the current 228-pixel
            // line.
            pos = raster * 228;
        }
        videoSignal.hSync.enable(true, pos);
        videoSignal.hSync.enable(false, pos);
        // The increment is skipped when sync_request is set, so a VSYNC-ended frame reports the
        // line count unchanged.
        if (sync_request || raster++ >= 340) {

            //update model from here
            if (videoType == DECODETIA.MODEL.PAL) {
                // The PAL/NTSC gap between 280 and 300 lines keeps a borderline count from
                // flipping the palette each frame; for example, a 262-line frame under PAL
                // switches to NTSC.
                if (raster < 280) {
                    videoType = DECODETIA.MODEL.NTSC;
                    videoSignal.switchPalette(currentPalette = palettes[1]);
                }
            } else {
                if (raster > 300) {
                    videoType = DECODETIA.MODEL.PAL;
                    videoSignal.switchPalette(currentPalette = palettes[0]);
                }
            }
            // The argument is false when VSYNC ended the frame and true when the 340-line limit
            // did.
            paintScreen(!sync_request);//if we are in vsync we wont send the image
            raster = 0;
            sync_request = false;
        }
    }

    @Override
    protected void createState() {
        //not needed have to reboot for that
    }

    @Override
    public byte[] getState() {
        // Snapshots are not supported: the state is empty and restoreState ignores its input.
        return new byte[0];
    }

    @Override
    public void restoreState(byte[] state) {

    }

    @Override
    public boolean include() {
        return false;
    }

    @Override
    public int getSnapshotSize() {
        return 0;
    }

    /**
     * A missile, or the ball through an override, drawn as sizeMask + 1 clocks starting when its
     * counter reaches a copy start.
     */
    private class MISSILE extends MOB {

        boolean resm;
        boolean value;

        MISSILE(int mask) {
            super(mask);
        }

        @Override
        protected void transferLatch() {
            // Only bit 1 of the latch enables the object.
            value = (latch & 2) != 0;
        }

        /**
         * When on, the bit is cleared once the counter returns to a multiple of sizeMask + 1; with
         * sizeMask 3 it starts at 0 and clears at 4, so it is 4 clocks wide.
         */
        void updatePoly() {
            incrementPoly();
            if (on) {
                if ((polyPOS & sizeMask) == 0) {
                    pixel &= ~mask;
                    on = false;
                }
            } else
                scan();
        }

        @Override
        protected void switchON() {
            on = true;
            ready = false;
            // While RESMP holds the missile, it is switched on but kept invisible.
            if (value && !resm)
                pixel |= mask;
        }

        /**
         * Flips the object's bit in pipe1 when it is drawing or about to start, and sets ready
         * from the pending start.
         */
        void clockClash() {
            if (on || latchON) {
                pipe1 ^= mask;
                ready = latchON;
            }
        }
    }

    /**
     * Sets every hm to 8 and rebuilds hmv so slot 7 (15 - 8) stops all objects; that gives each
     * object 8 extra clocks, matching the 8 clocks an HMOVE line loses to LRHB.
     */
    private void HMCLR() {
        PLAYER player0 = this.player0;
        PLAYER player1 = this.player1;
        MISSILE missile0 = this.missile0;
        MISSILE missile1 = this.missile1;
        ball.hm = missile1.hm = missile0.hm = player1.hm = player0.hm = 8;
        for (int l = 0; l < 16; l++)
            hmv[l] = 62;
        hmv[7] = 0;
    }

    /**
     * A player: eight graphic bits shifted out at 1, 2 or 4 clocks per bit, with NUSIZ copies and
     * a missile it can reset to its own position.
     */
    private class PLAYER extends MOB {

        private int nusize;
        private boolean updateNUSIZ;
        private int reflect;
        private int value;
        private int dataPOS;
        private int resmpPOS;
        private final MISSILE missile;
        private boolean resetMissile;

        PLAYER(int mask, int missileMask) {
            super(mask);
            missile = new MISSILE(missileMask);
        }

        /**
         * If the player is mid-draw, the new graphics reach the live pixel and pipe1 at once
         * instead of at the next bit.
         */
        @Override
        protected void transferLatch() {
            value = latch;
            if (on)
                if (dataPOS >= 0) {
                    int posMask = 1 << (dataPOS ^ reflect);
                    if ((value & posMask) == posMask) {//pixel is enabled
                        pipe1 |= mask;
                        pixel |= mask;
                    } else {
                        //disable pixel
                        pipe1 &= ~mask;
                        FSTOB = false;
                        pixel &= ~mask;
                    }
                }
        }

        void updatePoly() {
            incrementPoly();
            if (on) {
                // While RESMP is set, or once after it turns on, the missile counter is placed at
                // 157 when the player reaches resmpPOS, so it starts at the player's position.
                if (resetMissile || missile.resm)
                    if (polyPOS == resmpPOS) {
                        missile.polyPOS = 157;//reset position
                        missile.latchON = missile.ready = true;
                        resetMissile = false;
                    }

                // Bits advance when polyPOS & sizeMask equals sizeMaskPOS: every clock at normal
                // size, every even position at double, positions 2 mod 4 at quad.
                if ((polyPOS & sizeMask) == sizeMaskPOS) {
                    pixel &= ~mask;
                    // switchON leaves dataPOS at -1, so the first advance shows bit 0 and the
                    // ninth turns the player off.
                    if (++dataPOS < 8) {
                        int posMask = 1 << (dataPOS ^ reflect);
                        if ((value & posMask) == posMask)//pixel is enabled
                            pixel |= mask;
                    } else
                        on = false;
                }
            } else
                scan();

            // NUSIZ writes take effect here, after the current clock's drawing has used the old
            // sizes.
            if (updateNUSIZ) {
                updateNUSIZ = false;
                updateNusiz();
            }
        }

        @Override
        protected void switchON() {
            on = true;
            ready = false;
            dataPOS = -1;
        }

        void REF(int data) {
            // dataPOS ^ reflect with reflect 7 shows bit 7 first; reflect 0 (bit 3 set) shows bit
            // 0 first, mirroring the player.
            reflect = (data & 8) == 8 ? 0 : 7;
        }

        void RESMP(int data) {
            // Acts only when bit 1 changes; turning RESMP on hides the missile at once and
            // requests a reset.
            if (missile.resm ^ ((data & 2) == 2)) {
                missile.resm = !missile.resm;
                if (missile.resm) {
                    pixel &= ~missile.mask;
                    resetMissile = true;//will actually do the reset
                }
            }
        }

        /**
         * The missile width comes from NUSIZ bits 4-5; the player size and resmpPOS come from bits
         * 0-2 (5 double, 7 quad, anything else normal).
         */
        private void updateNusiz() {
            missile.sizeMask = (1 << ((nusize >> 4) & 3)) - 1;
            int data = nusize & 7;
            if (data == 5)//double size
            {
                sizeMask = 1;//double resolution
                sizeMaskPOS = 0;
                resmpPOS = 6;
            } else if (data == 7) {
                sizeMask = 3;//quad resolution
                sizeMaskPOS = 2;
                resmpPOS = 10;
            } else {
                sizeMask = 0;//actual size
                sizeMaskPOS = 0;
                resmpPOS = 3;
            }
        }

        void NUSIZ(int data) {
            nusize = data;
            updateNUSIZ = true;
            //set how many copies are drawn
            data &= 7;
            // Copies appear 16 clocks after the main copy for pos1 (modes 1, 3), 32 for pos2 (2,
            // 3, 6) and 64 for pos3 (4, 6); the missile gets the same copies.
            missile.pos1 = pos1 = (data == 1 || data == 3);
            missile.pos2 = pos2 = (data == 2 || data == 3 || data == 6);
            missile.pos3 = pos3 = (data == 4 || data == 6);
        }
    }

    /**
     * Shared position counter and copy logic for all five objects; mask is the object's bit in
     * pixel, pipe1, hmoveLatch and hmv.
     */
    private abstract class MOB {

        boolean FSTOB;
        int hm;//8 by default
        int sizeMask;
        int sizeMaskPOS;
        boolean on;
        boolean latchON;
        boolean ready;
        boolean pos1;
        boolean pos2;
        boolean pos3;
        boolean VDEL = false;

        /**
         * The value last written by the CPU; transferLatch moves it into what is drawn, directly
         * or through vertical delay.
         */
        int latch;
        final int mask;//pixel bit of this object
        int polyPOS;

        MOB(int mask) {
            this.mask = mask;
        }

        void incrementPoly() {
            // The counter wraps at 160, one position per drawn clock.
            if (++polyPOS >= 160)
                polyPOS = 0;
        }

        void setLatch(int data) {
            latch = data;
            if (!VDEL)
                transferLatch();
        }

        void VDEL(int data) {
            // Acts only when bit 0 changes; turning VDEL off shows the pending latch immediately.
            if (VDEL ^ ((data & 1) == 1)) {
                VDEL = !VDEL;
                if (!VDEL)
                    transferLatch();
            }
        }

        void setHM(int value) {
            // Re-enables the old slot before clearing the new one, because hmv is shared by all
            // objects; HM 0x70 gives hm 15 (slot 0, 15 extra clocks) and 0x80 gives hm 0 (slot 15,
            // none).
            hmv[15 - hm] |= mask;//reenable
            hm = ((value >> 4) ^ 8) & 0x0F;
            hmv[15 - hm] &= ~mask;//disable
        }

        protected abstract void transferLatch();

        protected abstract void switchON();

        void RES() {
            // not prepared for differences rise and fall edges of tp 3. Check some conditions
            //A:the hmove show spot and tick 3 we assume fall. this causes delay of 1
            //B:tick 0 before and fall of tp3 reset output. Collision buffer reset. Only at tick 0 this can appear
            //1.- if hmove register is on, reset starts at 158, if its the first alignment (player in right side)
            // second. if player in left side we hit next alignment and reset is at 157
            //2.- if we hit RES at clock 0, AND is still on HBLANK and registers were ON,
            polyPOS = ((hmovetriggered && (hmoveLatch & mask) == mask && p == 1) ? 158 : 157);
        }

        /**
         * Starts are staged over four positions: ready at 12, 28, 60 or 156, latchON three later,
         * switch-on at the next position (16, 32, 64 or 0).
         */
        void scan() {
            switch (polyPOS) {
                case 0:
                    FSTOB = true;
                    if (latchON)
                        switchON();
                    latchON = false;
                    break;
                case 12:
                    ready=pos1;
                    break;
                case 15:
                    latchON=ready&pos1;
                    break;
                case 16:
                    if (latchON)
                        switchON();
                    latchON = false;
                    break;
                case 28:
                    ready=pos2;
                    break;
                case 31:
                    latchON=ready&pos2;
                    break;
                case 32:
                    if (latchON)
                        switchON();
                    latchON = false;
                    break;
                case 60:
                    ready=pos3;
                    break;
                case 63:
                    latchON=ready&pos3;
                    break;
                case 64:
                    if (latchON)
                        switchON();
                    latchON = false;
                    break;
                //it really looks like this activates almost one time as a disabler
                //it looks very complicated. 156 is when the ready latch come
                case 156:
                    ready = true;
                    break;
                case 159:
                    latchON = ready;
                    break;
            }
        }

        //full reset
        void reset() {
            // Object-level reset; hmv itself is rebuilt by the HMCLR write in TIA.reset.
            hm = 8;
            pos1 = pos2 = pos3 = false;
            on = ready = false;
            polyPOS = 0;
        }
    }


    /**
     * Used during drawing, when objects already count every clock, so remaining HMOVE bits only
     * toggle missile and ball bits through clockClash instead of adding clocks.
     */
    private void hMoveVisible() {
        if (hmoveLatch != 0) {
            hmoveLatch &= hmv[poly];
            if (!hmovetriggered) {
                if ((hmoveLatch & missile0.mask) != 0)
                    missile0.clockClash();
                if ((hmoveLatch & missile1.mask) != 0)
                    missile1.clockClash();
                if ((hmoveLatch & ball.mask) != 0)
                    ball.clockClash();
            }
        }

        if (hmovetriggered)
            if (--poly < 0) {
                hmovetriggered = false;
                poly = 15;
            }
    }

    /**
     * Gives each object still set in hmoveLatch one extra counter clock for this step, samples
     * collisions from the updated pixel, then steps the poly countdown.
     */
    private void hMove() {
        if (hmoveLatch != 0) {
            hmoveLatch &= hmv[poly];
            if ((hmoveLatch & player0.mask) != 0)
                player0.updatePoly();
            if ((hmoveLatch & player1.mask) != 0)
                player1.updatePoly();
            if ((hmoveLatch & missile0.mask) != 0)
                missile0.updatePoly();
            if ((hmoveLatch & missile1.mask) != 0)
                missile1.updatePoly();
            if ((hmoveLatch & ball.mask) != 0)
                ball.updatePoly();
            collisions |= DECODETIA.collision[pixel & 63];
        }

        if (hmovetriggered)
            if (--poly < 0) {
                hmovetriggered = false;
                poly = 15;
            }
    }

    /**
     * Writes zero to each register 0x00-0x2C through setByte so derived state such as hmv is set
     * up the same way as by the CPU, then clears the counters and objects and sets the ports to
     * 0xFF.
     */
    @Override
    public void reset() {
        for (int i = 0; i < 0x2D; i++)
            setByte(i, 0);
        pixel = 0;
        HCount = 0;
        hmoveLatch = 0;
        poly = 0;
        pos = 0;
        raster = 0;
        lrhb = false;

        state = DECODETIA.STATE.STARTOFLINE;
        player0.reset();
        player1.reset();
        missile0.reset();
        missile1.reset();
        ball.reset();
        ports[0].value = ports[1].value = ports[2].value = ports[3].value = 0xFF;
    }

    @Override
    protected void prepareForDisplay() {
        // The dot clock follows the TIA clock rate so the video signal matches the emulated
        // timing.
        videoSignal.allowDynamicResize = true;
        videoSignal.setDotClock(tiaClock.cycles_per_second);
        screenComponent.setDefaultWidth(46, 160, 228);
    }

    /**
     * Input port for INPT4/INPT5; bit 4 of the device value becomes bit 7 of the read, and the
     * other bits come from memory.DATA.
     */
    public class INPT {
        boolean latch;
        public InputDevice device = new InputDevice();

        int getByte() {
            if (INTPT4_5) {
                //latches output on flank
                latch &= (device.getValue() & 0x10) != 0;
                return (latch ? 0x80 : 0) | (memory.DATA & 0x7F);
            }
            return ((device.getValue() & 0x10) << 3) | (memory.DATA & 0x7F);
        }
    }


    @Override
    protected VideoSignal getVideoSignal() {
        return Components.getVideo(0);
    }

    @Override
    public String get_name() {
        return "TIA";
    }

    @Override
    protected void switchModel() {
        // A model switch keeps the dot clock tied to the TIA clock rate.
        videoSignal.setDotClock(tiaClock.cycles_per_second);
    }

    /**
     * Returns the current 4-clock step within the line (0-56), not a clock count.
     */
    public int getCycle() {
        return HCount;
    }

    @Override
    protected int getWhite() {
        return 0xF;
    }
}
