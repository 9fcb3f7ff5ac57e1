/*
 * Emulates a raster video chip one CPU cycle at a time. clockCycle drives executeCycle, a state
 * machine over DecodeVICII.CYCLES that does one cycle of work and then moves `cycle` on to the
 * next state. A cycle's work can be a memory refresh, a character/colour fetch, an idle read, a
 * sprite pointer fetch or a sprite data fetch, and most cycles also emit eight pixels through the
 * current Display_mode. Register writes from the CPU are delayed so they match the hardware
 * timing: eocRequired defers a write to the end of the next cycle, and update_reg defers it by a
 * pixel count. The chip also steals bus cycles from the CPU through the BA/AEC signal objects,
 * raises raster, collision and light-pen interrupts, and saves its state to snapshots and restores
 * it.
 */
package mos.videochip.vicii;

import config.DefaultValues;

import debug.DebugUtils;

import model.commodore64.C64Core;

import mos.cpu.MOS6510;

import pcb.GPU;
import pcb.IOBank;

import ui.Components;
import ui.video.PaletteManager;
import ui.video.VideoSignal;

public class VICII extends GPU implements IOBank {

   /**
    * Pending collision interrupts, set by SpriteCollision.updateValue: bit 0 is
    * sprite-to-background and bit 1 is sprite-to-sprite. clockCycle reads them after the cycle's
    * pixels are drawn.
    */
   private int sprMode = 0;
   private boolean setSyncRefreshRate = false;
   public boolean grey_dot;
   public boolean BA;
   public VICIIBUS bus;
   /**
    * The real cycle state, saved while the VBLANK pseudo-state runs it in place of `cycle`.
    */
   private DecodeVICII.CYCLES v_blank_cycle;
   int start_of_v_sync, end_of_v_sync, vBlankStart, vBlankEnd;
   boolean refreshDRAMOn;
   public DecodeVICII.MODEL requestedModel = DecodeVICII.MODEL.PAL;
   public DecodeVICII.MODEL currentModel = null;
   AEC_signal aec_signal;
   protected VICIIRegister register;
   //---FLI
   private int x;
   /**
    * xpos is indexed by a sprite X coordinate rounded down to a multiple of 8 (xCord & 0x1f8);
    * each entry is a bitmask of the sprites whose start falls in that 8-pixel group. ypos is
    * indexed by sprite Y register value and holds the sprites whose Y equals that line.
    */
   private final int[] xpos = new int[512];
   private final int[] ypos = new int[256];
   //---Timing
   private final AEC_signal aec_rdy_t = new AEC_signal(0);
   final AEC_signal aec_rdy_f = new AEC_signal_RDY_false(1);
   private final AEC_signal aec_false = new AEC_signal_false();
   //---Modes
   private final Pixels gfxON = new GFX();
   private final Pixels gfxOFF = new Pixels();
   private Pixels borderflipflop;
   private Pixels plot;
   private DecodeVICII.CYCLES cycle;
   private int count;
   private boolean DEN; // $11 Bit 4   
   private boolean CSEL, DENSet, RSEL;
   public boolean badline;   //BA can be low (badline)
   private boolean displaystate; //Video Matrix access fetching data.   
   /**
    * ref is the DRAM refresh address and counts down in its low byte only. mask is ANDed into
    * every graphics fetch address: it is 0x39ff while register $11 bit 6 is set, which clears
    * address bits 9 and 10.
    */
   private int ref = 0x3fff, mask = ref;
   /**
    * VMLI starts at 1 on each line and indexes cbuf/vbuf entries 1..40, so both buffers have 41
    * slots and slot 0 is unused.
    */
   int VMLI, VC;
   private int RC, CharBase, CB;
   private boolean bitmap;
   private int VM, spritePTRbase;
   //---Pipes
   final int[] cbuf = new int[41], vbuf = new int[41];
   //---Graphics mode
   private GPU.Simple_Color[] pen;
   private final Color border;
   private final Color[] background = new Color[4];
   private final Color MM0 = new Color(), MM1 = new Color();
   /**
    * gfxbits maps a fetched byte to a 16-bit value of eight 2-bit pen codes. mcstate holds the
    * table that multicolour modes use.
    */
   private int[] gfxbits, mcstate;
   private GFXmode gfxmode;
   /**
    * gfxmodes is indexed by displaymode: bit 0 from $16 bit 4, bit 1 from $11 bit 5, bit 2 from
    * $11 bit 6, bit 3 set while the border is shown. modes is indexed by drawmode: bit 0 means
    * sprites are active, bit 1 means the border is on, bit 2 means a register update is pending.
    */
   private final VICII.GFXmode[] gfxmodes = new VICII.GFXmode[16];
   private VICII.Display_mode mode;
   private final VICII.Display_mode[] modes = new VICII.Display_mode[8];
   private boolean mcshifter;
   /**
    * pipe0 holds the byte fetched this cycle in its low 8 bits and the VMLI it belongs to in bits
    * 8 and up. pipe1 is the previous cycle's pipe0, which delays graphics by one cycle. gbuf holds
    * the 2-bit codes still to be drawn, lowest pair first.
    */
   private int p2, XSCROLL, YSCROLL, displaymode = -1, drawmode, gbuf, mcbit, pipe0, pipe1;
   private boolean bm_hi_lo;
   //---6315 Bus
   final C64Core memory;
   int viciibus;
   public int colorram[];
   //---CPU
   public int BA_signal;
   //---IRQ
   private int VCBASE;
   final MOS6510 cpu;
   private final int IRQnumber;
   private int IFR, IER;
   private int rasterlatch, triggerSprDMA;
   private boolean rastercantrigger;
   /**
    * flipflop is the per-sprite Y-expansion toggle. Xshift marks sprites whose shifter is running,
    * sprdisplay marks sprites being displayed on this line, spriteready marks sprites still owed
    * pixels, and spritecol marks sprites with a non-transparent pixel at the current dot.
    */
   private int flipflop, Xshift, sprdisplay, spriteready, spritecol, start_sprite_shift;
   private boolean ntscnew;
   public boolean ntsc;
   public int DMA;
   protected final VICIIRegister[] registers = new VICIIRegister[64];
   private final Sprite_Register spr_mc, spr_x_expand;
   private final VICIIRegister spr_x_hi, spr_en, sprY_exp, memptr, spr_pri;
   private final VICII.SpriteCollision spr_spr, spr_bgd;
   /**
    * For each 8-bit sprite mask, the sprites whose bits are set, lowest number first. Pixel code
    * takes entry [0] as the winning sprite, so the lowest-numbered sprite has the highest
    * priority.
    */
   private final Sprite[][] processSprites = new Sprite[256][];
   private boolean ACKNOWLEDGE_VBLANK;
   public int raster, cycleID;
   private DecodeVICII.CYCLES currentCycle;
   public boolean REUBA;
   private boolean VBLANKON;
   private boolean lp_can_trigger;
   protected boolean lightPen;

