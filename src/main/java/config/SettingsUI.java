/*
 * Holds one static settings window: a tree of section names on the left and a CardLayout of panels
 * on the right. Selecting a leaf shows the card registered under the same string as the leaf's
 * text. Callers reset the tree, add nodes and cards for a host through the helpers, then call
 * applyChanges to install the root, expand every row and style the footer badge and title. portal
 * and enable rebuild the content only when the host differs from the one already shown, and close
 * shuts that host's config down and clears hostID so the next open rebuilds it.
 */
package config;

import app.Application;

import international.LanguageManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import rom.ROMConfiguration;

import ui.Components;
import ui.LeafOnlyTreeSelectionModel;
import ui.video.FullScreenHandler;
import ui.video.ScreenControls;

public class SettingsUI {
	public static final FullScreenHandler fullScreen = new FullScreenHandler();
	/**
	 * Empty means no host's settings are built; portal, enable and close compare against it.
	 */
	private static String hostID = "";

	private static final Map<Integer, ScreenControls> screenControls = new HashMap<>();
	public static final ROMConfiguration romConfiguration = new ROMConfiguration();
	/**
	 * Cache for getTreeNode, keyed by treeNode_<host>_<type>, so each section node is created once
	 * per host and type.
	 */
	private static final Map<String, DefaultMutableTreeNode> nodes = new HashMap<>();
	public static final JFrame frame = Components.getFrame("settings");
	public static final JTree tree;
	private static final JPanel cards = new JPanel(new CardLayout());
	public static final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
	private static final JLabel badge = new JLabel();
	private static final JPanel topPanel = new JPanel(new BorderLayout());

	static {
		tree = new JTree();
		// Only leaves can be selected, which matches the listener below that shows cards only for
		// leaves.
		tree.setSelectionModel(new LeafOnlyTreeSelectionModel());
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.WEST);
		mainPanel.add(cards, BorderLayout.CENTER);

