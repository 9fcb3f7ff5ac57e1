package mos;

import config.SnapshotModule;

import gameloop.Scheduler;

import input.InputDevice;

import pcb.signal.IO;
import pcb.signal.Input;
import pcb.signal.Interrupt;

public class MOS6522 extends SnapshotModule {

    public abstract class LatchIO extends IO {

		private final Input CL1,CL2;
		private final int CL1Mask, CL2Mask, updateMask;

		public Runnable initialiseInput = Scheduler.nullCommand;
		Runnable initialiseOutput = Scheduler.nullCommand;

		LatchIO(int controlLineMask, int updateMask) {
			// Port A passes 0, giving CL2Mask 1 and CL1Mask 2; port B passes 3, giving 8 and 16,
			// matching the IFR bit layout.
			CL2Mask = 1 << controlLineMask;
			CL1Mask = CL2Mask << 1;
			this.updateMask = updateMask;

			CL1 = new Input() {
				@Override public void setState(boolean flag) {
					// Acts only on a level change; the flag is raised only when the new level
					// matches the edge chosen by PCR.
					if (flag ^ trigger) {
						if (flag == CL1LowToHigh) {
							triggerinterrupt(CL1Mask);
							// With latching on, the first active edge freezes the port value until
							// the flag is acknowledged.
							if (latched && !dataLatched) {
								latch = setLatch();
								dataLatched = true;
							}
						}
						trigger = flag;
						// Handshake mode 4 returns CL2 high on the CL1 edge after acknowledgeIRQ
						// pulled it low.
						if (CL2Mode == 4) CL2.setState(true);
						stateChange.run();
					}
				}
			};
			CL2 = new Input() {
				@Override public void setState(boolean flag) {
					if (trigger ^ flag) {
						trigger = flag;
						// CL2 edges set a flag only in the input modes 0 to 3.
						if (((CL2Mode & 4) == 0) && flag == CL2LowToHigh) triggerinterrupt(CL2Mask);
						stateChange.run();
					}
				}
			};
		}

		int latch;

		int setLatch() {
			// Output bits come from the register where the mask is set, and input bits come from
			// the device where it is clear.
			return output & mask | (device.getValue() & ~mask);
		}

		private boolean latched;
		boolean dataLatched;

		private int CL2Mode;
		private boolean CL1LowToHigh;
		private boolean CL2LowToHigh;
		private boolean CL2POM;
		private boolean clearCL2;

		/**
		 * Bit 0 picks the CL1 edge and bits 1 to 3 give the CL2 mode; the remaining work runs only
		 * when the CL2 mode changes.
		 */
		void setControlLineModes(int mode) {
			CL1LowToHigh = (mode & 1) == 1;
			mode >>= 1;
			if (CL2Mode != mode) {
				boolean output = CL2Mode > 4;
				CL2Mode = mode;
				// Only pulse mode 5 keeps this port's bit set in cyclemode so that
				// setControlLine2POM runs each cycle.
				cyclemode = (CL2Mode == 5) ? (cyclemode | updateMask) : (cyclemode & ~updateMask);
				// Only modes 0 and 2 let acknowledgeIRQ clear the CL2 flag; for example, mode 1
				// gives 1 & 5 = 1, so its flag survives a port access.
				clearCL2 = (mode & 5) == 0;
				switch (mode) {
				case 0:
				case 1:
					CL2LowToHigh = false;
					break;
				case 2:
				case 3:
					CL2LowToHigh = true;
					break;
				case 4:
				case 5:
				case 7:
					CL2.setState(true);
					break;
				case 6:
					CL2.setState(false);
					break;
				}
				// When the mode moves between the input and output groups, the hook for the new
				// side is run.
				if (output ^(CL2Mode >= 4)) {
					if (output)
						initialiseInput.run();
					else
						initialiseOutput.run();
				}
			}
		}

		@Override public int read() {
			if (dataLatched) return latch;
			return super.read();
		}

		void acknowledgeIRQ() {
			// Clears the CL1 flag, and the CL2 flag where clearCL2 allows, and releases any
			// latched value. If no enabled flag remains, the line release is queued for
			// interrupt().
			IFR &= ~(CL1Mask | ( clearCL2 ? CL2Mask : 0));
			dataLatched = false;
			if ((IFR & IER) == 0) {
				intdelay = true;
				updateflag = true;
			}
			if (CL2Mode == 4) CL2.setState(false);
			if (CL2Mode == 5) {
				CL2POM = false;
				cyclemode |= updateMask;
			}
		}