   /**
    * Register slots are filled in a fixed order. The sprites field initializer runs first, and
    * each Sprite constructor installs registers 2n, 2n+1 and 0x27+n. The loop from 0x2f up
    * therefore leaves the sprite colour slots 0x27..0x2e untouched.
    */
   public VICII(MOS6510 cpu, C64Core memory, int[] colorram) {
      super(new String[]{"colodore", "Pepto_PAL"});
      currentPalette = PaletteManager.createPalette("vicii", DefaultValues.viciiPalette);
      this.cpu = cpu;
      this.memory = memory;
      this.colorram = colorram;
      IRQnumber = cpu.IRQ.getStateNumber();
      for (int loop = 0; loop < 8; loop++) {
         sprites[loop] = new Sprite(loop);
      }
      // The inner loop walks bits from 7 down and fills the array from the end. For i = 5 (bits 0
      // and 2) this gives [sprites[0], sprites[2]].
      for (int i = 0; i < 256; i++) {
         int count = Integer.bitCount(i), s = 7;
         Sprite[] setSprites = new Sprite[count];
         for (; s >= 0; s--) {
            if ((i & (1 << s)) == (1 << s)) {
               setSprites[--count] = sprites[s];
            }
         }
         processSprites[i] = setSprites;
      }
      // A write to $10 stores the sprite X bit-8 mask. At the end of the following cycle, setXhi
      // moves each sprite in xpos.
      registers[0x10] = spr_x_hi = new VICIIRegister() {

         @Override
         public void setByte(int data) {
            value = data;
            eocRequired();
         }

         @Override
         public void endOfCycle() {
            for (Sprite s : sprites) {
               s.setXhi();
            }
         }
      };
      registers[0x11] = new VICIIRegister() {
         private int bitchange;

         @Override
         public void setByte(int data) {
            // bitchange keeps the bits that differ from the old value, so d011_4 and the bitmap
            // test can act only on bits that changed. updatePos 3 starts the three-step
            // pixel-delayed mode change in updateReg.
            bitchange = value ^ data;
            value = data;
            update_reg();
            updatePos = 3;
            // Setting bit 6 masks addresses at once. Clearing it restores the full 0x3fff mask
            // right away only while ECM is still the active mode and the character base is below
            // 0x2000; otherwise d011_3 restores the mask after three pixels.
            if ((value & 0x40) == 0x40) {
               mask = 0x39ff;
            } else if ((((displaymode & 7) == 4) && (CB < 0x2000))) {
               mask = 0x3fff;
            }
            // A 0-to-1 change of bit 5 switches bitmap addressing at once. A 1-to-0 change only
            // raises bm_hi_lo for this cycle, which lets fetchG_C_start use its mixed-address
            // case; the bitmap flag itself clears in d011_3.
            if ((bitchange & 0x20) == 0x20) {
               if ((value & 0x20) == 0x20) {
                  bitmap = true;
                  memset();
               } else {
                  bm_hi_lo = true;
               }
            }
            // Bit 7 of the written value becomes bit 8 of the compare line. For example, writing
            // 0x9B with a low byte of 0x20 gives rasterlatch 0x120.
            rasterlatch = ((value & 0x80) << 1) | (rasterlatch & 0xFF);
            YSCROLL = value & 0x7;
            DENSet |= (DEN = (value & 0x10) == 0x10) && (raster == 0x30);
            RSEL = (value & 8) == 8;
            // A write that changes RSEL on the exact top or bottom border line flips the vertical
            // border at once, except on the line's last cycle.
            if (cycleID != cycles_per_line) {
               if (raster == (RSEL ? 0xFB : 0xF7)) {
                  borderflipflop = gfxOFF;
               } else if (raster == (RSEL ? 0x33 : 0x37) && DEN) {
                  borderflipflop = gfxON;
               }
            }
            eocRequired();
         }

         @Override
         public int getByte() {
            // Bit 7 reads back raster bit 8. At raster 0x105 with value 0x1B, the result is 0x9B.
            return ((value & 0x7F) | ((raster & 0x100) >> 1));
         }

         @Override
         protected void updateReg() {
            // The pending change is applied in stages at pixel counts 3, 4 and 5 after the write.
            // Each case raises updatePos so the next stage fires one pixel later; d011_5 ends the
            // update.
            switch (updatePos) {
               case 3:
                  d011_3();
                  updatePos++;
                  break;
               case 4:
                  d011_4();
                  updatePos++;
                  break;
               case 5:
                  d011_5();
                  break;
            }
         }

         private void d011_3() {
            // Only new ECM/BMM one-bits are ORed in here. Bits that are now zero are cleared
            // later, in d011_4 and d011_5.
            VICII.this.setmode(VICII.this.displaymode | (value >> 4) & 6);
            bitmap = (value & 0x20) == 0x20;
            memset();
            mask = (value & 0x40) == 0x40 ? 0x39ff : 0x3fff;
         }

         private void d011_4() {
            if ((bitchange & 0x40) == 0x40) {
               VICII.this.setmode(VICII.this.displaymode & ((value >> 4 & 2) | 0xfffffffd));
            }
         }

         private void d011_5() {
            VICII.this.setmode(VICII.this.displaymode & ((value >> 4 & 6) | 0xfffffff9));
            // When bitmap mode was just turned off while a multicolour text mode is active and the
            // shifter is in hires, the remaining 2-bit codes are remapped: code 10 becomes 11 and
            // code 01 becomes 00. For example gbuf 0x9 becomes 0x8, and then 0xC after the OR.
            if (!mcshifter && bm_hi_lo && (VICII.this.displaymode & 3) == 1) {
               VICII.this.gbuf = (VICII.this.gbuf & 0xaaaa);
               VICII.this.gbuf |= VICII.this.gbuf >> 1;
               if (XSCROLL == 0) {
                  VICII.this.pipe0 = (VICII.this.pipe0 & 0xfaa);
                  VICII.this.pipe0 |= (VICII.this.pipe0 & 0xff) >> 1;
               } else if (XSCROLL >= 6) {
                  VICII.this.pipe1 = (VICII.this.pipe1 & 0xfaa);
                  VICII.this.pipe1 |= (VICII.this.pipe1 & 0xff) >> 1;
               }
            }
            // Once DENSet is latched, a YSCROLL change in the same write can start or cancel a
            // badline on the current line.
            if (DENSet) {
               badline = ((raster & 7) == YSCROLL);
            }
            end_update();
         }

         @Override
         public void endOfCycle() {
            // Cycle 1 skips the raster compare, which updateRaster has already done. In cycles
            // 12..54 a badline stops the CPU, and a line that is no longer a badline releases it.
            if (mcshifter) {
               gfxbits = mcstate;
            }
            bm_hi_lo = false;
            if (cycleID != 1) {
               checkRasterMatches();
               displaystate |= badline;
            }
            if (cycleID > 11 && cycleID < 55) {
               if (badline) {
                  stop_cpu();
                  // compensates for where the steal would be located in the cycle BA goes down.
                  BA_signal |= 8;
               } else {
                  start_cpu();
                  BA_signal = 0;
               }
            }
         }
      };
      registers[0x12] = new VICIIRegister() {

         @Override
         public void setByte(int data) {
            value = data;
            // Only the low 8 bits of the compare line change; bit 8 comes from $11. Reads return
            // the current raster low byte, not the written value.
            rasterlatch = (rasterlatch & 0x100) | data;
            eocRequired();
         }

         @Override
         public int getByte() {
            return (raster & 0xFF);
         }

         @Override
         public void endOfCycle() {
            checkRasterMatches();
         }
      };
      // Light-pen X and Y are read-only; trigger_lp writes their values directly.
      registers[0x13] = new VICII.ReadOnlyRegister();
      registers[0x14] = new VICII.ReadOnlyRegister();
      registers[0x15] = spr_en = new VICIIRegister();
      registers[0x16] = new VICIIRegister() {

         @Override
         public void setByte(int data) {
            // Only a change of bit 4 (MCM) starts a staged update. Setting it starts at stage 3
            // and clearing it at stage 4, so the two directions apply at different pixel offsets.
            if ((((data ^ value) & 0x10) == 0x10)) {
               update_reg();
               updatePos = (data & 0x10) == 0x10 ? 3 : 4;
            }
            // Bits 6 and 7 always read back as 1, and CSEL takes effect at once for the horizontal
            // border tests.
            value = data | 0xc0;
            CSEL = (value & 8) == 8;
            eocRequired();
         }

         @Override
         protected void updateReg() {
            // Stage 3 or 4 switches displaymode bit 0 and then jumps to stage 6 or 7, which fires
            // three pixels later and swaps the pen-code tables. If the shifter is in multicolour,
            // the half-drawn gbuf is converted so the rest of the byte keeps its alignment.
            switch (updatePos) {
               case 3:
                  updatePos = 6;
                  setmode(VICII.this.displaymode | 1);
                  if (!mcshifter) {
                     gbuf |= (gbuf >> 1) & 0x5555;
                  }
                  break;
               case 4:
                  updatePos = 7;
                  setmode(VICII.this.displaymode & ~1);
                  break;
               case 6://MCM = 1
                  mcstate = DecodeVICII.gfxtableMC;
                  if (mcshifter) {
                     // mcbit holds the last code taken out by Display_mode_update and is put back
                     // in the low two bits after the conversion.
                     gbuf = DecodeVICII.HIRES_MC(gbuf >> 2);
                     gbuf = gbuf << 2;
                     gbuf = gbuf | mcbit;
                     gfxbits = mcstate;
                  }
                  end_update();
                  break;
               case 7://MCM = 0
                  gfxbits = mcstate = DecodeVICII.gfxtable;
                  if (mcshifter) {
                     // With an odd XSCROLL, the low code is duplicated before conversion and
                     // shifted out afterwards, which keeps codes paired on the right pixel
                     // boundary.
                     if ((XSCROLL & 1) == 1) {
                        gbuf = DecodeVICII.MC_HIRES((gbuf << 2) | (gbuf & 3));
                        gbuf = gbuf >> 2;
                     } else {
                        gbuf = DecodeVICII.MC_HIRES(gbuf);
                     }
                  }
                  end_update();
                  break;
            }
         }

         @Override
         public void endOfCycle() {
            // XSCROLL only changes at the end of the cycle, so the cycle that performs the write
            // still draws with the old scroll.
            XSCROLL = value & 7;
         }
      };
      registers[0x17] = sprY_exp = new VICIIRegister() {

         @Override
         public void setByte(int data) {
            value = data;
            // A write during the UPDATEMCBASE cycle reloads MC from DecodeVICII.sc for sprites
            // whose new bit and flipflop are both clear.
            if (cycle == DecodeVICII.CYCLES.UPDATEMCBASE) { //BWP Glitch
               for (Sprite s : processSprites[(~(data | flipflop)) & 255]) {
                  s.MC = DecodeVICII.sc[s.MCBASE];
               }
            }
            // Clearing a sprite's Y-expand bit forces its flipflop on, so its MCBASE advances on
            // every line from then on.
            flipflop |= ((~data) & 255);
         }
      };
      registers[0x18] = memptr = new VICIIRegister() {

         @Override
         public void setByte(int data) {
            // VM takes the top nibble times 0x400. For example, 0x15 gives VM 0x400 and sprite
            // pointers at 0x7F8. Bit 0 always reads back as 1.
            value = data | 1;
            VM = (data & 0xF0) << 6;
            spritePTRbase = (VM | 0x3f8);//set Sprite Pointer base address
            memset();//set charbase address
         }
      };
      registers[0x19] = new VICIIRegister() {

         @Override
         public void setByte(int data) {
            // Writing a 1 to any of the low four bits acknowledges that interrupt source. Reads
            // show bits 4..6 set and bit 7 as the summary bit that updateIRQ keeps.
            IFR = IFR & ~(data & 0x0f);
            eocRequired();
         }

         @Override
         public int getByte() {
            return (IFR | 0x70);
         }

         @Override
         public void endOfCycle() {
            updateIRQ();
         }
      };
      registers[0x1A] = new VICIIRegister() {

         @Override
         public void setByte(int data) {
            value = data;
            // Only the four low bits enable sources, and reads return the upper nibble as ones.
            // IRQ re-evaluation waits until the end of the cycle.
            IER = data & 0x0F;
            eocRequired();
         }

         @Override
         public int getByte() {
            return (IER | 0xF0);
         }

         @Override
         public void endOfCycle() {
            updateIRQ();
         }
      };
      registers[0x1B] = spr_pri = new VICIIRegister() {
         {
            // Priority changes take effect five pixels after the write, once Display_mode_update
            // has counted to updatePos.
            updatePos = 5;
         }

         @Override
         public void setByte(int data) {
            value = data;
            update_reg();
            register = this;
         }

         @Override
         public void updateReg() {
            for (Sprite s : sprites) {
               s.set_priority();
               end_update();
            }
         }
      };
      // After the shifted copy is synchronised, each sprite rebuilds its bitmask, so getColor
      // takes one bit for hires or two bits for multicolour.
      registers[0x1c] = spr_mc = new VICII.Sprite_Register() {
         @Override
         public void updateReg() {
            super.updateReg();
            for (Sprite s : sprites) {
               s.setMultiColor();
            }
         }
      };
      registers[0x1d] = spr_x_expand = new VICII.Sprite_Register();
      // Each collision register raises its own IFR bit when it fires: 0x04 for sprite-to-sprite
      // and 0x02 for sprite-to-background.
      registers[30] = spr_spr = new VICII.SpriteCollision(0x04);
      registers[0x1f] = spr_bgd = new VICII.SpriteCollision(0x02);
      // Slot 32 is the border, slots 33..36 the four backgrounds, and 37/38 the shared sprite
      // multicolours. Each Color exposes a Simple_Color that the pen tables below reference.
      registers[32] = border = new Color();
      for (int i = 0; i < background.length; i++) {
         registers[i + 33] = background[i] = new Color();
      }
      registers[37] = MM0;
      registers[38] = MM1;
      // Slots 0x2f and up read back 0xff whatever was written.
      for (int i = 0x2f; i < registers.length; i++) {
         registers[i] = new VICIIRegister() {
            @Override
            public int getByte() {
               return 0xff;
            }
         };
      }
      // The line starts at the state that follows the PAL raster increment, which matches the PAL
      // default in requestedModel.
      cycle = DecodeVICII.CYCLES.SPRITE3DMA0_1;
      GPU.Simple_Color cbufcolor = new GPU.Simple_Color(), vbuflo = new GPU.Simple_Color();
      GPU.Simple_Color vbufhi = new GPU.Simple_Color(), ecmcolor = new GPU.Simple_Color();
      GPU.Simple_Color nocolor = new GPU.Simple_Color();
      // Each table maps a 2-bit pen code to a colour: codes 0 and 1 are background and codes 2 and
      // 3 are foreground, which is what getGFXPixel tests with gbuf & 2. The Simple_Color objects
      // are shared, so setColors only rewrites their values per character.
      GPU.Simple_Color[] stm = {background[0].color, background[0].color, cbufcolor, cbufcolor};
      GPU.Simple_Color[] mtm = {background[0].color, background[1].color, background[2].color, cbufcolor};
      GPU.Simple_Color[] bmm = {vbuflo, vbuflo, vbufhi, vbufhi};
      GPU.Simple_Color[] mbm = {background[0].color, vbufhi, vbuflo, cbufcolor};
      GPU.Simple_Color[] ecm = {ecmcolor, ecmcolor, cbufcolor, cbufcolor};
      GPU.Simple_Color[] ill = {nocolor, nocolor, nocolor, nocolor};
      GPU.Simple_Color[] bor = {border.color, border.color, border.color, border.color};
      gfxmodes[0] = new VICII.GFXmode(stm) {
         @Override
         public void setColors() {
            cbufcolor.value = cbuf[p2];
         }
      };
      gfxmodes[1] = new VICII.GFXmode(mtm) {

         @Override
         public void setColors() {
            // In multicolour text, colour bit 3 chooses the two-bit-per-pixel table for this
            // character and the low three bits give the foreground colour.
            cbufcolor.value = cbuf[p2] & 7;
            gfxbits = (VICII.this.mcshifter = (cbuf[p2] & 8) == 8) ? mcstate : DecodeVICII.gfxtableMTM;
         }
      };
      gfxmodes[2] = new VICII.GFXmode(bmm) {

         @Override
         public void setColors() {
            vbuflo.value = vbuf[p2] & 0xF;
            vbufhi.value = vbuf[p2] >> 4;
         }
      };
      gfxmodes[3] = new VICII.GFXmode(mbm) {

         @Override
         public void setColors() {
            vbuflo.value = vbuf[p2] & 0xF;
            vbufhi.value = vbuf[p2] >> 4;
            cbufcolor.value = cbuf[p2];
         }
      };
      gfxmodes[4] = new VICII.GFXmode(ecm) {

         @Override
         public void setColors() {
            // The top two bits of the character code select the background register. For example,
            // a code of 0xC1 uses background[3].
            colors[0] = colors[1] = background[vbuf[p2] >> 6].color;
            cbufcolor.value = cbuf[p2];
         }
      };
      gfxmodes[5] = new VICII.GFXmode(ill) {

         @Override
         public void setColors() {
            gfxbits = (VICII.this.mcshifter = (cbuf[p2] & 8) == 8) ? mcstate : DecodeVICII.gfxtableMTM;
         }
      };
      // Illegal modes map all four codes to nocolor, which no setColors writes. Modes 8..15 use
      // the border colour for every code, while 9 and 13 still track the per-character shifter
      // mode.
      gfxmodes[6] = gfxmodes[7] = new VICII.GFXmode(ill);
      gfxmodes[15] = gfxmodes[14] = gfxmodes[12] = gfxmodes[11] = gfxmodes[10] = gfxmodes[8] = new VICII.GFXmode(bor);
      gfxmodes[9] = gfxmodes[13] = new VICII.GFXmode(bor) {
         @Override
         public void setColors() {
            gfxbits = (VICII.this.mcshifter = (cbuf[p2] & 8) == 8) ? mcstate : DecodeVICII.gfxtableMTM;
         }
      };
      // drawmode 0 and 2 draw without sprite work, 1 mixes sprites with graphics, and 3 runs
      // sprites under the border for collisions only. Any value with bit 2 set uses the update
      // wrapper.
      modes[0] = modes[2] = new VICII.GFX_model();
      modes[1] = new VICII.Display_mode();
      modes[3] = new VICII.Sprite_Display_mode_BorderON();
      VICII.Display_mode updatemode = new VICII.Display_mode_update();
      for (int m = 0; m < 4; m++) {
         modes[m + 4] = updatemode;
      }
      borderflipflop = plot = gfxOFF;
      aec_signal = aec_rdy_t;
      gfxbits = mcstate = DecodeVICII.gfxtable;
      setmode(0);
      borderon();
   }

