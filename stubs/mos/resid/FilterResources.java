/*
 * Part of the small working replacement for the reSID engine (see Sid): the filter cutoff tables,
 * built when the class is first used. Not the reSID library itself.
 */
package mos.resid;

import config.ConfigManager;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

public class FilterResources {

	/**
	 * Cutoff in Hz for each 11-bit cutoff value: [0] 6581, [1] 8580.
	 */
	static final double[][] f0 = new double[2][2048];

	/**
	 * (cutoff value, Hz) points of each model's curve; the tables interpolate between them.
	 */
	private static final int[][][] POINTS = {
			{ { 0, 220 }, { 256, 240 }, { 512, 330 }, { 640, 480 }, { 768, 760 }, { 896, 1200 }, { 1024, 1800 },
					{ 1152, 2700 }, { 1280, 3900 }, { 1408, 5400 }, { 1536, 7000 }, { 1664, 8700 }, { 1792, 10400 },
					{ 1920, 12000 }, { 2047, 13500 } },
			{ { 0, 30 }, { 2047, 12500 } } };

	static {
		JComponent panel = ConfigManager.getGlobalComponent("reSIDProgressPanel");
		JProgressBar bar = (JProgressBar) ConfigManager.getGlobalComponent("reSIDProgressBar");
		panel.setVisible(true);
		for (int model = 0; model < 2; model++) {
			int[][] points = POINTS[model];
			for (int fc = 0, p = 0; fc < 2048; fc++) {
				if (fc > points[p + 1][0])
					p++;
				int[] a = points[p], b = points[p + 1];
				f0[model][fc] = a[1] + (b[1] - a[1]) * (double) (fc - a[0]) / (b[0] - a[0]);
				bar.setValue((model * 2048 + fc) * bar.getMaximum() / 4096);
			}
		}
		bar.setValue(bar.getMaximum());
		panel.setVisible(false);
	}

	/**
	 * Does nothing itself: calling it loads the class, which builds the tables. Run on a thread
	 * when reSID is switched on, so the engine does not wait for them later.
	 */
	public static void dummyAccess() {
	}
}
