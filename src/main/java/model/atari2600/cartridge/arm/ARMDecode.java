package model.atari2600.cartridge.arm;

import static model.atari2600.cartridge.arm.ARMDecode.Instruction.*;

import debug.DebugUtils;

public class ARMDecode {

    
    static final int CPSR_N = 0b1000_0000_0000_0000_0000_0000_0000_0000;
    static final int CPSR_Z = 0b0100_0000_0000_0000_0000_0000_0000_0000;
    static final int CPSR_C = 0b0010_0000_0000_0000_0000_0000_0000_0000;
    static final int CPSR_V = 0b0001_0000_0000_0000_0000_0000_0000_0000;
    static final int CPSR_NZ_OFF = ~(CPSR_N | CPSR_Z);
    static final int CPSR_CV_OFF = ~(CPSR_C | CPSR_V);
    
    
    enum Instruction{
        ADD1,// O Rd = Rs + #immed3
        ADD2,// O Rd = Rd + #immed8
        ADD3,// O Rd = Rs + Rn
        ADD4,// O Rd = Rd + Rs (no flags)
        ADD5,// O Rd = PC + #immed8<<2 (Word aligned)
        ADD6,//  O Rd = SP + #immed8<<2  (Word aligned)
        ADD7,// O SP = SP + #immed7<<2  (Word aligned)
        ADC, // O Rd = Rd + Rs + Carry
        AND, // O Rd = Rd AND Rs
        ASR1,// O Rd = Rs ASR #offset5
        ASR2,// O Rd = Rd ASR Rs
        B1,  // O if cond: PC += 4 + #±immed8<<1
        B2,  // O PC += #±immed11<<1 
        BIC, // O Rd = Rd AND NOT Rs
        BKPT,//   breakpoint
        BL,  //   PC += #±immed23<<1,  LR = PC+4
        BX,  // O PC = Rs
        BLX1,//   PC += #±immed23<<1,  LR = PC+4
        BLX2,//   PC = Rs, LR = PC+4 (and switch to THUMB if bit[0] is set)
        CMN, // O Rn + Rs (set flags, Not stored)
        CMP1,// O Rn - #immed (set flags, Not stored)
        CMP2,// O Rn - Rs (set flags, Not stored)
        CMP3,// O Rn - Rm (set flags, Not stored)
        CPS, //   set interupts
        CPY, // O Rd = Rs
        EOR, //   Rd = Rd EOR Rs
        LDMIA,// O ren = (ren) [ren+4 = (ren+4)] ren = ren + #registercount<<2 address (increase after)
        LDRH1,// O Rd = (Rs + #immed5<<1) 16bit
        LDRH2,// O Rd = (Rs + Ro) 16bit
        LDRSB,// O Rd = (Rs + Ro) 8bit sign extended byte
        LDRSH,// O Rd = (Rs + Ro) 16bit sign extended halfword
        LDR1,// O Rd = (Rs + #immed5<<2)
        LDR2,// O Rd = (Rs + Ro) Word 32bit
        LDR3,// O Rd = (PC + #immed8<<2)   (Word aligned)
        LDR4,// O Rd = (SP + #immed8<<2)   (Word aligned)
        LDRB1,// O  Rd = (Rs + #immed5)
        LDRB2,// O Rd = (Rs + Ro)
        LSL1,// O Rd = Rs << #offset5
        LSL2,// O Rd = Rd << Rs
        LSR1,// O Rd = Rs LSR #offset5
        LSR2,// O Rd = Rd LSR Rs
        MOV1,// O Rd = #offset8
        MOV2,// O Rd = Rs (S if Rn OR Rs)
        MOV3,// O Rd = Rs (no flags)
        MUL, //   Rd = Rs*Rd
        MVN, //   Rd = NOT Rs
        NEG, //   Rd = -RS
        ORR, //   Rd = Rd OR Rs
        POP, // O {registerlist} = (sp) sp = sp + 4 * (bitcount(Rlist)+{PC}) 
        PUSH,// O sp = sp - 4*(bitcount(rlist)+{LR}), (sp) = {registerlist}[,{LR}]
        REV, // O Rd = Rs[0..7] << 24 | Rs [8..15] << 16 |  Rs [16..23] << 8 | Rs [24..31]
        REV16,// O Rd = Rs[16..23]<<24 | Rs [24..31] << 16 |  Rs [0..7] << 8 | Rs [8..15]
        REVSH,// O Rd = SignExtend, Rs[8..15] << 8 | Rs [0..7]
        ROR, // O Rd = Rd ROR Rs
        SBC, // O Rd = Rd - Rs - NOT Carry flag
        SETEND,// set endianess
        STMIA,//(rn) = R0, [r0+4] = R1  [ren] =  ren+ 4*bitcount(registerlist)
        STR1,//(Rs + #immed5<<2) = Rd
        STR2, //(Rs + Ro) = Rd   
        STR3,//  (SP + #immed8<<2) = Rd
        STRB1,//    (Rs + #immed5) = Rd     
        STRB2,//    (Rs + Ro) = Rd
        STRH1,//  O (Rs + #immed5<<1) = Rd
        STRH2,//(Rs + Ro) = Rd
        SUB1,// O Rd = Rs - #immed3
        SUB2,// O Rd = Rd - #immed8
        SUB3,// O Rd = Rs - Rn
        SUB4,// O SP = SP - #immed7<<2
        SWI,// Raise SWI
        SXTB,//  Rd= Signextend byte
        SXTH,// Rd = Signextend HalfWord (16bit)
        TST,//   Rn AND Rs, set condition bits (Not stored)
        UXTB,// Rd = Zero Extend (8bit) Rm
        UXTH,// Rd = Zero Extend (16bit) Rm
        UNDEFINED,
    }    
    
