/*
 * Builds a Swing test runner with a Player tab, holding the toolbar, the test tree and a pair of
 * screenshots, and a Configuration tab, holding the repository folder and one file selector per
 * emulator plug-in. Choosing a repository builds the tests through Hooks, and the selected plug-in
 * and hook supply the test map that create_test turns into a folder tree. Play, a double click or
 * a folder's popup menu fills executePrograms, and startTests then runs runner on a new thread.
 * runner initialises each program and hands the map to the plug-in. The static PlugIn.isRunning
 * flag gates every start and stop, and endTests restores the controls.
 */
package app.testbench;

import app.Application;
import app.ApplicationManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import model.MicroComputer;

import ui.Components;
import ui.FileSelector;

/*
 Runs test programs through emulator plug-ins and shows their results
 together with a screenshot and the reference image of the selected test.
 */
public class TestBench extends Application {
	/**
	 * Stays at -1 until startUp first runs. After that it is 0 for standalone use, or 2, 3 or 4
	 * for the c64, c128 and vic20 benches. startUp rebuilds the view only when this value changes.
	 */
	private int mode = -1;
	private boolean external;

	/**
	 * Besides drawing each leaf with its status icon, this renderer drives the screenshot panel.
	 * Whenever the selected leaf is painted, both labels are reloaded, so decoding repeats on
	 * every repaint of that row.
	 */
	private class CustomTreeCellRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
													  boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

