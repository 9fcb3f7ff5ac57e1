package model.commodore64.cartridge;

import model.commodore64.C64Core;

/*
 * Zaxxon
 * 
 * Reading ROML selects which bank is mapped as ROMH.
 */
public class Zaxxon extends SwitchableCartridge {
	
	/*
	 * Constructor. Pass a cartridge image to it.
	 */
	public Zaxxon(C64Core memory, CartridgeImage image) {
		super(memory, image);
	}
	
	
	/*
	 * Since CORE always call this method, we can manage
	 * the bank switching here.
	 * 
	 * Re-route ROMH pointer
	 */
	@Override
	public int readROML() {
		/*
		 * 8000 - 8FFF selects ROMH bank 0,
		 * 9000 - 9FFF selects ROMH bank 1
		 */
		romh = image.getCartridgeBank((memory.AB & 0x9000) == 0x8000 ? 0 : 1, true);
		return roml[memory.AB & 0x1FFF];
	}
	
	
	/*
	 * Default to mode 0 (16K ROM)
	 */
	@Override
	int defaultType() { return 0; };

}
