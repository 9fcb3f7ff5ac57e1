/*
 * Emulates a 6526-style interface adapter with two 16-bit down-counting timers, a BCD time-of-day
 * clock, a serial shift register, two I/O ports and an interrupt control register. The bus reaches
 * it through setByte, getByte and peek, which decode only the low four address bits. clockCycle
 * must run once per cycle: it steps timer A, then timer B, then any pending interrupt work. Timer
 * underflows, serial transfers, the TOD alarm and FLAG edges all go through triggerIRQ(mask),
 * which sets ICR bits and leaves the IRQ line change to interrupt() on a later clockCycle. The
 * newCIA flag selects between two timings for interrupt delivery and ICR reads.
 */
package mos;

import config.SnapshotModule;

import debug.DebugUtils;

import gameloop.Scheduler;

import input.InputDevice;

import pcb.IOBank;
import pcb.signal.IO;
import pcb.signal.Interrupt;

/**
 * The inner timer, pin and TOD classes read and write this object's fields directly, so serial,
 * interrupt and port state is shared by all of them.
 */
public class MOS6526 extends SnapshotModule implements IOBank {

    /**
     * Queue of pending serial interrupts: each timer update() raises ICR bit 0x08 when bit 0 is
     * set and shifts right, so OR-ing in 8 fires on the fourth update (8, 4, 2, 1, then fire).
     */
    int delaySDRFlag;
    private boolean SDROFF;
    private boolean FLAG;
    /**
     * Bits shifted in on rising CNT edges in input mode; it wraps to 0 after the eighth.
     */
    private int sdrIndex;
    private int SDR_buffer;
    private int SDR;
    /**
     * Half-bit steps left in serial output, counted down on each timer A underflow: odd steps
     * drive SP and pull CNT low, even steps shift and raise CNT, so one byte takes 16 underflows.
     */
    private int SDRbits;
    /**
     * A byte written to SDR that waits until the current output byte ends, then continues it at 16
     * steps.
     */
    private boolean SDRloaded;
    /**
     * Serial output mode, copied from timer A's control bit 0x40 in CIATimer.timerON; it also
     * decides which side of the SP and CNT pins is live.
     */
    public boolean SPMODE;
    private final CIATimer TA;
    private final CIATimer TB;
    /**
     * Pending sources in bits 0-4; interrupt() adds bit 7 when it delivers, and a read of register
     * 13 clears it.
     */
    private int ICR;
    private int IMR;
    public boolean newCIA = false;
    /**
     * Set on the interrupt() pass after an ICR read. While it lasts, register 13 reads and
     * interrupt() keep merging the live ICR into read_ICR.
     */
    private boolean ICR_delay;
    private int read_ICR;
    private boolean set_ICR_MSB;
    private boolean countA;
    private boolean countCNT;
    /**
     * Set by an ICR read so that the next interrupt() pass calls IRQ.setState and opens the
     * ICR_delay window.
     */
    private boolean IRQDelay;
    /**
     * An interrupt waiting for the next interrupt() pass; a read of register 13 or clearing its
     * IMR source can cancel it first.
     */
    private boolean triggerIRQ;
    /**
     * Extra one-pass delay used by the old chip before triggerIRQ is set.
     */
    private boolean IRQNextCycle;
    /**
     * Gates interrupt() in clockCycle. It stays true while anything in the interrupt or port-A
     * pipeline is pending.
     */
    private boolean updateIRQ;
    private final int IRQNumber;
    private final Interrupt IRQ;
    private final IO_TTL2[] ports;
    public final IO_TTL2 PA, PB;
    public final TOD TOD_2;
    private InputDevice device;
    /**
     * Two-stage delay: a port A data or direction write sets updatePortADelay, the next
     * interrupt() pass moves it here, and the pass after that runs the updatePortA hook.
     */
    private boolean updatePortA;
    private boolean updatePortADelay;
    /*
     * The serial data register is the input and output buffer of the
     * serial communications device. Input and output operations are
     * synchronized with the bit rate of the shift clock signal which
     * is derived by either counting Timer A underflows or by applying
     * an external shift clock to the CNT pin.
     */
    public Runnable sp_out = Scheduler.nullCommand;
    /**
     * Runs when CNT's output level changes in serial output mode; sp_out does the same for SP.
     */
    public Runnable cnt_out = Scheduler.nullCommand;
    /**
     * Runs after anything that can change port B's visible value: data or direction writes, and
     * timer bits forced onto the port.
     */
    public Runnable PC = Scheduler.nullCommand;
    public Runnable PAActionOnWrite;
    public Runnable PBActionOnWrite;

