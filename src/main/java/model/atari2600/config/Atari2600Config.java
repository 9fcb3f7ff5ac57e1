/*
 * Holds the Atari 2600 host's settings, turns command-line words into pending action flags, and
 * applies those flags to the machine. command records a file name or a reset or warp request, and
 * the settings panel writes controlPort and raises flag 0x80000. applyAction then reads the flag
 * mask once and, in this order, rewires both joystick inputs, loads the file and resets, before
 * refreshing the display.
 */
package model.atari2600.config;

import config.Config;
import config.ConfigManager;

import files.FileFormat;

import gameloop.GameLoopController;

import input.CustomJoystick;
import input.InputDevice;

import java.awt.event.KeyEvent;
import java.io.File;

import model.atari2600.Atari2600PLA;

import ui.Components;

public class Atari2600Config extends Config {
    
    private String filename="";
    public final String hostID;
    /**
     * The second custom joystick defaults to the arrow keys plus Ctrl. Each custom joystick is
     * enabled only while its port is set to Custom.
     */
    public CustomJoystick[] customJoystick = new CustomJoystick[2];

    /**
     * One value per control port, indexing the UI's choices: 0 None, 1 keyboard joystick, 2
     * gamepad, 3 Custom. The default puts the keyboard on port 1 and Custom on port 2.
     */
    final int[] controlPort = { 1, 3 };
    public Atari2600Config(String hostID){
        this.hostID = hostID;
        customJoystick[0] = new CustomJoystick();
        customJoystick[1] = new CustomJoystick(new int[]{
            KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_CONTROL });
    }
    
    
    @Override
    public void createSettingsUI(boolean full) {
        ((Atari2600ConfigUI)ConfigManager.getConfigUI(hostID)).createSettingsUI(full);
    }

    @Override
    protected FileFormat createFileFormat(String name) {
        return null;
    }

    @Override
    public void shutDown() {}

    @Override
    public void command(String[] commands) {
        // Words of one character or less are skipped. A word led by '-' or '+' is an option
        // handled by command(op, ...), which may advance pos to consume operands. Any other word
        // is taken as the file to load.
        for(int pos=0;pos<commands.length;pos++){
            if( commands[pos].length()>1){
                char identifier=commands[pos].charAt(0);
                if( identifier == '-' || identifier=='+')
                    pos= command( commands[pos].substring(1), identifier,commands,pos );
                else{
                    filename=commands[pos];
                    this.setActionFlagMask(0x400);
                }
            }
        }
    }

    @Override
    protected void createState() { }
    
    @Override
    public void restoreState(byte[] state) {
    
    }

    @Override
    public boolean include() {
        return false;
    }
    
    // action flags: 0x80000 control ports, 0x400 load file, bit 0 reset, bits 0+1 hard reset
    public void applyAction(Atari2600PLA atari2600) {
        int actionFlag= getActionFlag();
        if(actionFlag!=0){
            if((actionFlag & 0x80000)!=0){
                customJoystick[0].enabled =  controlPort[0]==3;
                customJoystick[1].enabled =  controlPort[1]==3;
                int ctrl=controlPort[0];
                atari2600.tia.inpt4.device=atari2600.joystick0=getDevice(atari2600,ctrl);
                ctrl=controlPort[1];
                // Custom on port 2 maps to case 4 so that port reads the second custom joystick
                // instead of the first. For example, controlPort {3,3} gives customJoystick[0] to
                // INPT4 and customJoystick[1] to INPT5.
                if(ctrl==3)ctrl=4;
                atari2600.tia.inpt5.device=atari2600.joystick1=getDevice(atari2600, ctrl);
            }
            if((actionFlag & 0x400)!=0){
                atari2600.atari2600_cartridge.file_loader.processExtension(new File(filename));
                atari2600.atari2600_cartridge.file_loader.load();
            }    
            boolean reset = (actionFlag & 1)!=0;
            if(reset) {
                // Bit 1 alone does nothing. A hard reset needs both bits, as set by "hardreset"
                // (mask 3).
                if((actionFlag & 3) == 3 ) 
                    atari2600.hardReset();
                else atari2600.softReset();
            }
        }
        // Runs on every call, even when no flag is pending.
        atari2600.gpuRefreshCycle();
    }
    private InputDevice getDevice(Atari2600PLA atari2600,int ctrl){
        switch(ctrl){
            case 1 : return atari2600.keyboard.joystick;
            case 2 : return Components.getJoystick();
            case 3 : // CustomJoystik 1
                return customJoystick[0].joystick;
            case 4 : // CustomJoystik 2 
                return customJoystick[1].joystick;
        }
        // Port value 0 (None) and any unlisted value fall through to nullDevice.
        return nullDevice;
    }
    protected int command(String op, char identifier, String[] operand, int pos){
        switch(op){
            case "warp":
                // '-warp' turns warp mode on and '+warp' turns it off.
                GameLoopController.setWarpMode(identifier=='-');
                break;
            case "hardreset":
               setActionFlagMask(3);
                break;
            case "softreset":
                setActionFlagMask(1);
                break;
            default:
                // Unknown options are only printed. pos is returned unchanged, so no operand is
                // consumed.
                System.out.println(op);
                break;
                    
        }
        return pos;
    }
}
