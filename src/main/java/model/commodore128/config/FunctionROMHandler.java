/*
 * Manages two optional function ROM images, internal and external, each a checkbox plus a file row
 * in one shared FileSelectGroup. Choosing a file of valid size loads it and enables the checkbox.
 * Toggling the checkbox copies the image into, or zeroes, the system ROM arrays named by the type
 * plus "lo" and "hi". Ejecting disables the checkbox and zeroes those arrays.
 */
package model.commodore128.config;

import app.Application;

import java.io.File;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import rom.ROMHandler;

import ui.FileSelectGroup;

public class FunctionROMHandler
{
	public final FunctionROM internal;
	public final FunctionROM external;

	public FunctionROMHandler(String hostId)
	{
		internal = new FunctionROM(hostId, "Internal");
		external = new FunctionROM(hostId, "External");
	}

	public class FunctionROM
	{
		private File file;
		private byte[] loadedROM;
		private final int[] romlo, romhi;
		public final JCheckBox checkBox;
		public final FileSelectGroup.FileSelector field;

		/**
		 * functionRoms is a field initializer, so it already exists when the handler's constructor
		 * builds these rows. The row starts with the file name saved under hostId_type FR.
		 */
		public FunctionROM(String hostId, String type)
		{
			field = functionRoms.createRow("", type);
			romlo = ROMHandler.getSystemROM(hostId, type.toLowerCase() + "lo");
			romhi = ROMHandler.getSystemROM(hostId, type.toLowerCase() + "hi");
			checkBox = new JCheckBox(type);
			checkBox.setEnabled(false);
			checkBox.addItemListener(e -> enableROM());
			String t = Application.paths.getFilename(hostId + "_" + type + " FR");
			System.out.println("FR= " + t + "  " + hostId + "_" + type + " FR");
			field.selected = new File(Application.paths.getFilename(hostId + "_" + type + " FR"));
		}

		/**
		 * Needs loadedROM when selected, because the checkbox starts disabled and is enabled only
		 * after a file is loaded. Sizes are powers of two, so length-1 masks wrap the image: a
		 * 0x8000 file fills lo and hi with its two halves, while a 0x2000 or 0x4000 file gives lo
		 * and hi the same contents.
		 */
		private void enableROM()
		{
			if (checkBox.isSelected())
			{
				int mask = loadedROM.length - 1;
				for (int i = 0; i < 0x4000; i++)
				{
					romlo[i] = (int) loadedROM[(i) & mask] & 0xff;
					romhi[i] = (int) loadedROM[(i + 0x4000) & mask] & 0xff;
				}
			}
			else
			{
				Arrays.fill(romlo, 0);
				Arrays.fill(romhi, 0);
			}
		}

		private void enableROM(boolean enable)
		{
			checkBox.setEnabled(enable);
			// setSelected fires the item listener only when the state changes, so enableROM is
			// also called explicitly.
			checkBox.setSelected(enable);
			enableROM();
		}
	}

	FileSelectGroup functionRoms = new FileSelectGroup(14, false)
	{
		protected boolean selectFile(FileSelector row)
		{
			long size = fileChooser.getSelectedFile().length();
			// Other sizes are refused with a dialog before the base class records the row.
			if (size != 0x2000 && size != 0x4000 && size != 0x8000)
			{
				JOptionPane.showMessageDialog(null, "Incorrect ROM size.");
				return true;
			}
			super.selectFile(row);
			
			FunctionROM fr;		
			switch(row.id)
			{
			case "Internal" 	: fr = internal; break;
			case "External" 	: fr = external; break;
			default: return true;   // shouldn't happen
			}
			fr.loadedROM = Application.readFile(row.selected);
			fr.enableROM(true);
			return false;
		}
		
		protected void ejectFile(FileSelector row)
		{
			super.ejectFile(row);
			FunctionROM fr;
			
			switch(row.id)
			{
			case "Internal" 	: fr = internal; break;
			case "External" 	: fr = external; break;
			default: return;        // shouldn't happen
			}
			// Disabling also deselects the checkbox, so the ROM arrays are zeroed.
			fr.enableROM(false);
		}
	};
	
}