    /**
     * The ports are built before the timers so that timer control writes can force bits onto PB.
     */
    public MOS6526(Interrupt IRQ) {
        PAActionOnWrite = Scheduler.nullCommand;
        PA = new IO_TTL2() {

            @Override
            public void write(int state) {
                output = state;
                PAActionOnWrite.run();
            }
        };
        PBActionOnWrite = Scheduler.nullCommand;
        PB = new IO_TTL2() {

            @Override
            public int read() {
                // Bits in forceMask come from the timer outputs held in force instead of the
                // port's normal value.
                return super.read() & ~PB.forceMask
                        | PB.force & PB.forceMask;
            }

            @Override
            public void write(int state) {
                output = state;
                PBActionOnWrite.run();
            }
        };
        // Timer A drives port B bit 0x40 and timer B drives bit 0x80 when their output is enabled.
        TA = new CIATimer(0x40);
        TB = new TimerB();
        TOD_2 = new TOD();
        ports = new IO_TTL2[2];
        ports[0] = PA;
        ports[1] = PB;
        // A default device gets the shared ports array, so getByte works before any other device
        // is connected.
        connectdevice(new InputDevice());
        this.IRQ = IRQ;
        IRQNumber = IRQ.getStateNumber();
    }

    /**
     * Timer A must step first: its underflow can flag timer B's update in the same cycle when B
     * counts A's underflows.
     */
    public void clockCycle() {
        TA.cycle();
        TB.cycle();
        if (updateIRQ) {
            interrupt();
        }
    }

    /*
     * A pulse on the FLAG line sets the FLAG interrupt bit, but only while
     * the line is high.
     */
    public void pulseFLAG() {
        // FLAG holds the level before the new one is stored, so only a high-to-low change sets ICR
        // bit 0x10; a second setFLAG(false) does nothing.
        if (FLAG) {
            triggerIRQ(0x10);
        }
    }

    public void setFLAG(boolean set) {
        if (!set) {
            pulseFLAG();

        }
        FLAG = set;
    }

    // Serial data pin
    public final IO_PIN SP = new IO_PIN() {
        @Override
        protected void processOutput() {
            sp_out.run();
        }
    };

    /*
     * The CNT input signal allows an external device to clock the
     * timers in the CIA or to clock the sync serial shift register.
     */
    public final IO_PIN CNT = new IO_PIN() {

        @Override
        protected void processOutput() {
            cnt_out.run();
        }

        // In output mode the level is only latched. In input mode each change is applied: countCNT
        // is true only with timer B's bits 0x61 set and CNT high, and each rising edge shifts SP
        // into the buffer. Example: eight rising edges with SP high give SDR 0xff and ICR bit
        // 0x08.
        @Override
        public void input(boolean state) {
            inputLatch = state;
            if (!SPMODE && (input ^ inputLatch)) {
                input = inputLatch;

                countCNT = (TB.CR & 0x61) == 0x61 && input;
                if (input) {
                    SDR_buffer = (SDR_buffer << 1);
                    if (SP.input) {
                        SDR_buffer |= 1;
                    }
                    sdrIndex++;
                    if (sdrIndex == 8) {
                        triggerIRQ(0x08);
                        SDR = SDR_buffer & 0xff;
                        sdrIndex = 0;
                    }
                }
            }

        }
    };

    /**
     * Empty hooks for subclasses: updatePortACycle0 and updatePortACycle0Mask run at once on a
     * port A write, and updatePortA runs two clockCycle passes later through the delay flags.
     */
    protected void updatePortA() {
    }

    protected void updatePortACycle0Mask() {
    }

    protected void updatePortACycle0() {
    }

    public void connectdevice(InputDevice device) {
        this.device = device;
        device.port = ports;
    }

