package model;

import app.Application;
import app.ApplicationManager;
import app.HelpText;
import app.testbench.Hook;
import app.testbench.PlugIn;
import app.testbench.TestBench;
import app.testbench.TestProgramResult;

import config.Config;
import config.ConfigConstants;
import config.ConfigManager;
import config.SettingsUI;
import config.SnapshotHandler;

import files.FileFormat;
import files.FileLoader;

import gameloop.GameLoopController;
import gameloop.Scheduler;

import international.LanguageManager;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import pcb.ComputerPLA;
import pcb.PLA;

import ui.Components;
import ui.video.VDU;

/**
 * Base for each emulated system: builds the shared menu bar, wires the test bench plug-in and
 * drives start-up, suspend and shutdown through the GameLoopController.
 */
public abstract class MicroComputer extends Application {
    /**
     * Static, so all instances share one buffer; prepareForSave fills it just before the png
     * writer saves it.
     */
    private static byte[] screenshot = new byte[0];
    private final String version = "Release 2.1.0", build = "Build " + "20211024.2221";
    /**
     * Sub-classes hold the user, audio and video interface specific to the system they emulate
     */
    public final ComputerPLA pla;
    /**
     * Reference to the Java Menu Bar for the main window
     */
    protected final JMenuBar menuBar = new JMenuBar();
    protected final JMenu fileMenu, appMenu, settingsMenu, helpMenu;
    protected final JMenuItem suspend = new JMenuItem();
    protected final JMenu reset;
    /**
     * Snapshot menu
     */
    protected final JMenu snapshotMenu = new JMenu();
    protected final JMenuItem hardReset = new JMenuItem(), softReset = new JMenuItem();
    protected final JMenu editMenu;
    /**
     * The JFrame that runs the emulator. This is created when the virtual machine is fired up.
     */
    protected static final JFrame frame = Components.getFrame("main");
    /**
     * The id of the virtual machine.
     */
    public final String hostId;
    /**
     * This is the index number of the Application listed in Apps.getItems().
     */
    public final int id;
    public final SnapshotHandler snapshot = new SnapshotHandler();
    /**
     * Holds the machine specific configuration for this emulator.
     */
    private final Config config;
    protected final JMenuItem about;
    protected final JMenuItem hotkeys = new JMenuItem();

    public SnapshotHandler getSnapshotHandler() {
        return snapshot;
    }

    /**
     * This constructor sets up the menu options for every computer system
     */
    public MicroComputer(int id) {
        // The short name is looked up from the id, so both are fixed for the life of the instance.
        this.hostId = ConfigConstants.getApplicationShortName(id);

        this.id = id;
        fileMenu = (JMenu) LanguageManager.createItem(0, "file", id);
        appMenu = (JMenu) LanguageManager.createItem(0, "applications", id);
        settingsMenu = (JMenu) LanguageManager.createItem(0, "settings", id);
        helpMenu = (JMenu) LanguageManager.createItem(0, "help", id);
        suspend.setText("Suspend");
        // Leaving the machine shows the portal with this machine selected.
        suspend.addActionListener(e -> {
            suspend();
            ApplicationManager.startApp("portal", new String[]{hostId});
        });

        // Edit menu
        editMenu = (JMenu) LanguageManager.createItem(0, "edit", id);
        JMenuItem copy = (JMenuItem) LanguageManager.createItem(1, "copy", id);
        editMenu.add(copy);

        JMenuItem paste = (JMenuItem) LanguageManager.createItem(1, "paste", id);
        editMenu.add(paste);
        // END OF Edit Menu

        reset = (JMenu) LanguageManager.createItem(0, "reset", id);
        reset.setText("Reset");
        hardReset.setText("Hard");
        softReset.setText("Soft");
        reset.add(hardReset);
        reset.add(softReset);

        about = (JMenuItem) LanguageManager.createItem(1, "about", id);
        about.addActionListener(e -> javax.swing.JOptionPane.showMessageDialog(frame, "Version: " + version + "\n[" + build + "]\nCopyright \u00a9 2014-2021 Alex Example", LanguageManager.getInternationalizedText("about"), 1));
        helpMenu.add(about);
        hotkeys.setText("Hot Keys");
        helpMenu.add(hotkeys);
        hotkeys.addActionListener(HelpText.getHotKeys(frame, hostId));


        snapshotMenu.setText("Snapshot");
        snapshotMenu.add(Components.getSnapshotFileLoader().getAction(1, id));
        snapshotMenu.add(Components.getSnapshotFileLoader().getAction(3, id));

        JMenuItem screenshotMenuItem = new JMenuItem("Screenshot");
        // The png format's write only copies whatever bytes are in screenshot; the capture itself
        // happens in prepareForSave.
        FileLoader screenshotFile = new FileLoader(new FileFormat[]{new FileFormat("png") {
            @Override
            public void write(String filename) {
                Application.writeFile(new File(filename), screenshot);
            }
        }}, "Screenshot", currentDir) {
            @Override
            public void prepareForSave() {
                // With the test bench flag set, the debug screenshot is used instead of a capture
                // of the primary VDU.
                screenshot = VDU.testBenchScreenShot ? requestDebugScreenshot() : Components.getVDU("primary").capture();
            }
        };
        screenshotMenuItem.addActionListener(screenshotFile.saveAs(0));
        fileMenu.add(screenshotMenuItem);

        menuBar.add(fileMenu);

        menuBar.add(editMenu);
        menuBar.add(appMenu);
        menuBar.add(settingsMenu);
        JMenuItem machineSettings = new JMenuItem("Machine settings");
        machineSettings.addActionListener(e -> SettingsUI.enable(hostId));
        settingsMenu.add(machineSettings);

        appMenu.add(GameLoopController.startDebuggerMenuItem());

        menuBar.add(helpMenu);

        // createPLA runs from inside this constructor, so a subclass's own field initialisers have
        // not run yet and must not be relied on there.
        pla = createPLA();
        // The copy and paste listeners are added only after pla is assigned, since both delegate
        // to it.
        paste.addActionListener(e -> pla.pasteFromClipboard());
        copy.addActionListener(e -> pla.copyFromScreen());

        // The config is fetched last; startUp and shutdown dereference it, and startUp fails fast
        // if no config exists for this hostId.
        config = ConfigManager.getConfig(hostId);
    }