		void writeOR(int data) {
			acknowledgeIRQ();
			write(data);
		}

		/**
		 * For a pulse, the first cycle after acknowledge drives CL2 low; the next drives it high
		 * and stops the cycle bit.
		 */
		void setControlLine2POM() {
			if (CL2POM) {
				cyclemode &= ~updateMask;
			}
			CL2.setState(CL2POM);
			CL2POM = true;
		}

		/**
		 * Modes are reset before the port, and both control lines then idle high with latching
		 * off.
		 */
		@Override public void reset() {
			setControlLineModes(0);
			super.reset();
    		CL1.setState(true);
    		CL2.setState(true);
    		latched = false;
    		dataLatched = false;
		}

    }

    // interrupt control

    private void triggerinterrupt(int mask) {
    	IFR |= mask;
    	// The flag is always recorded, but an interrupt is requested only when the matching IER
    	// bit is set.
    	if ((IER & mask) == mask) triggerint();
    }

    // Shift Register

    private boolean freeRunningPhase;

	private boolean SRmodeON;

	private int SR;

    private int SRmode = 0;
    private int SDRbits;

    /**
     * The mode comes from ACR bits 2 to 4; nothing happens when it is unchanged. Mode 0 clears the
     * shift flag and bit count, modes 4 and 5 start free-running output, and modes 4 to 7 drive
     * CB2 low through the case fall-through.
     */
    private void setSRMode(int mode) {
    	if (SRmode != mode) {
    		SRmode = mode;
			SRmodeON &= SRmode != 0;
    		switch(SRmode) {
    		case 0:
    			interruptoff(4);
    			SDRbits = 0;
    			break;
    		case 4:
			case 5:
    			freeRunningPhase = true;
    			SRmodeON = true;
				TimerBValue += 2;
				TimerBValue &= 255;
    		case 6:
    		case 7:
    			CB2.setState(false);
    		}
    	}
    }

    public void clockcycle() {
		// Post-decrement means underflow fires on the cycle the counter was already 0; underflowA
		// then blocks further underflows until update reloads the counter.
		if (TimerAValue-- <= 0 && !underflowA) underflowA();

		// Timer B counts clocks only in one-shot mode (ACR bit 5 clear).
		if (ONESHOTB) {
			if (TimerBValue-- == 0) underflowB();
		}
		// Shift modes 2 and 6 step at clock rate; the other modes step from timer B underflow.
		if (SRmodeON && SDRbits > 0) {
			if (SRmode == 2) {
				shiftRegister();
			} else if (SRmode == 6) {
				shiftRegisterOUT();
			}
		}
		// Values 1 to 7 are combinations of bit 0 (update), bit 2 (port A pulse) and bit 4 (port B
		// pulse).
		switch(cyclemode) {
		case 1:
			update();
			break;
		case 2:
			PA.setControlLine2POM();
			break;
		case 3:
			PA.setControlLine2POM();
			update();
			break;
		case 4:
			PB.setControlLine2POM();
			break;
		case 5:
			PB.setControlLine2POM();
			update();
			break;
		case 6:
			PA.setControlLine2POM();
			PB.setControlLine2POM();
			break;
		case 7:
			PA.setControlLine2POM();
			PB.setControlLine2POM();
			update();
			break;
    	}
		if (updateflag) interrupt();
    }

    private void underflowA() {
		underflowA = true;
		if (!disableTimerAIRQ) {
			// In one-shot mode the first underflow blocks later flags until TABH is written; PBout
			// toggles for the PB7 output.
			disableTimerAIRQ = ONESHOTA;
	    	PBout = !PBout;
	    	triggerinterrupt(64);
			TimerA_triggered = true;
		}
		loadfromtimerA = true;
		cyclemode |= 1;
		// The counter wrapped to -1, and masking gives 65535 until the queued reload arrives.
		TimerAValue &= 65535;
    }

