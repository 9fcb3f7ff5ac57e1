/*
 * Shows the launcher screen: a list of machine names on the left, and the selected machine's
 * screenshot with a Start/Discard/Settings toolbar on the right. Two parallel arrays tie each list
 * row to an application ID, and every handler works from the list's selectedRow. Changing the
 * selection refreshes the screenshot and the buttons. Double-click or Start launches the
 * application, and startUp picks the initial row and installs the panel in the main frame.
 */
package portal;

import app.Application;
import app.ApplicationManager;

import config.ConfigManager;
import config.SettingsUI;

import debug.Convert;

import international.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import ui.Components;
import ui.ListUI;

public class Z64KUI extends Application {
	private final ListUI list;
	private final JLabel screenshotLabel;
	private final JPanel box = new JPanel(new GridLayout(1,2));
	private final AbstractButton settings = LanguageManager.createItem(3,"settings",0);
	private final JButton play = new JButton("Start");
	private final JButton discard = new JButton("Discard Session");
	private final JToolBar toolbar = new JToolBar();
	private final JPanel mainPanel = new JPanel(new BorderLayout());
	
	public Z64KUI() {
		mainPanel.setBackground(Color.BLUE);
		mainPanel.add(box);
		// Indexes must match between machines and app, e.g. row 4 "SID Player" launches "vsid".
		// The row numbers in the switches and in startUp rely on this order.
		final String[] machines = {"Assembler","Atari 2600","Commodore 64","Commodore 128",
			"SID Player","TestBench","VIC 20","ZX Spectrum"};
		final String[] app = {"assembler","atari2600",
			"c64","c128",
			"vsid","testbench",
			"vic20","zxspectrum"};

		list = new ListUI() {

			{
				settings.addActionListener(e -> {
					// Only rows 1, 2, 3, 6 and 7 have settings; for the other rows the button does
					// nothing.
					switch(selectedRow) {
						case 1:
						case 2:
						case 3:
						case 6:
						case 7:
							SettingsUI.portal(app[selectedRow]);
							break;
					}
				});
				
				discard.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						// Disabled at once because the session is being dropped; selectionChange
						// enables it again only while the machine's config is active.
						discard.setEnabled(false);
						// Drops the cached screenshot of the selected machine and shows the blank
						// icon in its place; the machine starts afresh with a hard reset.
						Components.clearIcon(app[selectedRow] + "_screenshot");
						ConfigManager.getConfig(app[selectedRow]).active = false;
						ConfigManager.getConfig(app[selectedRow]).reset(true);
						screenshotLabel.setIcon(Components.getIcon("blankIcon"));

					}
				});
			}
			
			@Override
			public void selectionChange() {
				// A negative row means nothing is selected and shows the blank icon; otherwise the
				// key is the app ID plus "_screenshot", e.g. "c64_screenshot".
				screenshotLabel.setIcon(Components.getIcon(selectedRow >= 0 ? app[selectedRow] + "_screenshot" : "blankIcon"));
				switch(selectedRow) {
					case 1:
					case 2:
					case 3:
					case 6:
					case 7:
						settings.setVisible(true);
						discard.setVisible(true);
						discard.setEnabled(ConfigManager.getConfig(app[selectedRow]).active);
						break;

					default:
						settings.setVisible(false);
						discard.setVisible(false);
						break;
				}
				// Hiding the toolbar outside rows 0 to 7 keeps Start out of reach when no row is
				// selected.
				toolbar.setVisible(selectedRow >= 0 && selectedRow <= 7);
				SettingsUI.close();
			}

			@Override
			public void doubleClick() {
				// The range check keeps a selection of -1 from indexing app.
				if(selectedRow >= 0 && selectedRow <= 7) {
					// The list box is hidden before launch, and startUp makes it visible again
					// when the portal returns.
					box.setVisible(false);
					SettingsUI.close();
					ApplicationManager.startApp(app[selectedRow],new String[0]);
				}
				
			}

		};
		list.setFont(new Font("monospaced",Font.BOLD,24));
		list.populate(machines);
		box.add(list);
		JPanel model_info = new JPanel(new GridLayout(2,1));
		// Assigned after the list is built; the list's handlers reach this field through the
		// enclosing instance and read it only when they run.
		screenshotLabel = new JLabel();
		model_info.add(screenshotLabel);
		JPanel config = new JPanel(new BorderLayout());
		toolbar.setFloatable(false);
		toolbar.add(play);
		play.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Start reuses doubleClick, so both share the same range check and launch path.
				list.doubleClick();				
			}
		});
		discard.setEnabled(false);
		toolbar.add(discard);
		toolbar.add(settings);
		config.add(toolbar,BorderLayout.NORTH);
		model_info.add(config);

		box.add(model_info);
	}

	@Override
	public void startUp(String[] args) {
		if(args.length > 0) {
			int selected;
			// Machine names map to fixed rows. Any other value, such as "5" for TestBench, goes
			// through numeric conversion, and only results from 0 to 7 change the selection, so
			// the previous row otherwise stays.
			switch(args[0]) {
				case "atari2600":
					selected = 1;
					break;
				case "c64":
					selected = 2;
					break;
				case "c128":
					selected = 3;
					break;
				case "vsid":
					selected = 4;
					break;
					
				case "vic20":
					selected = 6;
					break;
					
				case "zxspectrum":
					selected = 7;
					break;

				default:
					selected = Convert.convertToInt(args[0]);
					break;
			}
			if(selected >= 0 && selected <= 7)
				list.selectedRow = selected;
		}
		box.setVisible(true);
		// Called directly so the screenshot and toolbar match the selection before the frame is
		// shown.
		list.selectionChange();
		JFrame frame = Components.getFrame("main");
		frame.setTitle("Z64K Portal");
		// Clears whatever a previous application left in the shared frame before adding this
		// panel.
		frame.getContentPane().removeAll();
		frame.add(mainPanel);
		frame.setResizable(false);
		frame.revalidate();
		frame.pack();
		frame.repaint();
		frame.setVisible(true);
	}

	@Override
	public void suspend() {
	}

	@Override
	public void shutdown() {
	}

}
