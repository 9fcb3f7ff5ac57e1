/*
 * Lazily builds and caches the shared Swing objects of the emulator window in one static map,
 * keyed by a kind prefix plus a name (such as "frame_main", "panel_general", "vdu_primary" or
 * "icon_x"), so every later lookup with the same name gets the same instance. Frames, panels,
 * video displays, video signals, icons, the joystick and the snapshot loader are all created on
 * first request. The objects build on each other: asking for the "vduControl0" panel builds the
 * primary header, which creates the primary VDU, which in turn creates the "main" frame with its
 * exit prompt and file drop target. The secondary VDU instead wires the shared dual-screen toggle
 * to show, hide and start its own frame.
 */
package ui;

import app.Application;

import config.ConfigManager;
import config.KeyboardUI;
import config.SettingsUI;
import config.SnapshotFileLoader;
import config.SoundSettings;
import config.VolumeControl;
import config.ZSF;

import gameloop.GameLoopController;

import input.Joystick;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.tree.TreePath;

import ui.video.VDU;
import ui.video.VideoSignal;

public class Components {
    /**
     * Toolbar buttons are static singletons because a Swing component can have only one parent;
     * the cached "vduControl0" panel adds them once and other code toggles their visibility.
     */
    public static final JButton gameselect = new JButton(Application.getAppIcon("assets/images/size16/gameselect.png"));
    public static final JButton gamereset = new JButton(Application.getAppIcon("assets/images/size16/gamereset.png"));
    public static final JToggleButton dualScreenButton = new JToggleButton(Application.getAppIcon("assets/images/size16/dualscreen.png"));
    public static final JButton swapScreenButton = new JButton(Application.getAppIcon("assets/images/size16/swap.png"));
    public static final JToggleButton capsLock = new JToggleButton(Application.getAppIcon("assets/images/size16/capslock.png"));
    public static final JToggleButton button80 = new JToggleButton(Application.getAppIcon("assets/images/size16/80.png"));

    /**
     * Holds every cached object under a prefixed key; values are cast back on lookup, so each key
     * must only ever hold one kind of object.
     */
    private static final Map<String, Object> guiObject = new HashMap<>();

    static {
        // The dual and swap buttons stay hidden until other code reveals them.
        dualScreenButton.setVisible(false);
        swapScreenButton.setVisible(false);
    }

