/*
 * Emulates a VIC-style video chip one cycle at a time, writing four pixels per cycle into the
 * inherited pixel buffer and clocking a VICSound after each cycle. executeCycle advances cycle and
 * raster counters and starts a fetch when cycle reaches the horizontal start. It then walks
 * drawState through matrix, character-generator and colour-RAM fetches that feed a one-character
 * pipeline. setByte decodes registers into screen origin, geometry, memory bases, oscillators and
 * colours, and getByte reports the raster live. switchModel sets cycles_per_line, lines_per_frame
 * and maxcols for PAL or NTSC.
 */
package mos.videochip.vic;

import gameloop.GameLoopController;

import pcb.GPU;
import pcb.PLA;

import ui.Components;
import ui.video.VideoSignal;

public class VIC extends GPU {
	private boolean invert = false;
	public final VICSound audio;
	private boolean borderON = true;
	private int cycle = 1;
	private boolean interlace_on;
	/**
	 * DATA is the latest character-generator byte, GDATA the byte being shifted out, and CDATAHIGH
	 * the colour-RAM entry fetched ahead for the next character.
	 */
	private int DATA = 0, GDATA = 0, CDATAHIGH = 0;
	private int char_height = 8, char_mask = 7;
	private int screenX = 0, screenY = 0, textcols = 34, rows = 0;
	private int CM = 0, VM = 0, VM_9, VM_13_10;
	private byte border, oldborder, background, oldbackground;
	private int memptr, ycounter, text_lines;
	private boolean fetch_idle = true;
	private int pending_text_cols, row_counter, buf_offset, VC, VCBASE, vbuf, addr, raster, maxcols;
	private boolean multicolor;

	DecodeVIC.STATE state = DecodeVIC.STATE.IDLE, drawState = DecodeVIC.STATE.IDLE;

	public DecodeVIC.MODEL requestedModel = DecodeVIC.MODEL.PAL, currentModel = null;

	final int register[] = new int[0x10];
	private int fetchStart;
	private final PLA memory;

	int[] colorram;

	/**
	 * COLOUR is the foreground of the character being drawn; the old* fields hold each colour from
	 * before the current four-pixel group, so a register write reaches the screen from the group's
	 * second pixel.
	 */
	private byte auxiliary, oldauxiliary, COLOUR = 0;

	public VIC(PLA memory, int[] colorram) {
		super(new String[]{"mike-pal", "mike-ntsc", "colodore_vic"});
		this.memory = memory;
		this.colorram = colorram;
		audio = new VICSound(memory.masterClock);
	}

	@Override
	protected VideoSignal getVideoSignal() {
		return Components.getVideo(0);
	}

	@Override
	public String get_name() {
		return "vic";
	}

	public void clockCycle() {
		executeCycle();
		if (GameLoopController.ENABLE_AUDIO) audio.audioplugin.clockCycle();
	}