    @Override
    public void setByte(int address, int data) {
        // Port A writes also set updateIRQ so that interrupt() runs and carries the delayed port A
        // update even with no interrupt pending.
        switch (address & 0xf) {
            case 0:
                PA.write(data);
                updatePortACycle0();
                updatePortADelay = true;
                updateIRQ = true;
                break;
            case 1:
                PB.write(data);
                PC.run();
                break;
            case 2:
                PA.mask = data;
                updatePortACycle0Mask();
                updatePortADelay = true;
                updateIRQ = true;
                break;
            case 3:
                PB.mask = data;
                PC.run();
                break;
            case 4:
                TA.setlatchlo(data);
                break;
            case 5:
                TA.setlatchhi(data);
                break;
            case 6:
                TB.setlatchlo(data);
                break;
            case 7:
                TB.setlatchhi(data);
                break;
            case 8:
                TOD_2.write.setDsec(data & 0xf);
                break;
            case 9:
                TOD_2.write.set(1, data & 0x7f);
                break;
            case 10:
                TOD_2.write.set(2, data & 0x7f);
                break;
            case 11:
                // A written hour whose low five bits are 0x12 has bit 7 flipped before the 0x9f
                // mask keeps bit 7 and the low five bits; writing 0x12 stores 0x92.
                if ((data & 0x1f) == 0x12) {
                    data ^= 0x80;
                }
                // When the clock is the target, writing hours stops it and resets its prescaler,
                // and writing tenths starts it again; alarm writes do neither.
                TOD_2.write.setHour(data & 0x9f);
                break;
            case 12:
                // In output mode with timer A running, an idle shifter starts at once. 17 steps
                // leave one even step that shifts bit 7 into bit 8 before the first odd step
                // drives SP, so data goes out MSB first; latch 2 uses 18. On the last half-bit (2)
                // the byte is merged in and continues. Otherwise the byte waits in SDRloaded.
                if (SPMODE && TA.timerON) {
                    if (SDRbits == 0) {
                        SDRbits = TA.latch == 2 ? 18 : 17;
                        SDR_buffer = data;
                    } else if (SDRbits == 2) {
                        SDR_buffer <<= 1;
                        SDR_buffer |= data;
                        SDRbits = 18;
                    } else {
                        SDRloaded = true;
                    }
                } else {
                    SDRloaded = true;
                }
                SDR = data;
                break;
            case 13:
                // Set mode: enabling a source that is already pending raises the interrupt
                // straight away.
                if ((data & 0x80) == 0x80) {
                    IMR |= (data & 0x1f);
                    if ((IMR & ICR) != 0) {
                        triggerIRQ();
                    }
                } else {
                    // Clear mode records whether timer B alone was pending. The queued trigger is
                    // cancelled unless an ICR read delay is open, an enabled source is still
                    // pending, or (old chip only) timer B alone was pending.
                    boolean t2 = (ICR & IMR) == 0x02;
                    IMR &= (~data & 0x1f);
                    triggerIRQ &= ICR_delay || ((ICR & IMR) > 0) || t2 && !newCIA;
                }
                break;
            case 14:
                TA.control(data);
                // TOD advances tenths once every TODIN calls to TOD.cycle: 5 with control bit 7
                // set, 6 otherwise.
                TOD_2.TODIN = (data & 0x80) == 0x80 ? 5 : 6;
                break;
            case 15:
                TB.control(data);
                // Timer B's control bit 7 makes TOD writes go to the alarm instead of the clock.
                TOD_2.ALARM((data & 0x80) == 0x80);
                break;

        }
    }

    @Override
    public int getByte(int address) {
        switch (address &= 0xf) {
            case 0:
                // Port A reads come from the connected device, ANDed with the port's second device
                // value.
                return (device.port0() & PA.device2.value);
            case 1:
                return (device.port1() & ~PB.forceMask | PB.force & PB.forceMask);
            case 2:
                return PA.mask;
            case 3:
                return PB.mask;
            case 4:
                return TA.value & 0xff;
            case 5:
                return TA.value >> 8;
            case 6:
                return TB.value & 0xff;
            case 7:
                return TB.value >> 8;
            case 8:
                // Reading hours copies the clock into latch, so minute, second and tenths reads
                // come from that frozen copy. Reading tenths returns the copy's tenths and
                // switches reads back to the running clock.
                return TOD_2.read.getDsec();
            case 9:
                return TOD_2.read.get(1);
            case 10:
                return TOD_2.read.get(2);
            case 11:
                return TOD_2.read.getHour();
            case 12:
                return SDR;
            case 13:
                // A first read takes ICR and the pending trigger state and cancels the trigger. A
                // read inside the delay window (old chip) keeps only bits still pending plus bit
                // 7. Every read clears ICR and schedules IRQ.setState through IRQDelay.
                if (!ICR_delay) {
                    set_ICR_MSB = triggerIRQ;
                    triggerIRQ = false;
                    read_ICR = ICR;
                } else if (!newCIA) {
                    triggerIRQ = false;
                    read_ICR &= (ICR | 0x80);
                    if (set_ICR_MSB) {
                        read_ICR |= 0x80;
                    }
                }
                ICR = 0;
                updateIRQ = true;
                IRQDelay = true;
                return read_ICR;
            case 14:
                return TA.CR;
            case 15:
                return TB.CR;
            default:
                return 0;
        }
    }

