/*
 * Extends the C64 configuration with C128-specific flags for VDC memory and activity, extended MMU
 * RAM, a go-to-64 action and an extended keyboard mode. command turns option words into newState
 * bits. applyState pushes changed status bits into the C128PLA (screens, VDC RAM, RAM mask) and
 * hands any remaining bits to the C64 superclass, while applyAction reacts to one-shot action
 * flags. save and getDefaultSate round-trip the flags through the global configuration, and
 * piaDump copies RAM banks into one byte array.
 */
package model.commodore128.config;

import app.Application;

import config.ConfigConstants;

import model.commodore128.C128PLA;
import model.commodore64.C64PLA;
import model.commodore64.config.C64Config;

public class C128Config extends C64Config
                                                                                                                         {
	/**
	 * Extended-keyboard choice, written by the grouped buttons in C128ConfigUI and passed to the
	 * PLA only when the UPDATE_KEYBOARD action is applied.
	 */
	int keyboard_mode = 1;
	
    public C128Config(String name)
    {
        super(name);
        setConfigFlagMask(ConfigConstants.GREYDOT);
    }

    /**
     * Handles the C128 option words by editing newState and returns pos unchanged; unknown words
     * fall through to the C64 parser.
     */
    protected int command(String command, char identifier, String [] args, int pos)
    {
        switch(command)
        {
        case "vdc16kb":     newState &=~ ConfigConstants.VDC64;                   break;
        case "vdc64kb":     newState |=  ConfigConstants.VDC64;                   break;
        // For "vdc", a '-' identifier sets both VDC flags and any other identifier clears both.
        case "vdc":
        	if (identifier == '-') {newState |= ConfigConstants.VDC80COLACTIVE | ConfigConstants.VDCACTIVE; break;}
        				        	    newState &=~ (ConfigConstants.VDC80COLACTIVE | ConfigConstants.VDCACTIVE); break;

        case "go64":        setActionFlagMask(ConfigConstants.GO64);                break;
        default:            return super.command(command, identifier, args, pos);
        }
        return pos;
    }

    /**
     * Each branch applies one changed flag from the current status and clears a bit from
     * differences, so super.applyState runs only when some differences are left unhandled.
     */
    protected void applyState(int differences, C64PLA pla)
    {
    	C128PLA c128pla = (C128PLA) pla;
    	
    	if ((differences & ConfigConstants.VDCACTIVE) != 0)
        {
            differences &=~ 0x80;
            c128pla.configureScreens((status & ConfigConstants.VDCACTIVE) != 0);
        }
        if ((differences & ConfigConstants.VDC80COLACTIVE) != 0)
        {
            differences &=~ 0x8000;
            c128pla.c128Keyboard.processKey(118, (status & ConfigConstants.VDC80COLACTIVE) != 0);
        }
        if ((differences & ConfigConstants.VDC64) != 0)
        {
            boolean vdc64kb = (status & ConfigConstants.VDC64) != 0;
            c128pla.vdc.enableRamExpansion(vdc64kb);
            differences &=~ 0x40;
        }
        if ((differences & ConfigConstants.C256) != 0)
        {
            boolean c128extendRAM = (status & ConfigConstants.C256) != 0;
            // The RAM mask is 3 when C256 is set and 1 otherwise.
            c128pla.setRamMask((c128extendRAM) ? 0x03 : 0x01);
            differences &=~ 0x100;
        }
        
        if (differences != 0) super.applyState(differences, pla);
    }

    protected void applyAction(C64PLA pla, int actionFlag)
    {
        if ((actionFlag & ConfigConstants.TESTBENCH) != 0)
            pla.vicii.grey_dot = false;
        // GO64 only sets a request flag on the PLA rather than switching modes here.
        if ((actionFlag & ConfigConstants.GO64) != 0)
            ((C128PLA)pla).requestC64OnStart = true;
        if ((actionFlag & ConfigConstants.UPDATE_KEYBOARD) != 0)
        	((C128PLA)pla).setKeyboardMode(keyboard_mode);
    }

    protected void updateVICIIUI(int newStatus)
    {
        // Maps the video-standard bits to the button order of C128ConfigUI.getVicButtons: 0
        // selects button 1 (8566 PAL), NTSC or old NTSC selects button 0, and any other value
        // leaves the buttons as they are.
        switch(newStatus & ConfigConstants.OLDNTSCMask)
        {
        case 0:             setButton("vicii", 1); break;
        case ConfigConstants.NTSCMask:
        case ConfigConstants.OLDNTSCMask: setButton("vicii", 0); break;
        default:            break;
        }
    }

    protected int getDefaultSate()   { return Application.globalConfig.C128ConfigFlag; }
    protected int default525()       { return 2; }
    protected int ttlMultiplier()    { return 2; }

    public void save()
    {
        // Stores the requested flags with the bits in 0x7a0 cleared, as the default that
        // getDefaultSate reads back.
        Application.globalConfig.C128ConfigFlag = requestedStatus & ~0x7a0;
    }

    protected void updateUIState()
    {
        super.updateUIState();
        setButton("vdc", ((requestedStatus & ConfigConstants.VDC64) == 0) ? 0:1);
    }

    /**
     * Concatenates RAM blocks in order: bank ids 0x10 and 0x20, plus 0x30 and 0x40 when C256 is
     * set, each with sub-blocks 0 to 15, keeping the low 8 bits of every int. With C256 that is 64
     * block reads into a 0x100000-byte array; without it, 32 reads into 0x080000 bytes.
     */
    protected byte[] piaDump(C64PLA pla)
    {
        boolean extendedRAM = ((status & ConfigConstants.C256) != 0);
        byte [] pia = new byte[(extendedRAM) ? 0x100000:0x080000];

        int [] blocks = (extendedRAM) ? new int [] {0x10, 0x20, 0x30, 0x40} : new int [] {0x10, 0x20};
        int pos = 0;
        for (int block: blocks)
        {
        	for (int i = 0; i < 16; i++)
        	{
        		int[] ram = pla.memoryBlockManager.getMemoryBlock(block, i);
                for (int data: ram)
                {
                    pia[pos++] = (byte)data;
                }
        	}
       	}

        return pia;
    }
}
