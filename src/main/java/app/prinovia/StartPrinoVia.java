package app.prinovia;

import app.prinovia.config.SIDConfig;

import config.ConfigConstants;
import config.ConfigManager;

import files.FileFormat;
import files.FileLoader;

import gameloop.GameLoopController;

import input.CBMKeyboard;
import input.CustomJoystick;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import model.MicroComputer;
import model.commodore64.cartridge.CartridgeImage;

import pcb.ComputerPLA;
import pcb.PLA;

import ui.Components;
import ui.video.VDU;

/**
 * The vsid machine: a SIDPLA playing PSID tunes with no KERNAL. An Ultimax cartridge resets the
 * CPU straight into a loop at the idle address; there the tune's data goes to its load address
 * and a player routine to a free page, the cartridge is switched out and the player runs: it
 * calls init with the song number, then play on each raster or CIA 1 timer interrupt.
 */
public class StartPrinoVia extends MicroComputer {
	/**
	 * The idle address SIDPLA takes from a plain cartridge (C64Cartridge.idleAddress).
	 */
	private static final int IDLE = 0xe5d4;
	private final SIDPLA sidpla;
	private final SIDConfig sidConfig;
	private final CartridgeImage cartridge = new CartridgeImage();
	/**
	 * Set by playSong; the loop thread then hooks the install onto the idle address.
	 */
	private volatile boolean tunePending;
	/**
	 * Song playing, from 1; 0 until a tune is loaded.
	 */
	public int song;
	/**
	 * Shown in the title: the tune playing, or why the last file was refused.
	 */
	public String message = "";

	/**
	 * Files that are not PSID or RSID are refused before PSID reads their header; a tune that
	 * loads starts its start song.
	 */
	public final PSID psid = new PSID() {
		@Override
		public void prepareFileBuffer(byte[] buffer) {
			// The header words are big-endian: the data offset at 6 and the song count at 14.
			// Buffers shorter than $76 get 0 for both and are refused.
			int offset = buffer.length < 0x76 ? 0 : (buffer[6] & 0xff) << 8 | buffer[7] & 0xff;
			int songs = buffer.length < 0x76 ? 0 : (buffer[14] & 0xff) << 8 | buffer[15] & 0xff;
			String magic = new String(buffer, 0, Math.min(4, buffer.length), StandardCharsets.ISO_8859_1);
			// A refused file never reaches PSID, so the tune loaded before stays as it was.
			if (!(magic.equals("PSID") || magic.equals("RSID")) || offset < 0x76 || buffer.length <= offset + 2 || songs == 0) {
				message = "Not a PSID file";
				System.out.println(message);
				return;
			}
			super.prepareFileBuffer(buffer);
		}

		@Override
		protected void actionOnLoad() {
			playSong(startSong);
		}
	};
	public final FileLoader sidLoader = new FileLoader(new FileFormat[] { psid }, "SID", PSID.root_directory);

	public StartPrinoVia() {
		super(ConfigConstants.PRINOVIA);
		sidpla = (SIDPLA) pla;
		sidConfig = (SIDConfig) ConfigManager.getConfig(hostId);
		sidConfig.reset(true);
		// The cartridge image is built once and loaded again for every song.
		cartridge.populate(ultimaxCartridge());
		// Same keyboard buffer as the C64, so SIDConfig can type RUN after a PRG load.
		sidpla.keyboard = new CBMKeyboard(sidpla, new CustomJoystick[0]) {
			@Override
			protected int kbBufferSize() {
				return 0xc6;
			}

			@Override
			protected int kbBufferLocation() {
				return 0x0277;
			}

			@Override
			protected int kbBufferMaxSize() {
				return 0x289;
			}

			@Override
			protected void alt() {
				sidpla.altKey();
			}

			@Override
			protected void restore() {
				// The RESTORE key gives an NMI.
				sidpla.mos6510.NMI.trigger();
			}
		};
		fileMenu.add(sidLoader.getAction(1));
		fileMenu.add(suspend);
	}

	/**
	 * .sid files on the command line are loaded here, the other arguments go to SIDConfig.
	 */
	@Override
	public void startUp(final String[] args) {
		final List<String> options = new ArrayList<>();
		for (String arg : args) {
			// The extension test ignores case.
			if (arg.toLowerCase().endsWith(".sid")) {
				File file = getFile(arg);
				if (file != null)
					psid.prepareFileBuffer(file);
				else
					message = arg + " not found";
			} else
				options.add(arg);
		}
		super.startUp(options.toArray(new String[0]));
	}

