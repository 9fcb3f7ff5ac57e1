/*
 * Hands out 16 KB int blocks keyed by type ORed with block number. A block is created on its first
 * request and the same array is returned afterwards. C64BASE and C128BLOCK0 share the value 0x10,
 * so they share keys.
 */
package model.commodore64;

import java.util.HashMap;
import java.util.Map;

public class MemoryBlockManager {
	public static final int C64BASE = 0x10;
	public static final int C128BLOCK0 = 0x10;
	public static final int C128BLOCK1 = 0x20;
	public static final int C128BLOCK2 = 0x30;
	public static final int C128BLOCK3 = 0x40;

	private Map<Integer, int[]> memoryBlock;

	public MemoryBlockManager() {
		memoryBlock = new HashMap<>();
	}

	public int[] getMemoryBlock(final int type, final int blockNumber) {
		// Keys combine by OR, so type 0x20 with block 3 gives key 0x23.
		final int id = type | blockNumber;
		if (memoryBlock.containsKey(id))
			return memoryBlock.get(id);
		final int[] block = new int[1 << 14];
		memoryBlock.put(id, block);
		return block;
	}
}
