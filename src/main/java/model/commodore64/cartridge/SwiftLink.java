/*
 * Emulates a serial cartridge whose registers sit in a relocatable IO area and whose line traffic
 * passes through an RS232 object clocked from the SID clock. The handler from getIO() decodes the
 * low three address bits into data, status, command, control and an extra-speed register, and it
 * updates the fields that the RS232 callbacks read. clockCycle() calls rs232.update() every rate
 * cycles. update() takes in received bytes and sends pending ones, setting status bits and calling
 * cartridgeSetNMI(false) when the matching interrupt is enabled. connect() sets port mode bit 1
 * and then calls reset().
 */
package model.commodore64.cartridge;

import config.ConfigManager;

import model.commodore64.C64Core;
import model.commodore64.config.C64Config;

import pcb.IOBank;

import peripheral.modem.RS232;

public class SwiftLink extends RelocatableIO {
    /**
     * Mask on the IO address that gives eight register slots; offsets 4-6 read 0xFF and ignore
     * writes.
     */
    private int registerSize = 0x07;
    private boolean ES = false;

    /**
     * Indexed by the low nibble of the control register and doubled in setBaud. Index 0 selects
     * the extra-speed path instead, so its entry is never passed to setBaud.
     */
    private final double[] baudRates = {
            1200,
            50, 75, 109.92, 134.58, 150, 300, 600, 1200, 1800, 2400, 3600, 4800, 7200, 9600, 19200
    };

    private int status;
    double baudRate;

    private final RS232 rs232;
    String address = "";

    private int ESCTRL = 0;
    private int command;
    private int control;
    private int nextHit;
    private int rate;
    private boolean TXD;
    private int received;
    private int switchLinkData;
    private boolean RIE;
    private boolean TIE;
    private int IFR;
    private boolean RTS;
    private boolean CTS;
    public String statusString;