	/**
	 * Restarts the machine on a song of the loaded tune; songs the tune does not have are
	 * ignored.
	 */
	public void playSong(int song) {
		// Songs run from 1 to the tune's count.
		if (song < 1 || song > psid.songs)
			return;
		this.song = song;
		message = psid.name + " - " + psid.author + " (" + song + "/" + psid.songs + ")";
		// Loading the cartridge resets the machine; the flag is set after it, and
		// refreshMachineState picks it up on the loop thread.
		sidConfig.loadCartridge(cartridge);
		tunePending = true;
	}

	/**
	 * Runs at the idle address after the reset: puts the tune and the player in RAM, switches
	 * the cartridge out and starts the player.
	 */
	private void install() {
		final byte[] data = psid.data;
		// The header's load address is big-endian at 8; 0 means the data starts with it
		// little-endian, so data 00 10 loads at $1000 with 2 bytes skipped.
		int load = (psid.dataBuffer[8] & 0xff) << 8 | psid.dataBuffer[9] & 0xff;
		int skip = 0;
		if (load == 0) {
			// The load address heads the data.
			load = data[0] & 0xff | (data[1] & 0xff) << 8;
			skip = 2;
		}
		for (int i = skip; i < data.length; i++)
			sidpla.updateRAM((load + i - skip) & 0xffff, data[i] & 0xff);
		// The length is that of the tune in RAM, without the two address bytes.
		final int base = freePage(load, data.length - skip) << 8;
		final int[] player = player(base, load);
		for (int i = 0; i < player.length; i++)
			sidpla.updateRAM(base + i, player[i]);
		// NMI to the RTI, reset to the player, IRQ to its interrupt routine.
		final int[] vectors = { base + player.length - 1, base, base + 62 };
		for (int v = 0; v < 3; v++) {
			// Each vector is little-endian: NMI at $FFFA, reset at $FFFC, IRQ at $FFFE.
			sidpla.updateRAM(0xfffa + 2 * v, vectors[v] & 0xff);
			sidpla.updateRAM(0xfffb + 2 * v, vectors[v] >> 8);
		}
		// The cartridge leaves and the memory map changes before the jump, so the CPU runs the RAM
		// just written and not the cartridge ROM.
		sidpla.cartridgePort.eject();
		sidpla.setULTIMAX(false);
		sidpla.mos6510.changeMemConfig();
		sidpla.mos6510.setPC(base);
	}

	/**
	 * First page from $0400 that the tune leaves free and that is RAM under the reset memory map.
	 */
	private static int freePage(int start, int length) {
		// Pages $04-$CF, skipping $A0-$BF. A page is free when it ends at or before the tune or
		// starts at or after its end: a tune at $0400 of $200 bytes gives page 6.
		for (int page = 4; page < 0xd0; page++) {
			if ((page < 0xa0 || page >= 0xc0) && ((page + 1) << 8 <= start || page << 8 >= start + length))
				return page;
		}
		// Page 2 when no page is free.
		return 2;
	}

