/*
 * Emulates the Expert cartridge with a writable ROML, three modes (PRG, OFF, ON) set by command,
 * and an NMI hook. While connected, the CPU's IRQ-triggered action checks NMIlogicON and the NMI
 * trigger flag; if both hold, it installs the IO1 handler and selects banking mode 2. Any IO1 read
 * or write then selects mode 3 and removes the handler. In ULTIMAX banking, getULTIMAX decodes
 * each 4 KB page into C64 RAM banks, ROM, IO or the cartridge, setting the ULTIMAX line on every
 * access.
 */
package model.commodore64.cartridge;

import gameloop.Scheduler;

import model.commodore64.C64Core;
import model.commodore64.MemoryBank;

import pcb.IOBank;

public class Expert extends SwitchableCartridge {

    private final CartridgeImage defaultImage = new CartridgeImage();

    /**
     * Only ON maps ROMH at $E000-$FFFF in getULTIMAX, and only command 5 enters it.
     */
    private final int PRG = 0;
    private final int OFF = 1;
    private final int ON = 2;

    /**
     * Set only by command 5 and cleared by commands 3 and 4; checked by irqTriggeredAction.
     */
    private boolean NMIlogicON;
    private int mode = OFF;

    private final Runnable irqTriggeredAction = new Runnable() {
        @Override
        public void run() {
            // Acts only when NMI logic is on and the 6510's NMI trigger flag is set at the time of
            // the callback.
            if (NMIlogicON && memory.mos6510.NMI.trigger) {
                enable(true);
                switchBankingMode(2);
            }
        }
    };

    private final IOBank io = new IOBank() {
        @Override
        public int getByte(final int AB) {
            // Any IO1 access while the handler is installed turns the cartridge off again and
            // returns the bus value unchanged.
            disableExpert();
            return memory.DATA;
        }

        @Override
        public void setByte(final int AB, final int DATA) {
            disableExpert();
        }
        
        @Override
        public int peek(final int address) {
            return memory.DATA;
        }

        @Override
        public String dump(final boolean brief) {
            return "";
        }
    };

    public Expert(final C64Core memory) {
        super(memory);
        defaultImage.getUniqueCartridgeBank(0, false);
        populate(defaultImage);
        switchBank(0);
    }

    @Override
    public void eject() {
        super.eject();
        // Clears the CPU hook so irqTriggeredAction no longer runs after ejection.
        memory.mos6510.setIRQTriggeredAction(Scheduler.nullCommand);
    }

    @Override
    public void connect() {
        super.connect();
        initialise();
        // The hook is installed on every connect and cleared by eject.
        memory.mos6510.setIRQTriggeredAction(irqTriggeredAction);
    }

    private void disableExpert() {
        // Selects mode 3 first, then removes the IO1 handler.
        switchBankingMode(3);
        enable(false);
    }

    /**
     * Command 2 restores the state for the current mode: ON installs IO1 and selects mode 2, PRG
     * selects mode 2 without IO1, and OFF disables the cartridge.
     */
    private void resetexpert() {
        if (mode == ON) {
            enable(true);
            switchBankingMode(2);
        } else if (mode == PRG) {
            enable(false);
            switchBankingMode(2);
        } else {
            enable(false);
            disableExpert();
        }
        // The CPU's memory configuration is recomputed after the banking change.
        memory.mos6510.changeMemConfig();
    }

    @Override
    public void command(final int command) {
        switch (command) {
        case 2:
            resetexpert();
            break;
        case 3:
            mode = PRG;
            enable(false);
            NMIlogicON = false;
            switchBankingMode(2);
            break;
        case 4:
            mode = OFF;
            enable(false);
            NMIlogicON = false;
            disableExpert();
            break;
        case 5:
            mode = ON;
            enable(false);
            NMIlogicON = true;
            disableExpert();
            break;
        case 6:
            // Raises an NMI only in ON mode, where NMIlogicON is also true, so the next
            // IRQ-triggered callback can enable the cartridge.
            if (mode == ON) {
                memory.mos6510.NMI.trigger();
            }
            break;
        }
    }

    /**
     * Installs or removes the single io handler on IO1.
     */
    private void enable(final boolean enable) {
        if (enable) {
            setIO1(io);
        } else {
            resetIO1();
        }
    }
    
