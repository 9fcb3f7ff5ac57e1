/*
 * A cycle-stepped 6502-family core: each clockCycle call runs one micro-step chosen by cpuState,
 * then drives one bus read or write through updateBus. An opcode read from Decode6502.OPCODES
 * supplies addressingMode, mode and instruction numbers, which become the next cpuState values.
 * fetch() ends an instruction by pointing AB at PC and moving to fetchType, which checkIRQ swaps
 * to the interrupt sequence (118) while IRQ or NMI is pending. RDY low on a read cycle parks the
 * core in state 126 until start() resumes it. createState snapshots registers, and fetchState then
 * collects the opcode and operand bytes as they are read.
 */
package mos.cpu;

import debug.CaptureState;
import debug.Debug6502;
import debug.DebugUtils;

import gameloop.Scheduler;

import pcb.Microprocessor;
import pcb.PLA;
import pcb.signal.Interrupt;
import pcb.signal.MaskableInterrupt;

public class Core6502 extends Microprocessor {
	/**
	 * Shared 13-byte sink so the fetchState writes on fetch cycles always have a target while no
	 * snapshot is active.
	 */
	private static final byte[] dummyFetchState = new byte[13];
	private byte[] fetchState = dummyFetchState;
	/**
	 * Set when the next read returns operand byte 1 or 2, so updateBus copies DL into
	 * fetchState[3] or fetchState[4].
	 */
	private boolean updateFetchLo = false, updateFetchHi = false;

	/**
	 * Bit set of the sources that pulled RDY low through stop; RDY returns only once every bit is
	 * cleared.
	 */
	private int stopMask;
	private final int mask;
	public final MaskableInterrupt IRQ;
	public final Interrupt NMI;
	private Runnable irqTrigger = Scheduler.nullCommand;

	/**
	 * accumulator register (AC), X, Y index registers (X, Y), stack pointer (SP),
	 * program counter (PC), processor flags (P)
	 */
	int AC, X, Y, SP, PC, P = 0x20;
	/**
	 * current instruction
	 */
	Decode6502.OPCODE opcode;
	/**
	 * data latch (DL), interrupt vector (irqVector); fetchType starts as an opcode fetch (107), so
	 * a monitor "g" before the first reset sequence has ended still decodes an opcode
	 */
	int DL, cpuState = 94, halt, SB, index, cycle, fetchType = 107, irqVector = 0xfffc;
	/**
	 * ready input (RDY) and read/write output (RW)
	 */
	public boolean RDY = true, RW = true;
	/**
	 * updateIRQ defers IRQ/NMI.update until after the bus cycle when the interrupts are in slow
	 * mode; RDYState is RDY sampled in states 108/111 for unstable stores; irqChecked marks an
	 * interrupt check made while RDY was low.
	 */
	boolean updateIRQ = false, RDYState = true, irqChecked;
	public final Core6502State state;

	public Core6502(PLA memory, int mask) {
		super(memory);
		state = new Core6502State(this);
		IRQ = new MaskableInterrupt() {
			@Override
			public void stateChange() {
				if (slow)
					updateIRQ();
				else
					update();
			}

			@Override
			public void update() {
				flags = newFlag;
				trigger = allowTrigger && flags != 0;
			}

			@Override
			public void reset() {
				super.reset();
				allowTrigger = false;
			}
		};
		// Edge-triggered: trigger latches only on a change of flags from zero to nonzero and stays
		// set until state 121 consumes it.
		NMI = new Interrupt() {
			@Override
			public void stateChange() {
				if (slow)
					updateIRQ();
				else
					update();
			}

			@Override
			public void update() {
				trigger |= flags == 0 && newFlag != 0;
				flags = newFlag;
			}
		};
		this.mask = mask;
		// defaultState resets IRQ and NMI, so it must run after both are built.
		defaultState();
	}

	public void updateIRQ() {
		updateIRQ = true;
	}

