/*
 * Collects the integer codes the cartridge code shares: cartridge memory modes, bit flags for the
 * I/O pages and bank switching a cartridge occupies, hardware device types, SID placements, and
 * the CRT hardware type numbers read from an image header. Three lookups take a CRT hardware type
 * and return a display name, a mask of those resource flags, or a freezer test; a fourth names a
 * device type. Each lookup is a plain switch with a fallback. Numbers that are not listed, such as
 * 11, 12 or anything above 60, therefore yield "unknown", 0 or false rather than an error.
 */
package model.commodore64.cartridge;

public class C64CartridgeConstants {
    /**
     * Cartridge memory modes numbered 0 to 3, a separate number space from the device and CRT type
     * codes below.
     */
    static final int        GAMEMODE16K     = 0;
    static final int        GAMEMODE8K      = 1;
    static final int        ULTIMAX         = 2;
    static final int        SYSTEMDEFAULT   = 3;

    /**
     * Resource flags are distinct powers of two, so getResources can OR them into one mask and
     * callers can test each one with AND; for example DEXXIOSPACE | DFXXIOSPACE | BANKSWITCH is 2
     * + 4 + 8 = 14.
     */
    public static final int D7XXIOSPACE     = 1;
    public static final int DEXXIOSPACE     = 2;
    public static final int DFXXIOSPACE     = 4;
    public static final int BANKSWITCH      = 8;

    /**
     * Device type codes, looked up by getCRTType; 6 and 10 have no name among them, and 6 is
     * matched there through EXPERT, which also has the value 6.
     */
    static final int        NONE            = 0;
    public static final int CRT             = 1;
    static final int        DIGIMAX         = 2;
    public static final int GEORAM          = 3;
    public static final int CPM             = 4;
    public static final int REU             = 5;
    static final int        SWIFTLINK       = 7;
    static final int        PIA             = 8;
    static final int        EF              = 9;                    // EasyFlash
    static final int        RR              = 11;                   // Retro Replay

    /**
     * SID placement codes 12 to 14 do not overlap any device code above.
     */
    static final int        SIDD7xx          = 12;
    static final int        SIDDExx          = 13;
    static final int        SIDDFxx          = 14;

    /**
     * CRT hardware type numbers as stored in an image header's type field; the numbering has gaps,
     * so only the values listed here are known to the lookups below.
     */
    static final int        NORMAL          = 0;
    static final int        ACTIONREPLAY    = 1;
    static final int        KCSPOWERCARTRIDGE = 2;
    static final int        FINALCARTRIDGEIII = 3;
    static final int        SIMONSBASIC     = 4;
    static final int        OCEANTYPE1      = 5;
    static final int        EXPERT          = 6;
    static final int        FUNPLAY         = 7;
    static final int        SUPERGAMES      = 8;
    static final int        ATOMICPOWER     = 9;
    static final int        EPYXFASTLOAD    = 10;
    static final int        FINALCARTRIDGE1 = 13;
    static final int        GAMESSYSTEM     = 15;
    static final int        DINAMIC         = 17;
    static final int        ZAXXON          = 18;
    static final int        MAGICDESK       = 19;
    static final int        SUPERSNAPSHOTV5 = 20;
    static final int        COMAL80         = 21;
    static final int        ACTIONREPLAY4   = 30;   // 0x1E
    static final int        EASYFLASH       = 32;
    static final int        ACTIONREPLAY3   = 35;   // 0x23
    static final int        RETROREPLAY     = 36;
    static final int        SUPERSNAPSHOTV4 = 40;   // 0x28
    static final int        SNAPSHOT64      = 47;   // 0x2F
    static final int        ACTIONREPLAY2   = 50;
    static final int        PAGEFOX         = 53;
    static final int        GMOD2           = 60;