    @Override
    MemoryBank getULTIMAX() {
        return new MemoryBank() {
            @Override
            public int getDATA() {
                // Pages come from AB >> 12; ULTIMAX is asserted only for $8000-$9FFF and, in ON
                // mode, for $E000-$FFFF.
                switch (memory.AB >> 12) {
                case 0x0:
                case 0x1:
                case 0x2:
                case 0x3:
                    memory.setULTIMAX(false);
                    // $0000-$3FFF index ramBank[0] with the full address, which stays below
                    // 0x4000.
                    return memory.ramBank[0][memory.AB];
                case 0x4:
                case 0x5:
                case 0x6:
                case 0x7:
                    memory.setULTIMAX(false);
                    // Higher pages mask to 14 bits within a 16 KB bank; e.g. $C123 reads
                    // ramBank[3][0x0123].
                    return memory.ramBank[1][memory.AB & 0x3fff];
                case 0x8:
                case 0x9:
                    memory.setULTIMAX(true);
                    return readROML();
                case 0xa:
                case 0xb:
                    memory.setULTIMAX(false);
                    // rom_2 is shown only when both low bits of zone are set, else RAM bank 2.
                    return (memory.zone & 0x0003) == 3 ? memory.rom_2[memory.AB] : memory.ramBank[2][memory.AB & 0x3fff];
                case 0xc:
                    memory.setULTIMAX(false);
                    return memory.ramBank[3][memory.AB & 0x3fff];
                case 0xd:
                    memory.setULTIMAX(false);
                    // zone above 4 gives IO, zone low bits 0 give RAM, otherwise rom_2; e.g. zone
                    // 5 reads IO, zone 4 RAM and zone 2 rom_2.
                    return memory.zone > 4 ? memory.iogetByte() : (memory.zone & 0x0003) == 0 ? memory.ramBank[3][memory.AB & 0x3fff]
                            : memory.rom_2[memory.AB];
                case 0xe:
                case 0xf:
                    memory.setULTIMAX(mode == ON);
                    // Outside ON mode, bit 1 of zone chooses rom_2 over RAM bank 3.
                    return mode == ON ? readROMH() : (memory.zone & 0x0002) == 0 ? memory.ramBank[3][memory.AB & 0x3fff]
                            : memory.rom_2[memory.AB];
                }
                return memory.DATA;
            }

            @Override
            public void setDATA() {
                switch (memory.AB >> 12) {
                case 0x0:
                case 0x1:
                case 0x2:
                case 0x3:
                    memory.setULTIMAX(false);
                    memory.ramBank[0][memory.AB] = memory.DATA;
                    break;
                case 0x4:
                case 0x5:
                case 0x6:
                case 0x7:
                    memory.setULTIMAX(false);
                    memory.ramBank[1][memory.AB & 0x3fff] = memory.DATA;
                    break;
                case 0x8:
                case 0x9:
                    memory.setULTIMAX(true);
                    writeROML();
                    break;
                case 0xa:
                case 0xb:
                    memory.setULTIMAX(false);
                    // Writes to $A000-$BFFF land in ramBank[2], which reads in that range also
                    // return unless rom_2 is shown.
                    memory.ramBank[2][memory.AB & 0x3fff] = memory.DATA;
                    break;
                case 0xc:
                    memory.setULTIMAX(false);
                    memory.ramBank[3][memory.AB & 0x3fff] = memory.DATA;
                    break;
                case 0xd:
                    memory.setULTIMAX(false);
                    // Writes here reach IO only when zone exceeds 4, else RAM bank 3 regardless of
                    // ROM visibility.
                    if (memory.zone > 4) {
                        memory.iosetByte();
                    } else {
                        memory.ramBank[3][memory.AB & 0x3fff] = memory.DATA;
                    }
                    break;
                case 0xe:
                case 0xf:
                    // In ON mode writes to $E000-$FFFF are dropped; otherwise they go to RAM bank
                    // 3.
                    if (mode == ON) {
                        memory.setULTIMAX(true);
                    } else {
                        memory.setULTIMAX(false);
                        memory.ramBank[3][memory.AB & 0x3fff] = memory.DATA;
                    }
                    break;
                }
            }
            
            @Override
            public int peek(final int peekAddress) {
                return 0;
            }

            @Override
            public void poke(final int peekAddress, final int value) {}
        };
    }

    @Override
    public void writeROML() {
        // Bus writes into ROML store DATA straight into roml at the low 13 address bits.
        roml[memory.AB & 0x1fff] = memory.DATA;
    }
}
