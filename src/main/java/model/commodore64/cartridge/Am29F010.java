/*
 * Models the command interface of a flash chip that holds 16 banks of a cartridge image. Every
 * write goes to execute, where step follows the unlock sequence: 0xaa at mask5555, then 0x55 at
 * mask2aaa, then a command at mask5555. Command 0xa0 programs the next written byte, 0x90 turns on
 * ID reads, and 0x80 followed by a second unlock and 0x30 erases a sector. getCartridgeBank must
 * be called before read or a program write, since it sets rom and currentBank.
 */
package model.commodore64.cartridge;

class Am29F010 {
	private final boolean hi;
	final boolean notErased[] = new boolean[16];
	private int[] rom;

	private int readMode = 0;
	private int step;
	private final int mask5555, mask2aaa;


	public Am29F010(int mask, boolean hi) {

		// The unlock addresses combine the caller's mask with the chip's own offsets.
		this.mask5555 = mask | 0x1555;
		this.mask2aaa = mask | 0x0aaa;
		this.hi = hi;

	}

	private CartridgeImage image;

	void initialise(CartridgeImage image) {
		this.image = image;

		for (int i = 0; i < notErased.length; i++)
			notErased[i] = image.bankExists(i, hi);

	}

	void execute(int AB, int DATA) {

		switch (step) {
		case 0:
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
			// A write to any other address leaves step at 2, so the command can still arrive.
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
				// Chip erase only logs a message and leaves step at 5.
				System.out.println("Chip Erase Not implemented");
				break;
			}

			if (DATA == 0x30) {
				// Sector erase clears the two banks of the current 16 KB sector, e.g. bank 13
				// erases 12-13.
				int start = currentBank & ~1;
				int end = start + 2;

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
			// The byte lands in the current bank array, then falls through to default so step
			// returns to 0.
			rom[AB & 0x1fff] = DATA;

			if (!notErased[currentBank])
				notErased[currentBank] = true;

		default:
			step = 0;
		}

	}

	int read(int AB) {
		// In ID mode, addresses whose AB & 0x9fff is below 0x8003 return 1 at offset 0, 0x20 at
		// offset 1 and 0 at offset 2; every other address reads rom.
		if (readMode == 2 & (AB & 0x9fff) < 0x8003)

			switch (AB & 3) {
			case 0:
				return 1;
			case 1:
				return 0x20;
			case 2:
				return 0;
			}

		return rom[AB & 0x1fff];
	}

	private int currentBank;



	/**
	 * Records the bank that later programs and sector erases act on.
	 */
	public int[] getCartridgeBank(int bank) {
		currentBank=bank;
		return rom = image.getUniqueCartridgeBank(bank, hi);
	}

}