    /**
     * Tenths, hours and ICR come from live values here, so debug dumps neither latch TOD nor
     * acknowledge interrupts.
     */
    @Override
    public int peek(int address) {
        switch (address & 0xf) {
            case 8:
                return TOD_2.read.get(0);
            case 11:
                return TOD_2.read.get(3);
            case 13:
                return ICR;
            default:
                return getByte(address);
        }
    }

    /**
     * Unlike timer A, timer B's underflow does no serial shifting and feeds no other timer. On the
     * old chip its ICR bit is not set while an ICR read is awaiting IRQDelay.
     */
    class TimerB extends CIATimer {

        TimerB() {
            super(0x80);
        }

        @Override
        protected void underflow() {
            if (newCIA || !IRQDelay) {
                ICR |= 0x02;
            }
            if ((IMR & 0x02) == 0x02) {
                triggerIRQ();
            }

        }

        /**
         * Control bits 0x60 select counting: 0x00 counts clocks, 0x20 counts CNT edges, and the
         * other settings leave it IDLE. Mode 0x41 counts timer A underflows and 0x61 counts them
         * while CNT is high, both through countA/countCNT in timer A's underflow.
         */
        @Override
        protected void timerON() {
            timerON = (CR & 0x01) == 0x01;
            if (!timerON) {
                timer_on = RUNNINGMODE.IDLE;
            } else if ((CR & 0x60) == 0x00) {
                timer_on = RUNNINGMODE.CLOCK;
            } else if ((CR & 0x60) == 0x20) {
                timer_on = RUNNINGMODE.CNT;
            } else {
                timer_on = RUNNINGMODE.IDLE;
            }
            int mode = CR & 0x61;
            countA = mode == 0x41;
            countCNT = mode == 0x61;
        }
    }

    enum RUNNINGMODE {

        IDLE,
        CLOCK,
        CNT
    }

    /**
     * runningMode, allow_underflow and timer_on form a pipeline: updateTimer moves timer_on into
     * allow_underflow and then into runningMode, so a control change reaches counting two updates
     * later. Underflow is only tested while allow_underflow is not IDLE.
     */
    class CIATimer {

        boolean timerON, last_cnt;
        int value;
        boolean updateTimer, update;
        int CR, latch;
        private final int PBmask;
        private RUNNINGMODE runningMode;
        private RUNNINGMODE allow_underflow;
        RUNNINGMODE timer_on;
        private boolean load, reload, oneshot;
        private boolean PBToggle;
        private boolean updateCR;
        private boolean PBON;
        private boolean TOGGLE;

        CIATimer(int PBmask) {
            this.PBmask = PBmask;
            RUNNINGMODE runningmode = RUNNINGMODE.IDLE;
            timer_on = runningmode;
            allow_underflow = runningmode;
            runningMode = runningmode;
        }

        /*
         * Advances the timer by one clock cycle according to its running mode.
         */
        void cycle() {
            // In CLOCK mode the counter underflows every latch+1 cycles. For latch 3 it counts 2,
            // 1, 0 (underflow, reload), then the reload cycle sets 3 again, so underflows come
            // every fourth cycle.
            switch (runningMode) {

                case IDLE:
                    if (update) {
                        update();
                    }
                    break;

                case CNT:
                    if (last_cnt ^ CNT.input) {
                        last_cnt = !last_cnt;
                        // A rising CNT edge drops the counter. Reaching 0 runs the update step.
                        if (last_cnt && --value == 0) {
                            update = true;
                        }
                    }
                    if (update) {
                        update();
                    }
                    break;

                case CLOCK:
                    if (--value == 0 || update) {
                        update();
                    }
                    break;

            }
        }