    /**
     * Maps a CRT hardware type to a display name, e.g. 32 gives "EasyFlash"; a value without a
     * case, such as 11, falls through to "unknown".
     */
    static String getCRTName(int v) {
        switch (v) {
            case NORMAL:            return "Normal";            
            case ACTIONREPLAY:      return "Action Replay"; 
            case KCSPOWERCARTRIDGE: return "KCS Power Cartridge"; 
            case FINALCARTRIDGEIII: return "Final Cartridge III"; 
            case SIMONSBASIC:       return "Simons' BASIC"; 
            case OCEANTYPE1:        return "Ocean Type 1"; 
            case EXPERT:            return "Expert";
            case FUNPLAY:           return "Fun Play";
            case SUPERGAMES:        return "Super Games";       
            case ATOMICPOWER:       return "Atomic Power"; 
            case EPYXFASTLOAD:      return "Epyx Fastload";
            case FINALCARTRIDGE1:   return "Final Cartridge I";                        
            case GAMESSYSTEM:       return "C64 Game System, System 3"; 
            case DINAMIC:           return "Dinamic";
            case ZAXXON:            return "Zaxxon, Super Zaxxon (SEGA)";                                                      
            case MAGICDESK:         return "Magic Desk, Domark, HES Australia";
            case SUPERSNAPSHOTV5:   return "Super Snapshot V5";
            case COMAL80:           return "Comal-80";
            case ACTIONREPLAY4:     return "Action Replay 4";
            case EASYFLASH:         return "EasyFlash";
            case ACTIONREPLAY3:     return "Action Replay 3";
            case RETROREPLAY:       return "Retro Replay";
            case SUPERSNAPSHOTV4:   return "Super Snapshot V4";
            case SNAPSHOT64:        return "Snapshot64";
            case ACTIONREPLAY2:     return "Action Replay 2";
            case PAGEFOX:           return "PageFox";
            case GMOD2:             return "Gmod2";            
        }
        return "unknown";
    }

    /**
     * Builds the resource mask for a CRT hardware type by ORing the flags above. Every listed type
     * includes BANKSWITCH; NORMAL and ZAXXON use no I/O page, SUPERGAMES and SNAPSHOT64 use only
     * $DFxx, and SIMONSBASIC, OCEANTYPE1, EXPERT, FUNPLAY, GAMESSYSTEM, DINAMIC, PAGEFOX and GMOD2
     * use only $DExx. No listed type sets D7XXIOSPACE. An unlisted type returns 0, meaning no
     * resources.
     */
    static int getResources(int c) {
        switch (c) {
            case NORMAL:            return C64CartridgeConstants.BANKSWITCH;            
            case ACTIONREPLAY:      return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case KCSPOWERCARTRIDGE: return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case FINALCARTRIDGEIII: return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case SIMONSBASIC:       return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case OCEANTYPE1:        return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case EXPERT:            return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case FUNPLAY:           return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case SUPERGAMES:        return C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case ATOMICPOWER:       return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case EPYXFASTLOAD:      return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case FINALCARTRIDGE1:   return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;          
            case GAMESSYSTEM:       return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case DINAMIC:           return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case ZAXXON:            return C64CartridgeConstants.BANKSWITCH;                                                      
            case MAGICDESK:         return C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case SUPERSNAPSHOTV5:   return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case COMAL80:           return C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case ACTIONREPLAY4:     return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case EASYFLASH:         return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case ACTIONREPLAY3:     return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case RETROREPLAY:       return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case SUPERSNAPSHOTV4:   return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case SNAPSHOT64:        return C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case ACTIONREPLAY2:     return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.DFXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case PAGEFOX:           return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.BANKSWITCH;
            case GMOD2:             return C64CartridgeConstants.DEXXIOSPACE | C64CartridgeConstants.BANKSWITCH;          
        }
        return 0;
    }

    /**
     * The parameter is a device code, not a CRT hardware type, so 5 gives "REU" here but "Ocean
     * Type 1" from getCRTName.
     */
    static String getCRTType(int v) {
        switch (v) {
            case NONE:          return "unknown";
            case CRT:           return "C64 CRT";
            case DIGIMAX:       return "DIGIMAX";
            case GEORAM:        return "GEORAM";
            case CPM:           return "CP/M";
            case REU:           return "REU";
            case EXPERT:        return "Expert";
            case SWIFTLINK:     return "SwiftLink";
            case PIA:           return "PIA";
            case EF:            return "EasyFlash";
            case RR:            return "Retro Replay";
        }
        return "unknown";
    }

    /**
     * True for the eleven CRT hardware types listed as freezers, each of which also claims at
     * least one I/O page in getResources; any other value, including unknown ones, gives false.
     */
    static boolean isFreezer(int v) {
        switch (v) {
            case ACTIONREPLAY:
            case KCSPOWERCARTRIDGE:
            case FINALCARTRIDGEIII:
            case ATOMICPOWER:
            case FINALCARTRIDGE1:           
            case SUPERSNAPSHOTV5:
            case SUPERSNAPSHOTV4:
            case ACTIONREPLAY4:
            case ACTIONREPLAY3:
            case SNAPSHOT64:
            case ACTIONREPLAY2:
                return true;
        }
        return false;
    }
}
