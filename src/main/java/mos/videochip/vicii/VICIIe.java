/*
 * Extends VICII with two registers: $D02F passes through to the keyboard's extra port, and $D030
 * holds a fast-mode bit and a test bit. $D030 writes are applied at end of cycle: a test-bit
 * change recomputes the IRQ, and leaving slow mode installs the fastMode bus, restarts the CPU and
 * adjusts the clock. While the test bit is applied, clockCycle adds raster increments, toggles
 * colour inversion every cycle and drives the CPU stop from badlines, and the IRQ is frozen.
 */
package mos.videochip.vicii;

import model.commodore128.C128PLA;

import mos.cpu.MOS6510;

public class VICIIe extends VICII {
    
    /**
     * d030_test_bit is the applied state; d030TestBitON is the written value, copied across in
     * endOfCycle.
     */
    private boolean d030_test_bit;
    private boolean d030TestBitON;
    /**
     * Records a requested stop so slowMode() can reapply it under slow-mode rules.
     */
    private boolean cpuStop;
    private boolean slowMode;
    private boolean reverseON = false;
    private int reverse_start;
    private int vBlankStartPos;
    private int sync_count;
    
    private final C128PLA c128memory;
    
    /**
     * In fast mode there is no phase-1 fetch: phase 2 returns viciibus unchanged, and colour is
     * the low nibble of Phi1DATA.
     */
    private final VICIIBUS fastMode = new VICIIBUS() {

        @Override
        public void getGFXBytePhi1(int address) {
            return;
        }

        @Override
        public int getGFXBytePhi2(int address) {
            return viciibus;
        }

        @Override
        public int getColor(int address) {
            return c128memory.Phi1DATA & 0b1111;
        }
    };
    
    public VICIIe(MOS6510 cpu, C128PLA memory, int[] colorram) {
        super(cpu, memory, colorram);
        c128memory = memory;
        // Reads force the upper five bits to 1, so a port value of 0b101 reads as 0xFD.
        registers[0x2F] = new VICIIRegister() {
            @Override
            public void setByte(int data) {
                value = data;
                memory.c128Keyboard.extra_port.write(data);
            }

            @Override
            public int getByte() {
                return memory.c128Keyboard.extra_port.read() | 0b11111000;
            }
        };
        //$D030: bit 0 selects fast mode, bit 1 is the test bit
        registers[0x30] = new VICIIRegister() {
            @Override
            public void setByte(int data) {
                // Only a change in the low two bits schedules end-of-cycle work; rewriting the
                // same value does nothing.
                if(value != (data & 0b11)) {
                    value = data & 0b11;
                    eocRequired();
                    d030TestBitON = (value & 0b10) == 0b10;
                }
            }

            @Override
            public void endOfCycle() {
                // d030_test_bit is updated before updateIRQ, so clearing the bit lets the
                // recomputation run while setting it leaves the IRQ frozen.
                if(d030_test_bit ^ d030TestBitON) {
                    d030_test_bit = d030TestBitON;
                    updateIRQ();
                }
                cpu.slow = (value & 1) == 0;
                //cpu recovery
                if(slowMode ^ cpu.slow) {
                    if(cpu.slow) {
                        enterSlowMode();
                    } else {
                        slowMode = false;
                        bus = fastMode;
                        start_cpu();
                        memory.adjustClock(true);
                    }
                }
            }

            @Override
            public int getByte() {
                // The upper six bits read as 1: value 2 reads as 0xFE.
                return 0b111111_00 | value;
            }
        };
    }

    @Override
    public void clockCycle() {
        if(d030_test_bit) {
            // An extra raster increment on every cycle except when cycleID equals cycles_per_line.
            if(cycleID != cycles_per_line) incrementRaster();
            super.clockCycle();
            if(raster > 1 && cycleID != 1) {
                //invert reverse status
                setReverseColors(!reverseON);
                // Cycles 12 to 54: on a badline the CPU is stopped and BA bit 3 is set, otherwise
                // the CPU runs and BA_signal is cleared.
                if(cycleID > 11 && cycleID < 55) {
                    if(badline) {
                        stop_cpu();
                        BA_signal |= 0b1000;
                    } else {
                        start_cpu();
                        this.BA_signal = 0;
                    }
                }
            }
        }
        else super.clockCycle();
    }