    private void underflowB() {
    	// In shift modes 1, 4 and 5 timer B is an 8-bit shift clock that reloads its low latch
    	// byte; otherwise it wraps to 16 bits.
    	if (SRmodeON) {
    		if (SRmode == 1) {
				shiftRegister();
				loadfromtimerB = true;
				cyclemode |= 1;
				TimerBValue &= 255;
			} else if (SRmode == 4 || SRmode == 5) {
    			shiftRegisterOUT();
    			loadfromtimerB = true;
    			cyclemode |= 1;
				TimerBValue &= 255;
			} else  {
				TimerBValue &= 65535;
			}
    	} else {
			TimerBValue &= 65535;
		}
    	// The flag is raised once, until a TBBH write or a one-shot TBBL read re-arms it.
    	if (!disableTimerBIRQ) {
    		disableTimerBIRQ = true;
    		triggerinterrupt(32);
    	}
    }

    private void shiftRegister() {
    	// SDRbits counts half-steps, and values of 16 and above are skipped as delay. For example,
    	// starting at 17, the count drops to 16 with no action. Then the odd values 15 to 1 each
    	// raise CB1 and shift in CB2, which makes 8 bits. The even values lower CB1, and reaching
    	// 0 stops shifting and sets flag 4.
    	if (SDRbits > 0 && --SDRbits < 16) {
    		if ((SDRbits & 1) == 1) {
    			CB1.setState(true);
				SR <<= 1;
				if (CB2.trigger) SR |= 1;
    		} else {
        		CB1.setState(false);
                if (SDRbits == 0) {
                	SRmodeON = false;
                	triggerinterrupt(4);
                }
    		}
    	}
    }

    private void shiftRegisterOUT() {
		switch(SRmode) {
		case 4:
		case 5:
			// Free-running output acts on every second call, rotating SR through bit 8 back into
			// bit 0 and driving CB2 from bit 7.
			freeRunningPhase = !freeRunningPhase;
	    	if(!freeRunningPhase) {
	    		SR <<= 1;
	        	if ((SR & 256) == 256) SR |= 1;
	            CB2.setState((SR & 128) == 128);
	    	}
	    	return;
		default:
			// Mode 6 uses the same half-step count, rotating on odd values and presenting bit 7 on
			// CB2 as CB1 falls.
			if (SDRbits > 0 && --SDRbits < 16) {
	    		if ((SDRbits & 1) == 1) {
	    			CB1.setState(true);
					SR <<= 1;
	            	if ((SR & 256) == 256) SR |= 1;
	    		} else {
	        		CB2.setState((SR & 128) == 128);
	        		CB1.setState(false);
	                if (SDRbits == 0) {
	                	SRmodeON = false;
	                	triggerinterrupt(4);
	                }
	    		}
	    	}
		}
    }

    // Special events

	private boolean loadfromtimerA, loadfromtimerA2;
	private boolean loadfromtimerB, loadfromtimerB2;
    private boolean loadA, loadB;
    private boolean underflowA;
    private boolean TimerA_triggered;

    private boolean disableTimerAIRQ;
    private boolean disableTimerBIRQ;
    private boolean acr;

    private int cyclemode;

    private void update() {
    	// Clears the pending bit; the steps below set it again when a later stage remains.
    	cyclemode &= ~1;
		if (loadA) {
			// A TABH load is skipped when an underflow reload is due in the same step.
			if (!loadfromtimerA2) TimerAValue = TimerALatch;
			loadA = false;
			underflowA = false;
		}
		if (loadB) {
			TimerBValue = TimerBLatch;
			loadB = false;
			if (SRmodeON) TimerBValue &= 255;
		}
		// Timer reloads after underflow take two update passes: the first turns loadfromtimerA
		// into loadfromtimerA2, and the second copies the latch.
		if (loadfromtimerA2) {
			TimerAValue = TimerALatch;
			underflowA = false;
			TimerA_triggered = false;
			loadfromtimerA2 = false;
		}
		if (loadfromtimerA) {
			loadfromtimerA2 = true;
			cyclemode |= 1;
			loadfromtimerA = false;
		}
		if (loadfromtimerB2) {
			TimerBValue = TimerBLatch & 255;
			loadfromtimerB2 = false;
		}
		if (loadfromtimerB) {
			loadfromtimerB2 = true;
			cyclemode |= 1;
			loadfromtimerB = false;
		}
		// An ACR change of timer B mode takes effect one update after the write.
		if (acr) {
			acr = false;
			ONESHOTB = ONESHOTBnew;
		}
    }