    public SwiftLink(C64Core memory) {
        super(memory);

        rs232 = new RS232(memory.sidController.clock) {
            @Override
            public void updateStatus(String text) {
                statusString = text;
                updateSLStatus();
            }

            @Override
            public void updateAddress(String text) {
                address = text;
            }

            @Override
            protected String getAddress() {
                return address;
            }

            @Override
            public void CTS(boolean set) {
                SwiftLink.this.CTS = set;
            }

            @Override
            public boolean TXD() {
                return SwiftLink.this.TXD;
            }

            @Override
            protected boolean RTS() {
                return SwiftLink.this.RTS;
            }

            @Override
            public void update() {
                // A new byte is taken only when DTR and RTS are on and status bit 0x08 shows the
                // last byte was read.
                if (DTR && SwiftLink.this.RTS && ((status & 0x08) == 0)) {
                    if (sendData()) {
                        received = output;
                        status |= 0x08;
                        if (RIE) {
                            status |= 0x80;
                            IFR |= 0x01;
                            memory.cartridgePort.cartridgeSetNMI(false);
                        }
                    }
                }
                // TXD false means a byte written to register 0 is pending. Without DTR it stays
                // pending, and processTXD() runs again on each update.
                if (!SwiftLink.this.TXD) {
                    bufferedByte = switchLinkData;
                    processTXD();
                    if (DTR) {
                        status |= 0x10;
                        SwiftLink.this.TXD = true;
                        if (TIE) {
                            status |= 0x80;
                            IFR |= 0x02;
                            memory.cartridgePort.cartridgeSetNMI(false);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void reset() {
        status = 0x10;
        TXD = true;
        control = 0xFF;
        command = 0xFF;
        // Command 0x02 leaves DTR, RTS and both interrupts off. Control 0 selects extra-speed
        // mode, so the rate comes from the later setBaud(2400).
        io.setByte(0x02, 0x02);
        io.setByte(0x03, 0x00);
        rs232.reset();
        statusString = "Awaiting Connection";
        updateSLStatus();
        setBaud(2400);
    }

    @Override
    public void clockCycle() {
        // Fires only when tick equals nextHit exactly, then rearms rate cycles ahead.
        if (memory.sidController.clock.tick == nextHit) {
            nextHit = memory.sidController.clock.tick + rate;
            rs232.update();
        }
    }

    private void setBaud(double baudRate) {
        this.baudRate = baudRate;
        setRate();
        rs232.setBaud(baudRate);
        updateSLStatus();
    }

    private void updateSLStatus() {
        ((C64Config) (ConfigManager.getConfig(memory.hostID))).cartridgeManager.getCartInfo(7).updateStatus(
                new String[]{
                        "         SwiftLink",
                        "Speed   : " + baudRate,
                        "Status  : " + statusString,
                        "Address : " + address}
        );
    }

    private void setRate() {
        // Cycles per 10-bit frame: at 1,000,000 cycles per second and 2400 baud, 10,000,000 / 2400
        // rounds to 4167.
        rate = (int) Math.round(memory.sidController.clock.cycles_per_second * 10 / baudRate);
        nextHit = memory.sidController.clock.tick + rate;
    }

    @Override
    public void eject() {
        rs232.reset();
        active = false;
        // Clears the port mode bit that connect() sets, then re-reads cartridgeCycle so the port
        // reflects the change.
        memory.cartridgePort.mode &= ~2;
        memory.cartridgeCycle = memory.cartridgePort.getCartridgeCycle();
        memory.cartridgePort.resetCartridgeInterrupts();
    }

    @Override
    public void connect() {
        memory.cartridgePort.mode |= 2;
        memory.cartridgeCycle = memory.cartridgePort.getCartridgeCycle();
        active = true;
        reset();
    }

    @Override
    protected IOBank getIO() {
        return new IOBank() {
            @Override
            public int getByte(int AB) {
                switch (AB & registerSize) {
                    case 0x00: {
                        // Reading data clears the receive-full bit 0x08, which lets update() take
                        // the next byte.
                        status &= ~0x08;
                        return received;
                    }
                    case 0x01: return status;
                    case 0x02: return command;
                    case 0x03: return control;
                    case 0x07: return ES ? ESCTRL : 0;
                    default: return 0xFF;
                }
            }

            @Override
            public void setByte(int AB, int data) {
                switch (AB & registerSize) {
                    case 0x00: {
                        switchLinkData = data;
                        TXD = false;
                        status &= ~0x10;
                        break;
                    }
                    case 0x01: {
                        // A status write ignores its data: command keeps bits 5-7 and gains bit 1,
                        // and status loses bit 2.
                        command = command & 0xE0;
                        command = command | 2;
                        status &= 0xFB;
                        break;
                    }
                    case 0x02: {
                        command = data;
                        rs232.setDTR((data & 0x01) == 0x01); // Enable
                        // Example: command 0x09 turns DTR on and enables receive interrupts
                        // because bit 1 is 0. TIE stays off because bits 2-3 are 0b10, and RTS
                        // turns on.
                        RIE = (data & 0x02) == 0x00;
                        TIE = (data & 0x0C) == 0x04;

                        // Pending flags whose interrupt is now disabled are dropped, and status
                        // bit 7 clears only when none remain. cartridgeSetNMI(true) is called
                        // whenever any flags were pending.
                        if (IFR > 0) {
                            if (!TIE) IFR &= 0x01;
                            if (!RIE) IFR &= 0x02;
                            if (IFR == 0) {
                                status &= 0x7F;
                            }
                            memory.cartridgePort.cartridgeSetNMI(true);
                        }

                        RTS = (data & 0x0C) != 0x00;
                        break;
                    }
                    case 0x03: {
                        control = data;
                        ES = (control & 0x0F) == 0x00;

                        if (!ES) {
                            // Example: control 0x0A uses index 10, which is 2400, so the line runs
                            // at 4800.
                            setBaud(baudRates[data & 0x0F] * 2);
                        }
                        break;
                    }
                    case 0x07: {
                        if (ES) {
                            // Bit 2 is always set in the value read back, and the low two bits
                            // pick 230400, 115200, 57600 or 28800.
                            ESCTRL = data | 0x04;
                            switch (data & 0x03) {
                                case 0x00: setBaud(230400); break;
                                case 0x01: setBaud(115200); break;
                                case 0x02: setBaud(57600); break;
                                case 0x03: setBaud(28800); break;
                            }
                        }
                        break;
                    }
                }
            }

            @Override
            public int peek(int address) {
                return 0;
            }

            @Override
            public String dump(boolean brief) {
                return "";
            }
        };
    }

    @Override
    protected String name() {
        return "swiftlink";
    }
}