    /**
     * Returns the cached frame for a name or builds it; only the "main" frame gets the exit prompt
     * and the drop target.
     */
    public static JFrame getFrame(String name) {
        final String id = "frame_" + name;
        if (guiObject.containsKey(id)) {
            return (JFrame) guiObject.get(id);
        }
        // The overridden pack centres the frame on the screen only the first time, so later
        // repacks keep wherever the user moved it.
        final JFrame newFrame = new JFrame() {
            boolean firstRun = true;

            @Override
            public void pack() {
                super.pack();
                if (firstRun) {
                    firstRun = false;
                    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
                    // Centres by subtracting half the frame size from half the screen size, e.g. a
                    // 1920x1080 screen and an 800x600 frame give location (560, 240).
                    setLocation(dim.width / 2 - this.getSize().width / 2, dim.height / 2 - this.getSize().height / 2);
                }
            }
        };
        if (name.equals("main")) {
            // Closing is handled by the listener below, so the window closes only after the user
            // confirms with Yes.
            newFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            newFrame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    int reply = JOptionPane.showConfirmDialog(newFrame, "Are you sure you want to exit?", "Exit?", JOptionPane.YES_NO_OPTION);
                    if (reply == JOptionPane.YES_OPTION) {
                        newFrame.dispose();
                        // Disposes the window before shutting down the game loop; choosing No
                        // leaves both running.
                        GameLoopController.shutDown();
                    }
                }
            });
            addDropTarget(newFrame);
        }
        guiObject.put(id, newFrame);
        return newFrame;
    }

    /**
     * Lets files dropped on the frame be handed to the active host's config as a command whose
     * only argument is the file's absolute path.
     */
    private static void addDropTarget(JFrame frame) {
        new DropTarget(frame, new DropTargetAdapter() {
            @SuppressWarnings("unchecked")
            public void drop(DropTargetDropEvent dtde) {
                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                Transferable transferable = dtde.getTransferable();
                DataFlavor[] flavors = transferable.getTransferDataFlavors();
                // Drops are ignored while no host is active, but the drop is still accepted and
                // completed below.
                if (!GameLoopController.hostID.equals("")) {
                    for (DataFlavor flavor : flavors) {
                        try {
                            if (flavor.isFlavorJavaFileListType()) {
                                List<File> files = (List<File>) transferable.getTransferData(flavor);
                                // only the first dropped file is loaded
                                for (Object file : files) {
                                    ConfigManager.getConfig(GameLoopController.hostID).command(new String[]{((File) file).getAbsolutePath()});
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // A failing flavor is only logged, and the loop goes on to try the
                            // remaining flavors.
                            e.printStackTrace();
                        }
                    }
                }
                // Completion is reported as successful in every case, including when nothing was
                // loaded.
                dtde.dropComplete(true);
            }
        });
    }

    /**
     * Returns the cached panel for a name or builds it; any unknown name yields a plain empty
     * panel, which is cached as well.
     */
    public static JPanel getPanel(String name) {
        final String id = "panel_" + name;
        if (guiObject.containsKey(id)) {
            return (JPanel) guiObject.get(id);
        }
        JPanel panel;
        switch (name) {
            case "kbEditor":
                panel = new KeyboardUI();
                break;
            case "general":
                panel = new JPanel(new BorderLayout());
                JPanel rendering = Application.getBox();
                // Changes to the MultiThread, rendering method and software rendering controls
                // take effect at once but only reach the global config when Save is pressed, which
                // they enable.
                JCheckBox mt = new JCheckBox("MultiThread", GameLoopController.MULTI_THREAD);
                JButton save = new JButton("Save");
                mt.addActionListener(e -> {
                    GameLoopController.setMultiThread(mt.isSelected());
                    save.setEnabled(true);
                });
                JPanel renderingMethod = Application.getBox("Rendering Method");
                GroupedButtons rm = new GroupedButtons(new String[]{"Nearest Neighbour", "BILINEAR", "BICUBIC"}) {
                    @Override
                    public void execute() {
                        GameLoopController.setRenderingMethod(selected);
                        save.setEnabled(true);
                    }
                };
                // The radio group is preset from the saved global rendering method.
                rm.setButton(Application.globalConfig.renderingMethod);
                rendering.add(mt);
                rm.populate(renderingMethod);
                rendering.add(renderingMethod);
                JCheckBox sr = new JCheckBox("Software Rendering", GameLoopController.SOFTWARE_RENDERING);
                sr.addActionListener(e -> {
                    // The flag is set before applySoftwareRendering so that the already created
                    // VDUs read the new value.
                    GameLoopController.SOFTWARE_RENDERING = sr.isSelected();
                    applySoftwareRendering();
                    save.setEnabled(true);
                });
                rendering.add(sr);

                JComboBox<String> application = new JComboBox<>();
                String[] apps = new String[]{
                        "Portal",
                        "Assembler",
                        "Atari 2600",
                        "Commodore 64",
                        "Commodore 128",
                        "SID Player",
                        "Testbench",
                        "VIC 20",
                        "ZX Spectrum"
                };
                for (String s : apps) {
                    application.addItem(s);
                }
                // The index is set before the listener is attached, so this initial selection does
                // not write back into the config.
                application.setSelectedIndex(Application.globalConfig.defaultMode);
                JPanel appContainer = new JPanel(new BorderLayout());
                JPanel row = new JPanel(new FlowLayout());
                row.add(new Label("Default Application"));
                row.add(application);
                appContainer.add(row, BorderLayout.NORTH);
                // Unlike the controls above, the default application is written straight into the
                // global config without Save; the stored value is the index into the apps list.
                application.addActionListener(e -> Application.globalConfig.defaultMode = application.getSelectedIndex());

                // Save starts disabled and is re-enabled only by a change, then disabled again
                // once the values are copied.
                save.setEnabled(false);
                rendering.add(save);
                save.addActionListener(e -> {
                    save.setEnabled(false);
                    Application.globalConfig.renderingMethod = rm.selected;
                    Application.globalConfig.multiThread = GameLoopController.MULTI_THREAD;
                    Application.globalConfig.softwareRendering = GameLoopController.SOFTWARE_RENDERING;
                });
                panel.add(rendering, BorderLayout.WEST);
                panel.add(appContainer, BorderLayout.EAST);
                break;
            case "jInput":
                panel = jInput();
                break;
            case "media":
                panel = new JPanel(new BorderLayout());
                JPanel screenshots = Application.getBox("Screen shots");
                GroupedButtons cm = new GroupedButtons(new String[]{"1:1 pixels", "4:3 screen (X)", "4:3 screen (Y)"}) {
                    @Override
                    public void execute() {
                        // The selected index is stored directly as the screenshot mode used by the
                        // VDU.
                        VDU.screenShotMode = selected;
                    }
                };
                cm.populate(screenshots);
                JCheckBox tb = new JCheckBox("TestBench Screenshot");
                tb.addChangeListener(e -> VDU.testBenchScreenShot = tb.isSelected());
                screenshots.add(tb);
                // The group is preset from the current screenshot mode after its buttons are
                // populated.
                cm.setButton(VDU.screenShotMode);
                panel.add(screenshots, BorderLayout.NORTH);
                break;
            case "vduControl0": {
                // The primary header also creates the primary VDU and thus the main frame.
                panel = createHeader("primary");
                panel.add(GameLoopController.toolBar, BorderLayout.WEST);
                final JPanel t = new JPanel(new FlowLayout(FlowLayout.CENTER));
                JToolBar special = new JToolBar();
                special.setFloatable(false);
                special.add(capsLock);
                // These buttons are made unfocusable so clicking them does not take keyboard
                // focus, and they start hidden until other code shows them.
                capsLock.setFocusable(false);
                capsLock.setVisible(false);
                special.add(button80);
                button80.setFocusable(false);
                button80.setVisible(false);
                special.add(gameselect);
                gameselect.setFocusable(false);
                gameselect.setBackground(Color.GRAY);
                gameselect.setVisible(false);
                special.add(gamereset);
                gamereset.setFocusable(false);
                gamereset.setBackground(Color.GRAY);
                gamereset.setVisible(false);
                t.add(special);
                panel.add(t, BorderLayout.CENTER);
            }
            break;
            case "vduControl1":
                // The secondary header creates the secondary VDU and frame as a side effect.
                panel = createHeader("secondary");
                break;
            case "soundSettings":
                panel = new SoundSettings();
                break;
            default:
                panel = new JPanel();
                break;
        }
        guiObject.put(id, panel);
        return panel;
    }

    /**
     * Lazily creates one snapshot loader backed by a ZSF instance and returns that same instance
     * afterwards.
     */
    public static SnapshotFileLoader getSnapshotFileLoader() {
        if (guiObject.containsKey("snapshot")) {
            return (SnapshotFileLoader) guiObject.get("snapshot");
        }
        SnapshotFileLoader snapshot = new SnapshotFileLoader(new ZSF());
        guiObject.put("snapshot", snapshot);
        return snapshot;
    }

    /**
     * Lazily creates the single joystick instance shared by the JInput panel and other callers.
     */
    public static Joystick getJoystick() {
        if (guiObject.containsKey("jinput_joystick")) {
            return (Joystick) guiObject.get("jinput_joystick");
        }
        Joystick joystick = new Joystick();
        guiObject.put("jinput_joystick", joystick);
        return joystick;
    }

    private static JPanel jInput() {
        final Joystick joystick = getJoystick();
        JPanel jinput = Application.getBox("JINPUT");
        // The text pieces form "Status:     Installed" or "Status: Not installed", and the button
        // below reads "Reinstall JInput" or "Install JInput".
        final JLabel status = new JLabel("Status: " + (Joystick.installed ? "    I" : "Not i") + "nstalled");
        jinput.add(status);
        final JButton install = new JButton((Joystick.installed ? "Rei" : "I") + "nstall JInput");
        install.addActionListener(e -> {
            // After setup succeeds, the labels are updated and the c64, c128 and vic20 config UIs
            // are refreshed; after a failed install nothing changes.
            joystick.setup();
            if (Joystick.installed) {
                status.setText("Status:     Installed");
                install.setText("Reinstall JInput");
                ConfigManager.getConfigUI("c64").updateUI();
                ConfigManager.getConfigUI("c128").updateUI();
                ConfigManager.getConfigUI("vic20").updateUI();
            }
        });
        jinput.add(install);
        return jinput;
    }

    /**
     * Builds a header whose toolbar sits on the right; "primary" gets the dual and swap buttons,
     * the screen controls and a volume popup, "secondary" gets only the screen controls, and any
     * other id gets an empty toolbar.
     */
    private static JPanel createHeader(String id) {
        JPanel panel = new JPanel(new BorderLayout());
        JToolBar toolBar = new JToolBar();
        switch (id) {
            case "primary":
                toolBar.add(dualScreenButton);
                toolBar.add(swapScreenButton);
                screenToolBar(id, toolBar);
                VolumeControl vc = new VolumeControl();
                toolBar.add(vc.volume_button);
                SettingsUI.popupbutton(vc.volume_button, vc, toolBar);
                break;
            case "secondary":
                screenToolBar(id, toolBar);
                break;
            default:
                break;
        }
        toolBar.setFloatable(false);
        panel.add(toolBar, BorderLayout.EAST);
        return panel;
    }

    /**
     * Looks up or creates the VDU for the id and adds the aspect-ratio and screen-settings buttons
     * bound to it.
     */
    private static void screenToolBar(String id, JToolBar toolBar) {
        final VDU vdu = getVDU(id);
        final JButton screen_button = new JButton(Application.getAppIcon("assets/images/size16/screensettings.png"));
        screen_button.setFocusable(false);
        screen_button.addActionListener(e -> {
            SettingsUI.enable(GameLoopController.hostID);
            // Opens the settings for the current host and selects this VDU's video signal node in
            // the settings tree.
            SettingsUI.tree.setSelectionPath(new TreePath(vdu.videoSignal.rootNode.getPath()));
        });
        final JButton aspectButton = new JButton(Application.getAppIcon("assets/images/size16/aspect43.png"));
        aspectButton.addActionListener(e -> vdu.forceAspectRatio(4, 3));
        aspectButton.setFocusable(false);
        toolBar.add(aspectButton);
        toolBar.add(screen_button);
    }

    /**
     * Returns an icon from cached PNG bytes, and for an unknown name falls back to a 400x300 blank
     * PNG, which is built once and cached under "blankIcon" rather than under the requested name.
     */
    public static ImageIcon getIcon(String name) {
        final String id = "icon_" + name;
        if (guiObject.containsKey(id)) {
            return new ImageIcon((byte[]) guiObject.get(id));
        }
        if (guiObject.containsKey("blankIcon")) {
            return new ImageIcon((byte[]) guiObject.get("blankIcon"));
        }
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "PNG", s);
        } catch (IOException e) {
            e.printStackTrace();
        }
        guiObject.put("blankIcon", s.toByteArray());
        return new ImageIcon(s.toByteArray());
    }

    /**
     * Removing the bytes makes getIcon fall back to the blank icon for this name.
     */
    public static void clearIcon(String name) {
        guiObject.remove("icon_" + name);
    }

    public static void saveIcon(String name, byte[] icon) {
        final String id = "icon_" + name;
        guiObject.put(id, icon);
    }

    /**
     * Encodes the image as PNG bytes before caching; a failed encode is only logged, and whatever
     * bytes were written are stored anyway.
     */
    public static void saveIcon(String name, BufferedImage image) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "PNG", s);
        } catch (IOException e) {
            e.printStackTrace();
        }
        saveIcon(name, s.toByteArray());
    }

    /**
     * Returns one shared video signal per number, created on first request.
     */
    public static VideoSignal getVideo(int number) {
        final String id = "videosignal_" + number;
        if (guiObject.containsKey(id)) {
            return (VideoSignal) guiObject.get(id);
        }
        VideoSignal s = new VideoSignal();
        guiObject.put(id, s);
        return s;
    }

    /**
     * Only VDUs that already exist are updated, so this never creates a VDU or frame.
     */
    public static void applySoftwareRendering() {
        if (guiObject.containsKey("vdu_primary")) {
            getVDU("primary").applySoftwareRendering();
        }
        if (guiObject.containsKey("vdu_secondary")) {
            getVDU("secondary").applySoftwareRendering();
        }
    }

    /**
     * Reports whether an existing VDU was running and then stops its renderer as a side effect; a
     * VDU that was never created gives false and is not created.
     */
    public static boolean getVDUState(String name) {
        if (guiObject.containsKey("vdu_" + name)) {
            VDU vdu = getVDU(name);
            boolean ret = vdu.getIsRunning();
            vdu.startRenderer(false);
            return ret;
        }
        return false;
    }

    /**
     * "primary" builds VDU 0 on the main frame; any other name builds VDU 1 on the "secondary"
     * frame and wires it to the dual-screen toggle.
     */
    public static VDU getVDU(String name) {
        final String id = "vdu_" + name;
        if (guiObject.containsKey(id)) {
            return (VDU) guiObject.get(id);
        }
        final VDU newVDU;
        switch (name) {
            case "primary":
                newVDU = new VDU(0, getFrame("main"));
                break;
            default:
                final JFrame frame = getFrame("secondary");
                newVDU = new VDU(1, frame);
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Closing the secondary window unticks the toggle, whose item listener
                        // then hides the frame and stops the renderer.
                        dualScreenButton.setSelected(false);
                    }
                });
                addDropTarget(frame);
                dualScreenButton.addItemListener(e -> {
                    boolean set = dualScreenButton.isSelected();
                    if (set) {
                        // Turning dual screen on resets the VDU mode and applies the minimum size
                        // before the renderer starts; turning it off hides the frame first.
                        newVDU.setMode(false);
                        newVDU.applyMinimumSize();
                    } else {
                        frame.setVisible(false);
                    }
                    newVDU.startRenderer(set);
                });
                dualScreenButton.setFocusable(false);
                swapScreenButton.setFocusable(false);
                break;
        }
        guiObject.put(id, newVDU);
        return newVDU;
    }

}