        void underflow() {
            // Timer A sets ICR bit 0x01; timer B overrides this method.
            triggerIRQ(0x01);

            SDROFF = false;
            // Serial output steps run once per underflow while bits remain or a byte is queued. At
            // the end of a byte, latch 2 with SDRbits 0 sets SDROFF, which timerON later reads.
            if (SPMODE && (SDRbits > 0 || SDRloaded)) {
                if (SDRbits > 0 && (--SDRbits & 1) == 1) {
                    SP.output((SDR_buffer & 0x100) == 0x100);
                    CNT.output(false);
                } else {
                    SDR_buffer = SDR_buffer << 1;
                    if (SDRbits <= 2) {
                        if (SDRbits == 2 && latch != 0) {
                            delaySDRFlag |= 8;
                        }
                        if (SDRloaded) {
                            SDRloaded = false;
                            SDRbits = 16;
                            SDR_buffer |= SDR;
                        }
                        SDROFF = SDRbits == 0 && latch == 2;
                    }
                    CNT.output(true);
                }
            }

            // Feeds one CLOCK stage into timer B's mode pipeline, so a timer B set to count
            // underflows takes a count from this one.
            if (countA || countCNT) {
                TB.update = true;
                TB.updateTimer = true;
                TB.timer_on = RUNNINGMODE.CLOCK;
            }

        }

        /**
         * Steps run in a fixed order: finish last cycle's reload, end a PB pulse, handle delayed
         * serial flags, test underflow, step the mode pipeline, load, then apply control bits
         * latched by control().
         */
        private void update() {

            if (reload) {
                value = latch;
                reload = false;
            }

            // In pulse mode the PB bit set by an underflow is cleared on the next update, so the
            // pulse lasts one update.
            if (!TOGGLE) {
                PB.force &= ~PBmask;
                PC.run();
            }

            if (delaySDRFlag != 0) {
                if ((delaySDRFlag & 1) == 1) {
                    triggerIRQ(0x08);
                }
                delaySDRFlag >>= 1;
            }

            // Pending serial flags keep update set so an IDLE timer still drains them.
            update = (delaySDRFlag != 0);

            if (allow_underflow != RUNNINGMODE.IDLE && value == 0) {
                underflow();
                load = true;

                // One-shot mode clears the start bit and pushes it into the pipeline at once, so
                // counting stops after this underflow.
                if (oneshot) {
                    CR &= 0xfe;
                    updateTimer();
                }
                {
                    PBToggle = !PBToggle;

                    if (PBON) {
                        PB.force ^= PBmask;
                        PC.run();
                    }
                }
            }

            if (updateTimer) {
                updateTimer();
            }

            if (load) {
                value = latch;
                load = false;
                // Make sure reload occurs in next cycle
                update = true;
                reload = true;
            }

            // One-shot mode and force-load (bit 0x10) take effect one update after the control
            // write. Bit 0x10 is then cleared, so reading the register shows it as 0.
            if (updateCR) {
                updateCR = false;
                oneshot = (CR & 0x8) == 0x8;
                update |= load = (CR & 0x10) == 0x10;
                CR &= 0xef;
            }

        }

        /**
         * updateTimer stays set while any two stages differ, so the pipeline keeps stepping until
         * it settles.
         */
        private void updateTimer() {
            runningMode = allow_underflow;
            allow_underflow = timer_on;
            timerON();
            update |= updateTimer = runningMode != allow_underflow
                    || runningMode != timer_on;
        }

        /**
         * Starting a stopped timer sets PBToggle, so toggle output starts with the bit high. The
         * port B bit is handed back to the port and re-forced only when output (0x02) is enabled.
         * The flags let the next update apply the change.
         */
        void control(int data) {
            if ((data & 0x01) == 0x01 && !timerON) {
                PBToggle = true;
            }
            CR = data;
            PBON = (CR & 0x02) == 0x02;
            TOGGLE = (CR & 0x04) == 0x04;
            oneshot |= (CR & 0x08) == 0x08;

            {
                PB.forceMask &= ~PBmask;
                PB.force &= ~PBmask;
                if (PBON) {
                    PB.forceMask |= PBmask;
                    if (PBToggle && TOGGLE) {
                        PB.force |= PBmask;
                    }
                }
                PC.run();
            }
            timerON();
            update = true;
            updateTimer = true;
            updateCR = true;
        }