   @Override
   protected VideoSignal getVideoSignal() {
      return Components.getVideo(0);
   }

   @Override
   public String get_name() {
      return "vicii";
   }

   public void clockCycle() {
      // x is loaded with the X position of the first pixel of this cycle. start_sprite_shift is
      // set to the displayed sprites whose 8-pixel X group falls in this cycle; processBitsStart
      // then checks the exact pixel.
      start_sprite_shift = sprdisplay & xpos[x = DecodeVICII.spriteX[cycleID++]];
      executeCycle();
      viciibus = 0xff;
      // Interrupts are raised only after the whole cycle is drawn. Value 3 falls through so both
      // collision types fire.
      switch (sprMode) {
         case 0x1:
            spr_bgd.trigger();
            break;
         case 0x3:
            spr_bgd.trigger();
         case 0x2:
            spr_spr.trigger();
            break;
      }
   }

   /**
    * Clocks until the state that directly follows the model's raster increment: SPRITE3DMA0_1 when
    * updateRaster runs in SPRITE2DMA2, or SPRITE3DMA2 for the NTSC path that increments in
    * SPRITE3DMA0_1. It returns only after the line has been advanced.
    */
   private void WSYNC() {
      while (cycle != (ntscnew ? DecodeVICII.CYCLES.SPRITE3DMA2 : DecodeVICII.CYCLES.SPRITE3DMA0_1)) {
         clockCycle();
      }
   }

   @Override
   public void switchModel() {
      // The old model's line is finished with WSYNC before the geometry changes, so cycle state
      // and raster position stay consistent. The state chain matches cycles_per_line: 63 cycles on
      // the PAL path, 64 when FETCHGCEND_NTSC is added, and 65 when SPRITE7DMA2 and SPRITE0DMA0_1
      // are added as well.
      if (requestedModel != currentModel) {
         WSYNC();
         currentModel = requestedModel;
         switch (requestedModel) {
            case PAL:
               ntscnew = ntsc = false;
               sx = 0x5e;
               displayWidth = 389;
               sy = 0x18;
               displayHeight = 0x10e;
               cycle = DecodeVICII.CYCLES.SPRITE3DMA0_1;
               start_of_v_sync = 0x12f;
               end_of_v_sync = start_of_v_sync + 4;
               vBlankStart = 0x12c;
               vBlankEnd = 0x137;
               cycles_per_line = 0x3f;
               lines_per_frame = 0x138;
               break;
            case NTSC:
               ntscnew = ntsc = true;
               sx = 0x5e;
               displayWidth = 396;
               sy = 7;
               displayHeight = 0xF7;
               cycle = DecodeVICII.CYCLES.SPRITE3DMA2;
               start_of_v_sync = 0x11;
               end_of_v_sync = start_of_v_sync + 4;
               vBlankStart = 0xD;
               vBlankEnd = 0x18;
               cycles_per_line = 0x41;
               lines_per_frame = 0x107;
               break;
            case NTSCOLD:
               // This model shares the NTSC geometry and the extra fetch-end cycle, but keeps the
               // PAL refresh and raster-increment position because ntscnew is false.
               ntsc = true;
               ntscnew = false;
               sx = 0x5e;
               displayWidth = 396;
               sy = 7;
               displayHeight = 0xF7;
               cycle = DecodeVICII.CYCLES.SPRITE3DMA0_1;
               start_of_v_sync = 0x11;
               end_of_v_sync = start_of_v_sync + 4;
               vBlankStart = 0xD;
               vBlankEnd = 0x18;
               cycles_per_line = 0x40;
               lines_per_frame = 0x108;
               break;
         }
         resetRaster();
         cycleID = 1;
         pos = 0;
         VBLANKON = false;
         screenComponent.setDefaultWidth(sx, displayWidth, cycles_per_line * 8);
         screenComponent.setDefaultHeight(sy, displayHeight, lines_per_frame);
         syncRefreshRate(setSyncRefreshRate);
      }
   }

