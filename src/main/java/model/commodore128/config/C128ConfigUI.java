/*
 * Builds the Swing settings panels for the C128 on top of the C64 panels, wiring buttons to flag
 * changes in C128Config. The model panel adds a VDC button group, an MMU toggle that sets or
 * clears C256, and an extended-keyboard group. That group stores its selection in
 * C128Config.keyboard_mode and raises UPDATE_KEYBOARD so applyAction forwards it to the PLA. The
 * ROM panel stacks the ROM set and revision selectors, the C128 and C64 ROM rows, drives and the
 * function ROM selectors. getVicButtons replaces the C64 VIC-II choice with the two C128 chips.
 */
package model.commodore128.config;

import app.Application;

import config.ConfigConstants;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import model.commodore64.config.C64ConfigUI;

import rom.ROMConfiguration;
import rom.ROMHandler;

import ui.GroupedButtons;

public class C128ConfigUI extends C64ConfigUI
{
    /**
     * The same object passed to super, kept typed as C128Config so the keyboard buttons can write
     * keyboard_mode.
     */
    private final C128Config c128Config;

    public C128ConfigUI(C128Config config)
    {
        super(config);
        c128Config = config;
    }

    protected String[] displayOptions()
    {
        return new String[] {"VICII", "VDC"};
    }
    
    protected JPanel modelSettings()
    {
        JPanel modelSettings = super.modelSettings();
        JPanel vdc = borderedPanel("VDC");
        getGroupedButtons("vdc").populate(vdc);

        JPanel mmu = borderedPanel("MMU");
        JToggleButton ram = getToggleButton("mmuextra");
        // Each toggle change sets or clears C256 to match, which C128Config.applyState turns into
        // a RAM mask of 3 or 1.
        ram.addItemListener(e -> 
        	   config.setConfigFlagMask(ConfigConstants.C256, ram.isSelected()));
        mmu.add(ram);

        JPanel bottom = new JPanel(new GridLayout(1,2));
        bottom.add(vdc);
        bottom.add(mmu);
        modelSettings.add(bottom);
        
        JPanel kbPanel = new JPanel(new GridLayout(1,1));
        kbPanel.setBorder(BorderFactory.createTitledBorder("Extended Keyboard Keys"));
        // Button indices 0 to 2 become keyboard_mode values directly; index 1 is preselected to
        // match the field's initial value of 1.
        final GroupedButtons kb = new GroupedButtons(new String[] { "Always enabled", "C128/CPM mode only", "Disabled"})
        {
            public void execute() { c128Config.keyboard_mode = selected; config.setActionFlagMask(ConfigConstants.UPDATE_KEYBOARD); }
        };
        kb.setButton(1);
        kb.populate(kbPanel);
        modelSettings.add(kbPanel);
        
        return modelSettings;
    }

    protected JPanel romPanel()
    {
        JPanel container = new JPanel(new BorderLayout());
        JPanel romPanel = Application.getBox();
        romPanel.add(row("Rom Set", ROMConfiguration.getSelectAllComboBox(hostId)));

        ROMHandler.getSystemROM(hostId, "midrom");
        romPanel.add(row("Revision", ROMConfiguration.getRevisionComboBox(hostId)));
        romPanel.add(c128Roms());
        romPanel.add(super.c64Roms());
        romPanel.add(super.drives());
        romPanel.add(functionRom());

        // Placing the box at NORTH keeps it at its preferred height instead of stretching to fill
        // the container.
        container.add(romPanel, BorderLayout.NORTH);
        return container;
    }

    private JPanel c128Roms()
    {
        JPanel panel = Application.getBox("C128");
        panel.add(row("BASIC",  ROMConfiguration.getComboBoxWithListener(hostId, "c128", "basic")));
        panel.add(row("CHAR",   ROMConfiguration.getComboBoxWithListener(hostId, "c128", "chargen")));
        panel.add(row("KERNAL", ROMConfiguration.getComboBoxWithListener(hostId, "c128", "kernal")));
        return panel;
    } 
        
    private JPanel functionRom()
    {
        JPanel panel = Application.getBox("Function ROM");
        // A new handler per call, so each build of this panel creates fresh file rows and reloads
        // the saved file names.
        FunctionROMHandler fr = new FunctionROMHandler(hostId);
        panel.add(fr.internal.checkBox);
        panel.add(fr.internal.field);
        panel.add(fr.external.checkBox);
        panel.add(fr.external.field);
        return panel;
    }
    
    protected GroupedButtons getVicButtons()
    {
    	return new GroupedButtons(new String[] { "8564 (NTSC)", "8566 (PAL)" }) 
    	{
            public void execute()
            {
                switch(selected)
                {
                // NTSC clears the whole old-NTSC mask before setting NTSCMask, so no old-NTSC bits
                // survive; PAL leaves the mask fully cleared, which updateVICIIUI maps back to
                // button 1.
                case 0: config.clearConfigFlagMask(ConfigConstants.OLDNTSCMask); config.setConfigFlagMask(ConfigConstants.NTSCMask); break;
                case 1: config.clearConfigFlagMask(ConfigConstants.OLDNTSCMask); break;
                default: break;
                }
            }
    	};
    }
}