    // read/write registers

    private boolean PBON = false;
    private boolean PBout;

	private boolean ONESHOTA = false;
	private boolean ONESHOTB = false;
    private boolean ONESHOTBnew;

    public int getByte(int address) {
	switch (address & 15) {

	case 0:
    	{
    		// Reading port B acknowledges its handshake flags; with ACR bit 7 set, bit 7 is
    		// replaced by the timer A output PBout.
    		int PBoutput = device.port0();
    		PB.acknowledgeIRQ();
    		if (PBON) {
    			return PBout ? (PBoutput | 128) : (PBoutput & ~128);
    		} else {
    			return PBoutput;
    		}
    	}
	case 1: {
    		int PAoutput = device.port1();
    		PA.acknowledgeIRQ();
    		return PAoutput;
    	}
	case 2: 	// DDRB
	    return PB.mask;
	case 3: 	// DDRA
	    return PA.mask;
	case 4: 	// TABL
	    if (!TimerA_triggered) interruptoff(64);
	    return TimerAValue & 255;
	case 5: 	// TABH
	    return (TimerAValue & 65280) >> 8;
	case 6:		// TALL
	    return TimerALatch & 255;
	case 7:		// TALH
	    return (TimerALatch & 65280) >> 8;
	case 8:		// TBBL
	    // The timer B flag is cleared and re-armed only in one-shot mode.
	    if (ONESHOTB) {
	    	interruptoff(32);
	    	disableTimerBIRQ = false;
	    }
	    return TimerBValue & 255;
	case 9:		// TBBH
	    return (TimerBValue & 65280) >> 8;
	case 10: 	// SDR
    	// Reading the shift register can start a transfer, just as writing it does.
    	enableShift(true);
	    return SR & 255;
	case 11: 	// ACR
	    return ACR;
	case 12:		// PCR
	    return PCR;
	case 13:		// IFR
	    return IFR;
	case 14:		// IER
	    // Bit 7 of IER always reads as 1.
	    return IER | 128;
	case 15:		// IRA
	    // Reads port A without acknowledging its handshake flags.
	    return device.port1();
	}
	return 0;
    }

    private void interruptoff(int mask) {
    	// Acts only when every bit of mask is set in IFR; the line release is queued only if no
    	// enabled flag remains.
    	if ((IFR & mask) == mask) {
    		IFR &= ~mask;
    		if ((IER & IFR) == 0) {
    			intdelay = true;
    			updateflag = true;
    		}
    	}
    }

    /**
     * Unlike interruptoff, the line is released at once rather than at the end of the cycle.
     */
    private void clearIRQ(int mask) {
    	IFR &= ~mask;
    	if ((IFR & IER) == 0 ) {
    		IFR &= 127;
    		IRQ.setState(IRQNumber);
    	}
    }

    private void enableShift(boolean rw) {
    	// A transfer starts only if none is running; counts of 17 or 18 give one or two idle
    	// half-steps before 8 bits. Mode 5 always restarts with 16.
    	if (!SRmodeON) {
    		switch(SRmode) {
    		case 1:
    			if (SDRbits == 0) {
    				SRmodeON = true;
    				SDRbits = 17;
    				TimerBValue += 2;
    				TimerBValue &= 255;
    			}
    			break;
    		case 2:
    			if (SDRbits == 0) {
    				SRmodeON = true;
    				SDRbits = 18;
    			}
    			break;
    		case 5:
				SRmodeON = true;
				TimerBValue += 2;
				TimerBValue &= 255;
    			SDRbits = 16;
    			break;
    		case 6:
    			if (SDRbits == 0) {
    				SRmodeON = true;
    				SDRbits = 17;
    			}
    			break;
    		}
    	}
    	// Any SDR access clears the shift-register flag.
    	clearIRQ(4);
    }

    protected void portAUpdate() {}
	protected void portBUpdate() {}