   /**
    * With sync on, the clock is scaled to exactly 50 or 60 frames per second. PAL gives 63*312*50
    * = 982800 against 985248, so slaveAdjust is about 0.99752; NTSC gives 65*263*60 = 1025700,
    * about 1.00291. The dot clock is eight pixels per cycle.
    */
   public void syncRefreshRate(boolean set) {
      setSyncRefreshRate = set;
      int clockSpeed = ntsc ? 1022727 : 985248;
      if (set) {
         int adjustedClockSpeed = cycles_per_line * lines_per_frame * (ntsc ? 60 : 50);
         memory.slaveAdjust = adjustedClockSpeed / (double) clockSpeed;
         clockSpeed = adjustedClockSpeed;
      } else {
         memory.slaveAdjust = 1.0;
      }
      videoSignal.setDotClock(clockSpeed * 8);
      memory.setClockSpeed(clockSpeed);

   }

   @Override
   protected void prepareForDisplay() {
      videoSignal.allowDynamicResize = false;
   }

   private void executeCycle() {
      switch (cycle) {
         // A deferred register write runs the saved state normally and then applies the register's
         // endOfCycle. Because `register` is read after the inner call, the latest register to
         // request end-of-cycle handling is the one that gets it.
         case UPDATE:
            cycle = currentCycle;
            executeCycle();
            register.endOfCycle();
            break;
         // On the PAL path, sprite 7's second DMA cycle and the first refresh share this state.
         case REFRESH1:
            sprites[7].dma2cycle();
            aec_rdy_t.refreshDRAM();
            cycle = DecodeVICII.CYCLES.REFRESH2;
            break;
         case REFRESH2:
            aec_rdy_t.refreshDRAM();
            mode.pixel8();
            // BA is pre-loaded with bit 3, so after three shift_BA calls bit 0 is reached and the
            // bus is handed over, before the first character fetch.
            if (badline) {
               stop_cpu();
               BA_signal |= 8;
            }
            cycle = DecodeVICII.CYCLES.REFRESH3;
            break;
         case REFRESH3:
            aec_signal.refreshDRAM();
            mode.pixel8();
            cycle = DecodeVICII.CYCLES.REFRESH4;
            break;
         case REFRESH4:
            aec_signal.refreshDRAM();
            mode.pixel8();
            // The per-line counters reload here: VC from VCBASE, VMLI from 1, and on a badline RC
            // restarts at 0 with the character base.
            VC = VCBASE;
            VMLI = 1;
            if (badline) {
               RC = 0;
               CharBase = CB;
            }
            cycle = DecodeVICII.CYCLES.REFRESH5;
            break;
         case REFRESH5:
            aec_signal.refreshDRAM();
            mode.pixel8();
            cycle = DecodeVICII.CYCLES.UPDATEMCBASE;
            refreshDRAMOn = false;
            break;
         case UPDATEMCBASE:
            fetchG_C_start();
            mode.pixel8();
            borderflipflop.updateGFXpipe();
            // Sprites whose expansion flipflop is set advance MCBASE; a Y-expanded sprite's
            // flipflop toggles per line, so its MCBASE moves every other line.
            for (Sprite s : processSprites[flipflop]) {
               s.MCBASE_MC();
            }
            cycle = DecodeVICII.CYCLES.STARTSCREEN;
            break;
         case STARTSCREEN:
            fetchG_C_start();
            mode.pixel8();
            borderflipflop.updateGFXpipe();
            // The vertical border choice is latched for the rest of this line, and enable() opens
            // the horizontal border if CSEL is set.
            plot = borderflipflop;
            plot.enable();
            cycle = DecodeVICII.CYCLES.CSELSTART;
            break;
         case CSELSTART:
            fetchG_C_start();
            plot.CSELstart();
            plot.updateGFXpipe();
            cycle = DecodeVICII.CYCLES.FETCHGC;
            // 36 FETCHGC cycles plus UPDATEMCBASE, STARTSCREEN, CSELSTART and the fetch-end cycle
            // give 40 fetches, one for each VMLI value 1..40.
            count = 0x24;
            break;
         case FETCHGC:
            fetchG_C_start();
            plot.gfx0_7();
            plot.updateGFXpipe();
            if (--count <= 0) {
               cycle = ntsc ? DecodeVICII.CYCLES.FETCHGCEND_NTSC : DecodeVICII.CYCLES.FETCHGCEND;
            }
            break;
         case FETCHGCEND:
            fetchG_C_start();
            plot.gfx0_7();
            plot.updateGFXpipe();
            mobcheckDMA();
            cycle = DecodeVICII.CYCLES.IDLE1;
            break;
         case IDLE1:
            idle();
            plot.CSELend0();
            // After the last fetch the pipe shifts once more, and a zero data byte is loaded while
            // the VMLI index is kept.
            pipe1 = pipe0;
            pipe0 &= 0xff00;
            mobcheckDMA_2();
            cycle = DecodeVICII.CYCLES.IDLE2;
            break;
         case IDLE2:
            idle();
            plot.gfx0_7();
            pipe1 = pipe0;
            aec_signal.shift_BA();
            if (CSEL) {
               borderon();
            }
            cycle = DecodeVICII.CYCLES.VCVCBASE;
            REUBA = false;
            break;
         case VCVCBASE:
            sprites[0].PTR();
            VC_BASE_VC();
            cycle = DecodeVICII.CYCLES.CHECKSPRITEDISPLAY;
            break;
         case CHECKSPRITEDISPLAY:
            check_spr_display_PAL();
            cycle = DecodeVICII.CYCLES.SPRITE0DMA2;
            break;
         case SPRITE0DMA2:
            sprites[0].dma2cycle();
            sprites[1].PTR();
            cycle = DecodeVICII.CYCLES.SPRITE1DMA0_1;
            break;
         case SPRITE1DMA0_1:
            sprites[1].dma0cycle();
            cycle = DecodeVICII.CYCLES.SPRITE1DMA2;
            break;
         case SPRITE1DMA2:
            sprites[1].dma2cycle();
            sprites[2].PTR();
            cycle = DecodeVICII.CYCLES.SPRITE2DMA0_1;
            break;
         case SPRITE2DMA0_1:
            sprites[2].dma0cycle();
            cycle = DecodeVICII.CYCLES.SPRITE2DMA2;
            break;
         case SPRITE2DMA2:
            sprites[2].dma2cycle();
            sprites[3].PTR();
            cycle = DecodeVICII.CYCLES.SPRITE3DMA0_1;
            // Raster increment happens in different states for the two timing families, so WSYNC
            // and switchModel must match these states.
            if (!ntscnew) {
               updateRaster();
            }
            break;
         case SPRITE3DMA0_1:
            sprites[3].dma0cycle();
            cycle = DecodeVICII.CYCLES.SPRITE3DMA2;
            if (ntscnew) {
               updateRaster();
            }
            break;
         case SPRITE3DMA2:
            sprites[3].dma2cycle();
            sprites[4].PTR();
            cycle = DecodeVICII.CYCLES.SPRITE4DMA0_1;
            break;
         case SPRITE4DMA0_1:
            sprites[4].dma0cycle();
            cycle = DecodeVICII.CYCLES.SPRITE4DMA2;
            break;
         case SPRITE4DMA2:
            sprites[4].dma2cycle();
            sprites[5].PTR();
            cycle = DecodeVICII.CYCLES.SPRITE5DMA0_1;
            break;
         case SPRITE5DMA0_1:
            sprites[5].dma0cycle();
            cycle = DecodeVICII.CYCLES.SPRITE5DMA2;
            break;
         case SPRITE5DMA2:
            sprites[5].dma2cycle();
            sprites[6].PTR();
            cycle = DecodeVICII.CYCLES.SPRITE6DMA0_1;
            break;
         case SPRITE6DMA0_1:
            sprites[6].dma0cycle();
            cycle = DecodeVICII.CYCLES.SPRITE6DMA2;
            break;
         case SPRITE6DMA2:
            sprites[6].dma2cycle();
            sprites[7].PTR();
            cycle = DecodeVICII.CYCLES.SPRITE7DMA0_1;
            break;
         case SPRITE7DMA0_1:
            sprites[7].dma0cycle();
            // The assignment also records whether refresh is now on. The PAL path goes straight to
            // REFRESH1, while newer NTSC inserts SPRITE7DMA2 first.
            cycle = (refreshDRAMOn = !ntscnew) ? DecodeVICII.CYCLES.REFRESH1 : DecodeVICII.CYCLES.SPRITE7DMA2;
            break;
         case SPRITE7DMA2:
            sprites[7].dma2cycle();
            idle();
            cycle = DecodeVICII.CYCLES.REFRESH1_NTSC;
            refreshDRAMOn = true;
            break;
         case REFRESH1_NTSC:
            aec_rdy_t.refreshDRAM();
            mode.pixel8();
            cycle = DecodeVICII.CYCLES.REFRESH2;
            break;
         case FETCHGCEND_NTSC:
            fetchG_C_start();
            plot.gfx0_7();
            plot.updateGFXpipe();
            start_cpu();
            cycle = DecodeVICII.CYCLES.IDLE1_NTSC;
            break;
         case IDLE1_NTSC:
            idle();
            plot.CSELend0();
            pipe1 = pipe0;
            pipe0 &= 0xff00;
            mobcheckDMA();
            cycle = DecodeVICII.CYCLES.IDLE2_NTSC;
            break;
         case IDLE2_NTSC:
            idle();
            plot.gfx0_7();
            pipe1 = pipe0;
            if (CSEL) {
               borderon();
            }
            mobcheckDMA_2();
            cycle = DecodeVICII.CYCLES.VCVCBASE_NTSC;
            break;
         case VCVCBASE_NTSC:
            idle();
            VC_BASE_VC();
            cycle = DecodeVICII.CYCLES.CHECKSPRITEDISPLAY_NTSC;
            REUBA = false;
            break;
         case CHECKSPRITEDISPLAY_NTSC:
            check_spr_display_NTSC();
            cycle = DecodeVICII.CYCLES.SPRITE0DMA0_1;
            break;
         case SPRITE0DMA0_1:
            sprites[0].dma0cycle();
            cycle = DecodeVICII.CYCLES.SPRITE0DMA2;
            break;
         case VBLANK:
            cycle = v_blank_cycle;
            executeCycle();
            //This acknowledges that both the last and first cycle have had
            //executeCycle() executed once.
            if (ACKNOWLEDGE_VBLANK) {
               resetRaster();
               VBLANKON = false;
               ACKNOWLEDGE_VBLANK = false;
            } else {
               ACKNOWLEDGE_VBLANK = true;
               raster = 0;
               v_blank_cycle = cycle;
               cycle = DecodeVICII.CYCLES.VBLANK;
            }
            break;
      }
   }

