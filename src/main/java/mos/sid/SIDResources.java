/*
 * Package-wide constants naming the two chip model ids, with per-model values for floating output
 * and shift register reset.
 */
package mos.sid;

public class SIDResources {
	static final int MOS6581 = 0;
	static final int MOS8580 = 1;

	static final int FLOATING_OUTPUT_TTL_6581 = 200000;
	static final int FLOATING_OUTPUT_TTL_8580 = 5000000;

	static final int SHIFT_REGISTER_RESET_6581 = 0x8000;
	static final int SHIFT_REGISTER_RESET_8580 = 0x950000;

	static final int noise_masked_bits = 1329701;
}