	@Override
	public void clockCycle() {
		switch (cpuState) {
		case 0:
			// ADC
			adc.execute(P & 1);
			fetch();
			break;
		case 1:
			// ALR
			AC &= DL;
			setNZC((AC & 1) == 1, AC >>= 1);
			fetch();
			break;
		case 2:
			// ARR
			AC &= DL;
			// Carry is placed in AC bit 8 so the shift in arr.setSB rotates it into bit 7.
			DL &= 0b0010001;
			AC |= (P & 1) << 8;
			arr.execute(0);
			fetch();
			break;
		case 3:
			// ANC
			setNZC((AC & DL & 0x80) == 0x80, AC &= DL);
			fetch();
			break;
		case 4:
			// AND
			setNZ(AC &= DL);
			fetch();
			break;
		case 5:
			// ANE / XAA
			setNZ(AC = (AC | 0xef) & X & DL);
			fetch();
			break;
		case 9:
			branch((P & 0b00000010) == 2);
			break;
		case 10:
			// BIT
			P &= ~0b11000010;
			if ((AC & DL) == 0)
				P |= 2;
			P |= DL & 0b11000000;
			fetch();
			break;
		case 11:
			branch((P & 0b00000010) == 0);
			break;
		case 13:
			branch((P & 0b10000000) == 0b10000000);
			break;
		case 14:
			branch((P & 0b10000000) == 0);
			break;
		case 15:
			branch((P & 0b01000000) == 0);
			break;
		case 16:
			branch((P & 0b01000000) == 0b01000000);
			break;
		case 17:
			branch((P & 1) == 0);
			break;
		case 18:
			branch((P & 1) == 1);
			break;
		// State 12 skips one more PC byte, then falls into the shared push sequence. State 94, the
		// power-on state, keeps RW true, so reset's three pushes are only reads: SP goes 0x00,
		// 0xff, 0xfe and ends at 0xfd.
		case 12:
			++PC;
		case 119:
			RW = false;
		case 94:
			DL = PC >> 8 & 0xff;
			pushStack();
			cpuState = 120;
			break;
		case 46:
			RW = true;
			fetch();
			break;
		// Resume after a halt. A halted CLI or SEI step is finished here and then fetches through
		// 46; any other state is restored, and a deferred interrupt check is redone. The
		// fall-through to --cycle keeps halt and resume cycles out of the cycle count.
		case 127:
			if (halt == 62 || halt == 21) {
				// The assignment sets allowTrigger true for CLI (21) and false for SEI (62).
				if (IRQ.allowTrigger = halt == 21) { // CLI
					P &= ~0b00000100;
				} else { // SEI
					P |= 0b00000100;
				}
				IRQ.trigger = IRQ.allowTrigger && IRQ.flags != 0;

				cpuState = 46;
				checkIRQ();
				irqChecked = false;
			} else {
				cpuState = halt;
				if (irqChecked) {
					checkIRQ();
					irqChecked = false;
				}
			}
		case 88:
		case 126:
			--cycle;
			break;
		case 19:
			// CLC
			P &= 0xfe;
			fetch();
			break;
		case 20:
			// CLD
			P &= 0xf7;
			fetch();
			break;
		case 21:
			// CLI
			P &= 0xfb;
			IRQ.allowTrigger = true;
			IRQ.trigger = IRQ.flags != 0;
			fetch();
			break;
		case 22:
			// CLV
			P &= 0xbf;
			fetch();
			break;
		case 23:
			// CMP
			compare(AC);
			fetch();
			break;
		case 24:
			// CPX
			compare(X);
			fetch();
			break;
		case 25:
			// CPY
			compare(Y);
			fetch();
			break;
		case 28:
			// DEX
			setNZ(X = (X - 1) & 0xff);
			fetch();
			break;
		case 29:
			// DEY
			setNZ(Y = (Y - 1) & 0xff);
			fetch();
			break;
		case 30:
			// EOR
			setNZ(AC ^= DL);
			fetch();
			break;
		case 33:
			// INX
			setNZ(X = (X + 1) & 0xff);
			fetch();
			break;
		case 34:
			// INY
			setNZ(Y = (Y + 1) & 0xff);
			fetch();
			break;
		case 36:
			// JMP absolute
			SB = DL;
			// Low target byte is kept in SB; the next read fetches the high byte, and state 106
			// joins them.
			AB = ++PC;
			cpuState = 106;
			checkIRQr();
			updateFetchHi = true;
			break;
		case 37:
			// JSR
			SB = DL;
			// JSR does a dummy stack read, pushes PC high (97) and low (98), then reads the
			// target's high byte (99). For JSR at 0x1000 the pushed value is 0x1002, and 106 forms
			// the new PC.
			AB = 0x100 | SP;
			++PC;
			cpuState = 97;
			break;
		case 38:
			// LAS
			SP &= DL;
			X = SP;
			AC = SP;
			setNZ(SP);
			fetch();
			break;
		case 39:
			// LAX
			X = DL;
			AC = DL;
			setNZ(DL);
			fetch();
			break;
		case 40:
			// LDA
			setNZ(AC = DL);
			fetch();
			break;
		case 41:
			// LDX
			setNZ(X = DL);
			fetch();
			break;
		case 42:
			// LDY
			setNZ(Y = DL);
			fetch();
			break;
		case 45:
			// LXA
			AC |= 0b11101110;
			setNZ(X = AC & DL);
			AC = X;
			fetch();
			break;
		case 47:
			// ORA
			setNZ(AC |= DL);
			fetch();
			break;
		case 48:
			// PHA
			DL = AC;
			push();
			break;
		case 49:
			// PHP
			DL = 0x10 | P;
			push();
			break;
		case 50:
			// PLA
			pullStack();
			cpuState = 103;
			break;
		case 51:
			// PLP
			pullStack();
			cpuState = 104;
			break;
		case 56:
			// RTI
			pullStack();
			++PC;
			cpuState = 122;
			break;
		case 57:
			// RTS
			pullStack();
			++PC;
			cpuState = 100;
			break;
		case 58:
			// SBC
			sbc.execute(1 & ~P);
			fetch();
			break;
		case 59:
			// SBX
			X &= AC;
			X -= DL;
			// Carry means no borrow, i.e. (AC & X) >= DL.
			setNZC(X >= 0, X &= 0xff);
			fetch();
			break;
		case 60:
			// SEC
			P |= 1;
			fetch();
			break;
		case 61:
			// SED
			P |= 8;
			fetch();
			break;
		case 62:
			// SEI
			P |= 4;
			IRQ.allowTrigger = false;
			IRQ.trigger = false;
			fetch();
			break;
		case 70:
			// TAX
			setNZ(X = AC);
			fetch();
			break;
		case 71:
			// TAY
			setNZ(Y = AC);
			fetch();
			break;
		case 72:
			// TSX
			setNZ(X = SP);
			fetch();
			break;
		case 73:
			// TXA
			setNZ(AC = X);
			fetch();
			break;
		case 74:
			// TXS
			SP = X;
			fetch();
			break;
		case 75:
			// TYA
			setNZ(AC = Y);
			fetch();
			break;
		// Absolute: low byte in SB, high byte read from the next address, and PC left past both
		// operand bytes.
		case 79:
			SB = DL;
			AB = ++PC;
			++PC;
			cpuState = opcode.mode;
			updateFetchHi = true;
			break;
		case 81:
			// JMP indirect
			SB = DL;
			AB = ++PC;
			cpuState = 114;
			updateFetchHi = true;
			break;
		case 82:
		case 83:
			// absolute indexed
			SB = DL;
			AB = ++PC;
			// Reads take 109, which skips the fix-up cycle when no page is crossed; the other
			// modes always take 108.
			cpuState = opcode.readInstruction ? 109 : 108;
			updateFetchHi = true;
			break;
		case 84:
		case 85:
			// zero page indexed
			AB = DL;
			cpuState = opcode.mode;
			++PC;
			break;
		case 86:
			// indexed indirect
			++PC;
			AB = DL;
			cpuState = 124;
			break;
		case 87:
			// indirect indexed
			++PC;
			AB = DL;
			cpuState = 110;
			break;
		case 90:
			// ASL A
			AC <<= 1;
			setNZC(AC > 255, AC &= 0xff);
			fetch();
			break;
		case 91:
			// ROL A
			AC <<= 1;
			AC |= P & 1;
			setNZC(AC > 255, AC &= 0xff);
			fetch();
			break;
		case 93:
			// ROR A
			AC |= (P & 1) << 8;
		case 92:
			// LSR A
			setNZC((AC & 1) == 1, AC >>= 1);
			fetch();
			break;
		case 95:
			// read interrupt vector low byte
			AB = irqVector;
			// After reading the low byte, |6 leaves irqVector at 0xfffe. Reset reads 0xfffc and
			// 0xfffd, later interrupts default to 0xfffe, and state 121 lowers the vector to
			// 0xfffa for an NMI.
			irqVector |= 6;
			cpuState = 96;
			fetchType = 107;
			RW = true;
			break;
		case 96:
			P |= 4;
			IRQ.allowTrigger = false;
			IRQ.trigger = false;
			SB = DL;
			// Increments only the low address byte: 0x12ff becomes 0x1200, with no carry into the
			// page.
			AB = AB & 0xff00 | AB + 1 & 0xff;
			cpuState = 106;
			break;
		case 97:
			DL = PC >> 8 & 0xff;
			pushStack();
			cpuState = 98;
			RW = false;
			break;
		case 98:
			DL = PC & 0xff;
			pushStack();
			cpuState = 99;
			break;
		case 99:
			AB = PC;
			cpuState = 106;
			checkIRQr();
			RW = true;
			updateFetchHi = true;
			break;
		case 100:
			pullStack();
			cpuState = 101;
			break;
		case 101:
			SB = DL;
			AB = AB & 0xff00 | AB + 1 & 0xff;
			cpuState = 102;
			break;
		case 102:
			PC = DL << 8 | SB;
			AB = ++PC;
			cpuState = 46;
			checkIRQr();
			break;
		case 103:
			AB = AB & 0xff00 | AB + 1 & 0xff;
			cpuState = 40;
			checkIRQr();
			break;
		case 104:
			AB = AB & 0xff00 | AB + 1 & 0xff;
			cpuState = 105;
			checkIRQr();
			break;
		case 105:
			byteFlag(DL);
			fetch();
			break;
		case 106:
			PC = DL << 8 | SB;
			fetch();
			break;
		case 107:
			fetchInstruction();
			break;
		case 108:
			++PC;
		case 111:
			SB += index;
			// Only the low 8 bits of SB go on the bus here; the mode states 132/133 add the page
			// carry from SB bit 8.
			AB = DL << 8 | SB & 0xff;
			cpuState = opcode.mode;
			RDYState = RDY;
			break;
		case 109:
			++PC;
		case 112:
			SB += index;
			AB = DL << 8 | SB & 0xff;
			// SB above 255 means indexing crossed a page, so state 131 adds 0x100 in an extra
			// cycle.
			if (SB > 255) {
				cpuState = 131;
				break;
			}
			cpuState = opcode.instruction;
			checkIRQr();
			break;
		case 110:
			SB = DL;
			// The pointer's high byte is read from the next zero-page address, wrapping 0xff to
			// 0x00.
			AB++;
			AB &= 0xff;
			cpuState = opcode.readInstruction ? 112 : 111;
			index = Y;
			break;
		case 113:
			// branch taken, extra cycle on page crossing
			PC += (byte) SB;
			// AB still holds the unbranched PC; a target on the same page fetches at once,
			// otherwise state 46 spends one more cycle.
			if (((PC ^ AB) & 0xff00) == 0) {
				fetch();
				break;
			}
			cpuState = 46;
			checkIRQr();
			break;
		case 114:
			++PC;
			AB = DL << 8 | SB;
			cpuState = 115;
			break;
		case 115:
			SB = DL;
			// Page-wrapped pointer read: a pointer at 0x10ff takes its high byte from 0x1000.
			AB = AB & 0xff00 | AB + 1 & 0xff;
			cpuState = 106;
			checkIRQr();
			break;
		case 116:
			// read-modify-write dummy write
			cpuState = 117;
			// The write stays enabled into 117, so the unmodified value is written first and
			// rmwInstruction's result is written on the next cycle.
			RW = false;
			break;
		case 117:
			rmwInstruction();
			break;
		case 118:
			// interrupt sequence start
			cpuState = 119;
			// Bit 4 is cleared so the P pushed in 121 has it clear; 121 sets it again afterwards.
			P &= ~0x10;
			irqTrigger.run();
			break;
		case 120:
			DL = PC & 0xff;
			pushStack();
			cpuState = 121;
			break;
		case 121:
			DL = P;
			pushStack();
			if (NMI.trigger) {
				NMI.trigger = false;
				irqVector &= 0xfffa;
			}
			cpuState = 95;
			P |= 0x10;
			break;
		case 122:
			pullStack();
			cpuState = 123;
			break;
		case 123:
			byteFlag(DL);
			pullStack();
			cpuState = 115;
			break;
		case 124:
			// Pointer address is zero page + X wrapped to 8 bits.
			AB = AB + X & 0xff;
			cpuState = 125;
			break;
		case 125:
			SB = DL;
			AB++;
			AB &= 0xff;
			cpuState = opcode.mode;
			break;
		case 128:
			AB = DL << 8 | SB;
			cpuState = opcode.instruction;
			checkIRQr();
			break;
		case 129:
			AB = DL << 8 | SB;
			cpuState = 116;
			break;
		case 130:
			AB = DL << 8 | SB;
			writeInstruction();
			break;
		case 131:
			AB += 256;
			cpuState = opcode.instruction;
			checkIRQr();
			break;
		case 132:
			AB += SB & 0x100;
			cpuState = 116;
			break;
		case 133:
			AB += SB & 0x100;
			writeInstruction();
			break;
		case 134:
			AB = DL;
			cpuState = opcode.instruction;
			checkIRQr();
			++PC;
			break;
		case 135:
			AB = DL;
			cpuState = 116;
			++PC;
			break;
		case 136:
			AB = DL;
			++PC;
			writeInstruction();
			break;
		case 137:
			// Zero-page indexing wraps, e.g. 0xf0 + 0x20 gives 0x10.
			AB = AB + index & 0xff;
			cpuState = opcode.instruction;
			checkIRQr();
			break;
		case 138:
			AB = AB + index & 0xff;
			cpuState = 116;
			break;
		case 139:
			AB = AB + index & 0xff;
			writeInstruction();
			break;
		default:
			break;
		}
		// Runs after every micro-step, so the AB, RW and DL set above define this cycle's bus
		// access.
		updateBus();
		if (updateIRQ) {
			updateIRQ = false;
			IRQ.update();
			NMI.update();
		}
		// fetch() sets -1, so cycle is 0 after the opcode-read cycle and counts the cycles since
		// then.
		cycle++;
	}