   private void resetRaster() {
      lp_can_trigger = true;
      if (!lightPen) {
         trigger_lp();
      }
      VCBASE = 0;
      raster = 0;
      checkRasterMatches();
      ref = 0x3fff;
   }

   private void check_spr_display_PAL() {
      // Sprites that start on this line join those already displayed, but only if their DMA is
      // active. The cycle emits 2+1+1+4 = 8 pixels; the single pixel comes from haltbitON.
      sprdisplay = (sprdisplay | (spr_en.value & ypos[raster & 0xff])) & DMA;
      mode.pixel(2);
      sprites[0].haltbitON();
      mode.pixel();
      start_sprite_shift = sprdisplay & xpos[0x160] & 0xfe;
      mode.pixel(4);
      // spriteready gathers every sprite that still needs pixels. Any bit set switches drawmode to
      // a sprite-aware mode.
      if ((spriteready |= sprdisplay) != 0) {
         spriteon();
      }
      sprites[0].DMA0_1();
   }

   private void check_spr_display_NTSC() {
      sprdisplay = (sprdisplay | (spr_en.value & ypos[raster & 0xff])) & DMA;
      sprites[0].PTR();
      mode.pixel(4);
      start_sprite_shift = sprdisplay & xpos[0x160] & 0xfe;
      sprites[0].PTR();
      mode.pixel(4);
      if ((spriteready |= sprdisplay) != 0) {
         spriteon();
      }
      aec_signal.shift_BA();
   }

   /**
    * Starts DMA for enabled sprites whose Y matches the current line and that are not already
    * fetching. The BA pattern for the full DMA set then decides whether the CPU must stop. REUBA
    * records whether sprite 0 was idle before this check.
    */
   private void mobcheckDMA() {
      int t = DMA;
      if ((triggerSprDMA = spr_en.value & ypos[raster & 0xff] & ~DMA) != 0) {
         dma_on();
      }
      BA_signal = DecodeVICII.ba_signal[DMA];
      if ((BA_signal & 0xf) != 0) {
         stop_cpu();
         REUBA = ((t & 1) == 0);
      } else {
         start_cpu();
      }
   }

   /**
    * A second chance to start sprite DMA one cycle later. Bit 2 of the table pattern is masked
    * out, and the Y-expand flipflop of every DMA sprite is toggled for the new line.
    */
   private void mobcheckDMA_2() {
      if ((triggerSprDMA = spr_en.value & ypos[raster & 0xff] & ~DMA) != 0) {
         dma_on();
         BA_signal |= (DecodeVICII.ba_signal[DMA] & ~4); //substitute Refresh for BA signal on 8th cycle
         if ((BA_signal & 0xf) != 0) {
            stop_cpu();
         }
      }
      flipflop ^= (DMA & sprY_exp.value);
   }

   private void dma_on() {
      flipflop |= (triggerSprDMA);
      DMA |= (triggerSprDMA);
      spriteon();
   }

   /**
    * The address is CharBase with either VC (bitmap) or the character code times 8. For example,
    * CharBase 0x1002 and code 0x41 give 0x120A; under the ECM mask 0x39ff this becomes 0x100A. In
    * the idle state the read goes to the mask address itself.
    */
   private void fetchG_C_start() {
      int AB;
      if (displaystate) {
         aec_signal.get_c();
         AB = (CharBase | ((bitmap ? VC : vbuf[VMLI]) << 3)) & mask;
         // In the cycle where bitmap mode was just cleared, an address outside the 0x1000 block is
         // replaced by the character-pointer address when that one falls inside the block.
         if (bm_hi_lo && !grey_dot) {
            int to = ((memptr.value & 0xe) << 10) | (vbuf[VMLI] << 3);
            if (((AB & 0x3000) != 0x1000) && ((to & 0x3000) == 0x1000)) {
               AB = (((AB & 0xff) | (to & 0x3f00)) & mask);
            }
         }
         VC++;
         VC &= 0x3ff;
      } else {
         AB = mask;
      }
      bus.getGFXBytePhi1(AB);
   }

   private void idle() {
      bus.getGFXBytePhi1(0x3fff);
   }

   /**
    * At RC 7 the row is done: VCBASE takes VC, and the display either restarts at row 0 on a
    * badline or drops into the idle state. Otherwise RC advances and selects the next 8-byte row
    * in CharBase.
    */
   private void VC_BASE_VC() {
      plot.CSELend1();
      if (RC == 7) {
         VCBASE = VC;
         if (badline) {
            RC = 0;
            CharBase = CB;
         } else {
            displaystate = false;
         }
      } else if (displaystate) {
         CharBase = CB | ++RC;
      }
      aec_signal.shift_BA();
   }

   void incrementRaster() {
      switch (++raster) {
         case 0x30:
            DENSet = DEN;
            break;
         case 0x33:
            if (DEN && RSEL) {
               borderflipflop = gfxON;
            }
            break;
         case 0x37:
            if (DEN && !RSEL) {
               borderflipflop = gfxON;
            }
            break;
         case 0xF7:
            if (!RSEL) {
               borderflipflop = gfxOFF;
            }
            break;
         case 0xF8:
            badline = false;
            DENSet = false;
            break;
         case 0xFB:
            if (RSEL) {
               borderflipflop = gfxOFF;
            }
            break;
         case 0x107: //263
            if (ntscnew && !VBLANKON) {
               raster--;
               v_blank_cycle = cycle;
               cycle = DecodeVICII.CYCLES.VBLANK;
               VBLANKON = true;
            }
            break;
         case 0x108: //264
            if (ntsc && !VBLANKON) {
               raster--;
               v_blank_cycle = cycle;
               cycle = DecodeVICII.CYCLES.VBLANK;
               VBLANKON = true;
            }
            break;
         case 0x138: //312
            if (!VBLANKON) {
               raster--;
               v_blank_cycle = cycle;
               cycle = DecodeVICII.CYCLES.VBLANK;
               VBLANKON = true;
            }
            break;
      }
      checkRasterMatches();
      displaystate |= (DENSet && (badline = ((raster & 7) == YSCROLL)));
      refreshScreen();
   }

   /**
    * cycleID restarts at 1, and the pixel shift buffer is cleared so nothing carries into the new
    * line. Horizontal sync is pulsed at the current output position.
    */
   void updateRaster() {
      cycleID = 1;
      incrementRaster();
      gbuf = 0;
      videoSignal.hSync.enable(true, pos);
      videoSignal.hSync.enable(false, pos);
   }

   void refreshScreen() {
      if (raster == end_of_v_sync) {
         paintScreen(false);
      }
   }

   /**
    * Fires at most once per frame until resetRaster re-arms it. X comes from DecodeVICII.LPX for
    * the current cycle, halved, with bit 0 set; Y is the raster low byte.
    */
   protected void trigger_lp() {
      if (lp_can_trigger) {
         triggerIRQ(0x08);
         lp_can_trigger = false;
         registers[0x13].value = DecodeVICII.LPX[cycleID] >> 1 | 0x1;
         registers[0x14].value = raster & 0xff;
      }
   }

   public void lightPen(boolean state) {
      // Only a true-to-false transition of the pen input latches a position.
      if (state ^ lightPen) {
         lightPen = state;
         if (!state) {
            trigger_lp();
         }
      }
   }

   private final Sprite[] sprites = new Sprite[8];

   @Override
   public void setByte(int address, int data) {
      // Only the low six address bits select a register, so address 0x5F reaches 0x1F. The written
      // value also becomes the last value seen on the data bus.
      registers[address & 63].setByte(data);
      viciibus = data;
   }

   @Override
   public int getByte(int address) {
      return viciibus = registers[address & 63].getByte();
   }

   @Override
   public int peek(int address) {
      return registers[address & 63].peek();
   }

   private void setmode(int m) {
      // Pen colours are refreshed only when the mode really changes. mcshifter is switched on for
      // multicolour bitmap; the text modes set it per character.
      if (m != displaymode) {
         VICII.GFXmode[] gfxmodes = this.gfxmodes;
         displaymode = m;
         gfxmode = gfxmodes[m];
         gfxmode.setColors();
         pen = gfxmode.colors;
         mcshifter |= ((m & 3) == 3);
      }
   }

   private void memset() {
      // In bitmap mode only bit 3 of $18 counts, otherwise bits 1..3. For example, 0x15 gives CB
      // 0x1000 in text and 0 in bitmap mode. RC is ORed back in so the current row stays selected.
      CB = (memptr.value & (bitmap ? 0x8 : 0xe)) << 10;
      CharBase = CB | RC;
   }

