/*
 * Maps the MD5 digest of a ROM image, written as 32 lowercase hex digits, to its bank-switching
 * type, and declares the enum of every type the loader can build. The loader checks this table
 * before its size and content heuristics, so get_md5 must produce the same lowercase form for a
 * lookup to hit.
 */
package model.atari2600.cartridge;

import java.util.HashMap;
import java.util.Map;

public class AtariCartridgeInfo {
	/**
	 * Filled once by the static block below and read by the loader in the same package.
	 */
	static Map<String, TYPE> types = new HashMap<String, TYPE>();
	static {
		types.put("c7f13ef38f61ee2367ada94fdcc6d206", TYPE.BANKING1K);
		types.put("b311ab95e85bc0162308390728a7361d", TYPE.BANKING1K);
		types.put("c29f8db680990cb45ef7fef6ab57a2c2", TYPE.BANKING1K);
		types.put("085322bae40d904f53bdcc56df0593fc", TYPE.BANKING1K);
		types.put("5336f86f6b982cc925532f2e80aa1e17", TYPE.BANKING1K);
		types.put("517592e6e0c71731019c0cebc2ce044f", TYPE.BANKING1K);
		types.put("6dfad2dd2c7c16ac0fa257b6ce0be2f0", TYPE.BANKING1K);
		types.put("3347a6dd59049b15a38394aa2dafa585", TYPE.BANKING1K);
		types.put("27c6a2ca16ad7d814626ceea62fa8fb4", TYPE.BANKING1K);
		types.put("e24d7d879281ffec0641e9c3f52e505a", TYPE.BANKING1K);
		types.put("e51030251e440cffaab1ac63438b44ae", TYPE.BANKING1K);
		types.put("6339d28c9a7f92054e70029eb0375837", TYPE.BANKING1K);
		types.put("fa2be8125c3c60ab83e1c0fe56922fcb", TYPE.BANKING1K);
		types.put("3b76242691730b2dd22ec0ceab351bc6", TYPE.BANKING2K);
		types.put("0443cfa9872cdb49069186413275fa21", TYPE.BANKING2K);
		types.put("e7f005ddb6902c648de098511f6ae2e5", TYPE.COMPUMATE);
		types.put("b98cc2c6f7a0f05176f74f0f62c45488", TYPE.COMPUMATE);
	}

	/**
	 * TIGERVISION is chosen only from the .3f file extension, never from this table or the
	 * heuristics.
	 */
	public enum TYPE {
		RAW, BANKING1K, BANKING2K, BANKING4K, BANKING4KSC, TIGERVISION, DPC, DPCP, COMPUMATE, EF, UNKNOWN
	}
}
