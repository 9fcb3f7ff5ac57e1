package mos.cpu;

import pcb.PLA;

/*
 *	The MOS 6502 with the full 16-bit address range.
 */
public class MOS6502 extends Core6502 {
	/*
	 *	Class constructor
	 */
	public MOS6502(final PLA pla) {
		// 0xffff is the address mask: all 16 address lines.
		super(pla, 0xffff);
	}
	
	public String get_name() {
		return "MOS-6502";
	}
	
	public void setV_flag(final boolean value) {
		if (value)
			P |= 0x40;
		else
			P &= ~0x40;
	}

}