   @Override
   public void reset() {
      // Each register is written 0xff and then 0, so every changed bit passes through its side
      // effects. A cycle is clocked after each register so deferred and pixel-delayed updates
      // finish.
      for (VICIIRegister r : registers) {
         r.setByte(0xff);
         r.setByte(0);
         clockCycle();
      }
      WSYNC();
      resetRaster();
      pos = 0;
   }

   /**
    * These only switch the drawing strategy and pen table. Turning the border off calls setColors
    * so the graphics pens are current again.
    */
   private void spriteon() {
      mode = modes[drawmode |= 1];
   }

   private void borderon() {
      gfxmode = gfxmodes[displaymode |= 8];
      pen = gfxmode.colors;
      mode = modes[drawmode |= 2];
   }

   private void borderoff() {
      gfxmode = gfxmodes[displaymode &= ~8];
      gfxmode.setColors();
      pen = gfxmode.colors;
      mode = modes[drawmode &= ~2];
   }

   private static class GFXmode {

      final GPU.Simple_Color[] colors;

      GFXmode(GPU.Simple_Color[] c) {
         colors = c;
      }

      void setColors() {
      }
   }

   /**
    * A colour write stores the value with the upper nibble set, so reads return 0xF in bits 4..7.
    * The visible colour changes on the next pixel drawn through the update mode; when grey_dot is
    * set, that first pixel shows colour 0xF.
    */
   private class Color extends VICIIRegister {
      final GPU.Simple_Color color = new GPU.Simple_Color();

      private Color() {
         super();
      }

      @Override
      public void setByte(int data) {
         value = data | 0xf0;
         update_reg();
         register = this;
         if (grey_dot) {
            color.value = 0xf;
         }
      }

      @Override
      public void update() {
         end_update();
         color.value = value & 0xf;
      }
   }

   class Display_mode {

      void pixel8() {
         pixel();
         pixel();
         pixel();
         pixel();
         pixel();
         pixel();
         pixel();
         pixel();
      }

      /**
       * Draws XSCROLL pixels from the old byte, loads the next byte and its colours from pipe1,
       * then draws 7-XSCROLL pixels. The caller draws the eighth. For example, XSCROLL 3 draws 3
       * old pixels and then 4 new ones.
       */
      void drawGFX7() {
         processGFX(XSCROLL);
         p2 = pipe1 >> 8;
         gfxmode.setColors();
         gbuf = gfxbits[pipe1 & 0xff];
         processGFX(7 - XSCROLL);
      }

      void processGFX(int p) {
         int e = pos + p;
         while (pos < e) {
            drawGFXPixel();
         }
      }

      /**
       * Graphics show when no sprite pixel is set. A foreground graphics code records a background
       * collision; the lowest-numbered sprite then wins unless its priority bit puts the graphics
       * in front.
       */
      protected int getGFXPixel() {
         process();
         if (spritecol == 0) {
            return pen[gbuf & 3].value;
         }
         if ((gbuf & 2) == 2) {
            spr_bgd.updateValue(spritecol);
            if (processSprites[spritecol][0].SPBGPR) {
               return pen[gbuf & 3].value;
            }
         }
         return processSprites[spritecol][0].getColor();
      }

      protected void drawGFXPixel() {
         pixels[pos++] = getGFXPixel();
         gbuf = gbuf >> 2;
      }

      void pixel(int p) {
         int e = pos + p;
         while (pos < e) {
            pixel();
         }
      }

      void pixel() {
         process();
         pixels[pos++] = spritecol == 0 ? pen[0].value : processSprites[spritecol][0].getColor();
      }
   }

   /**
    * Used when no sprites are active, so pixels are written straight from the pens with no sprite
    * shifting.
    */
   private class GFX_model extends Display_mode {

      @Override
      public void pixel8() {
         pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = pen[0].value;
      }

      @Override
      protected int getGFXPixel() {
         return pen[gbuf & 3].value;
      }

      @Override
      void pixel() {
         pixels[pos++] = pen[0].value;
      }
   }

   /**
    * Sprites keep shifting under the border so their state and sprite-background collisions stay
    * correct, but only the border colour is output.
    */
   private class Sprite_Display_mode_BorderON extends Display_mode {

      @Override
      public void pixel8() {
         process();
         process();
         process();
         process();
         process();
         process();
         process();
         process();
         pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = border.color.value;
      }

      @Override
      protected int getGFXPixel() {
         process();
         if ((gbuf & 2) == 2) {
            spr_bgd.updateValue(spritecol);
         }
         return border.color.value;
      }

      @Override
      void pixel() {
         process();
         pixels[pos++] = border.color.value;
      }
   }

   private class Display_mode_update extends Display_mode {

      @Override
      protected int getGFXPixel() {
         // The pen code is saved before the delegate shifts it out, for use by the $16 stage-6
         // conversion. The register's pixel counter advances only after the pixel is produced.
         mcbit = gbuf & 3;
         int ret = VICII.this.modes[VICII.this.drawmode & 3].getGFXPixel();
         register.update();
         return ret;
      }

      @Override
      void pixel() {
         modes[drawmode & 3].pixel();
         register.update();
      }
   }

   /**
    * Starts the sprites that reach their X coordinate on this pixel, shifts the running ones,
    * records sprite-sprite overlap, and steps the expansion and multicolour shifters. x then moves
    * to the next pixel.
    */
   private void process() {
      for (Sprite s : processSprites[start_sprite_shift]) {
         s.processBitsStart();
      }
      if (spr_x_expand.shifter > 0) {
         for (Sprite s : processSprites[spr_x_expand.shifter]) {
            s.processbits();
         }
         spr_spr.updateValue(DecodeVICII.SSCollision[spritecol]);
         spr_mc.shift(spr_x_expand.shifter);
      }
      spr_x_expand.shift(Xshift);
      x++;
   }

   /**
    * Keeps a delayed copy valueNow and a per-sprite shifter. For a sprite in the mask, shift()
    * toggles the bit when valueNow is set, and otherwise forces it to 1. An expanded sprite
    * therefore shifts on every other pixel, which doubles its width.
    */
   private class Sprite_Register extends VICIIRegister {
      private int valueNow, shifter;

      private Sprite_Register() {
         super();
         updatePos = 6;
      }

      @Override
      public void setByte(int data) {
         value = data;
         update_reg();
         register = this;
      }

      @Override
      void updateReg() {
         // Sprites already on screen take the new bit into their shifter immediately; sprites that
         // are not shifting pick it up at their next start.
         int changed_bits = (value ^ valueNow) & Xshift;
         shifter = ((shifter & ~changed_bits) | (changed_bits & valueNow));
         valueNow = value;
         end_update();
      }

      void shift(int mask) {
         shifter ^= ((valueNow | ~shifter) & mask);
      }
   }

   /**
    * Border/idle drawing: every hook outputs pixels from the current mode only, and the pipe
    * advances just VMLI while in the display state.
    */
   private class Pixels {

      void enable() {
      }

      void gfx0_7() {
         mode.pixel8();
      }

      void CSELstart() {
         mode.pixel8();
      }

      void CSELend0() {
         mode.pixel(7);
         if (!CSEL) {
            borderon();
         }
         mode.pixel();
      }

      void CSELend1() {
         mode.pixel8();
      }

      void updateGFXpipe() {
         if (displaystate) {
            VMLI++;
         }
      }
   }

   /**
    * Graphics drawing: CSELstart and CSELend0 switch the horizontal border after seven pixels when
    * CSEL is clear. enable() and IDLE2 do so at the cycle edge when CSEL is set. CSELend1 drains
    * the last byte and returns plot to border drawing.
    */
   private class GFX extends VICII.Pixels {

      @Override
      public void enable() {
         if (CSEL) {
            borderoff();
         }
      }

      @Override
      public void CSELstart() {
         mode.drawGFX7();
         if (!CSEL) {
            borderoff();
         }
         mode.drawGFXPixel();
      }

      @Override
      public void gfx0_7() {
         mode.drawGFX7();
         mode.drawGFXPixel();
      }

      @Override
      public void CSELend0() {
         mode.drawGFX7();
         if (!CSEL) {
            borderon();
         }
         mode.drawGFXPixel();
      }

      @Override
      public void CSELend1() {
         mode.processGFX(0x8);
         plot = gfxOFF;
      }

      @Override
      public void updateGFXpipe() {
         pipe1 = pipe0;
         pipe0 = memory.DATA;
         if (displaystate) {
            pipe0 |= (VMLI << 8);
            VMLI++;
         }
      }
   }

   class AEC_signal {
      final int id;

      AEC_signal(int id) {
         this.id = id;
      }

      /**
       * The refresh address counts down in its low byte while bits 8..13 stay set. For example,
       * 0x3F00 becomes 0x3EFF and is ORed back to 0x3FFF.
       */
      void refreshDRAM() {
         memory.refreshDRAM(ref);
         bus.getGFXBytePhi1(ref);
         ref--;
         ref |= 0x3f00;
      }

      void get_c() {
      }

      void getPhi2Data(int address) {
      }

      /**
       * BA_signal shifts once per step. While any of its low four bits is set, the CPU is held.
       */
      void shift_BA() {
         BA_signal >>= 1;
         if ((BA_signal & 0xF) != 0) {
            stop_cpu();
         }
      }
   }

   /**
    * The state after BA goes low and before the chip owns the bus. When bit 0 of BA_signal is
    * reached, AEC is dropped and the state switches to aec_false.
    */
   class AEC_signal_RDY_false extends AEC_signal {

      AEC_signal_RDY_false(int id) {
         super(id);
      }

      @Override
      public void refreshDRAM() {
         super.refreshDRAM();
         shift_BA();
      }

      @Override
      public void get_c() {
         get_c_fli();
         shift_BA();
      }

      @Override
      void shift_BA() {
         BA_signal >>= 1;
         if ((BA_signal & 1) == 1) {
            cpu.AEC = false;
            aec_signal = aec_false;
         }
      }

   }