	private void executeCycle() {
		// Display begins when half the raster equals register 1; zero text lines goes straight to
		// DONE, so no fetch starts this frame.
		if (state == DecodeVIC.STATE.IDLE && raster >> 1 == screenY)
			state = text_lines == 0 ? DecodeVIC.STATE.DONE : DecodeVIC.STATE.PENDING;

		// End of line: hsync is pulsed at the current pixel position and cycle restarts at 0.
		if (++cycle == cycles_per_line) {
			videoSignal.hSync.enable(true,pos);
			videoSignal.hSync.enable(false,pos);
			cycle = 0;

			if (state == DecodeVIC.STATE.DISPLAY) {
				ycounter++;
				ycounter &= 0x3f;

				// With screenX 0 the fetch starts here, before the later test of cycle against
				// screenX.
				if (fetch_idle && screenX == 0) {
					drawState = DecodeVIC.STATE.FETCH;
					fetchStart = 2;
					fetch_idle = false;
					textcols = pending_text_cols;
				}

				// At a character-row boundary, values below 24 reset ycounter to 0 and latch VC
				// into VCBASE; a count begun at 24 keeps running and wraps at 64.
				if ((ycounter & char_mask) == 0) {
					if (ycounter < 24) {
						ycounter = 0;
						VCBASE = VC;
					}

					if (screenX == 4 && textcols == 32)
						VCBASE += char_height;
					// Reaching text_lines rows ends the display for this frame.
					if (++row_counter == text_lines)
						state = DecodeVIC.STATE.DONE;
				}

				// Each displayed line restarts the matrix pointer at VCBASE, so all lines of one
				// row read the same cells.
				memptr = VC = VCBASE;
			}

			// At frame end all counters clear; when interlaced, XOR 1 alternates the frame length,
			// 263 then 262 then 263.
			if (++raster == lines_per_frame) {
				VCBASE = VC = memptr = ycounter = raster = row_counter = 0;
				state = DecodeVIC.STATE.IDLE;
				if (interlace_on)
					lines_per_frame ^= 1;
			}
		}

		// A fetch starts when cycle equals screenX while display is pending or active; the first
		// such line moves PENDING to DISPLAY.
		if (fetch_idle && cycle == screenX
				&& (state == DecodeVIC.STATE.DISPLAY || state == DecodeVIC.STATE.PENDING)) {
			drawState = DecodeVIC.STATE.FETCH;
			fetchStart = 2;
			fetch_idle = false;

			if (state == DecodeVIC.STATE.PENDING) {
				state = DecodeVIC.STATE.DISPLAY;
				if (screenX == 4 && textcols == (maxcols)) {
					VCBASE += char_height;
					ycounter = 24;
				}
			}

			textcols = pending_text_cols;
		}

		if (cycle == 1) {
			// Column count is latched at cycle 1 from register 2's low seven bits, capped at
			// maxcols (32 PAL, 31 NTSC).
			pending_text_cols = Math.min(register[2] & 0x7f, maxcols);
			if (raster == 1)
				paintScreen(false);
		} else if (cycle == 2 && raster == 0) {
			// Row count is taken only on raster 0, so a change to register 3 applies from the next
			// frame.
			text_lines = rows;
		} else if (cycle == 4) {
			// Border is switched back on at cycle 4 of every line; FETCHMATRIXINIT clears it, so
			// border shows until the first matrix fetch.
			borderON = true;
		}

		// FETCH lasts three cycles (fetchStart 2, 1, 0 with post-decrement), then three setup
		// states, then CHARGEN and FETCHMATRIX alternate once per character, eight pixels over two
		// cycles, and COMPLETING and ENDDRAW drain the pipeline.
		switch (drawState) {
			case IDLE:
				border4();
				break;
			case FETCH:
				border4();
				if (fetchStart-- == 0) drawState = DecodeVIC.STATE.FETCHSTART;
				break;
			case FETCHSTART:
				textcols = pending_text_cols;
				if (textcols > 0) {
					drawState = DecodeVIC.STATE.FETCHMATRIXINIT;
					buf_offset = 0;
				} else {
					drawState = DecodeVIC.STATE.IDLE;
					fetch_idle = true;
				}
				border4();
				break;
			case FETCHMATRIXINIT:
				borderON = false;
				// Matrix address is VM plus the row base plus the column; colour RAM is indexed by
				// its low 10 bits.
				addr = VM + memptr + buf_offset;
				vbuf = vic_cycle_do_fetch(addr);
				border4();
				CDATAHIGH = colorram[addr & 0x3ff];
				drawState = DecodeVIC.STATE.FETCHCHARGENSTART;
				break;
			case FETCHCHARGENSTART:
				// Character-generator address is CM + code*char_height + line within the
				// character; code 3, height 8, ycounter 5 gives CM+29.
				DATA = vic_cycle_do_fetch(CM + (vbuf * char_height + (ycounter & char_mask)));
				buf_offset++;
				VC++;
				// On a character's last line VCBASE follows VC, so the next row starts after this
				// row's cells.
				if (ycounter == char_mask) VCBASE = VC;
				border4();
				drawState = DecodeVIC.STATE.FETCHMATRIXSTART;
				break;
			case FETCHMATRIXSTART:
				// Once buf_offset reaches textcols, no further character is fetched and drawing
				// drains through COMPLETING.
				drawState = buf_offset >= textcols ? DecodeVIC.STATE.COMPLETING :DecodeVIC.STATE.CHARGEN;
				border4();
				updatepipe();
				break;
			case CHARGEN:
				DATA = vic_cycle_do_fetch(CM + (vbuf * char_height + (ycounter & char_mask)));
				buf_offset++;
				VC++;
				if (ycounter == char_mask) VCBASE = VC;
				pixel();
				// Shifting by 4 puts the low nibble in bits 7-4 for the next cycle's pixel() call.
				GDATA <<= 4;
				drawState = DecodeVIC.STATE.FETCHMATRIX;
				break;
			case FETCHMATRIX:
				drawState = buf_offset >= textcols ? DecodeVIC.STATE.COMPLETING : DecodeVIC.STATE.CHARGEN;
				pixel();
				updatepipe();
				break;
			case COMPLETING:
				pixel();
				GDATA <<= 4;
				drawState = DecodeVIC.STATE.ENDDRAW;
				break;
			case ENDDRAW:
				pixel();
				drawState = DecodeVIC.STATE.IDLE;
				fetch_idle = true;
				break;
			}
	}

	private void border4() {
		// Array indexes are evaluated left to right, so each pos++ selects the next entry and four
		// consecutive pixels get the border colour.
		pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = border;
		updatecolors();
	}