    /**
     * This instantiates the Video, Audio and user interface
     */
    protected abstract ComputerPLA createPLA();

    @Override
    public void startUp(final String[] args) {
        // Set before setComputer so the game loop already knows this host when the computer is
        // handed over.
        GameLoopController.hostID = hostId; // Tells the game loop which hard reset it needs.
        GameLoopController.setComputer(this);
        VDU vdu = Components.getVDU("primary");
        // The menu bar is given to the VDU before the GPU starts, and the minimum size is applied
        // only after the GPU exists.
        vdu.menu = menuBar;
        startGPU();
        vdu.applyMinimumSize();
        // Command line arguments are applied before the clocks are pushed to the game loop, so
        // settings they change are in place when timing is set.
        Objects.requireNonNull(config).command(args);
        pla.updateGameLoop();
        GameLoopController.setStatus(() -> {
            frame.setTitle(hostId.toUpperCase() + " " + GameLoopController.status() + extraStatus());
        });
        // The status callback is registered before the loop starts so the very first title update
        // already has it.
        GameLoopController.start();
    }

    protected String extraStatus() {
        return Components.getVDU("primary").gpu.frames();
    }

    /**
     * Suspending or stopping the computer means that we pause all current execution and activity until we decide to
     * reload the system.
     */
    @Override
    public void suspend() {
        // Execution is halted first, so the screenshot below is taken of a frame that no longer
        // changes.
        ApplicationManager.suspend(); // Stops processing the Computers;
        VDU vdu = Components.getVDU("primary");
        // The 400 by 300 screenshot is saved as an icon under hostId plus "_screenshot" before the
        // renderer is stopped.
        Components.saveIcon(hostId + "_screenshot", vdu.requestScreenshot(400, 300));// This is put in before the system is paused or stopped and right after we capture a screenshot.
        // The suspended machine is a session the portal can resume or discard.
        config.active = true;
        vdu.startRenderer(false);                                 // Force it to stop and it does not matter if its already stopped.
        vdu.rightPanel.removeAll();
        frame.setJMenuBar(null);
        GameLoopController.exit();
        // The menu bar, right panel and icon are removed so the shared frame can be reused by
        // another application.
        frame.setIconImage(null);
    }

    /**
     * Each MicroComputer will use their particular GPU type to load up the graphics card
     */
    protected abstract void startGPU();

    public abstract byte[] requestDebugScreenshot();

    protected abstract String[] getTests();

    private PlugIn plugin;

