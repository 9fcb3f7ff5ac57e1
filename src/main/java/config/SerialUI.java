/*
 * Builds a tabbed panel with one page per serial device, numbered 8 to 11. Each page shows
 * drive-type buttons, format options, load and save actions, a disk preview and a drive-status
 * display, all taken from the host's CBMConfigUI and its DiskFileLoader. A toolbar button can pop
 * a page's content out into its own window. The content moves back into the tab when that window
 * closes or when close() runs.
 */
package config;

import app.Application;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import media.DiskFileLoader;

import ui.PetsciiDisplay;

public class SerialUI extends JPanel {
	private static final Icon popup = Application.getAppIcon("assets/images/size16/popup.png");
	public final DiskFileLoader fileLoader;
	JTabbedPane drives = new JTabbedPane();
	final CBMConfigUI configUI;
	/**
	 * Indexed by device number minus 8; the constructor fills all four entries and close() expects
	 * each one to be set.
	 */
	private final DriveUI [] driveUI = new DriveUI[4];

	public SerialUI(String hostID) {
		// The cast requires the config UI registered under hostID to be a CBMConfigUI.
		configUI = (CBMConfigUI) ConfigManager.getConfigUI(hostID);
		fileLoader = configUI.getDiskFileLoader();
		setLayout(new BorderLayout());

		for (int i = 0; i < 4; i++)	{
			driveUI[i] = new DriveUI(i + 8);
			drives.add(driveUI[i]);
			// Tab index i matches the order of drives.add, so the titles run from Device 8 to
			// Device 11.
			drives.setTitleAt(i, "Device " + (i + 8));
		}
		add(drives, BorderLayout.CENTER);
	}

	public void close() {
		for (DriveUI d : driveUI)
			d.close();
	}

	private class DriveUI extends JPanel {
		private final JFrame frame = new JFrame();
		private final JButton popupWindow = new JButton(popup);
		private final JPanel drive = new JPanel(new BorderLayout());

		DriveUI(int deviceNumber) {
			setLayout(new BorderLayout());
			JPanel rightPanel = new JPanel(new GridLayout(2, 1));
			JPanel type = new JPanel();
			type.setLayout(new BoxLayout(type, BoxLayout.PAGE_AXIS));
			type.setBorder(BorderFactory.createTitledBorder("Drive Type"));
			configUI.getGroupedButtons("drive" + deviceNumber).populate(type);
			rightPanel.add(type);
			rightPanel.add(fileLoader.formatOptions(deviceNumber));
			JToolBar actions = new JToolBar();
			actions.setFloatable(false);
			actions.add(fileLoader.getAction(0, deviceNumber));
			actions.add(fileLoader.getAction(1, deviceNumber));
			// All four pages share this one save action, and it is disabled again each time a page
			// is built.
			actions.add(fileLoader.save);
			fileLoader.save.setEnabled(false);
			actions.add(fileLoader.getAction(3, deviceNumber));
			actions.add(popupWindow);
			JPanel actionContainer = new JPanel(new BorderLayout());
			actionContainer.add(actions, BorderLayout.WEST);
			drive.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(1,1,1,1)));
			drive.add(actionContainer, BorderLayout.NORTH);
			drive.add(rightPanel, BorderLayout.CENTER);
			PetsciiDisplay driveStatus = configUI.getPetsciiDisplay("driveStatus" + deviceNumber);
			JPanel status = new JPanel();
			status.setLayout(new BoxLayout(status, BoxLayout.PAGE_AXIS));
			status.add(new JLabel("Drive Status:"));
			status.add(driveStatus.rescaledImage.image);
			JPanel previewPanel = new JPanel(new BorderLayout());
			previewPanel.add(configUI.getDiskViewer("drive" + deviceNumber), BorderLayout.CENTER);
			drive.add(previewPanel, BorderLayout.WEST);
			drive.add(status, BorderLayout.SOUTH);
			frame.setTitle("Device #" + deviceNumber);
			frame.revalidate();
			frame.setVisible(false);
			// Adding drive to the frame and packing it sizes the frame so its minimum size can be
			// fixed. The later add(drive) moves drive back into this tab, since a Swing component
			// has only one parent.
			frame.add(drive);
			frame.revalidate();
			frame.pack();
			frame.setMinimumSize(new Dimension(frame.getSize()));
			add(drive, BorderLayout.CENTER);
			// Adding drive to the frame takes it out of the tab, so the tab is repainted and the
			// popup button stays hidden until the frame closes.
			popupWindow.addActionListener(e -> {
				popupWindow.setVisible(false);
				frame.setSize(drive.getSize());
				frame.add(drive);
				SerialUI.this.repaint();
				frame.setVisible(true);
			});
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					super.windowClosing(e);
					populateContainer();
					SerialUI.this.repaint();
				}
			});
		}

		/**
		 * Removes whatever remains in this tab, puts drive back into it and shows the popup button
		 * again.
		 */
		private void populateContainer() {
			removeAll();
			add(drive, BorderLayout.CENTER);
			popupWindow.setVisible(true);
		}

		/**
		 * Acts only while the frame is showing, so a page still in its tab is left as it is.
		 */
		public void close() {
			if (frame.isVisible()) {
				populateContainer();
				frame.setVisible(false);
			}
		}
	}
}