   /**
    * Without a real colour/character fetch, the buffers take the low nibble of the current memory
    * data and the last bus value.
    */
   void get_c_fli() {
      memory.getDATA();
      cbuf[VMLI] = memory.DATA & 0x0f;
      vbuf[VMLI] = viciibus;
   }

   /**
    * The state in which the chip owns the phi2 half-cycle. Character, colour and sprite reads
    * really happen here, and the CPU is released once the shifted BA pattern's low nibble equals
    * 1.
    */
   protected class AEC_signal_false extends AEC_signal_RDY_false {
      AEC_signal_false() {
         super(2);
      }

      @Override
      public void get_c() {
         cbuf[VMLI] = bus.getColor(VC);
         vbuf[VMLI] = viciibus = bus.getGFXBytePhi2(VM | VC);
      }

      @Override
      public void getPhi2Data(int address) {
         viciibus = bus.getGFXBytePhi2(address);
      }

      @Override
      public void shift_BA() {
         BA_signal >>= 1;
         if ((BA_signal & 0xF) == 1) {
            start_cpu();
         }
      }

   }

   /**
    * Both calls switch the AEC strategy together with the CPU run state, so later fetches use the
    * matching behaviour.
    */
   void stop_cpu() {
      cpu.stop(1);
      aec_signal = aec_rdy_f;
      BA = false;
   }

   void start_cpu() {
      cpu.start(1);
      cpu.AEC = true;
      aec_signal = aec_rdy_t;
      BA = true;
   }

   //---IRQ
   void updateIRQ() {
      // Bit 7 of IFR mirrors whether any enabled source is pending, and the CPU's IRQ state for
      // this chip is updated on each evaluation.
      if ((IER & IFR) != 0) {
         IFR |= 0x80;
         cpu.IRQ.clearState(IRQnumber);
      } else {
         IFR &= 0x7f;
         cpu.IRQ.setState(IRQnumber);
      }
   }

   private void triggerIRQ(int mask) {
      IFR |= mask;
      updateIRQ();
   }

   protected void checkRasterMatches() {
      // Edge-triggered: an interrupt fires once when the raster reaches the compare line, and
      // re-arms only after the two differ. This is why both raster changes and compare writes call
      // it.
      if (raster == rasterlatch) {
         if (rastercantrigger) {
            rastercantrigger = false;
            triggerIRQ(1);
         }
      } else {
         rastercantrigger = true;
      }
   }

   /**
    * Holds one sprite's position, fetched data and memory counters. Data bits are shifted out from
    * bit 31 and decoded through colors.
    */
   class Sprite {

      final GPU.Simple_Color[] colors = new GPU.Simple_Color[4];
      final int number, spriteMask, spriteBitClear, spriteOFF;
      private int xCord, yCord;
      boolean SPBGPR;
      int PTR;
      private int bitmask = 0x80000000, bit, data, MC, MCBASE;

      Sprite(final int number) {
         this.number = number;
         spriteMask = 1 << number;
         spriteBitClear = ~spriteMask & 0xff;
         // The X group that setX never marks in xpos: 0x168 for sprite 0, 0x178 for sprite 1, and
         // so on in steps of 16.
         spriteOFF = 0x168 + (number << 4);
         Color sprite_color = new Color();
         registers[0x27 + number] = sprite_color;
         colors[1] = MM0.color;
         colors[2] = sprite_color.color;
         colors[3] = MM1.color;
         registers[number << 1] = new VICIIRegister() {

            @Override
            public void setByte(final int data) {
               value = data;
               eocRequired();
            }

            @Override
            public void endOfCycle() {
               setX((xCord & 0x100) | value);
            }
         };
         registers[(number << 1) | 1] = new VICIIRegister() {

            @Override
            public void setByte(final int data) {
               value = data;
               eocRequired();
            }

            @Override
            public void endOfCycle() {
               // Moves this sprite's bit in ypos from its old Y line to the new one.
               ypos[yCord] &= spriteBitClear;
               ypos[yCord = value] |= spriteMask;
            }
         };
      }

      int getColor() {
         // For hires, the masked bit 31 gives index 2, the sprite colour. For multicolour, bits
         // 31..30 give 1..3, for MM0, sprite colour or MM1. A 0 maps to colors[0], which stays
         // unset; callers only ask when spritecol has this sprite's bit.
         return colors[bit >>> 30].value;
      }

      void setXhi() {
         setX((spr_x_hi.value & spriteMask) == spriteMask ? xCord | 0x100 : xCord & 0xff);
      }

      private void setX(int data) {
         // The old group's bit is cleared before the new one is set, so a sprite is marked in at
         // most one xpos entry.
         xpos[xCord & 0x1f8] &= spriteBitClear;
         xCord = data;
         if ((data & 0x1f8) != spriteOFF) {
            xpos[xCord & 0x1f8] |= spriteMask;
         }
      }

      void setMultiColor() {
         bitmask = ((spr_mc.value & spriteMask) == spriteMask) ? 0xC0000000 : 0x80000000;
      }

      void set_priority() {
         SPBGPR = (spr_pri.value & spriteMask) == spriteMask;
      }

      void MCBASE_MC() {
         // MC advances 3 per fetching line, so reaching 63 means 21 lines are done; DMA is then
         // stopped and the counter restarts at 0.
         if (MC == 63) {
            MC = 0;
            DMA &= spriteBitClear;
         }
         MCBASE = MC;
      }

      /**
       * Shifts one bit per call, but takes a new colour only while the expansion shifter bit is
       * set. When no data bits remain, the sprite stops shifting and leaves spriteready.
       */
      private void processbits() {
         data <<= 1;
         if ((spr_mc.shifter & spriteMask) == spriteMask) {  //expansion state check
            if ((bit = data & bitmask) == 0) {
               if (data == 0) {
                  spriteshiftoff();
                  xshiftOFF();
               } else {
                  spritecol &= spriteBitClear;
               }
            } else {
               spritecol |= spriteMask;
            }
         }
      }

      private void processBitsStart() {
         if (x == xCord) {
            start_sprite_shift &= spriteBitClear;
            spr_mc.shifter |= spriteMask;
            spr_x_expand.shifter |= spriteMask;
            Xshift |= spriteMask;
         }
      }

      private void spriteshiftoff() {
         Xshift &= spriteBitClear;
         spr_mc.shifter &= spriteBitClear;
         spr_x_expand.shifter &= spriteBitClear;
         start_sprite_shift &= spriteBitClear;
      }

      void haltbitON() {
         // For a Y-expanded sprite, only the top two data bits survive here. MC is restored from
         // MCBASE, so the same row is fetched again on the next line.
         if ((sprY_exp.value & spriteMask) == spriteMask) {
            data = data & 0xC0000000;
         }
         mode.pixel();
         spriteshiftoff();
         MC = MCBASE;
      }

      void xshiftOFF() {
         if ((spriteready &= spriteBitClear) == 0) {
            mode = modes[drawmode &= ~1];
         }
         spritecol &= spriteBitClear;
      }

      void PTR() {
         bus.getGFXBytePhi1(spritePTRbase | number);
         // Pointer bytes are in units of 64. For example, a pointer of 0x80 gives data at 0x2000.
         PTR = memory.DATA << 6;
      }

      void DMA0_1() {
         // The phi2 read happens only when the chip owns the bus. The three data bytes are packed
         // at bits 23..30, 15..22 and, from dma2cycle, 7..14, so that the first left shift in
         // processbits puts bit 30 at the top.
         if ((DMA & spriteMask) == spriteMask) {
            aec_signal.getPhi2Data(PTR | (MC));
            ++MC;
            MC &= 0x3f;
            bus.getGFXBytePhi1(PTR | (MC));
            ++MC;
            MC &= 0x3f;
         } else {
            bus.getGFXBytePhi1(0x3fff);
         }
         data = (viciibus << 23) | (memory.DATA << 15);
         aec_signal.shift_BA();
      }

      void dma0cycle() {
         mode.pixel(2);
         haltbitON();
         mode.pixel(5);
         DMA0_1();
      }

      void dma2cycle() {
         // Emits 2+5+1 = 8 pixels. A displayed sprite whose X falls in this cycle starts shifting
         // in the same cycle as its last fetch.
         mode.pixel(2);
         xshiftOFF();
         mode.pixel(5);
         if ((sprdisplay & spriteMask) == spriteMask) {
            spriteready |= spriteMask;
            spriteon();
            if (x == xCord) {
               start_sprite_shift |= spriteMask;
            }
         }
         if ((DMA & spriteMask) == spriteMask) {
            aec_signal.getPhi2Data(PTR | (MC));
            ++MC;
            MC &= 0x3f;
         }
         data |= (viciibus << 7);
         aec_signal.shift_BA();
         mode.pixel();
      }

   }

   /**
    * Collisions accumulate into value, and an interrupt is requested only while can_trigger holds.
    * A read clears the register three pixels later through updateReg, which also re-arms the
    * trigger.
    */
   private class SpriteCollision extends ReadOnlyRegister {
      private boolean can_trigger;
      private final int IRQMask;

      SpriteCollision(int IRQMask) {
         updatePos = 3;
         this.IRQMask = IRQMask;
      }

      @Override
      public int getByte() {
         eocRequired();
         return value;
      }

      @Override
      public int peek() {
         return value;
      }

      @Override
      public void endOfCycle() {
         update_reg();
         register = this;
      }

      @Override
      protected void updateReg() {
         value = 0;
         can_trigger = true;
      }

      protected void trigger() {
         can_trigger = false;
         sprMode &= ~(IRQMask >> 1);
         triggerIRQ(IRQMask);
      }

      protected void updateValue(int value) {
         if (value != 0) {
            this.value |= value;
            if (can_trigger) {
               sprMode |= (IRQMask >> 1);
            }
         }
      }
   }

   private class ReadOnlyRegister extends VICIIRegister {

      @Override
      public void setByte(final int data) {
      }
   }