        void timerON() {
            // Only timer A reaches this check, as TimerB overrides timerON. Switching serial
            // direction resets the input bit count and replays each pin's latched level on its new
            // side.
            if (SPMODE ^ (CR & 0x40) == 0x40) {
                SPMODE = (CR & 0x40) == 0x40;
                sdrIndex = 0;
                SP.set_direction();
                CNT.set_direction();
                countCNT = (TB.CR & 0x61) == 0x61 && CNT.input && !SPMODE;
            }
            if (timerON ^ (CR & 0x01) == 0x01) {
                timerON = !timerON;
                // Starting a continuous timer cancels any serial output in progress. From the
                // counter's position against the latch and the half-bit count, these tests decide
                // whether a serial interrupt is still queued four updates ahead.
                if (timerON && !oneshot) {

                    if (SPMODE && latch == 0) {
                        delaySDRFlag |= 8;
                    }
                    if (SDRbits > 0 || SDROFF) {
                        if (latch == 2) {
                            if (value == 0 && SDRbits != 2 && !SDROFF) {
                                update = true;
                                delaySDRFlag |= 8;
                            } else if (value == 1) {
                                update = true;
                                delaySDRFlag |= 8;
                            } else if (value == 2 && ((SDRbits & 1) == 1 || !newCIA)) {
                                update = true;
                                delaySDRFlag |= 8;
                            }
                        } else if ((SDRbits & 1) == 0
                                && value != latch - 1
                                && (value != latch - 3 || !newCIA)
                                && (SDRbits != 2 || value != latch - 2)
                                || (SDRbits & 1) == 1
                                && value > latch - 5
                                && (value != latch || latch == 3)) {
                            update = true;
                            delaySDRFlag |= 8;
                        }
                    }
                    SDRbits = 0;

                }
            }

            if (!timerON) {
                timer_on = RUNNINGMODE.IDLE;
            } else if ((CR & 0x20) == 0x00) {
                timer_on = RUNNINGMODE.CLOCK;
            } else {
                timer_on = RUNNINGMODE.CNT;
            }
        }

        /**
         * Writing the high byte of a stopped timer also loads the counter. Example: latch 0x1234
         * with 0x56 written becomes 0x5634.
         */
        void setlatchhi(int data) {
            latch = (latch & 0xff) | (data << 8);
            if (!timerON) {
                update = true;
                load = true;
            }
        }

        void setlatchlo(int data) {
            latch = (latch & 0xff00) | data;
        }

        /**
         * Runs update until nothing is pending, so the control and load pipeline is flushed before
         * the toggle state is cleared.
         */
        void reset() {
            value = 0xffff;
            latch = 0xffff;
            control(0);
            while (update) {
                update();
            }
            PBToggle = false;
        }
    }

    /**
     * The ICR bit is always recorded; the interrupt is raised only if every bit of mask is enabled
     * in IMR.
     */
    private void triggerIRQ(int mask) {
        ICR |= mask;
        if ((IMR & mask) == mask) {
            triggerIRQ();
        }
    }

    /**
     * The new chip delivers on the next interrupt() pass.
     */
    private void triggerIRQ() {
        if (newCIA) {
            updateIRQ = true;
            triggerIRQ = true;
        } else {
            // The old CIA raises the interrupt one cycle later
            updateIRQ = true;
            IRQNextCycle = true;
        }
    }

    /**
     * An ICR read's release (IRQDelay) takes priority over delivery in the same pass. A trigger
     * that waits keeps updateIRQ true and is delivered on the next pass.
     */
    private void interrupt() {
        // Apply a port A update that was delayed by one cycle
        if (updatePortA) {
            updatePortA = false;
            updatePortA();
        }
        if (updatePortADelay) {
            updatePortADelay = false;
            updatePortA = true;
        }
        // While the ICR read is delayed, keep latching the current ICR
        if (ICR_delay) {
            // Both flags take triggerIRQ, so the delay window closes unless an interrupt is
            // pending; read_ICR takes the live ICR either way.
            read_ICR = (ICR_delay = set_ICR_MSB = triggerIRQ) ? ICR : ICR;
        }
        if (IRQDelay) {
            IRQDelay = false;
            IRQ.setState(IRQNumber);
            ICR_delay = true;
        } else if (triggerIRQ) {
            ICR |= 0x80;
            IRQ.clearState(IRQNumber);
            triggerIRQ = false;
        }
        // Set after the delivery check so the old chip's interrupt goes out one pass later.
        if (IRQNextCycle) {
            IRQNextCycle = false;
            triggerIRQ = true;
        }
        updateIRQ = triggerIRQ || ICR_delay || updatePortA;

    }