    /**
     * Port and direction writes call the overridable portAUpdate or portBUpdate hooks afterwards.
     */
    public void setByte(int address, int data) {
	switch (address & 15) {
	case 0:
	    PB.writeOR(data);
	    portBUpdate();
	    break;
	case 1:
	    PA.writeOR(data);
	    portAUpdate();
	    break;
	case 2:
	    PB.mask = data;
	    portBUpdate();
	    break;
	case 3:
	    PA.mask = data;
	    portAUpdate();
	    break;
	case 4: 	// TABL
	    TimerALatch = (TimerALatch & 65280) | data;
	    break;
	case 5: 	// TABH
	    TimerALatch = (TimerALatch & 255) | (data << 8);
	    // The counter is loaded from the latch at the next update. Setting underflowA holds off
	    // underflow until that load, and PBout starts low.
	    loadA = true;
	    disableTimerAIRQ = false;
	    interruptoff(64);
	    cyclemode |= 1;
	    underflowA = true;
		PBout = false;
	    break;
	case 6: 	// TALL
	    TimerALatch = (TimerALatch & 65280) | data;
	    break;
	case 7: 	// TALH
	    // TALH changes only the latch; the running counter keeps counting.
	    TimerALatch = (TimerALatch & 255) | (data << 8);
	    interruptoff(64);
	    break;
	case 8: 	// TBBL
	    TimerBLatch = (TimerBLatch & 65280) | data;
	    break;
	case 9: 	// TBBH
	    TimerBLatch = (TimerBLatch & 255) | (data << 8);
	    loadB = true;
		interruptoff(32);
	    cyclemode |= 1;
		disableTimerBIRQ = false;
	    break;
	case 10: 	// SDR
	    SR = data;
	    enableShift(false);
	    break;
	case 11: 	// ACR
	    // Turning latching on captures the current port value at once, and turning it off drops
	    // any held value.
	    if (PA.latched ^ ((data & 1) == 1)) {
	    	PA.latched = !PA.latched;
	    	if (PA.latched)
	    		PA.latch = PA.setLatch();
	    	else
	    		PA.dataLatched = false;
	    }
	    if (PB.latched ^ ((data & 2) == 2)) {
	    	PB.latched = !PB.latched;
	    	if (PB.latched)
	    		PB.latch = PB.setLatch();
	    	else
	    		PB.dataLatched = false;
	    }
		// For example, data 0x18 gives (24 & 28) >> 2 = 6, which is shift-out mode 6.
		setSRMode((data & 28) >> 2);

		ONESHOTBnew = (data & 32) == 0;
		ONESHOTA = (data & 64) == 0;
	    if (PBON ^ ((data & 128) == 128)) {
	    	PBON = !PBON;
	    	// Enabling PB7 output forces PBout high.
	    	PBout = PBout | PBON;
	    }
	    ACR = data;
	    acr = true;
		cyclemode |= 1;
	    break;
	case 12: 	// PCR
	    PCR=data;
	    PA.setControlLineModes(data & 15);
	    PB.setControlLineModes(data >> 4);

	    break;
	case 13: 	// IFR
		// Each 1 bit clears its flag, and bit 7 is ignored. A latched port value is kept only
		// while its CL1 flag is still set.
		IFR &= ~(data & 127);
		if ((IER & IFR) == 0 ) {
			intdelay = true;
			updateflag = true;
		}
		PA.dataLatched &= (IFR & PA.CL1Mask)!=0;
		PB.dataLatched &= (IFR & PB.CL1Mask)!=0;
	    break;
	case 14: 	// IER
		// Bit 7 chooses whether the other set bits are enabled or disabled.
		if ((data & 128) == 128) {
			IER |= (data & 127);
			if ((IER & IFR) != 0) triggerint();
		} else {
			IER &= ~data;
			if ((IER & IFR) == 0 ) {
				intdelay = true;
				updateflag = true;
			}
		}
		cyclemode |= 1;
	    break;
	case 15: 	// IRA
		PA.write(data);
		portAUpdate();
		break;
	}
    }

    private InputDevice device;
    private final IO[] ports = new IO[2];

    // interrupt state

    private boolean intdelay, updateflag;
    private boolean triggerInterrupt;

    private final int IRQNumber;
    private final Interrupt IRQ;

    private void triggerint() {
	updateflag = true;
	triggerInterrupt = true;
    }

