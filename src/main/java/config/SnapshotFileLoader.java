/*
 * Adds snapshot support to the preview file loader. For a chosen snapshot it shows a screenshot
 * and the header fields parsed by the ZSF format. For saving, createSnapshot first sums a 37-byte
 * header plus each included module's data and its 22-byte chunk header. It then writes the fields
 * in the same order through a cursor into ss_buffer, which writeToFile stores to disk. saveAs
 * records which application to snapshot before asking the game loop to create the snapshot.
 */
package config;

import app.Application;
import app.ApplicationManager;

import files.FileFormat;
import files.PreviewFileLoader;

import gameloop.GameLoopController;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import model.MicroComputer;
import model.commodore128.StartC128;

import ui.video.RescaledImage;

public class SnapshotFileLoader extends PreviewFileLoader {
	private static final ImageIcon blankImage;
	private final JLabel screenshotLabel = new JLabel();
	private final RescaledImage image = new RescaledImage(400, 300);
	private int applicationId;
	/**
	 * Write cursor into ss_buffer; createSnapshot resets it to 0.
	 */
	private int ss_pos;
	private byte [] ss_buffer;
	private final ZSF zsf;

	final JComponent panel = new JComponent() {
		private int y, height;
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			FontMetrics fm = g.getFontMetrics();
			// Rows start one line height down because drawString takes the text baseline, and each
			// row then moves down by the same height.
			height = y = fm.getHeight();

			updateText(g,"Header:", zsf.header);
			// A major version of 0 is shown as -.-.
			updateText(g,"Snapshot Version:", (zsf.VMAJOR == 0 ? "-.-" : zsf.VMAJOR + "." + zsf.VMINOR));
			updateText(g,"Machine Name:", zsf.MODULENAME);
		}