	private void pixel() {
		if (borderON)
			border4();
		else if (multicolor)
			mc();
		else
			hires();
	}

	private void hires() {
		// The first pixel uses oldbackground, so a background write shows from the second pixel.
		pixels[pos++] = (GDATA & 0x80) == 128 ? COLOUR : oldbackground;
		pixels[pos++] = (GDATA & 0x40) == 0x40 ? COLOUR : background;
		pixels[pos++] = (GDATA & 0x20) == 0x20 ? COLOUR : background;
		pixels[pos++] = (GDATA & 0x10) == 0x10 ? COLOUR : background;
		updatecolors();
	}

	private void mc() {
		// Each bit pair gives two pixels: 00 background, 01 border, 10 character colour, 11
		// auxiliary.
		switch (GDATA & 0xC0) {
			case 0x00:
				pixels[pos++] = oldbackground;
				pixels[pos++] = background;
				break;
			case 0x40:
				pixels[pos++] = oldborder;
				pixels[pos++] = border;
				break;
			case 0x80:
				pixels[pos++] = pixels[pos++] = COLOUR;
				break;
			default:
				pixels[pos++] = oldauxiliary;
				pixels[pos++] = auxiliary;
				break;
		}

		switch (GDATA & 0x30) {
			case 0x00:
				pixels[pos++] = pixels[pos++] = background;
				break;
			case 0x10:
				pixels[pos++] = pixels[pos++] = border;
				break;
			case 0x20:
				pixels[pos++] = pixels[pos++] = COLOUR;
				break;
			default:
				pixels[pos++] = pixels[pos++] = auxiliary;
				break;
		}
		updatecolors();
	}

	private void updatecolors() {
		oldauxiliary = auxiliary;
		oldborder = border;
		oldbackground = background;
	}

	/**
	 * Prefetches the next matrix byte and colour entry, and promotes the held entry: bits 0-2
	 * become COLOUR, bit 3 selects multicolor.
	 */
	private void updatepipe() {
		addr = VM + memptr + buf_offset;
		vbuf = vic_cycle_do_fetch(addr);
		COLOUR = (byte) (CDATAHIGH & 7);
		multicolor = (CDATAHIGH & 8) == 8;
		CDATAHIGH = colorram[addr & 0x3ff];
		GDATA = DATA;
		if (invert)
			if (!multicolor)
				GDATA = ~GDATA & 0xff;
	}

	private int vic_cycle_do_fetch(int addr) {
		// Bit 13 is inverted and moved to bit 15, low 13 bits kept: 0x1000 becomes 0x9000 and
		// 0x2400 becomes 0x0400.
		memory.AB = (~((addr & 0x2000) << 2) & 0x8000) | (addr & 0x1fff);
		return memory.getDATA();
	}

	@Override
	protected void switchModel() {
		if (requestedModel != currentModel) {
			currentModel = requestedModel;
			switch (requestedModel) {
				case PAL:
					sx = 44;
					displayWidth = 232;
					sy = 28;
					displayHeight = 284;
					cycles_per_line = 71;
					lines_per_frame = 312;
					maxcols = 32;
					interlace_on = false;
					break;
				case NTSC:
					sx = 28;
					displayWidth = 200;
					sy = 27;
					displayHeight = 234;
					cycles_per_line = 65;
					set_interlace();
					maxcols = 31;
					break;
			}
			// Counters restart only on a model change; the sizing and clock setup below run on
			// every call.
			pos = cycle = raster = 0;
		}
		screenComponent.setDefaultWidth(sx, displayWidth, cycles_per_line * 4);
		screenComponent.setDefaultHeight(sy, displayHeight, lines_per_frame);
		// Dot clock is four times the CPU clock because each cycle emits four pixels.
		videoSignal.setDotClock((requestedModel == DecodeVIC.MODEL.NTSC ? 1022727 : 1108405) * 4);
		memory.setClockSpeed(requestedModel == DecodeVIC.MODEL.NTSC ? 1022727 : 1108405);
	}

	@Override
	public void reset() {
		for (int l = 0; l < register.length; l++)
			setByte(l, 0);
		audio.reset();
	}

	@Override
	protected void prepareForDisplay() {
		videoSignal.allowDynamicResize = false;
		videoSignal.setDotClock((requestedModel == DecodeVIC.MODEL.NTSC ? 1022727 : 1108405) * 4);
	}