	protected void updateBus() {
		memory.AB = AB & mask;
		if (RW) {
			if (RDY) {
				read();
				// fetch 1
				if (updateFetchLo) {
					updateFetchLo = false;
					fetchState[3] = (byte) DL;
				}
				// fetch 2
				else if (updateFetchHi) {
					updateFetchHi = false;
					fetchState[4] = (byte) DL;
				}
			} else if (cpuState != 126) {
				// store previous state for halt cycle
				halt = cpuState;
				cpuState = 126;
			}
		} else
			write();
	}

	protected void read() {
		DL = memory.getDATA();
	}

	protected void write() {
		memory.DATA = DL;
		memory.setDATA();
	}

	public void setIRQTriggeredAction(Runnable irqTrigger) {
		this.irqTrigger = irqTrigger;
	}

	public void stop(int source) {
		RDY = false;
		stopMask |= source;
	}

	public void start(int source) {
		stopMask &= ~source;
		// Resumes only when no stop source remains; a core parked in 126 moves to the resume state
		// 127.
		if (stopMask == 0 && !RDY) {
			RDY = true;
			if (cpuState == 126) {
				cpuState = 127;
			}
		}
	}

	private void fetchInstruction() {
		opcode = Decode6502.OPCODES[DL];
		fetchState[2] = (byte) DL;
		AB = ++PC;
		// The addressingMode value is both the next state and a selector. 76 advances PC, and 76
		// to 78 check for interrupts before all of 76, 77, 78 and 89 jump straight to the
		// instruction state. 82 to 85 record the index register and keep the mode state.
		switch (cpuState = opcode.addressingMode) {
			case 76:
				PC++;
			case 77:
			case 78:
				checkIRQr();
			case 89:
				cpuState = opcode.instruction;
				break;
			case 80:
				cpuState = opcode.mode;
				break;
			case 82:
			case 84:
				// indexed by X
				index = X;
				break;
			case 83:
			case 85:
				// indexed by Y
				index = Y;
				break;
			default:
				break;
		}
		// The read at the new AB, the byte after the opcode, goes into fetchState[3].
		updateFetchLo = true;
	}