    /**
     * A pin has an input side, live only outside serial output mode, and an output side, live only
     * in it. Each side latches the last requested level so that set_direction can replay it.
     */
    public abstract class IO_PIN {

        boolean input;
        public boolean output = true;
        private boolean outputLatch;
        boolean inputLatch;

        private void set_direction() {
            // The current level is forced low before the replay, so a high latch counts as a
            // change; for CNT that runs its edge handling or output callback.
            if (!SPMODE) {
                input = false;
                input(inputLatch);
            } else {
                output = false;
                output(outputLatch);
            }
        }

        public void input(boolean state) {
            inputLatch = state;
            if (!SPMODE && (input ^ inputLatch)) {
                input = inputLatch;
            }
        }

        private void output(boolean state) {
            outputLatch = state;
            if (SPMODE && (output ^ outputLatch)) {
                output = outputLatch;
                processOutput();
            }
        }

        protected abstract void processOutput();
    }

    /**
     * Port bits set in mask show the written output, the others show the connected devices. force
     * and forceMask carry timer outputs on port B.
     */
    public class IO_TTL2 extends IO {

        int force, forceMask;
        public InputDevice device2 = new InputDevice();

        @Override
        public void reset() {
            super.reset();
            forceMask = 0;
            force = 0;
            // An all-ones value makes device2 pass every bit through when ANDed.
            device2.value = 0xff;
            PC.run();
        }

        @Override
        public int read() {
            return output & mask | device.getValue() & device2.getValue() & ~mask;
        }
    }

    /**
     * Each time value packs four BCD bytes: tenths, seconds, minutes and hours from the lowest
     * byte up. Reads go through read and writes through write, which point at the clock, its latch
     * or the alarm.
     */
    public class TOD {

        private boolean test;
        private boolean running;
        private int lastmatch;
        private int TODINcount, TODIN;
        TOD_value write;
        TOD_value read;
        TOD_value tod, latch;
        final TOD_value alarm;

        TOD() {
            // Only the running clock stops on hour writes, starts on tenths writes and freezes a
            // latch copy on hour reads.
            tod = new TOD_value() {
                @Override
                public int getHour() {
                    latch.value = tod.value;
                    read = latch;
                    return get(3);
                }

                @Override
                public void setDsec(int data) {
                    running = true;
                    set(0, data);
                }

                @Override
                public void setHour(int data) {
                    running = false;
                    TODINcount = 0;
                    set(3, data);
                }
            };

            latch = new TOD_value();
            alarm = new TOD_value();
            reset();
        }

        public void cycle() {
            // Advances only after tenths have been written. Each call counts toward TODIN, and
            // TODIN calls (5 or 6) add one tenth.
            if (running && ++TODINcount >= TODIN) {
                tod.inc(0);
                checkAlarm();
                TODINcount = 0;
            }
        }

        void ALARM(boolean a) {
            write = a ? alarm : tod;
        }

        private class TOD_value {

            int value;

            void set(int pos, int data) {
                pos <<= 3;
                value &= ~(0xff << pos);
                value |= data << pos;
                checkAlarm();
            }

            int get(int pos) {
                return value >> (pos << 3) & 0xff;
            }

            /**
             * BCD increment with carry: 0x59 seconds becomes 0x5a, then +6 gives 0x60, which wraps
             * to 0 and carries into minutes. Hours go 0x09 to 0x10, 0x11 to 0x12 with bit 7
             * flipped, and 0x12 to 0x01 keeping bit 7. Hours carry no further.
             */
            private void inc(int pos) {
                int t = get(pos);
                t = t & 0xf0 | t + 1 & 0xf;
                switch (pos) {
                    case 0: //sec/10
                        if (t == 0xa) {
                            inc(pos + 1);
                            t = 0;
                        }
                        break;
                    case 1: //second
                    case 2://minute
                        if ((t & 0xf) == 0xa) {
                            t += 0x6;
                            t &= 0x7f;
                        }
                        if ((t & 0xf0) == 0x60) {
                            inc(pos + 1);
                            t = 0;
                        }
                        break;
                    case 3://hour
                        if ((t & 0x1f) == 0xa) {
                            t += 0x6;
                            t &= 0x9f;
                        }
                        if ((t & 0x1f) == 0x12) {
                            t ^= 0x80;
                        }
                        if ((t & 0x1f) == 0x13) {
                            t &= 0x81;
                        }
                }

                pos <<= 3;
                value &= ~(0xff << pos);
                value |= t << pos;
            }