		private void updateText(Graphics g, String column1, String column2) {
			g.drawString(column1, 0, y);
			// Values start at x 120 so they line up in a column after the labels.
			g.drawString(column2, 120, y);
			y+=height;
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(350, 200);
		}

		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
	};

	static {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		try {
			// A new TYPE_INT_RGB image is all black, so this encodes a blank 400 by 300
			// placeholder.
			ImageIO.write(new BufferedImage(400, 300,  BufferedImage.TYPE_INT_RGB), "PNG", s);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte [] blankCompressed = s.toByteArray();
		blankImage = new ImageIcon(blankCompressed);
	}

	public SnapshotFileLoader(ZSF zsf) {
		super(new FileFormat[] {zsf}, "Snapshot", new File(Application.jarDir));
		this.zsf = zsf;
	}

	@Override
	protected void disablePreview() {
		screenshotLabel.setIcon(blankImage);
		zsf.reset();
		panel.repaint();
	}

	@Override
	protected JComponent getPreviewPanel() {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		try {
			ImageIO.write(new BufferedImage(400, 300,  BufferedImage.TYPE_INT_RGB), "PNG", s);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte [] blankCompressed = s.toByteArray();
		ImageIcon blankImage = new ImageIcon(blankCompressed);

		JPanel diskPreview = new JPanel(new GridLayout(2,1));
		JPanel preview = new JPanel(new FlowLayout(FlowLayout.LEFT));
		preview.setBorder(BorderFactory.createTitledBorder("Preview"));
		screenshotLabel.setIcon(blankImage);
		preview.add(screenshotLabel);
		diskPreview.add(preview);
		diskPreview.add(panel);
		return diskPreview;
	}

	@Override
	protected void preview(File file) {
		byte[] screenshot = null;
		if (zsf.files.containsKey("SETTINGS"))
			switch (zsf.MODULENAME) {
				// C64 falls through to C128, so both read the screenshot from the SETTINGS entry;
				// any other module name leaves screenshot null.
				case "C64" : ;
				case "C128" :
					screenshot = getC64Image(zsf.files.get("SETTINGS")); break;
			}
		else if (zsf.files.containsKey("C64SETTINGS")) {
			// These layouts restore the state into the snapshotPreview config and take its
			// screenshot item.
			Config config1 = ConfigManager.getConfig("snapshotPreview");
			config1.restoreState(zsf.file.get("C64SETTINGS"));
			screenshot = config1.getItem("screenshot");
		}
		else if (zsf.files.containsKey("VIC20SETTINGS")) {
			Config config1 = ConfigManager.getConfig("snapshotPreview");
			config1.restoreState(zsf.file.get("VIC20SETTINGS"));
			screenshot = config1.getItem("screenshot");
		}

		if (screenshot != null) {
			BufferedImage source = null;
			try {
				source = ImageIO.read(new ByteArrayInputStream(screenshot));
				if (source != null) {
					// The DataBufferInt cast below needs int pixels, so any other image type is
					// first drawn onto a TYPE_INT_RGB copy.
					if (source.getType() != BufferedImage.TYPE_INT_RGB) {
						BufferedImage dest = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
						dest.createGraphics().drawImage(source, 0, 0, null);
						source = dest;
					}

					DataBufferInt dataBuffer = (DataBufferInt) source.getRaster().getDataBuffer();
					int[] data = dataBuffer.getData();
					image.setSourceImage(source.getWidth(), source.getHeight(), data);
					image.setSize(400, 300);
					image.render();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Bytes that ImageIO cannot decode leave source null, so the blank image is shown
			// instead.
			screenshotLabel.setIcon(source == null ? blankImage : new ImageIcon(image.processedImage));
		}
		else {
			screenshotLabel.setIcon(blankImage);
		}
		panel.repaint();
	}

	private static byte [] getC64Image(int [] data) {
		byte [] screenShotCompressed;
		// Needs more than the 12-entry prefix before any image byte can follow.
		if (data.length > 12) {
			// little-endian image size stored in bytes 8..11
			int screenShotSize = (data[8] | (data[9] << 8)| (data[10] << 16) | (data[11] << 24));
			// Rejects sizes above 1 MiB or larger than what follows the prefix; for example, with
			// 5000 entries the limit is 4988.
			if (screenShotSize > 1024 * 1024 || screenShotSize > data.length - 12) {
				System.out.println("Snapshot image Error ");
				return null;
			}
			screenShotCompressed = new byte[screenShotSize];
			for (int i = 0; i < screenShotSize; i++)
				screenShotCompressed[i] = (byte) (data[i + 12] & 0xff);
			return screenShotCompressed;
		}
		else
			return null;
	}

	@Override
	public void load() {
		GameLoopController.loadSnapshot();
	}

	@Override
	public Action saveAs(int device) {
		return new AbstractAction("Save " + ConfigConstants.getApplicationShortName(device) + " snapshot", save_as_icon) {
			@Override
			public void actionPerformed(ActionEvent e) {
				 // Stored for createSnapshot, which looks up the application name by this id.
				 applicationId = device;
				 currentFilter = saveFilter();
				 GameLoopController.createSnapshot();
			}
		};
	}

	@Override
	protected void writeToFile() {
		Application.writeFile(new File(filename), ss_buffer);
	}

	@Override
	public void prepareForLoad() {
		// An empty filename means nothing is chosen, so nothing is parsed or previewed.
		if (!filename.equals("")) {
			File file = new File(filename);
			zsf.prepareFileBuffer(new File(filename));
			preview(file);
		}
	}

	public void restoreSnapshot(MicroComputer computer) {
		// The PLA is hard-reset before the modules read their state from zsf.
		computer.pla.hardReset();
		computer.snapshot.read(zsf);
		// The C128 PLA is switched to C64 mode only when the computer's id is 4 and the snapshot
		// came from a C64. The cast requires that computer to be a StartC128.
		if (computer.id == 4 && zsf.MODULENAME.equals("C64"))
			((StartC128)computer).c128pla.forceC64Mode();
		computer.cleanState();
	}

	public void createSnapshot() {
		String name = ConfigConstants.getApplicationShortName(applicationId);
		MicroComputer computer = (MicroComputer) ApplicationManager.getApp(name);
		SnapshotHandler snapshotHandler = computer.getSnapshotHandler();
		ss_pos = 0;
		// The header is a 19-byte padded string, 2 version bytes and a 16-byte machine name, 37
		// bytes in all. Each module adds a 16-byte name, 2 zero bytes and a 4-byte length, which
		// is the 22 added per module.
		int snapshot_size = 22 + 15;
		// The sizing pass and the writing pass must agree: each included module's getState() must
		// return exactly getSnapshotSize() bytes for the buffer to be filled exactly.
		for (Map.Entry<String, Snapshot> entry : snapshotHandler.modules.entrySet()) {
			if (entry.getValue().include())
				snapshot_size += entry.getValue().getSnapshotSize() + 22;
		}
		ss_buffer = new byte[snapshot_size];
		System.out.println("Snapshot_size=" + snapshot_size);
		String fileHeader = "Z64K Snapshot File";
		pad_string(fileHeader, 19);
		// Version bytes 4 and 0 follow the header string.
		write_ss (4);
		write_ss (0);
		pad_string(name.toUpperCase(), 16);
		for (Map.Entry<String, Snapshot> entry : snapshotHandler.modules.entrySet()) {
			if (entry.getValue().include()) {
				pad_string(entry.getKey(), 16);
				write_ss(0);
				write_ss(0);
				byte [] ss_data = entry.getValue().getState();
				// The stored chunk length includes the 22-byte chunk header; for example, 100 data
				// bytes are written as 122.
				write_dword(ss_data.length + 22);
				for (int d: ss_data)
					write_ss(d);
			}
		}
	}

	private void pad_string(String s, int n) {
		// Strings longer than n are cut and shorter ones are padded with zero bytes; each char is
		// stored as its low byte.
		for (int i = 0; i < n; i++)
			write_ss(i < s.length() ? s.charAt(i) : 0);
	}

	private void write_ss(int s) {
		ss_buffer[ss_pos++] = (byte) s;
	}
	private void write_dword(int d) {
		// Writes little-endian, low byte first: 0x00012345 is written as 45 23 01 00.
		for (int i = 0; i < 4; i++) {
			write_ss(d & 0xff);
			d >>= 8;
		}
	}
}