	// unstable stores AND the value with the high address byte + 1
	private void writeInstruction() {
		// Interrupts are checked on the final cycle, before the write that this cycle drives.
		checkIRQ();
		cpuState = 46;
		RW = false;
		// prepare DL output
		switch (opcode.instruction) {
			case 8:
				// SAX
				DL = AC & X;
				return;
			case 63:
				// SHA
				DL = AC & X;
				break;
			case 64:
				// TAS
				DL = SP = AC & X;
				break;
			case 65:
				// SHX
				DL = X;
				break;
			case 66:
				// SHY
				DL = Y;
				break;
			case 67:
				// STA
				DL = AC;
				return;
			case 68:
				// STX
				DL = X;
				return;
			case 69:
				// STY
				DL = Y;
				return;
			default:
				break;
		}

		// on page crossing the high address byte is replaced by the stored value
		int AD = AB >> 8;
		if (SB <= 255)
			AD++;
		else
			AB &= DL << 8 | 0xff;
		if (RDYState)
			DL &= AD;
	}

	// read-modify-write instructions
	private void rmwInstruction() {
		// Each case leaves the result in DL. RW is still false from 116, so this cycle writes it
		// and state 46 then fetches.
		switch (opcode.instruction) {
			case 7:
				// SLO
				DL <<= 1;
				P &= ~1;
				P |= DL >> 8;
				DL &= 0xff;
				setNZ(AC |= DL);
				break;
			case 6:
				// ASL
				setNZC(DL > 127, DL = DL << 1 & 0xff);
				break;
			case 54:
				// ROR
				DL |= (P & 1) << 8;
			case 44:
				// LSR
				setNZC((DL & 1) == 1, DL >>= 1);
				break;
			case 35:
				// ISC
				++DL;
				DL &= 0xff;
				sbc.execute(1 & ~P);
				break;
			case 52:
				// RLA
				DL <<= 1;
				DL |= P & 1;
				P &= ~1;
				P |= DL >> 8;
				DL &= 0xff;
				setNZ(AC &= DL);
				break;
			case 53:
				// ROL
				DL <<= 1;
				DL |= (P & 1);
				setNZC(DL > 255, DL &= 0xff);
				break;
			case 55:
				// RRA
				DL |= (P & 1) << 8;
				// The bit rotated out becomes ADC's carry in.
				int c2 = DL & 1;
				DL >>= 1;
				adc.execute(c2);
				break;
			case 26:
				// DCP
				--DL;
				DL &= 0xff;
				compare(AC);
				break;
			case 27:
				// DEC
				setNZ(DL = --DL & 0xff);
				break;
			case 32:
				// INC
				setNZ(DL = ++DL & 0xff);
				break;
			case 43:
				// SRE
				boolean c = (DL & 1) == 1;
				DL >>= 1;
				setNZC(c, AC ^= DL);
				break;
			default:
				break;
		}
		checkIRQ();
		cpuState = 46;
	}

