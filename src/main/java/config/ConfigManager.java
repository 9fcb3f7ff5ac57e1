/*
 * Creates each machine's Config and ConfigUI, plus a few shared Swing components, on first request
 * and returns the same object afterwards, all held in one static map. Each kind gets its own key
 * prefix ("config_", "configUI_", "component_"), so a config, a UI and a component with the same
 * id never overwrite each other. The Commodore UIs are built around the Config from getConfig, so
 * a config and its UI share one instance.
 */
package config;

import app.prinovia.config.SIDConfig;

import files.FileFormat;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import model.atari2600.config.Atari2600Config;
import model.atari2600.config.Atari2600ConfigUI;
import model.commodore128.config.C128Config;
import model.commodore128.config.C128ConfigUI;
import model.commodore64.config.C64Config;
import model.commodore64.config.C64ConfigUI;
import model.spectrum.config.ZXConfig;
import model.spectrum.config.ZXConfigUI;
import model.vic20.config.VIC20Config;
import model.vic20.config.VIC20ConfigUI;

import ui.GroupedButtons;

/**
 * caches the configurations, their UIs and global components in a Map.
 */
public class ConfigManager {
	private static Map<String,Object> config = new HashMap<String,Object>();
	public static Config getConfig(String id) {
		String ID = "config_" + id; 
		if(config.containsKey(ID))
			return (Config) config.get(ID);
		else {
			Config newConfig;
			switch(id) {
				case "atari2600" : newConfig = new Atari2600Config(id);
					break;
				case "c64": newConfig = new C64Config(id);
					break;
				case "c128": newConfig = new C128Config(id);
					break;
				case "vic20": newConfig = new VIC20Config(id);
					break;
				case "vsid": newConfig = new SIDConfig(id);
					break;
				case "zxspectrum": newConfig = new ZXConfig(id);
					break;
				default:
					// Unknown ids return before the put, so each call builds a new no-op Config
					// that is never cached.
					return new Config(){
						@Override
						public void shutDown() {}

						@Override
						public void createSettingsUI(boolean active) {}

						@Override
						protected FileFormat createFileFormat(String type) {
							return null;
						}
					};
					
			}
			config.put(ID, newConfig);
			return newConfig;
		}
	}
	public static ConfigUI getConfigUI(String id) {
		String ID = "configUI_" + id; 
		if(config.containsKey(ID))
			return (ConfigUI) config.get(ID);
		else {
			ConfigUI newConfig;
			switch(id) {
				case "atari2600" : newConfig = new Atari2600ConfigUI(id);
					break;
				// This may create and cache the C64 config before its UI; the same holds for c128
				// and vic20.
				case "c64": newConfig = new C64ConfigUI((C64Config)getConfig(id));
					break;
				case "c128": newConfig = new C128ConfigUI((C128Config) getConfig(id));
					break;
				case "vic20": newConfig = new VIC20ConfigUI((VIC20Config)getConfig(id));
					break;
				case "zxspectrum": newConfig = new ZXConfigUI(id);
					break;
				// "vsid" shares the default branch: it prints the message and caches a placeholder
				// UI whose getConfig returns null.
				case "vsid" : 
				default:
					System.out.println("Unknown config " + id);
					newConfig = new ConfigUI(id) {
						@Override
						protected JPanel createPanel(String id) {
							return new JPanel();
						}
						@Override
						protected GroupedButtons createGroupedButtons(String id) {
							return null;
						}
						@Override
						public Config getConfig() {
							return null;
						}};
					break;
			}
			config.put(ID, newConfig);
			return newConfig;
		}
	}
	
	@SuppressWarnings("null")
	public static JComponent getGlobalComponent(String id) {
		String ID = "component_" + id; 
		if(config.containsKey(ID))
			return (JComponent)config.get(ID);
		else {
			JComponent newComponent = null;
			switch(id) {
				case "reSIDProgressPanel" : 
					newComponent = new JPanel(new BorderLayout());
					// The bar comes through this method, so it is created once under its own key
					// and is the same object other callers get; the panel starts hidden.
					newComponent.add(getGlobalComponent("reSIDProgressBar"),BorderLayout.NORTH);
					newComponent.setVisible(false);
					break;
				case "reSIDProgressBar" : newComponent = new JProgressBar(0,158);;
					break;
				default :
					// Any other id gets an empty JPanel, which is cached as well.
					newComponent = new JPanel();
			}
			config.put(ID, newComponent);
			return newComponent;
		}
	}

}