	public int getByte(int address) {
		switch (address & 0xF) {
			case 0x3:
				// On NTSC from cycle 28 the next raster is reported, with 262 wrapping to 0; bit 7
				// carries raster bit 0 and register 4 carries raster>>1, so raster 100 at cycle 30
				// reads as 50 with bit 7 set.
				return ((((cycle >= 28 && requestedModel == DecodeVIC.MODEL.NTSC) ? (raster == 262 ? 0 : raster + 1) : raster) & 1) << 7)
						| register[3] & 0x7f;
			case 0x4:
				return (((cycle >= 28 && requestedModel == DecodeVIC.MODEL.NTSC) ? (raster == 262 ? 0 : raster + 1) : raster) >> 1)
						& 0xff;
			case 0x6:
			case 0x7:
			case 0x8:
				return 0xff;
			case 0x9:
				return 0xff;
			default:
				return register[address & 0xf];
		}
	}

	public void setByte(int address, int data) {
		// A write equal to the stored value returns before any decoding or side effect.
		if (register[address & 0xf] == data)
			return;
		register[address & 0xf] = data;

		switch (address & 0xf) {
			case 0x0:
				screenX = data & 0x7f;
				// Interlace is recomputed only when bit 7 differs from the current setting.
				if (interlace_on ^ (data & 0x80) == 128)
					set_interlace();
				break;

			case 0x1:
				screenY = data;
				break;

			case 0x2:
				// VM takes bit 9 from register 2 bit 7 and bits 13-10 from register 5's high
				// nibble; 0x80 and 0xF0 give 0x3E00.
				VM_9 = (data & 0x80) << 2;
				VM = VM_13_10 | VM_9;
				break;

			case 0x3:
				// Bits 1-6 give the row count; bit 0 doubles character height from 8 to 16.
				rows = (data & 0x7e) >> 1;
				char_height = 8 << (data & 1);
				char_mask = char_height - 1;
				break;

			case 0x5:
				CM = (data & 0xf) << 10;
				VM_13_10 = (data & 0xf0) << 6;
				VM = VM_13_10 | VM_9;
				break;
			case 0xa:
				audio.osc[0].set(data);
				break;
			case 0xb:
				audio.osc[1].set(data);
				break;
			case 0xc:
				audio.osc[2].set(data);
				break;
			case 0xd:
				audio.osc[3].set(data);
				break;
			case 0xe:
				// High nibble sets the auxiliary colour and low nibble the volume.
				setAuxiliary((data & 0xf0) >> 4);
				audio.volume = data & 0xf;
				break;
			case 0xf:
				setBorderBackground(data);
				break;
		}
	}

	private void setAuxiliary(int value) {

		oldauxiliary = auxiliary;
		auxiliary =(byte) value;
	}

	private void setBorderBackground(int value) {
		oldborder = border;
		border = (byte) (value & 7);
		oldbackground = background;
		background = (byte) ((value & 0xf0) >> 4);
		// Bit 3 clear turns invert on; a change also XORs the shifting GDATA with 0x3f outside
		// multicolor.
		if (((value & 8) == 0) != invert) {
			invert = !invert;
			if (!multicolor)
				GDATA ^= 0x3f;
		}
	}

	private void set_interlace() {
		if (requestedModel == DecodeVIC.MODEL.NTSC) {
			interlace_on = (register[0] & 0x80) == 128;
			// Interlaced NTSC frames have 263 lines, otherwise 261; raster is clamped into the new
			// range.
			lines_per_frame = interlace_on ? 263 : 261;
			if (raster >= lines_per_frame)
				raster = lines_per_frame - 1;
		}
	}

	public void requestMode(DecodeVIC.MODEL requestedModel) {
		if (requestedModel != this.requestedModel) {
			this.requestedModel = requestedModel;
			switchModel();
		}
	}

	// --------------------------------------------------------------------------------------------------------
	// State save
	// --------------------------------------------------------------------------------------------------------
	@Override
	protected void createState() {
		// Write order here must match the read order in restoreState.
		ssw(register);
		ssw(0, cycle);
		ssw(0, raster);
		ssw(1, memptr);
		ssw(0, ycounter);
		ssw(0, text_lines);
		ssw(0, row_counter);
		ssw(0, buf_offset);
		ssw(1, VC);
		ssw(1, VCBASE);
	}

	@Override
	public void restoreState(byte[] state) {
		ss_pos = 0;
		snapshot = state;

		// Registers are replayed through setByte so decoded fields are rebuilt, then counters are
		// restored after it, overriding any raster clamp set_interlace applied.
		for (int l = 0; l < register.length; l++) setByte(l, ssr(0));
		cycle = ssr(0);
		raster = ssr(0);
		memptr = ssr(1);
		ycounter = ssr(0);
		text_lines = ssr(0);
		row_counter = ssr(0);
		buf_offset = ssr(0);
		VC = ssr(1);
		VCBASE = ssr(1);
	}

	@Override
	public boolean include() {
		return true;
	}

}
