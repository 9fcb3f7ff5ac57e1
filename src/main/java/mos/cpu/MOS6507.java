package mos.cpu;

import pcb.PLA;

/*
 *	The MOS 6507, a 6502 with a 13-bit address range.
 */
public class MOS6507 extends Core6502 {
	/*
	 *	Class constructor
	 */
	public MOS6507(final PLA pla) {
		// 0x1fff restricts addresses to 13 bits, 8 KB.
		super(pla, 0x1fff);
	}
	
	public String get_name() {
		return "MOS-6507";
	}
	
}