   /**
    * update() counts pixels after update_reg. For example, with updatePos 3 the change applies on
    * the fourth pixel drawn through the update mode.
    */
   protected class VICIIRegister {
      int value, pixelPos, updatePos;

      void updateReg() {
      }

      int getByte() {
         return value;
      }

      int peek() {
         return getByte();
      }

      public void setByte(int data) {
         value = data;
      }

      public void endOfCycle() {
      }

      void update() {
         if (pixelPos++ == updatePos) {
            updateReg();
         }
      }

      void eocRequired() {
         // Entering UPDATE stashes the real state once, so a second write in the same cycle does
         // not overwrite it; only the register reference changes.
         if (cycle != DecodeVICII.CYCLES.UPDATE) {
            currentCycle = cycle;
            cycle = DecodeVICII.CYCLES.UPDATE;
         }
         register = this;
      }

      void update_reg() {
         // Switching drawmode bit 2 routes every pixel through Display_mode_update until
         // end_update clears it.
         mode = modes[drawmode |= 4];
         pixelPos = 0;
      }

      void end_update() {
         mode = modes[drawmode &= ~4];
      }
   }

   public int getCycle() {
      return cycleID;
   }

   public void requestMode(DecodeVICII.MODEL requestedModel) {
      if (requestedModel != this.requestedModel) {
         this.requestedModel = requestedModel;
         switchModel();
      }
   }

   public void slowMode() {
   }

   public boolean is_valid_cycle() {
      return true;
   }

   @Override
   protected void createState() {
      // The write order must match restoreState exactly: 64 register values, a zero word, cycleID,
      // raster, IFR, the buffers, counters and flags, the AEC id, colour RAM, then four fields per
      // sprite.
      for (int i = 0; i < 64; i++) {
         ssw(0, registers[i].value);
      }
      ssw(0, 0);
      ssw(0, cycleID);
      ssw(1, raster);
      ssw(0, IFR);
      for (int l = 1; l <= 40; l++) {
         ssw(0, vbuf[l]);
      }
      for (int l = 1; l <= 40; l++) {
         ssw(0, cbuf[l]);
      }
      ssw(1, pipe0);
      ssw(1, pipe1);
      ssw(0, DENSet ? 1 : 0);
      ssw(0, spr_spr.value);
      ssw(0, spr_bgd.value);
      ssw(1, VCBASE);
      ssw(1, VC);
      ssw(0, RC);
      ssw(0, VMLI);
      ssw(0, badline ? 1 : 0);
      ssw(0, displaystate ? 1 : 0);
      ssw(1, registers[0x13].value);
      ssw(1, registers[0x14].value);
      ssw(0, DMA);
      ssw(0, aec_signal.id);
      ssw(colorram);
      for (int s = 0; s < 8; s++) {
         ssw(3, sprites[s].data);
         ssw(0, sprites[s].MC);
         ssw(0, sprites[s].MCBASE);
         ssw(0, sprites[s].PTR);
      }
   }

   @Override
   public void restoreState(byte state[]) {
      ss_pos = 0;
      pos = 0;
      snapshot = state;
      // Each value passes through setByte with one clocked cycle, so side effects and deferred
      // updates take place. The raw stored byte is then written back, because some setters alter
      // it (for example ORing 0xc0).
      for (int i = 0; i < 64; i++) {
         int value = ssr(0);
         registers[i].setByte(value);
         clockCycle();
         registers[i].value = value;
      }
      ssr(0);
      // The saved cycleID is held in a local variable so the chip can be clocked back to it. The
      // counters read next are restored only after this, so the catch-up cycles do not overwrite
      // them.
      int cycle = ssr(0);
      WSYNC();
      while (cycleID != cycle) {  //Should get to the same cycle as before the snapshot started
         clockCycle();
      }
      raster = ssr(1);
      IFR = ssr(0);
      for (int l = 1; l <= 40; l++) {
         vbuf[l] = ssr(0);
      }
      for (int l = 1; l <= 40; l++) {
         cbuf[l] = ssr(0);
      }
      pipe0 = ssr(1);
      pipe1 = ssr(1);
      DENSet = ssr(0) == 1;
      spr_spr.value = ssr(0);
      spr_bgd.value = ssr(0);
      VCBASE = ssr(1);
      VC = ssr(1);
      RC = ssr(0);
      VMLI = ssr(0);
      if (cycle > 14) {  //Reset a VMLI that is too large for the restored cycle
         // For example, at cycle 20 any VMLI above 6 is reset to 1.
         if (VMLI > cycle - 14) {
            VMLI = 1;
         }
      }
      badline = ssr(0) == 1;
      displaystate = ssr(0) == 1;
      registers[0x13].value = ssr(1);
      registers[0x14].value = ssr(1);
      DMA = ssr(0);
      int aec = ssr(0);
      if (aec != aec_signal.id) {
         switchAEC(aec);
      }
      ssr(colorram);
      for (int s = 0; s < 8; s++) {
         sprites[s].data = ssr(3);
         sprites[s].MC = ssr(0);
         sprites[s].MCBASE = ssr(0);
         sprites[s].PTR = ssr(0);
      }
   }

   protected void switchAEC(int id) {
      switch (id) {
         case 0:
            aec_signal = aec_rdy_t;
            break;
         case 1:
            aec_signal = aec_rdy_f;
            break;
         case 2:
            aec_signal = aec_false;
            break;
      }
   }

   @Override
   public boolean include() {
      return true;
   }

   public String DumpIO() {
      // Prints registers 0..0x2f as three rows of 16 hex bytes.
      StringBuilder o = new StringBuilder();
      int i = 0;
      while (i < 0x30) {
         int c = 0;
         while (c < 0x10) {
            o.append(DebugUtils.hex(2, registers[i].value)).append(" ");
            c++;
            i++;
         }
         o.append("\n");
      }
      return o.toString();
   }

   protected String getName() {
      return "VIC-II";
   }

   @Override
   public String dump(boolean brief) {
      // Rows are labelled from 53248 (0xD000) in steps of 16, with an extra space after every
      // fourth byte.
      final int start = 53248;
      StringBuilder s = new StringBuilder(this.getName() + ':');
      s.append('\n');
      for (int i = 0; i < 64; i += 16) {
         s.append(">C:").append(DebugUtils.hex(4, (start + i))).append("  ");
         for (int j = i; j < (i + 16); j++) {
            s.append(DebugUtils.hex(2, registers[j].value)).append(' ');
            if ((j & 3) == 3) {
               s.append(' ');
            }
         }
         s.append('\n');
      }
      if (brief) {
         return s.toString();
      }
      s.append('\n');
      String[] modes = {"Standard Text", "Multicolor Text", "Bitmap", "Multicolor Bitmap", "ECM"};
      s.append("Raster cycle/line: ").append(cycleID).append('/').append(raster).append(" IRQ:  ").append(rasterlatch).append('\n');
      s.append("Mode: ");
      int mode = displaymode & 7;
      // Mode values 5..7 reuse the name of their low two bits with "Illegal" in front; for
      // example, 6 prints "Illegal Bitmap".
      if (mode < 5) {
         s.append(modes[mode]);
      } else {
         s.append("Illegal ").append(modes[mode & 3]);
      }
      s.append(" (ECM/BMM/MCM=").append(mode >> 2).append(' ').append((mode & 2) >> 1).append(' ').append(mode & 1).append(')');
      s.append('\n');
      s.append("Colors: Border: ").append(DebugUtils.hex(1, (registers[32].value & 0xf))).append(" BG: ").append(DebugUtils.hex(1, (registers[33].value & 0xf)));
      s.append('\n');
      s.append("Scroll X/Y: ").append(XSCROLL).append('/').append(YSCROLL).append(", RC ").append(RC);
      s.append('\n');
      // VMLI is shown minus one because the line counter starts at 1.
      s.append("VC $").append(DebugUtils.hex(3, VC)).append(" VCBASE $").append(DebugUtils.hex(3, VCBASE)).append(" VMLI ").append(VMLI - 1).append(" Phi1 $").append(DebugUtils.hex(2, viciibus));
      s.append('\n');
      s.append("Video $").append(DebugUtils.hex(4, VM)).append(" Charset $").append(DebugUtils.hex(4, CB));
      s.append('\n');
      s.append('\n');
      s.append("Sprites: S.0 S.1 S.2 S.3 S.4 S.5 S.6 S.7");
      s.append('\n');
      s.append("Enabled:");
      for (int i = 0; i < 8; i++) {
         s.append((sprites[i].spriteMask & spr_en.value) == sprites[i].spriteMask ? " yes" : "  no");
      }
      s.append('\n');
      s.append("Pointer:");
      for (int i = 0; i < 8; i++) {
         s.append(" $").append(DebugUtils.hex(2, sprites[i].PTR >> 6));
      }
      s.append('\n');
      s.append("MC:     ");
      for (int i = 0; i < 8; i++) {
         s.append(" $").append(DebugUtils.hex(2, sprites[i].MC));
      }
      s.append('\n');
      s.append("MCBASE: ");
      for (int i = 0; i < 8; i++) {
         s.append(" $").append(DebugUtils.hex(2, sprites[i].MCBASE));
      }
      s.append('\n');
      s.append("XPOS:   ");
      for (int i = 0; i < 8; i++) {
         s.append("$").append(DebugUtils.hex(3, sprites[i].xCord));
      }
      s.append('\n');
      s.append("YPOS:   ");
      for (int i = 0; i < 8; i++) {
         s.append(DebugUtils.leftPad(4, sprites[i].yCord));
      }
      s.append('\n');
      s.append("Color:  ");
      for (int i = 0; i < 8; i++) {
         s.append("   ").append(DebugUtils.hex(1, sprites[i].colors[2].value & 0xf));
      }
      s.append('\n');
      return s.toString();
   }

   public int getVMStart() {
      return VM;
   }

}
