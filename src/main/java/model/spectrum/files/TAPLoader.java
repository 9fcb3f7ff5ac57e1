/*
 * A file-chooser loader that previews tape images and passes the chosen one to the emulator
 * configuration. The two FileFormat handlers given to the superclass hand the file bytes to the
 * shared static previewImage and set the static mode (0 for tap, 1 for tzx). preview then reads
 * mode to label the header and fill the block table. disablePreview resets mode to -1 and hides
 * the table. load passes previewImage's buffer to config, so it depends on a handler having
 * prepared the matching file first.
 */
package model.spectrum.files;

import files.FileFormat;
import files.PreviewFileLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import model.spectrum.config.ZXConfig;

public class TAPLoader extends PreviewFileLoader {

	private final JLabel header = new JLabel();
	/**
	 * Static, so it is shared by all instances and reflects the last prepared file: -1 means
	 * nothing to show.
	 */
	private static int mode = -1;
	private static final TAPImage previewImage = new TAPImage();
	ZXConfig config;

	private final JPanel previewPanel = new JPanel(new BorderLayout());
	private final JPanel crtPanel = new JPanel(new BorderLayout());

	/**
	 * Fixed 340x20 strip; returning the same minimum as preferred size keeps layouts from
	 * shrinking it.
	 */
	final JComponent panel = new JComponent(){
		@Override
		public Dimension getPreferredSize(){
			return new Dimension(340, 20);
		}

		@Override
		public Dimension getMinimumSize(){
			return getPreferredSize();
		}

	};

	/**
	 * Type 0 selects the three-column table layout.
	 */
	private final TapePreview tapePreview = new TapePreview(0);

	@Override
	public void load() {
		// The suffix test ignores case; a name ending in neither suffix loads nothing.
		if (filename.toLowerCase().endsWith("tap")) {
			// The format argument uses the same 0/1 coding as mode.
			config.loadTAPImage(previewImage.buffer, 0);
		} else if (filename.toLowerCase().endsWith("tzx")) {
			config.loadTAPImage(previewImage.buffer, 1);
		}
	}

	public TAPLoader(String title, File dir, ZXConfig config) {
		super(new FileFormat[]{
			new FileFormat("tap"){
				@Override
				public void prepareFileBuffer(byte buffer[]){
					previewImage.prepareTAP(buffer);
					mode = 0;
				}

			},
			new FileFormat("tzx"){
				@Override
				public void prepareFileBuffer(byte buffer[]){
					previewImage.prepareTZX(buffer);
					mode = 1;
				}
			}
		},title, dir);
		this.config = config;
	}

	@Override
	protected void disablePreview(){
		mode = -1;
		crtPanel.setVisible(false);
		header.setText("");
		panel.repaint();
	}

	@Override
	protected JComponent getPreviewPanel(){
		// Stacks the header label and the fixed strip above the block table.
		final JPanel headerPanel = new JPanel(new BorderLayout());
		headerPanel.add(header, BorderLayout.WEST);

		final JPanel h = new JPanel(new BorderLayout());
		h.add(headerPanel, BorderLayout.NORTH);
		h.add(panel, BorderLayout.CENTER);

		previewPanel.add(h, BorderLayout.NORTH);

		final JPanel labelPanel = new JPanel(new BorderLayout());
		labelPanel.add(new JLabel("Blocks"), BorderLayout.WEST);

		crtPanel.add(labelPanel, BorderLayout.NORTH);

		tapePreview.updateTableWidths();

		tapePreview.table.setPreferredScrollableViewportSize(new Dimension(340, 300));
		crtPanel.add(tapePreview.scrollPane, BorderLayout.CENTER);

		previewPanel.add(crtPanel, BorderLayout.CENTER);

		// The table stays hidden until preview sees mode 0 or 1.
		crtPanel.setVisible(false);
		return previewPanel;
	}

	@Override
	protected void preview(File file){
		if (mode == 0) {
			header.setText("TAP file:");
			tapePreview.preview(previewImage);
			crtPanel.setVisible(true);
		} else if (mode == 1) {
			header.setText("TZX file:");
			tapePreview.preview(previewImage);
			crtPanel.setVisible(true);
		} else {
			header.setText("");
			crtPanel.setVisible(false);
		}
		panel.repaint();
	}
}