	void byteFlag(int v) {
		// restore P from the stack (PLP, RTI)
		P &= 0b00110000;
		P |= v;
		IRQ.allowTrigger = (v & 4) == 0;
		IRQ.trigger = IRQ.allowTrigger && IRQ.flags != 0;
	}

	private void checkIRQ() {
		if (IRQ.trigger || NMI.trigger)
			fetchType = 118;
	}

	private void checkIRQr() {
		checkIRQ();
		// A check made while RDY is low is marked so that state 127 repeats it on resume.
		irqChecked = !RDY;
	}

	private void branch(boolean set) {
		++PC;
		if (set) {
			SB = DL;
			AB = PC;
			cpuState = 113;
		} else
			fetch();
	}

	private void compare(int reg) {
		P &= ~0b10000011;
		// nz is indexed by the 8-bit difference, and carry is an unsigned reg >= DL. AC=0x10 and
		// DL=0x20 give 0xf0: N set, C clear.
		P |= Decode6502.nz[reg - DL & 0xff];
		if (reg >= DL)
			P |= 1;
	}

	private void setNZ(int v) {
		P &= ~0b10000010;
		P |= Decode6502.nz[v];
	}

	private void setNZC(boolean v1, int v2) {
		P &= ~0b10000011;
		P |= Decode6502.nz[v2];
		if (v1)
			P |= 1;
	}