    private void interrupt() {
		// A queued release takes priority. A pending assert survives because updateflag copies
		// triggerInterrupt, so the assert is applied on the next cycle.
		if (intdelay) {
		    intdelay = false;
		    IFR &= 127;
		    IRQ.setState(IRQNumber);
		}
		else if (triggerInterrupt) {
		    triggerInterrupt = false;
		    IFR |= 128;
		    IRQ.clearState(IRQNumber);
		}
		updateflag = triggerInterrupt;
    }

    public final LatchIO PA,PB;
    public final Input CA1;
    private final Input CB1;
    public final Input CA2,CB2;

    private int IFR;
    private int IER;

    public MOS6522(Interrupt IRQ) {
    	// PA gets CL2/CL1 masks 1 and 2 with update bit 2, and PB gets 8 and 16 with update bit 4.
    	PA = new LatchIO(0,2) {
    		@Override public int read() {
    			if (dataLatched) return latch;
    			return output & mask | (device.getValue() & ~mask);
    		}
    	};
    	PB = new LatchIO(3,4) {
    		@Override public int read() {
    			if (dataLatched) return latch;
    			return output & mask | (device.getValue() & ~mask);
    		}
    	};
    	// The device sees port B as port0 and port A as port1, matching the getByte cases 0 and 1.
    	ports[0] = PB;
    	ports[1] = PA;
    	connectdevice(new InputDevice());

    	CA1 = PA.CL1;
    	CB1 = PB.CL1;

    	CA2 = PA.CL2;
    	CB2 = PB.CL2;

    	this.IRQ = IRQ;
    	IRQNumber = IRQ.getStateNumber();

    	reset();
    }

    private int ACR;
    private int PCR;

    public void connectdevice(InputDevice device) {
    	this.device = device;
    	// The device reads the ports array that the constructor filled.
    	device.port = ports;
    }

    public void reset() {
    	PA.reset();
    	PB.reset();

    	PBON = false;
    	// Setting the bit makes the next clockcycle run update.
    	cyclemode |= 1;
    	ONESHOTB = ONESHOTBnew = false;
    	TimerAValue = TimerALatch = 65535;
    	TimerBLatch = TimerBValue = 255;
    	SR = ACR = PCR = IFR = IER = 0;
    }

	@Override public void restoreState(byte[] state) {
		// The order and size arguments must match createState exactly, including the two unused
		// zero entries.
		ss_pos = 0;
		snapshot = state;
		PA.output = ssr(0);
		PA.mask = ssr(0);
		PB.output = ssr(0);
		PB.mask = ssr(0);
		TimerALatch = ssr(1);
		TimerAValue = ssr(1);
		TimerBLatch = ssr(1);
		TimerBValue = ssr(1);
		SR = ssr(0);
		ACR = ssr(0);
		PCR = ssr(0);
		IFR = ssr(0);
		IER = ssr(0);
		ssr(0);
		ssr(0);
		PA.latch = ssr(0);
		PB.latch = ssr(0);
    	CA1.trigger = ssr(0) == 1;
    	CA2.trigger = ssr(0) == 1;
    	CB1.trigger = ssr(0) == 1;
    	CB2.trigger = ssr(0) == 1;
		// Replaying the ACR and PCR writes rebuilds latching, shift mode, timer modes and
		// control-line modes from the restored bytes.
		setByte(11, ACR);
    	setByte(12, PCR);
	}

	@Override public boolean include() {
		return true;
	}

	@Override protected void createState() {
		ssw(0, PA.output);
		ssw(0, PA.mask);
		ssw(0, PB.output);
		ssw(0, PB.mask);
		ssw(1, TimerALatch);
		ssw(1, TimerAValue);
		ssw(1, TimerBLatch);
		ssw(1, TimerBValue);
		ssw(0, SR);
		ssw(0, ACR);
		ssw(0, PCR);
		ssw(0, IFR);
		ssw(0, IER);
		ssw(0, 0);
		ssw(0, 0);
		ssw(0, PA.latch);
		ssw(0, PB.latch);
    	ssw(0, CA1.trigger ? 1 : 0);
    	ssw(0, CA2.trigger ? 1 : 0);
    	ssw(0, CB1.trigger ? 1 : 0);
    	ssw(0, CB2.trigger ? 1 : 0);
	}

	private int TimerAValue;
    private int TimerALatch;
    private int TimerBLatch;
    private int TimerBValue;
}
