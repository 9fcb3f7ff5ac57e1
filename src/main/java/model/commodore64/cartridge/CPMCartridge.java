/*
 * Emulates a CP/M cartridge with a Z80 that shares the C64 memory and takes over from the 6510
 * when a program writes to the cartridge's $DE00-$DEFF I/O page. connect installs that page,
 * resets the Z80 and moves the game loop onto a CP/M clock adjusted by a factor of one third. A
 * write with bit 0 clear then swaps memory.cpu to the Z80, sets a $1000 peek offset and has the
 * PLA remap memory; a write with bit 0 set swaps back. reset returns control to the 6510, and
 * eject restores the 6510, the master clock and a zero peek offset.
 */
package model.commodore64.cartridge;

import gameloop.MasterClock;

import model.commodore64.C64Core;
import model.commodore64.C64PLA;

import mos.cpu.Decode6502;

import pcb.IOBank;
import pcb.Microprocessor;
import pcb.signal.MaskableInterrupt;

import dalnolix.DecodeZ80;
import dalnolix.Z80;

public class CPMCartridge extends C64Cartridge {

    public boolean                      enabled;
    public final Microprocessor         cpu;
    public final MasterClock            cpmClock;

    /**
     * One shared interrupt object is passed as both of the Z80's interrupt inputs.
     */
    private static final MaskableInterrupt
                                        nullInterrupt = new MaskableInterrupt();

    private final IOBank                io = new IOBank() {
                                            @Override // $DE00 - $DEFF CPM
                                            public int getByte(int AB) {
                                                // Reads and peeks return memory.DATA, so the page
                                                // has no readable register of its own.
                                                return memory.DATA;
                                            }

                                            @Override
                                            public void setByte(int AB, int DATA) {
                                                // bit 0 clear switches the Z80 in
                                                enable(((DATA & 0x01) == 0x00));
                                            }

                                            @Override
                                            public int peek(int address) {
                                                return memory.DATA;
                                            }

                                            @Override
                                            public String dump(boolean brief) {
                                                return "";
                                            }                                               
                                        };

    CPMCartridge(C64Core memory) {
        super(memory);
        // Z80 variant for CPM C64 Cartridge: its bus addresses are offset by $1000.
        cpu = new Z80(this.memory, nullInterrupt, nullInterrupt) {
            @Override
            protected void MREQ() {
                // Adds $1000 to each Z80 address and wraps at 16 bits: Z80 $0000 reaches C64
                // $1000, and Z80 $F000 wraps to C64 $0000.
                memory.AB = (AB + 0x1000) & 0xffff;
            }
        };
        // The CP/M clock comes from the PLA, so memory must be a C64PLA or this cast throws
        // ClassCastException.
        cpmClock = ((C64PLA)memory).cpmClock();
    }

    @Override
    public void eject() {
        memory.cpu = memory.mos6510;
        memory.updateGameLoop(memory.masterClock);
        memory.peekOffset = 0;
    }

    private void enable(boolean enable) {
        // XOR is true only when the requested state differs, so repeated writes of the same bit do
        // not run the PLA remapping again.
        if (enabled ^ enable) { // check if there is a change
            enabled = enable;
            memory.cpu = enabled ? cpu : memory.mos6510;
            memory.peekOffset = enabled ? 0x1000 : 0x0000;          // offset address only when Z80 is active
            ((C64PLA)memory).adjustCPM();                           // switch memory mapping depending of CPU
        }
    }

    @Override
    public void reset() {
        cpu.defaultState();
        enable(false);
    }

    @Override
    public void connect() {
        setIO1(io);
        cpu.defaultState();
        // connect does not call enable, so the active CPU changes only through a write to the I/O
        // page or through reset.
        cpmClock.adjust(0.3333333333333333);
        memory.updateGameLoop(cpmClock);
    }

    @Override
    public String disassemble(boolean fetchCycle) {
        // Disassembly follows whichever CPU enable last selected.
        return enabled ? DecodeZ80.disassemble(memory,fetchCycle) : Decode6502.disassemble(memory,fetchCycle);
    }

}