	private void pullStack() {
		AB = 0x100 | SP++;
		SP &= 0xff;
	}

	private void pushStack() {
		AB = 0x100 | SP--;
		SP &= 0xff;
	}

	private void push() {
		pushStack();
		checkIRQ();
		cpuState = 46;
		RW = false;
	}

	private void fetch() {
		currentPC = AB = PC;
		cpuState = fetchType;
		if (memory.getBreakpoint(AB)) {
			breakpoint();
		}
		cycle = -1;
	}

	/**
	 * adc adds with nibble limit 9; sbc subtracts with m=0; arr reuses the adder with its own
	 * shift, low-nibble and flag steps.
	 */
	private final ALU adc = new ALU(0x9, 1, -1);
	private final ALU sbc = new ALU(0xf, -1, 0);
	private final ALU arr = new ALU(0x5, 1, -1) {
		@Override
		protected void setSB() {
			AC >>= 1;
			if (AC == 0)
				P |= 2;
			SB = AC;
		}

		@Override
		protected void fixlo() {
			SB = SB & 0xf0 | SB + c0 & 0xf;
		}

		@Override
		protected void setVC() {
			P |= ((AC ^ SB >> 1) & 0b00100000) << 1;
			if ((SB & 0b01000000) == 0b01000000) {
				P |= 1;
			}
			// BCD
			if ((P & 0b00001000) == 0b00001000)
				Dhi(hb);
		}
	};