    /**
     * One decoded entry for every 16-bit THUMB opcode, filled once by the static block. Callers
     * must pass a value in 0..0xFFFF, or the lookup throws.
     */
    static Instruction [] instructions= new Instruction[0x10000];
    public static String dissassemble(int [] reg, int instruction){
        switch(instructions[instruction]){
            case B1:{
                String[] ops = {"BEQ","BNE","BCS","BCC","BMI","BPL","BVS","BVC","BHI","BLS","BGE","BLT","BGT","BLE","Bxx","Bxx"};
                // The cast to byte sign-extends immed8. Halving PC first clears bit 0 before the
                // result is doubled back. For example, PC=0x100 and immed8=0xFE (-2) give
                // (0x80-2)<<1 = 0xFC.
                return ops[instruction>>8 & 0xf] + " $"+DebugUtils.hex( 8,  ((reg[15]>>1) + (byte)(instruction))<<1);
            }
            case BLX1:{
                // Sign-extends the 11-bit field from bit 10, then shifts it into the high part of
                // the offset. For example, 0x7FF becomes -1, then -0x1000, before PC is added.
                int rb= instruction & 0x7ff;
                if((rb&0x400)!=0) rb=rb|0xffff_f800;
                rb =rb <<12;
                rb= rb+reg[15];
                return "B $"+DebugUtils.hex(8,rb)+" "+rb;
            }
            case BL:
                return "BL";
            case ADD2:
            case CMP1: 
            case MOV1:{
                // Bits 11-12 select the operation: 0x20xx gives MOV, 0x28xx CMP, 0x30xx ADD and
                // 0x38xx SUB.
                String[] ops = {"MOV","CMP","ADD","SUB"};
                return ops[ (instruction>>11) & 3]+" R"+((instruction>>8)&7) +",#"+ (instruction&0xff);
            }    
            case MOV3:{
                String [] ops= {"ADD","CMP","MOV","BX"};
                // Bits 8-9 select the operation (0x44 ADD, 0x45 CMP, 0x46 MOV, 0x47 BX). Bit 7 is
                // the high bit of Rd, moved to bit 3. The 4-bit Rs field already includes its own
                // high bit 6.
                return ops[(instruction>>8)&3]+" "+(((instruction>>6)&3)==0?"UNDEFINED":"R"+((instruction&7) | ((instruction>>4)&8))+",R"+((instruction>>3)&0xf) );
            }
            case BX:{
                return "BX "+((instruction&0x80) != 0 ? "UNDEFINED": "R"+((instruction>>3)&0b1111));
            }    
            case LDR1 :
            case LDRB1:     
            case STR1 : 
            case STRB1:{
                // Bits 11-12 select the operation: 0x60 STR, 0x68 LDR, 0x70 STRB, 0x78 LDRB.
                String[] ops = {"STR", "LDR","STRB","LDRB"};
                return ops[instruction>>11 & 0x3] + " R"+(instruction&0x7)+",[R"+((instruction>>3)&7)+",#"+(((instruction>>6)&0x1f)<<2)+"]";
            }  
            case LDR3:{
                return "LDR R"+((instruction>>8)&0x7)+", [PC,#"+((instruction&0xff)<<2)+"]";
            }
            case PUSH:
            case POP:{
                StringBuilder sb= new StringBuilder();
                // Bit 11 set means POP (0xBC00) and clear means PUSH (0xB400).
                boolean push= (instruction & 0x800)==0;
                sb.append(push?"PUSH":"POP");
                sb.append(" {");
                int list =instruction&7;
                boolean start=false;
                int ra = 0;
                int rb = 1;
                while(rb!=0){
                    if((instruction & rb)!=0){
                        if(start) sb.append(',');
                        sb.append("R"+ra); 
                        start=true;
                    }
                    // The mask is kept to 8 bits, so after R7 it wraps to 0 and ends the loop.
                    // Only the low register list is walked here.
                    rb =(rb << 1) & 0xff;
                    ra++;
                }
                // Bit 8 adds LR (R14) to PUSH or PC (R15) to POP.
                if((instruction & 0x100)!=0){
                    if(start) sb.append(',');
                    sb.append("R1"+(push?4:5)); 
                }
                sb.append('}');
                return sb.toString();
            } 
            
        }
        return instructions[instruction].name();
    }
    
