/*
 * Connects an RS232 modem to two MOS6526 chips. Outgoing bits come from CIA2 port A bit 2 combined
 * with CIA1's serial output. Incoming data, CTS and DSR are written into CIA2 port B device bits,
 * FLAG, SP and CNT. Each call to update adds baudRate/cycles_per_second to an accumulator and
 * steps the RS232 state machines once it passes 1. enable installs the CIA hooks and removes them
 * again on disable.
 */
package peripheral;

import config.ConfigManager;

import gameloop.MasterClock;
import gameloop.Scheduler;

import javax.swing.JProgressBar;

import model.commodore64.config.C64ConfigUI;

import mos.MOS6526;

import peripheral.modem.RS232;

public class RSUSER {
    /**
     * errorCorrection accumulates fractions of a bit period, and realRate is the fraction added
     * per update. For example, 2400 baud with a 1,000,000 cycles-per-second clock gives 0.0024.
     */
    private double errorCorrection, realRate;
    /**
     * Last TXD level seen, used to detect edges.
     */
    private boolean TXD;
    private double baudRate = 2400d;

    /**
     * toggled on / off
     */
    public boolean enable;

    /**
     * RS232 pins
     */
    public final RS232 rs232;

    private final MOS6526 cia1, cia2;

    /**
     * reference to extract baud rate
     */
    private final MasterClock clock;

    /**
     * TXD triggered on SP_OUT RS232
     */
    private final Runnable TXDActiveSP = new Runnable() {
        @Override
        public void run() {
            // Runs cia1SPOut first, which is the handler restored on disable, then checks TXD,
            // since the TXD level also depends on CIA1's serial output.
            RSUSER.this.cia1SPOut.run();
            RSUSER.this.TXDActive.run();
        }
    };

    /**
     * TXD triggered on PortA RS232
     */
    private final Runnable TXDActive = new Runnable() {
        @Override
        public void run() {
            // On a falling TXD edge with no output byte in progress (outCounter 0), the
            // accumulator is set to half a bit. The next step then falls mid-bit, aligned to the
            // start bit.
            if (RSUSER.this.TXD ^ RSUSER.this.rs232.TXD()) {
                RSUSER.this.TXD = !RSUSER.this.TXD;
                if (!RSUSER.this.TXD && RSUSER.this.rs232.outCounter == 0) RSUSER.this.errorCorrection = 0.5d;
            }
        }
    };

    private final Runnable PCActive = new Runnable() {
        @Override
        public void run() {
            // PB bit 7 feeds CNT and PB bit 2 drives DTR.
            RSUSER.this.cia2.CNT.input((RSUSER.this.cia2.PB.read() & 0x80) == 0x80);
            RSUSER.this.rs232.setDTR((RSUSER.this.cia2.PB.read() & 0x04) == 0x04);
        }
    };

