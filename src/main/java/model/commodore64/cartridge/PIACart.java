/*
 * Emulates a cartridge with an MC6821 PIA whose port outputs remap the four 16K RAM blocks. Port A
 * sets the blocks at $0000 and $4000, and port B sets those at $8000 and $C000 plus VA16_17. Both
 * reset and eject restore the mapping 12, 13, 14, 15, with VA16_17 at 12. The constructor enables
 * a dump button that sets the PIADUMP action flag.
 */
package model.commodore64.cartridge;

import config.ConfigConstants;

import javax.swing.AbstractButton;

import model.commodore64.C64Core;
import model.commodore64.config.C64Config;

import mos.MC6821;

import pcb.IOBank;

public class PIACart extends RelocatableIO {

	private MC6821 mc6821 = new MC6821();

	PIACart(C64Core memory) {
		super(memory);
		AbstractButton piaButton = ((C64Config) memory.cartridgePort.config).cartridgeManager
				.getBankOwnerCartridgeActionButton("piadump");
		piaButton.addActionListener(e -> memory.cartridgePort.config
						.setActionFlagMask(ConfigConstants.PIADUMP));
		piaButton.setEnabled(true);
	}

	@Override
	protected String name() {
    return "pia";
	}

	@Override
	public void connect() {
		active = true;
		reset();
	}

	@Override
	public void eject() {
		memory.VA16_17 = 12;
		memory.setRAM0x0000(12);
		memory.setRAM0x4000(13);
		memory.setRAM0x8000(14);
		memory.setRAM0xc000(15);
		memory.updateGFXMemoryBlocks();
		active = false;
	}

	@Override
	public void reset() {
		super.reset();
		mc6821.reset();
		// If the ports read these values back, the nibbles give 12 and 13 for port A and 14 and 15
		// for port B, which is the same mapping that is set just below.
		mc6821.PA.device.value = 0b11011100;
		mc6821.PB.device.value = 0b11111110;
		memory.VA16_17 = 12;
		memory.setRAM0x0000(12);
		memory.setRAM0x4000(13);
		memory.setRAM0x8000(14);
		memory.setRAM0xc000(15);
		memory.updateGFXMemoryBlocks();
	}

	@Override
	protected IOBank getIO() {
		return new IOBank() {
			@Override
			public int getByte(int AB) {
				return AB >= 0x80 ? mc6821.getByte(AB) : memory.DATA;
			}

			@Override
			public void setByte(int AB, int DATA) {
				if (AB >= 0x80) {
					mc6821.setByte(AB, DATA);
					// The mapping is recomputed after every PIA write with AB of 0x80 or more, and
					// register index AB & 3 decides which port's output is read back.
					switch (AB & 0x03) {
					case 0x00:
					case 0x01:
						int banks = mc6821.PA.read();
						memory.setRAM0x0000(banks & 0x0f);
						memory.setRAM0x4000(banks >> 4);
						break;
					case 0x02:
					case 0x03:
						banks = mc6821.PB.read();
						memory.setRAM0x8000(banks & 0x0f);
						memory.setRAM0xc000(banks >> 4);
						// Bits 7 and 6 of port B become VA16_17; for example, 0b11111110 & 0xc0 =
						// 0xc0, and shifting right by 4 gives 12, the reset value.
						memory.VA16_17 = (banks & 0xc0) >> 4;
						memory.updateGFXMemoryBlocks();
						break;
					}
				}
			}

			@Override
			public int peek(int address) {
        return memory.DATA;
			}

			@Override
			public String dump(boolean brief) { return ""; }
		};
	}
}