	class ALU {
		/**
		 * For s=1 the constants are 6, 16 and 0x60; for s=-1 they are -6, -16 and -0x60.
		 */
		final int base, s, m, c0, c1, c2;
		int lb, hb;

		/**
		 * @param base -- nibble value above which the decimal correction applies
		 * @param s    -- 1 to add, -1 to subtract
		 * @param m    -- -1 for addition, 0 for subtraction
		 */
		ALU(int base, int s, int m) {
			this.base = base;
			this.s = s;
			this.m = m;

			// decimal adjustment of the low nibble
			c0 = 6 * s;
			// carry into the high nibble
			c1 = 16 * s;
			// decimal adjustment of the high nibble
			c2 = c0 << 4;
		}

		void execute(int c) {
			P &= ~0b11000011;
			// Decimal ADC of 0x09 + 0x01: lb=10 and hb=0, so SB=10. Since 10 > 9, fixlo makes SB =
			// 16 | (16 & 0xf) = 0x10.
			lb = (AC & 0xf) + ((DL & 0xf) + c) * s;
			hb = (AC & 0xf0) + (DL & 0xf0) * s;
			setSB();

			// decimal mode: adjust the low nibble
			if ((P & 0b00001000) == 0b00001000 && (lb & 0x1f) > base)
				fixlo();
			P |= SB & 0b10000000;
			setVC();
			AC = SB & 0xff;
		}