    @Override
    void updateIRQ() {
        //irq is frozen while the test bit is set
        if(!d030_test_bit) super.updateIRQ();
    }
    
    /**
     * Starts or ends colour inversion; ending marks the pixels since the start as reversed.
     */
    private void setReverseColors(boolean set) {
        // Repeated calls with the same state return early, so reverse_start is not moved.
        if(reverseON == set) return;
        reverseON = set;
        int pixelOffset = 4;
        // Pixels are marked four positions behind pos, clamped so the start never goes below 0:
        // set at pos 100 and cleared at 120 marks pixels 96 to 115.
        if(pos < 4) {
            pixelOffset = pos;
        }
        if(set) reverse_start = pos - pixelOffset;
        else for(int i = reverse_start; i < pos - pixelOffset; i++)
            pixels[i] |= 0b10000;
    }
    
    /**
     * Paints the screen at the end of the v-sync pulse, keeping colour inversion
     * across the frame boundary, and clears the vertical blank area.
     */
    @Override
    protected void refreshScreen() {
        if(!d030_test_bit) {
            // Counts calls made inside the v-sync range; painting happens only once that range has
            // been passed with the test bit clear.
            if(raster >= start_of_v_sync && raster < end_of_v_sync) sync_count++;
            else if(raster == end_of_v_sync && sync_count >= 1) {
                // Ending and restarting inversion marks the pixels inverted so far before the
                // paint and starts a new run at the current position.
                if(reverseON) {
                    setReverseColors(false);
                    setReverseColors(true);
                }
                paintScreen(false);
                sync_count = 0;
            }
        }
        if(raster == vBlankStart) {
            vBlankStartPos = pos;
        } else if(raster == vBlankEnd && pos > 7) {
            // At the end of vertical blank, pixels from just after the recorded start up to pos -
            // 8 are zeroed, and pixels[pos - 7] is set to 1.
            for(int p = vBlankStartPos + 1; p < pos - 7; p++) {
                pixels[p] = 0x00;
            }
            pixels[pos - 7] = 1;
        }
    }
    
    /**
     * Updates the vertical state of the raster.
     */
    @Override
    protected void updateRaster() {
        super.updateRaster();
        if(videoSignal.scanLines == 27) {
            setReverseColors(false);
        }
        if(videoSignal.checkInvalid(lines_per_frame + 10)) {
            paintScreen(true);
        }
    }
    
    @Override
    protected void get_c_fli() {
        if(d030_test_bit) {
            // While the test bit is on, colour is 0; in the cycle after $D030 clears it, before
            // endOfCycle applies the change, colour is the low nibble of viciibus.
            cbuf[VMLI] = d030TestBitON ? 0 : viciibus & 0b1111;
            vbuf[VMLI] = viciibus;
        } else super.get_c_fli();
    }
    
    protected void enterSlowMode() {
        //no-op here; subclasses may override
    }
    
    /**
     * Switches to slow mode clock.
     */
    @Override
    public void slowMode() {
        // A stop requested in fast mode is reapplied now: cpu.stop is called, BA bits 0 to 3 are
        // cleared and bit 4 is set.
        slowMode = true;
        if(cpuStop) {
            stop_cpu();
            BA_signal &= ~0b1111;
            BA_signal |= 0b10000;
        }
        c128memory.adjustClock(false);
        c128memory.setVICIIBus();
    }

    @Override
    public boolean is_valid_cycle() {
        // No cycle is valid in slow mode or while a DRAM refresh is on.
        return !slowMode && !refreshDRAMOn;
    }

    @Override
    void stop_cpu() {
        // The CPU is halted only in slow mode; in fast mode only AEC and cpuStop are recorded.
        if(slowMode) {
            cpu.stop(1);
            BA = false;
        }
        aec_signal = aec_rdy_f;
        cpuStop = true;
    }

    @Override
    void start_cpu() {
        super.start_cpu();
        cpuStop = false;
    }

    @Override
    protected String getName() {
        return "VIC-IIe";
    }
    
}