    static Instruction decodeInstructionWord(int inst)
    {
        // Tests run top to bottom and the first match wins, so overlapping patterns depend on this
        // order. For example, ADD1 excludes immed3 == 0 so that 0x1C00 with a zero immediate falls
        // through to MOV2, and CPY (0x4600, mask 0xFFC0) is tested before the wider MOV3 mask.
        if ((inst & 0xFFC0) == 0x4140 ) return ADC; // 0100 0001 01 Rr Rd
        if ((inst & 0xFE00) ==0x1C00 && ((inst >> 6) & 0x7) != 0) return ADD1;
        if ((inst & 0xF800) == 0x3000) return ADD2;
        if ((inst & 0xFE00)==0x1800 ) return ADD3;
        if ((inst & 0xFF00)== 0x4400 ) return ADD4;
        if ((inst & 0xF800) == 0xA000) return ADD5;
        if((inst & 0xF800) ==  0xA800) return ADD6;
        if((inst & 0xFF80)== 0xB000 ) return ADD7;
        if((inst & 0xFFC0) == 0x4000 ) return AND; // 0100 0000 00
        if((inst & 0xF800)== 0x1000 ) return ASR1 ;
        if((inst & 0xFFC0) == 0x4100 ) return ASR2; // 0100 0001 00 Rr Rd
        if((inst & 0xF000)==0xD000) return B1;
        // B2 claims 0xE000-0xE7FF before the wider BLX1 mask below, so only 0xE800-0xFFFF reach
        // BLX1.
        if((inst & 0xF800)== 0xE000) return B2;
        if((inst & 0xFFC0) == 0x4380 ) return BIC; // 0100 0011 10 Rr Rd
        if((inst & 0xFF00) ==0xBE00) return BKPT; 
        if((inst & 0xE000)==0xE000) return BLX1;
        if((inst & 0xFF87)==0x4780) return BLX2;  // 0100 0111 1
        if((inst & 0xFF87)==0x4700) return BX;
        if((inst & 0xFFC0) ==0x42C0 ) return CMN; // 0100 0010 11
        if ((inst & 0xF800) == 0x2800) return CMP1;
        if ((inst & 0xFFC0) == 0x4280) return CMP2;// 0100 0010 10 rs rn
        if ((inst & 0xFF00) == 0x4500) return CMP3;// 0100 0101 xxxx
        if((inst&0xFFE8)== 0xB660) return CPS;
        if((inst&0xFFC0)==0x4600) return CPY;
        if((inst&0xFFC0)==0x4040) return EOR; // 0100 0000 01
        if((inst&0xF800)==0xC800)return LDMIA;
        if((inst&0xF800)==0x6800)return LDR1;
        if((inst&0xFE00)==0x5800)return LDR2;
        if((inst&0xF800)==0x4800)return LDR3;
        if((inst&0xF800)==0x9800)return LDR4;
        if((inst&0xF800)==0x7800)return LDRB1;
        if((inst&0xFE00)==0x5C00)return LDRB2;
        if((inst&0xF800)==0x8800)return LDRH1;
        if((inst&0xFE00)==0x5A00)return LDRH2;
        if((inst&0xFE00)==0x5600)return LDRSB;
        if((inst&0xFE00)==0x5E00)return LDRSH;
        if((inst&0xF800)==0x0000)return LSL1; // 00000
        if((inst&0xFFC0)==0x4080)return LSL2;//0b0100_0000_10xx_xxxx 
        if((inst&0xF800)==0x0800)return LSR1;
        if((inst&0xFFC0)==0x40C0)return LSR2;
        if((inst&0xF800)==0x2000)return MOV1;
        if((inst&0xFFC0)==0x1C00)return MOV2;
        if((inst&0xFF00)==0x4600)return MOV3;
        if((inst&0xFFC0)==0x4340)return MUL;
        if((inst&0xFFC0)==0x43C0)return MVN;
        if((inst&0xFFC0)==0x4240)return NEG;
        if((inst&0xFFC0)==0x4300)return ORR;
        if((inst&0xFE00)==0xBC00)return  POP;
        if((inst&0xFE00)==0xB400)return PUSH;
        if((inst&0xFFC0)==0xBA00)return REV;
        if((inst&0xFFC0)==0xBA40)return REV16;
        if((inst&0xFFC0)==0xBAC0)return REVSH;
        if((inst&0xFFC0)==0x41c0)return ROR;
        if((inst&0xFFC0)==0x4180)return SBC;//0b0100_0001_10xx_xxxx
        if((inst&0xFFF7)==0xB650)return SETEND;
        if((inst&0xF800)==0xC000)return STMIA;
        if((inst&0xF800)==0x6000)return STR1;//0b01100
        if((inst&0xfe00)==0x5000)return STR2;
        if((inst&0xF800)==0x9000)return STR3;
        if((inst&0xF800)==0x7000)return STRB1;
        if((inst&0xFE00)==0x5400)return STRB2;
        if((inst&0xF800)==0x8000)return STRH1;
        if((inst&0xFE00)==0x5200)return STRH2;
        if((inst&0xFE00)==0x1E00)return SUB1;
        if((inst&0xF800)==0x3800)return SUB2;
        if((inst&0xFE00)==0x1A00)return SUB3;
        if((inst&0xFF80)==0xB080)return SUB4;
        if((inst&0xFF00)==0xDF00)return SWI;
        if((inst&0xFFC0)==0xB240)return SXTB;
        if((inst&0xFFC0)==0xB200)return SXTH;
        if((inst&0xFFC0)==0x4200)return TST;// 0100 0010 00Rr Rd
        if((inst&0xFFC0)==0xB2C0)return UXTB;
        if((inst&0xFFC0)==0xB280)return UXTH;
        return UNDEFINED;
    }
    
    static{
        // Filled at class load, so every lookup after that is a plain array index with no
        // decoding.
        for(int i=0; i< instructions.length;i++)
            instructions[i]=decodeInstructionWord(i);
    }
}