		void setSB() {
			SB = hb + lb;
			if ((SB & 0xff) == 0)
				P |= 2;
		}

		void fixlo() {
			SB = hb + c1 | SB + c0 & 0xf;
		}

		void Dhi(int value) {
			// Corrects the high nibble by c2 once it passes base, and for addition also sets
			// carry.
			if ((value & 0x1f0) > base << 4) {
				SB += c2;
				if (s == 1)
					P |= 1;
			}
		}

		void setVC() {
			// overflow when the result sign differs from both operand signs
			P |= ((AC ^ SB) & (AC ^ DL ^ m) & 0b10000000) >> 1;
			// For addition carry means SB >= 0x100; for subtraction 0x100 & 0 is 0, so carry means
			// the result did not go negative.
			if (SB >= (0x100 & m)) {
				P |= 1;
			}
			if ((P & 0b00001000) == 0b00001000)
				Dhi(SB);
		}
	}

	@Override
	public void defaultState() {
		SP = 0;
		irqVector = 0xfffc;
		cpuState = 94;
		IRQ.reset();
		NMI.reset();
		stopMask = 0;
		RDY = true;
		RW = true;
	}

	@Override
	public int updateElement(String id, int value) {
		return state.updateElement(id, value);
	}

	@Override
	public String getStateLabels() {
		return "  PC  AC XR YR SP  NV-BDIZC  ";
	}

	@Override
	public String getStateValues() {
		return " " + DebugUtils.hex(4, PC & 0xffff) + " " + DebugUtils.hex(2, AC) + " " + DebugUtils.hex(2, X) + " "
				+ DebugUtils.hex(2, Y) + " " + DebugUtils.hex(2, SP) + "  " + DebugUtils.bool(8, P, 0) + "  ";
	}

	@Override
	public CaptureState captureStateValues() {
		byte[] state = createState();
		return new Debug6502(memory.masterClock.tick, state, isFetchCycle());
	}

	@Override
	public byte[] createState() {
		// The layout is PC lo/hi, three bytes peeked at PC, AB lo/hi, DL, AC, X, Y, SP, P and
		// cycle. On a fetch cycle it becomes fetchState, so bytes 2 to 4 are then replaced by the
		// bytes actually read.
		byte[] state = new byte[14];
		state[0] = (byte) PC;
		state[1] = (byte) (PC >> 8);
		state[2] = (byte) memory.peek(PC);
		state[3] = (byte) memory.peek((PC + 1) & 0xffff);
		state[4] = (byte) memory.peek((PC + 2) & 0xffff);
		state[5] = (byte) AB;
		state[6] = (byte) (AB >> 8);
		state[7] = (byte) DL;
		state[8] = (byte) AC;
		state[9] = (byte) X;
		state[10] = (byte) Y;
		state[11] = (byte) SP;
		state[12] = (byte) P;
		state[13] = (byte) cycle;
		if (isFetchCycle())
			fetchState = state;
		return state;
	}

	@Override
	public void disableFetchState() {
		fetchState = dummyFetchState;
	}

	@Override
	public String printRegisterValues() {
		return state.printValues(0);
	}

	/**
	 * @return address following the JSR being executed, or -1
	 */
	@Override
	public int next() {
		// State 37 is JSR's second cycle, where AB is the JSR address + 1, so JSR at 0x1000 yields
		// 0x1003.
		return cpuState==37?AB+2&0xffff:-1;
	}

	@Override
	public void setPC(int PC) {
		// State 46 restores read mode and fetches at the new PC on the next cycle.
		cpuState = 46;
		this.PC = PC;
	}

	@Override
	public void enable() {
		IRQ.allowTrigger = (P & 4) == 0;
		IRQ.update();
		NMI.update();
	}

	@Override
	public boolean isFetchCycle() {
		return cpuState == 107 || cpuState == 88;
	}
}