            int getDsec() {
                read = tod;
                return get(0);
            }

            int getHour() {
                return get(3);
            }

            void setDsec(int data) {
                set(0, data);
            }

            void setHour(int data) {
                set(3, data);
            }
        }

        private void checkAlarm() {
            // Each matching clock value fires only once. The check re-arms when the clock differs
            // from the last match, and it also runs on every write, so setting the alarm to the
            // current time can fire at once.
            if (!test && lastmatch != tod.value) {
                test = true;
            }
            if (test && tod.value == alarm.value) {
                test = false;
                lastmatch = tod.value;
                triggerIRQ(0x04);
            }
        }

        void reset() {
            TODINcount = 0;
            TODIN = 5;
            tod.value = 0x1000000;
            latch.value = 0x1000000;
            alarm.value = 0;
            // No packed value equals this, so the first check arms the alarm.
            lastmatch = Integer.MIN_VALUE;
            write = read = tod;
            running = false;
            test = false;
        }
    }

    public void reset() {
        PA.reset();
        PB.reset();
        TA.reset();
        TB.reset();
        TOD_2.reset();
        // Drains pending interrupt work, releases the IRQ line with setState and clears all
        // sources and enables.
        while (updateIRQ) {
            interrupt();
        }
        IRQ.setState(IRQNumber);
        ICR = IMR = 0;
        // The latches go low through input(false), then the visible levels are set high directly,
        // bypassing CNT's edge handling.
        CNT.input(false);
        SP.input(false);
        CNT.input = SP.input = true;
        FLAG = true;
        sdrIndex = SDRbits = SDR = 0;
        SDRloaded = false;
    }

    public String status() {
        return DebugUtils.hex(4, TA.value) + "," + DebugUtils.hex(4, TB.value);
    }

    protected String getName() {
        return "CIA";
    }

    protected int getStart() {
        return 0;
    }

    @Override
    public String dump(boolean brief) {
        int start = getStart();
        StringBuilder s = new StringBuilder(getName() + ":");
        s.append('\n');
        // Prints two rows of 16 registers through peek; the 4-bit decoding makes the second row
        // mirror the first.
        for (int i = 0; i < 0x20; i += 16) {
            s.append(">C:").append(DebugUtils.hex(4, start + i)).append("  ");
            for (int j = i; j < i + 16; j++) {
                s.append(DebugUtils.hex(2, peek(j))).append(' ');
                if ((j & 3) == 3) {
                    s.append(' ');
                }
            }
            s.append('\n');
        }
        return s.toString();
    }

    @Override
    protected void createState() {
        // Fields are written in a fixed order that restoreState reads back one for one; adding or
        // moving one means changing both.
        ssw(0, PA.output);
        ssw(0, PB.output);
        ssw(0, PA.mask);
        ssw(0, PB.mask);
        ssw(1, TA.value);
        ssw(1, TB.value);
        ssw(3, TOD_2.tod.value);
        ssw(0, SDR);
        ssw(0, IMR);
        ssw(0, TA.CR);
        ssw(0, TB.CR);
        ssw(1, TA.latch);
        ssw(1, TB.latch);
        ssw(0, ICR);
        ssw(0, PB.force);
        ssw(3, TOD_2.alarm.value);
        ssw(3, TOD_2.latch.value);

    }

    @Override
    public void restoreState(byte[] state) {
        ss_pos = 0;
        snapshot = state;
        PA.output = ssr(0);
        PB.output = ssr(0);
        PA.mask = ssr(0);
        PB.mask = ssr(0);
        TA.value = ssr(1);
        TB.value = ssr(1);
        TOD_2.tod.value = ssr(3);
        SDR = ssr(0);
        IMR = ssr(0);
        TA.CR = ssr(0);
        TB.CR = ssr(0);
        TA.latch = ssr(1);
        TB.latch = ssr(1);
        // read_ICR matches ICR, so the first read after a restore returns the saved sources.
        read_ICR = ICR = ssr(0);
        PB.force = ssr(0);
        TOD_2.alarm.value = ssr(3);
        TOD_2.latch.value = ssr(3);

        // Control registers are written again with a clock cycle after each one, rebuilding the
        // mode pipelines, PB forcing and serial direction from the restored values.
        setByte(14, TA.CR);
        clockCycle();
        setByte(15, TB.CR);
        clockCycle();

    }

    @Override
    public boolean include() {
        return true;
    }
}