		topPanel.add(badge, BorderLayout.EAST);
		Border paddingBorder = BorderFactory.createEmptyBorder(2,2,2,2);
		Border border = BorderFactory.createLineBorder(Color.BLACK);
		topPanel.setBorder(BorderFactory.createCompoundBorder(border,paddingBorder));
		mainPanel.add(topPanel, BorderLayout.SOUTH);
		tree.getSelectionModel().addTreeSelectionListener(e -> {
			CardLayout card = (CardLayout) cards.getLayout();
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
			// Card names are the leaf titles, so a leaf with no card registered under its text
			// leaves the current card showing.
			if (selectedNode != null && selectedNode.isLeaf())
				card.show(cards, selectedNode.toString());
		});
		DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) tree.getCellRenderer();
		renderer.setLeafIcon(null);
		renderer.setClosedIcon(null);
		renderer.setOpenIcon(null);
		// prevent tree from collapsing
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent event) {
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
				// Vetoing every collapse keeps all branches open once applyChanges has expanded
				// them.
				throw new ExpandVetoException(event);
			}
		});

		frame.add(mainPanel);
	}

	/**
	 * Clears the cards and the root's children; nodes cached by getTreeNode stay in the cache.
	 */
	public static void resetTree() {
		cards.removeAll();
		root.removeAllChildren();
	}

	private static void addCard(JPanel card, String name, DefaultMutableTreeNode parent) {
		cards.add(card, name);
		// Registers the card and a leaf with the same title, so selecting that leaf shows this
		// card.
		parent.add(new DefaultMutableTreeNode(name));
	}

	public static void applyChanges() {
		DefaultTreeModel model  = (DefaultTreeModel) tree.getModel();
		// Setting the root replaces the whole model content, so the tree must be fully built
		// before this call.
		model.setRoot(root);
		// getRowCount is read again on every pass, so rows revealed by expanding earlier rows are
		// also reached and expanded.
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
		badge.setIcon(Components.getIcon(hostID + "_badge"));
		// There is no default branch, so any other hostID keeps the previous background and title.
		switch (hostID) {
			case "atari2600" : topPanel.setBackground(new Color(228, 27, 35)); frame.setTitle("Atari 2600 Settings"); break;
			case "c64" : topPanel.setBackground(new Color(156, 156, 156)); frame.setTitle("C64 Settings"); break;
			case "c128" : topPanel.setBackground(new Color(150, 139, 121)); frame.setTitle("C128 Settings"); break;
			case "vic20" : topPanel.setBackground(new Color(185, 186, 181)); frame.setTitle("VIC20 Settings"); break;
			case "zxspectrum" : topPanel.setBackground(new Color(185, 186, 181)); frame.setTitle("ZX Spectrum Settings"); break;
		}
		frame.revalidate();
		frame.pack();
		// Packing first fixes the minimum size at the size the current cards need.
		frame.setMinimumSize(frame.getSize());
	}

	public static void applyChanges(DefaultMutableTreeNode defaultNode) {
		applyChanges();
		// defaultNode must be part of the tree installed by the call above.
		tree.setSelectionPath(new TreePath(defaultNode.getPath()));
	}

	public static DefaultMutableTreeNode createNode(String title, DefaultMutableTreeNode parent) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(title);
		parent.add(node);
		return node;
	}

	/**
	 * Only registers the card; it is shown only if some leaf has text equal to node.toString().
	 */
	public static void addCard (JComponent card, DefaultMutableTreeNode node) {
		cards.add(card, node.toString());
	}

	public static DefaultMutableTreeNode getTreeNode(String hostID, String type) {
		String id = "treeNode_" + hostID + "_" + type;
		// A cached node is returned as it is, even if the tree has been reset since it was
		// created.
		if (nodes.containsKey(id))
			return nodes.get(id);

		DefaultMutableTreeNode newTreeNode;
		// Child types fetch their parent recursively, so asking for reSID also creates and caches
		// audio. audio, machinesettings and peripheral are created without a parent, so the caller
		// must attach them.
		switch (type) {
			case "reSID" : newTreeNode =  createNode("reSID", getTreeNode(hostID, "audio"));break;
			case "audio" : newTreeNode= new DefaultMutableTreeNode("Audio");break;
			case "cassetteport" : newTreeNode= createNode("Cassette", getTreeNode(hostID, "peripheral"));break;
			case "controllers" : newTreeNode = createNode("Controllers", getTreeNode(hostID, "peripheral"));break;
			case "defaultnode" : newTreeNode= createNode("Model", getTreeNode(hostID, "machinesettings"));break;
			case "expansion" : newTreeNode = createNode("Expansion", getTreeNode(hostID, "peripheral"));break;
			case "machinesettings" : newTreeNode = new DefaultMutableTreeNode("Machine Settings");break;
			case "peripheral" : newTreeNode = new DefaultMutableTreeNode("Peripheral ports"); break;
			case "rom" : newTreeNode = createNode("ROM", getTreeNode(hostID, "machinesettings"));break;
			case "speed" : newTreeNode = createNode("Speed", getTreeNode(hostID, "machinesettings"));break;
			case "drivecontrols" : newTreeNode = createNode("Serial", getTreeNode(hostID, "peripheral"));break;
			case "userport" : newTreeNode = createNode("Userport", getTreeNode(hostID, "peripheral"));break;

			// An unknown type gets a parentless node titled with the full id string.
			default: newTreeNode = new DefaultMutableTreeNode(id);break;
		}
		nodes.put(id, newTreeNode);
		return newTreeNode;
	}

	public static void portal(String hostID) {
		if (!SettingsUI.hostID.equals(hostID)) {
			SettingsUI.hostID = hostID;
			// Passing false here, against true in enable, is the only difference between the two
			// entry points.
			ConfigManager.getConfig(hostID).createSettingsUI(false);
		}
		frame.setVisible(true);
	}

	public static void enable(String hostID) {
		if (!SettingsUI.hostID.equals(hostID)) {
			SettingsUI.hostID = hostID;
			ConfigManager.getConfig(hostID).createSettingsUI(true);
		}
		frame.setVisible(true);
	}

	public static void enable(String hostID, String nodeID) {
		enable(hostID);
		// nodeID is passed as a getTreeNode type, so the node comes from the same cache used while
		// building the tree.
		tree.setSelectionPath(new TreePath(getTreeNode(hostID,  nodeID).getPath()));
	}

	public static void createGlobalOptions() {
		DefaultMutableTreeNode gs = new DefaultMutableTreeNode("Global Settings");
		root.add(gs);
		addCard(fullScreen.fullScreenSettings(), "Full Screen", gs);
		addCard(Components.getPanel("general"), "General", gs);
		addCard(Components.getPanel("jInput"), "jInput", gs);
		addCard(Components.getPanel("kbEditor"), "Keyboard Mapping",gs);
		addCard(LanguageManager.languagePanel, "Language",gs);
		addCard(Components.getPanel("media"), "Media", gs);
		addCard(Application.paths, "Paths", gs);
		addCard(romConfiguration, "ROM Configuration",gs);
		addCard(Components.getPanel("soundSettings"), "Sound Settings",gs);
	}

	public static void createDisplayOptions(String[] gpu) {
		DefaultMutableTreeNode ds = new DefaultMutableTreeNode("Display");
		root.add(ds);
		// The card name gpu[0] equals the user object given to the video's root node, so selecting
		// that node shows this card.
		cards.add(getScreenControl(0), gpu[0]);
		DefaultMutableTreeNode primary = Components.getVideo(0).rootNode;
		primary.setUserObject(gpu[0]);
		ds.add(primary);
		// A second display is added only when a second name is supplied.
		if (gpu.length > 1) {
			DefaultMutableTreeNode secondary = Components.getVideo(1).rootNode;
			secondary.setUserObject(gpu[1]);
			cards.add(getScreenControl(1), gpu[1]);
			ds.add(secondary);
		}
	}

	/**
	 * Creates one ScreenControls per video id on first request and returns that same instance
	 * afterwards.
	 */
	public static ScreenControls getScreenControl(int id) {
		if (screenControls.containsKey(id))
			return screenControls.get(id);
		else {
			ScreenControls screenControl =  new ScreenControls(Components.getVideo(id));
			screenControls.put(id, screenControl);
			return screenControl;
		}
	}

	public static void close() {
		// Shuts down only when a host is loaded, then clears hostID so the next portal or enable
		// rebuilds.
		if (!hostID.equals("")) {
			ConfigManager.getConfig(hostID).shutDown();
			hostID = "";
		}
		frame.setVisible(false);
	}

	public static void popupbutton(JButton button, JComponent component, JComponent _this) {
		JPopupMenu popup = new JPopupMenu();
		popup.add(component);
		button.setFocusable(false);
		button.setFont(new Font(button.getFont().getName(), Font.PLAIN, 12));
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Places the popup just below _this with right edges aligned. For example, with
				// _this 300 wide and a popup 120 wide, it opens at x 180 and y equal to _this's
				// height.
				popup.show(_this, _this.getWidth() - popup.getPreferredSize().width, _this.getHeight());
			}
		});
	}
}
