/*
 * Builds the Atari 2600 settings pages and the control-port chooser, and writes the choices into
 * the shared Atari2600Config. Each port gets a group of four radio buttons whose index equals the
 * controlPort value. A selection stores that value and raises action flag 0x80000 so the next
 * applyAction rewires the inputs. Buttons are created once and cached in the inherited component
 * map, so the panel builder, the listeners and swap_ports all act on the same instances.
 */
package model.atari2600.config;

import app.Application;

import config.Config;
import config.ConfigManager;
import config.ConfigUI;
import config.SettingsUI;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import ui.Components;
import ui.GroupedButtons;

public class Atari2600ConfigUI extends ConfigUI {
    
    /**
     * Index order matches the controlPort values read by Atari2600Config.getDevice.
     */
    private static final String[] cpNames= {"None","Numpad + RCtrl","Gamepad","Custom"};
    final Atari2600Config config;
    
    public Atari2600ConfigUI(String hostID){
        super(hostID);
        this.config=(Atari2600Config)ConfigManager.getConfig(hostID);
        Components.saveIcon(hostID+"_badge",Application.getImage("assets/images/"+hostID+"_badge.png"));
    }
       
    @Override
    protected GroupedButtons createGroupedButtons(String key) {
        return null;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    protected JComponent createPanel(String panelID) {
        switch(panelID){
            case "ports":
                return getPorts();
        }
        return new JPanel();
    }
    
    private JPanel joystickPort(int c){
        JPanel port = new JPanel();
        port.setLayout(new BoxLayout(port,BoxLayout.PAGE_AXIS));
        port.setBorder(BorderFactory.createTitledBorder("Control Port "+(c+1)));
        ButtonGroup group = new ButtonGroup();
        for(int i=0;i<cpNames.length;i++){
            JRadioButton button=getRadioButton("joy"+c,i);
            group.add(button);
            port.add(button);
        }
        // The Gamepad choice is shown on both ports but cannot be picked.
        getRadioButton("joy"+c,2).setEnabled(false);
        return port;
    }
    
    private JRadioButton getRadioButton(String key, int port){
        String id="rb_"+key+"_"+port;
        // Cached by an id such as "rb_joy1_3", so repeated lookups return the same button that
        // sits in the port's button group.
        if(component.containsKey(id)) return (JRadioButton)component.get(id);
        JRadioButton rb;
        switch(key){
            case "joy0": case "joy1" : rb = getJoy(key,port);break;
            default : rb=null;System.out.println("RadioButton Error:"+key);
        }
        component.put(id, rb);
        return rb;
    }

    private JRadioButton getJoy(String key,int port){
        final int joy =key.equals("joy0")? 0:1;
        JRadioButton radiobutton = new JRadioButton(cpNames[port]);
        ItemListener listener=null;
        // None and Custom may be chosen on both ports at once, since each port has its own custom
        // joystick, so they are stored directly.
        if(port==0 || port ==3) listener= (e) -> {
            if(e.getStateChange()==ItemEvent.SELECTED) {
                config.controlPort[joy]=port;
                config.setActionFlagMask(0x80000);
            }
        };
        else listener= (e) -> {
            if(e.getStateChange()==ItemEvent.SELECTED) {
                // The keyboard or gamepad can drive only one port, so picking one already held by
                // the other port swaps the two ports instead. For example, ports {3,1} with port 1
                // picking Numpad become {1,3}.
                if(config.controlPort[joy^1]==port ) swap_ports();
                else {
                    config.controlPort[joy]=port;
                    config.setActionFlagMask(0x80000);
                }
            }
        };
       
        radiobutton.addItemListener(listener );
        return radiobutton;
    }
    
    public void swap_ports(){
        int c0=config.controlPort[0],c1=config.controlPort[1];
        config.controlPort[0]=c1;
        config.controlPort[1]=c0;
        // setSelected fires the item listeners again. By then controlPort already holds the
        // swapped values, so each listener just stores the same value and no second swap happens.
        getRadioButton("joy0",c1).setSelected(true);
        getRadioButton("joy1",c0).setSelected(true);
        config.setActionFlagMask(0x80000);
    }
    
    private JPanel getPorts(){
        JPanel control_ports = new JPanel();
        control_ports.setLayout(new BoxLayout(control_ports,BoxLayout.PAGE_AXIS));
        control_ports.setBorder(BorderFactory.createTitledBorder("Control Ports "));
        JPanel ports= new JPanel(new GridLayout(1,2));
        ports.add(joystickPort(0));
        ports.add(joystickPort(1));
        // When these buttons are not yet selected, selecting them fires their listeners. Building
        // the panel therefore sets controlPort to {3,1} (Custom on port 1, keyboard on port 2) and
        // raises 0x80000, replacing the config's {1,3} default.
        getRadioButton("joy0",3).setSelected(true);
        getRadioButton("joy1",1).setSelected(true);
        control_ports.add(ports);
        JPanel customContainer = new JPanel(new GridLayout(1,2));
        customContainer.add(config.customJoystick[0].createPanel("Custom Joystick 1"));
        customContainer.add(config.customJoystick[1].createPanel("Custom Joystick 2"));
        control_ports.add(customContainer);
        return control_ports;
    }
    
    public void createSettingsUI(boolean reset) {
        SettingsUI.resetTree();
        SettingsUI.root.add(SettingsUI.getTreeNode(hostId,"machinesettings"));
        SettingsUI.addCard(getJComponent("modelSettings"),SettingsUI.getTreeNode(hostId,"defaultnode"));
        // Display options for the TIA are built only when reset is true.
        if(reset)SettingsUI.createDisplayOptions(new String[]{"TIA"});
        SettingsUI.root.add(SettingsUI.getTreeNode(hostId,"peripheral"));
        SettingsUI.addCard(getJComponent("ports"),SettingsUI.getTreeNode(hostId,"controllers"));
        SettingsUI.createGlobalOptions();
        SettingsUI.applyChanges(SettingsUI.getTreeNode(hostId,"defaultnode"));
    }
}