    /**
     * The plug-in is built once and cached; the testBench passed on later calls is ignored.
     */
    public PlugIn plugIn(TestBench testBench) {
        if (plugin == null) {
            Scheduler scheduler = GameLoopController.scheduler;
            plugin = new PlugIn(testBench, getTests()) {
                final PlugIn plugin = this;
                private final Runnable testBenchResult;
                /**
                 * A check for whether this cartridge takes a test screenshot.<br>
                 * This timer is set by the specific test bench cartridge.
                 */
                private final Runnable checkTestBenchResult;
                /**
                 * Schedules the result check once the test cartridge has run.
                 */
                private final Runnable testbenchCartridge;

                {
                    // Set to true here, so checkTestBenchResult always takes its screenshot branch
                    // unless something clears it.
                    forceScreenShot = true;

                    // The chained assignment also stores each Runnable in scheduler.defaultTTL;
                    // the second assignment overwrites the first, leaving checkTestBenchResult
                    // there.
                    testBenchResult = scheduler.defaultTTL = () -> {
                        // Records the current test's exit code, resets it to zero and then moves
                        // on to the next test.
                        currentTest.processResult(Scheduler.exitCode, plugin);
                        Scheduler.exitCode = 0;  //Reset the exit code to zero.
                        executeTest();
                    };
                    checkTestBenchResult = scheduler.defaultTTL = () -> {
                        // Both branches run testBenchResult; the screenshot branch also stops the
                        // config from writing an exit screenshot.
                        if (!currentTest.screenshotRequired() && !forceScreenShot)
                            testBenchResult.run();
                        else {
                            MicroComputer.this.config.requestScreenShotOnExit = false;
                            testBenchResult.run();
                        }
                    };
                    testbenchCartridge = () -> {
                        // The check fires 250000 units of the scheduler's TTL after the test
                        // cartridge asks for it.
                        scheduler.set_TTL(250000L, checkTestBenchResult);
                    };
                }

                /**
                 * Engine will look for the next program to run scheduled in the Testbench program list.
                 * <p>
                 * It will run each program with the correct config command and insert the TestBench cartridge
                 * <p>
                 * The GPU must have set forceScreenshot if it does it to get the next screenshot.
                 */
                private void executeTest() {
                    Config c = ConfigManager.getConfig(hostId);
                    if (isRunning && tests.hasNext()) {
                        currentTest = tests.next();
                        if (currentTest.fileExists()) {
                            // Exit code 1 marks a running test, so a check that fires before the
                            // program sets its own code reports a non-zero result.
                            Scheduler.exitCode = 1; // Non-zero while a test is executing.
                            prepareTest();
                            currentTest.startTime = System.nanoTime();
                            Objects.requireNonNull(c).command(Hook.arguments(hook.createTest(currentTest, false)));
                        } else {
                            // A missing test file is reported with code 2 and skipped without
                            // running.
                            currentTest.processResult(2, plugin);
                            executeTest();
                        }
                    } else {
                        // When the tests run out or the bench is stopped, the user's saved command
                        // line state is restored.
                        testBench.endTests();
                        Objects.requireNonNull(c).restoreState();
                    }
                }

                @Override
                public byte[] getScreenshot(TestProgramResult testProgram) {
                    return requestDebugScreenshot();
                }

                @Override
                protected void start(TreeMap<String, TestProgramResult> executePrograms) {
                    super.start(executePrograms);
                    // Saved before the first test rewrites the command line, so restoreState can
                    // bring back the user's choice.
                    Objects.requireNonNull(ConfigManager.getConfig(hostId)).saveState();         // Save the State of the current command line. One that the user chose.
                    hook.externalScreenShots = false;
                    // Handing the Runnable to ComputerPLA lets the running test cartridge schedule
                    // its own result check.
                    ComputerPLA.testbenchCartridge = testbenchCartridge;
                    // The first test is set up on the loop thread, like the later ones, so all its
                    // options reach the machine in one pass (a cartridge inserted a pass after
                    // -go64 would reset the C128 back into its own mode).
                    scheduler.executeCommand(this::executeTest, true);
                }

                @Override
                protected void stop() {
                    super.stop();
                    scheduler.cancelTTL();
                    // After cancelling the pending check, the result handler still runs once so
                    // the current test is recorded and executeTest ends the run.
                    scheduler.executeCommand(testBenchResult, true);
                }
            };
        }
        return plugin;
    }

    /**
     * Sets up the Cartridge Menu or other specific stuff. Must be done from the Event dispatch thread.
     */
    public abstract void refreshMachineState();

    public void refreshSnapshot() {
    }

    /**
     * Denotes how to handle address access on different systems.
     */
    public abstract PLA getPLA(String mc);

    /**
     * Restore all default settings and remove all debug and user interaction.
     */
    public void cleanState() {
    }

    /**
     * Whole seconds, truncated: 2386383 ticks at 1193192 cycles per second give 1.
     */
    public int getTime() {
        return pla.masterClock.tick / pla.masterClock.cycles_per_second;
    }


    /**
     * shuts down the system
     */
    @Override
    public void shutdown() {
        // The path is resolved, but the screenshot is only written when the debug cartridge is on.
        if (config.requestScreenShotOnExit) {
            Path path = Paths.get(config.exitScreenShot);
            path = path.toAbsolutePath().normalize();
            if (config.debugCartON)
                writeFile(new File(path.toString()), requestDebugScreenshot());
        }
    }

    public void updateDebugScreens() {
    }

    /**
     * Debug mode is switched on the primary VDU's video signal, and the CPU's fetch state is
     * disabled regardless of set.
     */
    public void prepareForDebug(boolean set) {
        Components.getVDU("primary").videoSignal.debugMode(set);
        pla.cpu.disableFetchState();
    }

    public void refreshScreens() {
        updateDebugScreens();
        Components.getVDU("primary").refreshIfRunning();
    }
}