    public RSUSER(MOS6526 cia1, MOS6526 cia2, MasterClock clock, String hostId) {
        this.cia1 = cia1;
        this.cia2 = cia2;
        this.clock = clock;

        configUI = (C64ConfigUI) ConfigManager.getConfigUI(hostId);
        rs232 = new RS232(clock) {
            @Override
            public void updateStatus(String text) {
                RSUSER.this.configUI.rs232Status.setText("Status: " + text);
            }

            @Override
            public void updateAddress(String text) {
                if (hayes.operand.length() > 0) {
                    RSUSER.this.configUI.rs232Address.setText(hayes.operand.toString());
                }
            }

            @Override
            protected String getAddress() {
                return RSUSER.this.configUI.rs232Address.getText();
            }

            @Override
            public void CTS(boolean set) {
                // CTS is bit 6 of port B's device value; RXD uses bit 0 and DSR bit 7.
                cia2.PB.device.value = set ? cia2.PB.device.value | 0x40 : cia2.PB.device.value & ~0x40;
            }

            @Override
            public boolean TXD() {
                // TXD is high only when both PA bit 2 and CIA1's SP output are high.
                return ((cia2.PA.read() & 0x04) == 4) && cia1.SP.output;
            }

            @Override
            protected void RXD(boolean set) {
                cia2.PB.device.value = set ? cia2.PB.device.value | 1 : cia2.PB.device.value & ~1;
                cia2.setFLAG(set);
                cia2.SP.input(set);
            }

            @Override
            public void DSR(boolean set) {
                cia2.CNT.input(set);
                cia2.PB.device.value = set ? cia2.PB.device.value | 0x80 : cia2.PB.device.value & ~0x80;
            }

            @Override
            public boolean DTR() {
                return (cia2.PB.read() & 0x04) == 4;
            }

            @Override
            protected boolean RTS() {
                return (cia2.PB.read() & 0x02) == 2;
            }

            @Override
            public void update() {
                // Transmit side. Mode 0 waits for DTR with TXD low, which is the start bit. Mode 1
                // shifts in eight TXD samples LSB first. Mode 2 waits for TXD high, the stop bit,
                // before handing the byte to processTXD.
                switch (outMode) {
                    case 0 -> {
                        if (DTR() && !TXD()) outMode++;
                    }
                    case 1 -> {
                        bufferedByte >>= 1;
                        if (TXD()) bufferedByte |= 0x80;
                        outCounter++;
                        outCounter &= 7;
                        if (outCounter == 0) {
                            outMode++;
                            bufferedByte &= 0xff;
                        }
                    }
                    case 2 -> {
                        if (TXD()) {
                            processTXD();
                            outMode = 0;
                        }
                    }
                    default -> {
                    }
                }
                // Receive side. Mode 0 sends a start bit once sendData() succeeds while RTS is
                // set. Mode 1 emits the eight output bits LSB first. Mode 2 emits the stop bit and
                // calls idle.
                switch (mode) {
                    case 0 -> {
                        if (sendData && RTS()) {
                            if (sendData()) {
                                mode++;
                                RXD(false);
                            }
                        }
                    }
                    case 1 -> {
                        counter++;
                        counter &= 7;
                        RXD((output & 1) == 1);
                        if (counter == 0) mode++;
                        else output >>= 1;
                    }
                    case 2 -> {
                        RXD(true);
                        idle();
                    }
                    default -> {
                    }
                }
            }

            @Override
            public void updateEQV() {
                // Only acts while enabled. A pending modem-side change is pushed to the toggle
                // buttons; otherwise the buttons' states are copied back into the modem settings.
                if (RSUSER.this.enable) {
                    if (hayes.update) {
                        RSUSER.this.configUI.getToggleButton("echo").setSelected(hayes.echo);
                        RSUSER.this.configUI.getToggleButton("quiet").setSelected(hayes.quiet);
                        RSUSER.this.configUI.getToggleButton("verbose").setSelected(hayes.verbose);
                        hayes.update = false;
                    } else {
                        hayes.echo = RSUSER.this.configUI.getToggleButton("echo").isSelected();
                        hayes.quiet = RSUSER.this.configUI.getToggleButton("quiet").isSelected();
                        hayes.verbose = RSUSER.this.configUI.getToggleButton("verbose").isSelected();
                    }
                    JProgressBar pb = RSUSER.this.configUI.getProgressBar("rs232UPBuffer");
                    pb.setValue(RSUSER.this.rs232.getBufferUsed());
                    pb.setString(RSUSER.this.rs232.getBufferSize());
                    pb.repaint();
                }
            }
        };
    }

    private final C64ConfigUI configUI;

    public Runnable cia1SPOut = Scheduler.nullCommand;

    public void enable(boolean enable, boolean connect) {
        // Acts only on a change of state, and reset runs before the hooks are swapped in either
        // direction.
        if (enable ^ this.enable) {
            reset();
            this.enable = !this.enable;
            if (enable) {
                // CIA1 serial output and CIA2 port A writes now check TXD, and CIA2's PC handler
                // forwards port B lines to CNT and DTR.
                cia1.sp_out = TXDActiveSP;
                cia2.PAActionOnWrite = TXDActive;
                cia2.PC = PCActive;
                // CTS false clears PB bit 6; disabling sets it again.
                rs232.CTS(false);
                setRate();
                if (connect) rs232.socket.start();
                rs232.updateStatus("Awaiting connection");
                rs232.updateEQV();
            } else {
                rs232.CTS(true);
                cia1.sp_out = cia1SPOut;
                cia2.PAActionOnWrite = cia2.PC = Scheduler.nullCommand;
                rs232.updateStatus("OFF");
            }
        }
    }

    public void update() {
        // Steps the modem once per whole bit period accumulated. The remainder carries over, so
        // the average rate matches the baud rate.
        errorCorrection += realRate;
        if (errorCorrection > 1d) {
            errorCorrection--;
            rs232.update();
        }
    }

    public void setBaud(double baudRate) {
        this.baudRate = baudRate;
        setRate();
        rs232.setBaud(baudRate);
    }

    public void setRate() {
        // Both the rate and the accumulator start at baudRate divided by the clock rate.
        this.errorCorrection = this.realRate = baudRate / (double) clock.cycles_per_second;
    }

    public void ATN() {
    }

    public void reset() {
        rs232.reset();
        errorCorrection = 0d;
        // After zeroing, this adds one realRate and steps the modem only if realRate exceeds 1.
        update();
        rs232.hayes.setEcho(configUI.getToggleButton("echo").isSelected());
        rs232.hayes.setQuiet(configUI.getToggleButton("quiet").isSelected());
        rs232.hayes.setVerbose(configUI.getToggleButton("verbose").isSelected());
    }
}