			if (leaf && value instanceof TestBenchTreeNode) {
				final TestBenchTreeNode node = (TestBenchTreeNode) value;
				if (selected)
					updateScreenShots(node.test_program.screenshot, node.test_program.testProgram.getReference());
				setIcon(node.test_program.status.icon);
			}
			return this;
		}
	}

	protected final static ImageIcon playIcon = getAppIcon("assets/images/size16/play.gif");
	protected PlugIn plugin;
	private final HashMap<String, EmulatorPlugin> plugins = new HashMap<>();
	private final static String rootDirectory = jarDir + File.separator + "Testbench";
	private final static File config = new File(rootDirectory + File.separator + "default.cfg");
	/**
	 * Holds the PNG bytes of the blank screen and is used for both labels until a test is
	 * selected. If writing fails with an IOException, it holds whatever bytes were written before
	 * the failure.
	 */
	public static final byte[] blank_compressed;

	// Blank screen image shown before any test has a screenshot.
	static {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			final BufferedImage blank_screen = getImage("assets/images/c64_blank.png");
			ImageIO.write(Objects.requireNonNull(blank_screen), "PNG", out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		blank_compressed = out.toByteArray();
	}

	/**
	 * Queues every non-interactive test under the full tree. It stays disabled until create_test
	 * finds at least one program and while a run is in progress.
	 */
	private final Action play = new AbstractAction("Play", playIcon) {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			if (!PlugIn.isRunning) {
				setEnabled(false);
				enablePlayer(false);
				executePrograms.clear();
				includeTests(tree.getModel(), root);
				startTests();
			}
		}
	};

	/**
	 * Marks only the current test as cancelled and leaves isRunning set.
	 */
	private final Action skip = new AbstractAction("Skip", getAppIcon("assets/images/size16/fastforward.gif")) {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			if (PlugIn.isRunning)
				plugin.stop();
		}
	};

	/**
	 * Cancels the current test and clears the shared flag. Play and the selectors come back only
	 * through endTests.
	 */
	private final Action stop = new AbstractAction("Stop", getAppIcon("assets/images/size16/stop.gif")) {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			if (PlugIn.isRunning) {
				setEnabled(false);
				skip.setEnabled(false);
				plugin.stop();
				PlugIn.isRunning = false;
			}
		}
	};

	protected final JTabbedPane tabs = new JTabbedPane();
	private final JLabel screenshot1, screenshot2;
	/**
	 * Counter behind getID. create_test and the folder popup reset it, so the keys of a new run
	 * start at 00000.
	 */
	private static final AtomicInteger NEXT_ID = new AtomicInteger(0);
	private boolean repositoryInstalled = false;
	private Path testBenchDirectory = new File("").toPath();
	protected final JComboBox<String> pluginSelector = new JComboBox<>();
	private final JComboBox<String> machineType = new JComboBox<>();
	public final JLabel dir;
	final JTree tree;
	private final DefaultMutableTreeNode root;
	/**
	 * Holds the tests on display, sorted by key. executePrograms holds the queue of one run, and
	 * its key order is the run order.
	 */
	private final TreeMap<String, TestProgramResult> testPrograms = new TreeMap<>();
	private final TreeMap<String, TestProgramResult> executePrograms = new TreeMap<>();
	private final JButton exit = new JButton("exit");
	private final Runnable runner;

	/**
	 * With zero hooks or one hook, the combo box is hidden and the single hook's tests load
	 * directly. With more, adding the first item makes JComboBox select it and fire its action
	 * event, which loads that hook's tests. removeAllItems fires with index -1, and the listener
	 * ignores that index.
	 */
	protected void populateMachineType() {
		machineType.removeAllItems();
		if (plugin.hooks.length <= 1) {
			machineType.setVisible(false);
			if (plugin.hooks.length == 1)
				create_test(plugin.hook.getTests());
		}
		else {
			for (final Hook hook : plugin.hooks)
				machineType.addItem(hook.name);
			machineType.setVisible(true);
		}
	}

	private void createPlugin(String name, EmulatorPlugin plugin, JPanel settings) {
		plugins.put(name, plugin);
		settings.add(plugin.fileSelector);
		pluginSelector.addItem(name);
	}

	public TestBench() {
		// setup action panel
		final JPanel panel = new JPanel(new BorderLayout());
		play.setEnabled(false);
		skip.setEnabled(false);
		stop.setEnabled(false);
		exit.setFocusable(false);
		// Exit suspends the application rather than closing the window.
		exit.addActionListener(actionEvent -> suspend());
		final JToolBar toolbar = new JToolBar();
		toolbar.add(play);
		toolbar.add(skip);
		toolbar.add(stop);
		toolbar.setFloatable(false);
		final JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(toolbar, BorderLayout.WEST);
		topPanel.add(exit, BorderLayout.EAST);
		panel.add(topPanel, BorderLayout.NORTH);


		final JPanel bottomPanel = new JPanel();
		bottomPanel.add(pluginSelector);
		bottomPanel.add(machineType);
		panel.add(bottomPanel, BorderLayout.SOUTH);

		// build the component
		final JPanel treePanel = new JPanel();
		treePanel.setLayout(new BoxLayout(treePanel, BoxLayout.PAGE_AXIS));
		dir = new JLabel("Configure Testbench to start");
		dir.setHorizontalAlignment(JLabel.LEFT);
		treePanel.add(dir);
		root = new DefaultMutableTreeNode("Testbench");
		tree = new JTree(root);
		// Hidden until create_test has a root to show.
		tree.setVisible(false);
		tree.setCellRenderer(new CustomTreeCellRenderer());
		final DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) tree.getCellRenderer();
		// Folders are drawn without icons, and only leaves get a status icon from the renderer.
		renderer.setClosedIcon(null);
		renderer.setOpenIcon(null);
		tree.setEditable(false);
		// double click on leaf runs a single test, right click on a folder offers to run its tests
		tree.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click on a leaf runs just that one test, even if it is interactive. It
				// is queued under the key 00000.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					if (!PlugIn.isRunning) {
						final TreePath path = tree.getPathForLocation(e.getX(), e.getY());
						if (path != null) {
							DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
							// A node at level 0 has no ancestors, so the built tree's top node is
							// never run here.
							if (node.getLevel() != 0) {
								if (node.isLeaf()) {
									play.setEnabled(false);
									// Folders are created only on the way to a program node, so a
									// leaf here is a program node.
									TestBenchTreeNode tn = (TestBenchTreeNode) node;
									enablePlayer(false);
									executePrograms.clear();
									executePrograms.put("00000", tn.test_program);
									startTests();
								}
							}
						}
					}
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					if (!PlugIn.isRunning) {
						final TreePath path = tree.getPathForLocation(e.getX(), e.getY());
						if (path != null) {
							tree.setSelectionPath(path);
							final Rectangle pathBounds = tree.getUI().getPathBounds(tree, path);
							final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
							if (!node.isLeaf())
								if (pathBounds != null && pathBounds.contains(e.getX(), e.getY())) {
									final JMenuItem play_selected = new JMenuItem("Play");
									play_selected.addActionListener(el -> {
										NEXT_ID.set(0);
										play.setEnabled(false);
										enablePlayer(false);
										executePrograms.clear();
										// Queues only the tests below the clicked folder.
										includeTests(tree.getModel(), node);
										startTests();
									});
									final JPopupMenu menu = new JPopupMenu();
									menu.add(play_selected);
									menu.show(tree, pathBounds.x, pathBounds.y + pathBounds.height);
								}
						}
					}
				}
			}
		});
		treePanel.add(new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
		final JPanel screenshots = new JPanel(new GridLayout(2, 1));
		final Border paddingBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
		screenshot1 = new JLabel();
		screenshot2 = new JLabel();
		updateScreenShots(blank_compressed, blank_compressed);
		final Border border = BorderFactory.createLineBorder(Color.BLUE);
		screenshot1.setBorder(BorderFactory.createCompoundBorder(border, paddingBorder));
		screenshot2.setBorder(BorderFactory.createCompoundBorder(border, paddingBorder));
		screenshots.add(screenshot1);
		screenshots.add(screenshot2);
		final JLabel repos_status = new JLabel();
		final FileSelector tbdir = new FileSelector(new JLabel("Test Repository Folder"), true) {
			@Override
			public boolean selectFile(File file) {
				// Choosing the same folder again returns false without rescanning the repository.
				if (!testBenchDirectory.toFile().getAbsolutePath().equals(file.getAbsolutePath())) {
					testBenchDirectory = file.toPath();
					repositoryInstalled = Hooks.createTests(testBenchDirectory);
					pluginSelector.setEnabled(repositoryInstalled);
					if (repositoryInstalled)
						pluginSelector.setSelectedIndex(2);
					// Produces either "Status:     Installed" or "Status: Not installed".
					repos_status.setText("Status: " + (repositoryInstalled ? "    I" : "Not i") + "nstalled");
					return super.selectFile(file);
				}
				return false;
			}
		};
		panel.add(treePanel, BorderLayout.CENTER);
		panel.add(new JScrollPane(screenshots, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.EAST);
		tabs.add(panel);
		final JPanel settings = new JPanel();
		settings.setLayout(new BoxLayout(settings, BoxLayout.PAGE_AXIS));
		settings.add(repos_status);
		settings.add(tbdir);
		createPlugin("HOXS64", new EmulatorPlugin(this, "hoxs64", "", new String[]{"hoxs64"}), settings);

		createPlugin("VICE", new EmulatorPlugin(this, "vice", "", new String[]{"x64sc", "x64", "x128", "x128c64", "xvic"}), settings);
		createPlugin("Z64K", new EmulatorPlugin(this, "z64k", "java -jar ", new String[]{"z64kc64", "z64kc128", "z64kc128c64", "z64kvic20"}), settings);

		pluginSelector.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				final String item = pluginSelector.getItemAt(pluginSelector.getSelectedIndex());
				if (plugins.containsKey(item)) {
					// A machine's own bench (mode 2 to 4) keeps its internal plug-in.
					if (mode <= 0)
						plugin = plugins.get(item);
					populateMachineType();
				}
			}
		});

		tabs.add(new JScrollPane(settings, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
		machineType.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final int index = machineType.getSelectedIndex();
				// Rejects index -1, which the combo box reports after removeAllItems.
				if (index >= 0 && index < plugin.hooks.length) {
					plugin.hook = plugin.hooks[index];
					create_test(plugin.hook.getTests());
				}
			}
		});

		// The file's first line must start with "TestBench Config" and be longer than 16
		// characters, and its second line names the repository folder. Each later line has the
		// form name=path, for example VICE=/opt/vice/x64sc. Lines that split into anything other
		// than two parts, such as paths containing '=', are skipped.
		if (config.exists()) {
			final String[] lines = new String(readFile(config)).split("[\r\n]+");
			if (lines.length > 1 && lines[0].length() > 16 && lines[0].substring(0, 16).equals("TestBench Config")) {
				tbdir.selectFile(new File(lines[1]));
				for (int line = 2; line < lines.length; ++line) {
					final String[] setting = lines[line].split("=");
					if (setting.length == 2 && plugins.containsKey(setting[0]))
						plugins.get(setting[0]).fileSelector.selectFile(new File(setting[1]));
				}
			}
		}

		// Repeated here because the configuration file may be absent, in which case selectFile
		// never ran.
		pluginSelector.setEnabled(repositoryInstalled);
		if (repositoryInstalled)
			pluginSelector.setSelectedIndex(2);
		repos_status.setText("Status: " + (repositoryInstalled ? "    I" : "Not i") + "nstalled");

		// Runs only after both tabs have been added, because it titles indices 0 and 1.
		language();

		// Runs on the thread created by startTests. Every queued result is initialised before
		// plugin.start takes its iterator.
		runner = new Runnable() {
			public void run() {
				for (final TestProgramResult testProgram : executePrograms.values())
					testProgram.initialise();
				tabs.repaint();
				stop.setEnabled(true);
				skip.setEnabled(true);
				plugin.start(executePrograms);
			}
		};
	}

	private void updateScreenShots(byte[] image1, byte[] image2) {
		try {
			screenshot1.setIcon(new ImageIcon(ImageIO.read(new ByteArrayInputStream(image1))));
			screenshot2.setIcon(new ImageIcon(ImageIO.read(new ByteArrayInputStream(image2))));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pads the counter to five digits: 7 becomes "00007" and 123 becomes "00123". String order
	 * matches insertion order only while the counter stays below 100000.
	 */
	private String getID() {
		final String digits = NEXT_ID.getAndIncrement() + "";
		final StringBuilder id = new StringBuilder(5);
		for (int i = 5 - digits.length(); i > 0; --i)
			id.append('0');
		id.append(digits);
		return id.toString();
	}

	/**
	 * Rebuilds the tree from the hook's tests. Entries are copied into the sorted testPrograms
	 * map, and each component of a program's parent path becomes a folder node. Folders with the
	 * same name under the same parent are reused. The chain of single-child folders at the top is
	 * then collapsed.
	 */
	protected void create_test(final Map<String, TestProgramResult> programs) {

		NEXT_ID.set(0);

		/* Use sorted tree map to create tree nodes ordered by key */
		int total_programs = 0;
		testPrograms.clear();
		root.removeAllChildren();
		for (final String key : programs.keySet()) {
			final TestProgramResult program = programs.get(key);
			testPrograms.put(key, program);
		}

		// Create test program tree node structure
		for (final Map.Entry<String, TestProgramResult> entry : testPrograms.entrySet()) {
			final TestProgramResult program = entry.getValue();

			DefaultMutableTreeNode node = root;
			// For example, the parent path general/sid/env creates or reuses the folders general,
			// sid and env, nested in that order.
			for (Path part : program.testProgram.path.getParent()) {
				Enumeration children = node.children();
				boolean create_new = true;
				while (children.hasMoreElements()) {
					DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
					if (part.toString().equals(child.getUserObject())) {
						create_new = false;
						node = child;
						break;
					}
				}
				if (create_new) {
					DefaultMutableTreeNode newChild = new DefaultMutableTreeNode(part.toString());
					node.insert(newChild, node.getChildCount());
					node = newChild;
				}
			}
			// DefaultMutableTreeNode.add first detaches the program node from any previous parent,
			// so a node kept from an earlier build moves into the new tree.
			node.add(program.node);
			++total_programs;
		}

		// Scan for bifurcation of node, flatten the list as long there is only 1 node and not a leaf
		DefaultMutableTreeNode node;
		// getNextNode walks in preorder, so each step moves to the only child. For root → tests →
		// c64 → {a, b}, the walk stops at c64, and c64 becomes the model root.
		for (node = root; !node.isLeaf() && node.getChildCount() == 1; node = node.getNextNode()) {
		}
		// If the chain ends at a single leaf, its parent is used instead. With no programs at all,
		// root itself is a leaf and has no parent, so the root is null. The tree is then hidden
		// and the label reads "No test programs available."
		if (node.isLeaf())
			node = (DefaultMutableTreeNode) node.getParent();

		final DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		model.setRoot(node);
		if (node != null) {
			// After collapsing, a root with exactly one child can only hold a single test, so the
			// folder is shown above it.
			tree.setRootVisible(node.getChildCount() == 1);
			tree.setShowsRootHandles(true);
		}
		tree.setVisible(node != null);
		dir.setText((node == null ? "No" : total_programs) + " test program" + (total_programs == 1 ? "" : "s") + " available.");
		play.setEnabled(total_programs > 0);
	}

	private void startTests() {
		if (!PlugIn.isRunning) {
			// The flag is set before the thread starts, so a second trigger in between finds it
			// already set.
			PlugIn.isRunning = true;
			new Thread(runner).start();
		}
	}

	/**
	 * Lets the plug-in cancel the rest of the queue, then restores the controls that were disabled
	 * at the start of the run.
	 */
	public void endTests() {
		plugin.endTests();
		stop.setEnabled(false);
		skip.setEnabled(false);
		play.setEnabled(true);
		enablePlayer(true);
	}

	/**
	 * A running batch is stopped first. The header starts with "TestBench Config" and is longer
	 * than 16 characters, which matches the reader's check. Plug-ins with an empty path are left
	 * out, and their lines follow HashMap order.
	 */
	protected void saveConfiguration() {
		if (PlugIn.isRunning)
			stop.actionPerformed(null);
		final StringBuilder output = new StringBuilder("TestBench Config Version 3.0 ***THIS IS AN AUTOMATICALLY GENERATED FILE. IT SHOULD NOT BE EDITED***\n");
		output.append(testBenchDirectory.toString()).append("\n");
		for (Map.Entry<String, EmulatorPlugin> entry : plugins.entrySet()) {
			final EmulatorPlugin plugin = entry.getValue();
			if (!plugin.fileSelector.textField.getText().equals(""))
				output.append(entry.getKey()).append("=").append(plugin.fileSelector.textField.getText()).append("\n");
		}
		writeFile(config, output.toString().getBytes());
	}


	/**
	 * Walks the tree depth first and gives each non-interactive leaf the next ID, so the run
	 * follows the order of the tree.
	 */
	private void includeTests(final TreeModel model, DefaultMutableTreeNode node) {
		final int count = model.getChildCount(node);
		for (int i = 0; i < count; ++i) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) model.getChild(node, i);
			if (child.isLeaf()) {
				final TestBenchTreeNode tn = (TestBenchTreeNode) child;
				if (tn.test_program.testProgram.type != TestProgram.TestType.interactive)
					executePrograms.put(getID(), tn.test_program);
			} else {
				includeTests(model, child);
			}
		}
	}

	private void enablePlayer(final boolean enable) {
		machineType.setEnabled(enable);
		pluginSelector.setEnabled(enable);
		tabs.setEnabled(enable);
	}

	private void language() {
		tabs.setTitleAt(0, "Player");
		tabs.setTitleAt(1, "Configuration");
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------
	// Application API
	// -----------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void startUp(final String[] args) {
		// Status 0 while the bench is active, and suspend sets it to 1.
		status = 0;

		final int mode;
		// A missing or unknown first argument means standalone mode. For example, "c128" gives
		// mode 3.
		final String modeName = args.length > 0 ? args[0] : "external";
		switch (modeName) {
			case "c64":
				mode = 2;
				break;
			case "c128":
				mode = 3;
				break;
			case "vic20":
				mode = 4;
				break;
			default:
				mode = 0;
		}

		external = mode == 0;
		boolean updateUI = external;
		final JFrame frame = Components.getFrame(external ? "main" : "testBench");
		// When the mode has not changed, the frame is shown again without reloading the plug-in.
		// Only standalone mode rebuilds the content pane.
		if (this.mode != mode) {
			this.mode = mode;
			pluginSelector.setVisible(external);

			switch (mode) {
				case 0:
					frame.setTitle("TestBench V3.0");
					plugin = plugins.get(pluginSelector.getItemAt(pluginSelector.getSelectedIndex()));
					break;
				case 2:
					plugin = getPlugin("c64");
					break;
				case 3:
					plugin = getPlugin("c128");
					break;
				case 4:
					plugin = getPlugin("vic20");
					break;
			}
			populateMachineType();
			updateUI = true;
		}

		if (updateUI) {
			frame.getContentPane().removeAll();
			frame.add(tabs);
			frame.revalidate();
			frame.pack();
			frame.repaint();
			frame.setResizable(true);
		}
		frame.setVisible(true);
	}

	private PlugIn getPlugin(String platform) {
		// Asks the machine's own application for a plug-in bound to this bench.
		final MicroComputer microComputer = (MicroComputer) ApplicationManager.getApp(platform);
		return microComputer.plugIn(this);
	}

	@Override
	public void suspend() {
		status = 1;
		if (PlugIn.isRunning)
			endTests();
		// In standalone mode, control returns to the portal application. Otherwise only the
		// bench's own frame is hidden.
		if (external)
			ApplicationManager.startApp("portal", new String[]{"5"});
		else
			Components.getFrame("testBench").setVisible(false);

		saveConfiguration();
	}

	@Override
	public void shutdown() {
	}

	public void shutDown() {
		saveConfiguration();
	}

	/**
	 * Refreshes the timing line. When updateNAV is true, it also scrolls the tree to the current
	 * test, in the same way as PlugIn.updateNav.
	 */
	public void update(final boolean updateNAV) {
		plugin.updateStatus();
		if (updateNAV) {
			final DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
			final TreeNode[] nodes = model.getPathToRoot(plugin.currentTest.node);
			if (nodes != null) {
				tree.scrollPathToVisible(new TreePath(nodes));
				tree.repaint();
			}
		}
	}

	public boolean isRunning() {
		return PlugIn.isRunning;
	}
}