	/**
	 * The player at base: all RAM plus I/O, CIA 1 timer A at $4025 (60 Hz), the interrupt from
	 * raster line $80 (VBI) or that timer as the song's speed bit says, init with the song number
	 * in A, then an idle loop. The interrupt routine at base + 62 acknowledges both sources and
	 * calls play, when the tune has one.
	 */
	private int[] player(int base, int load) {
		final int init = psid.initAddress != 0 ? psid.initAddress : load;
		final int play = psid.playAddress;
		// Bit n-1 of speed picks the CIA timer for song n; songs above 32 all use bit 31. Song 3
		// reads bit 2.
		final boolean cia = (psid.speed >> Math.min(song - 1, 31) & 1) == 1;
		final int idle = base + 59;
		return new int[] {
				0x78, 0xd8, 0xa2, 0xff, 0x9a,                   // SEI CLD LDX #$FF TXS
				0xa9, 0x2f, 0x85, 0x00, 0xa9, 0x35, 0x85, 0x01, // $00 = $2F, $01 = $35
				0xa9, 0x7f, 0x8d, 0x0d, 0xdc,                   // CIA 1 interrupts off
				0xa9, 0x25, 0x8d, 0x04, 0xdc, 0xa9, 0x40, 0x8d, 0x05, 0xdc,
				0xa9, 0x11, 0x8d, 0x0e, 0xdc,                   // timer A from $4025, continuous
				0xa9, cia ? 0x81 : 0x7f, 0x8d, 0x0d, 0xdc,
				0xa9, 0x1b, 0x8d, 0x11, 0xd0, 0xa9, 0x80, 0x8d, 0x12, 0xd0,
				0xa9, cia ? 0 : 1, 0x8d, 0x1a, 0xd0,            // raster interrupt for VBI
				0xa9, song - 1, 0x20, init & 0xff, init >> 8,   // LDA #song-1 JSR init
				0x58, 0x4c, idle & 0xff, idle >> 8,             // CLI, idle: JMP idle
				0x48, 0x8a, 0x48, 0x98, 0x48,                   // interrupt: save A X Y
				0xad, 0x0d, 0xdc, 0xa9, 0xff, 0x8d, 0x19, 0xd0, // acknowledge CIA 1 and VIC-II
				play != 0 ? 0x20 : 0x2c, play & 0xff, play >> 8,// JSR play (BIT when none)
				0x68, 0xa8, 0x68, 0xaa, 0x68, 0x40              // restore Y X A, RTI
		};
	}

	/**
	 * An 8K Ultimax cartridge (EXROM high, GAME low) whose ROM at $E000 loops at IDLE, with the
	 * NMI, reset and IRQ vectors all pointing there.
	 */
	private static byte[] ultimaxCartridge() {
		// $40 bytes of file header and $10 of CHIP packet header come before the 8K of ROM.
		final byte[] crt = new byte[0x50 + 0x2000];
		System.arraycopy("C64 CARTRIDGE   ".getBytes(StandardCharsets.US_ASCII), 0, crt, 0, 16);
		crt[0x13] = 0x40; // header length
		crt[0x14] = 1; // version 1.0, type 0
		crt[0x18] = 1; // EXROM
		System.arraycopy("CHIP".getBytes(StandardCharsets.US_ASCII), 0, crt, 0x40, 4);
		crt[0x46] = 0x20; // packet length $2010
		crt[0x47] = 0x10;
		crt[0x4c] = (byte) 0xe0; // bank 0 at $E000, $2000 bytes
		crt[0x4e] = 0x20;
		// The ROM covers $E000-$FFFF, so an address's offset in it is its low 13 bits: $E5D4 is at
		// file offset $50 + $05D4.
		final int idle = 0x50 + (IDLE & 0x1fff);
		crt[idle] = 0x4c; // JMP IDLE
		// The operand of the JMP and the three vectors at $FFFA-$FFFF all get IDLE, low byte
		// first.
		for (int address : new int[] { idle + 1, 0x50 + 0x1ffa, 0x50 + 0x1ffc, 0x50 + 0x1ffe }) {
			crt[address] = (byte) IDLE;
			crt[address + 1] = (byte) (IDLE >> 8);
		}
		return crt;
	}

	@Override
	protected String extraStatus() {
		return " " + message;
	}

	@Override
	protected void startGPU() {
		frame.setIconImage(getImage("assets/images/c64.png"));
		final VDU vdu = Components.getVDU("primary");
		vdu.connectInput(sidpla.keyboard);
		sidpla.vicii.connectVDU(vdu);
		sidpla.vicii.start();
		vdu.setMode(false);
		GameLoopController.scheduler.connectAudio(sidpla.sidController.audioplugin);
		vdu.startRenderer(true);
	}

	@Override
	public byte[] requestDebugScreenshot() {
		return Components.getVDU("primary").requestScreenshot(400, 300);
	}

	@Override
	protected String[] getTests() {
		return new String[0];
	}

	@Override
	public void refreshMachineState() {
		sidConfig.applyAction(sidpla);
		if (tunePending) {
			// The flag is cleared before scheduling, so each playSong installs the tune once.
			tunePending = false;
			sidpla.mos6510.execute_at_idle(this::install, true);
		}
	}

	@Override
	public PLA getPLA(final String type) {
		// Only the "c:" type gives the machine's PLA; any other gives null.
		return type.equals("c:") ? sidpla : null;
	}

	@Override
	protected ComputerPLA createPLA() {
		return new SIDPLA(hostId);
	}
}
