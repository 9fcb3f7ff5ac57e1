/*
 * Models the command interface of a larger flash chip with 64 banks; step follows the same unlock
 * sequence as the smaller chip, but with unlock offsets 0x555 and 0x2aa. A sector erase clears
 * eight banks, and ID mode reports device 0xa4. The three-argument constructor does the work of
 * initialise at once, and getCartridgeBank must run before read or programming, since it sets rom
 * and currentBank.
 */
package model.commodore64.cartridge;

class Am29F040 {
	private final boolean hi;
	final boolean notErased[] = new boolean[64];
	private int[] rom;

	private int readMode = 0;
	private int step;
	private final int mask5555, mask2aaa;


	public Am29F040(int mask, boolean hi) {

		this.mask5555 = mask | 0x555;
		this.mask2aaa = mask | 0x2aa;
		this.hi = hi;

	}

	public Am29F040(int mask, boolean hi, CartridgeImage image) {

		this.mask5555 = mask | 0x555;
		this.mask2aaa = mask | 0x2aa;
		this.hi = hi;

		this.image = image;

		// notErased marks which banks the image already holds.
		for (int i = 0; i < 64; i++)
			notErased[i] = image.bankExists(i, hi);

	}


	private CartridgeImage image;

	void initialise(CartridgeImage image) {
		this.image = image;

		for (int i = 0; i < 64; i++)
			notErased[i] = image.bankExists(i, hi);

	}

	void execute(int AB, int DATA) {

		switch (step) {
		case 0:
			// 0xf0 leaves ID mode at any address.
			if (DATA == 0xf0) {
				readMode = 0;
				break;
			}

			if (AB == mask5555 & DATA == 0xaa) {
				step++;
				break;
			}

			readMode = 0;
			break;
		case 1:
		case 4:
			if (AB == mask2aaa & DATA == 0x55) {
				step++;
				break;
			}

			step = 0;
			readMode = 0;
			break;
		case 2:
			if (AB == mask5555) {

				switch (DATA) {
				case 0xa0:
					step = 8;
					break;
				case 0x90:
					readMode = 2;
					step = 0;
					break;
				case 0x80:
					step++;
					break;
				case 0xf0:
					step = 0;
					readMode = 0;
					break;

				default:
					step = 0;
					readMode = 0;
				}
			}
			break;
		case 3:
			if (AB == mask5555 & DATA == 0xaa) {
				step++;
				break;
			}

			step = 0;
			readMode = 0;
			break;

		case 5:
			if (AB == mask5555 & DATA == 0x10) {
				System.out.println("Chip Erase Not implemented");
				break;
			}

			if (DATA == 0x30) {
				// A sector is eight banks, e.g. bank 13 erases banks 8-15.
				int start = currentBank & ~7;
				int end = start + 8;

				for (int i = start; i < end; i++) {
					image.eraseBank(i, hi);
					notErased[i] = false;
				}

				step = 0;
				break;
			}

			step = 0;
			readMode = 0;
			break;

		case 8:
			// Programming writes into the array returned by the last getCartridgeBank, then falls
			// through to reset step.
			rom[AB & 0x1fff] = DATA;

			if (!notErased[currentBank])
				notErased[currentBank] = true;

		default:
			step = 0;
		}

	}

	/**
	 * In ID mode, AB & 0x9fff below 0x8003 gives 1, 0xa4 or 0 by offset; offset 3 and other
	 * addresses read rom.
	 */
	int read(int AB) {
		if (readMode == 2 & (AB & 0x9fff) < 0x8003)

			switch (AB & 3) {
			case 0:
				return 1;
			case 1:
				return 0xa4;
			case 2:
				return 0;
			}

		return rom[AB & 0x1fff];
	}

	private int currentBank;



	public int[] getCartridgeBank(int bank) {
		currentBank=bank;
		return rom = image.getUniqueCartridgeBank(bank, hi);
	}

}
