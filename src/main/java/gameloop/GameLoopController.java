package gameloop;

import app.Application;
import app.ApplicationManager;
import app.testbench.TestBench;

import config.DefaultValues;
import config.SnapshotFileLoader;
import config.ZSF;

import java.awt.Component;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import model.MicroComputer;

import ui.Components;

/**
 * Owns the one Scheduler and the machine it runs: starting, pausing and stopping the game loop,
 * warp mode, audio and rendering switches, and the hand-over to the debugger.
 */
public final class GameLoopController {
    public static boolean ENABLE_AUDIO = true;
    public static boolean FORCE_SLEEP = false;
    public static boolean MULTI_THREAD = false;
    public static boolean SOFTWARE_RENDERING = false;
    public static Object RENDERING_METHOD = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
    public static String hostID = "";
    public static MicroComputer microComputer;
    /**
     * Read outside the lock by togglePause, pausedScreenUpdates and whilePaused, so it is
     * volatile; it is changed only under lock.
     */
    public static volatile boolean isRunning;
    public static final Scheduler scheduler = new Scheduler();
    private static final Object lock = new Object();
    private static final JButton pauseButton = new JButton(Application.pauseIcon);
    /**
     * Must stay below pauseButton: static fields start up in the order written, and createToolBar
     * adds that button to the bar.
     */
    public static final Component toolBar = createToolBar();
    private static boolean warp, tempWarp;

    private GameLoopController() {
    }

    private static Component createToolBar() {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        pauseButton.setFocusable(false);
        pauseButton.addActionListener(e -> togglePause());
        bar.add(pauseButton);
        return bar;
    }

    public static void setComputer(MicroComputer computer) {
        microComputer = computer;
        // Picks up the sound settings read from the saved settings or the command line.
        scheduler.setSampleRate(DefaultValues.soundRate);
        scheduler.setBufferSize(DefaultValues.soundBufferSize);
    }

    public static void setStatus(Runnable status) {
        scheduler.refreshStatus = status;
    }

    public static String status() {
        return scheduler.status();
    }

    public static void start() {
        // Checking and setting the flag under the lock lets only one caller start the scheduler.
        synchronized (lock) {
            if (isRunning)
                return;
            isRunning = true;
        }
        pauseButton.setIcon(Application.pauseIcon);
        scheduler.allowRestart();
        scheduler.start();
    }

    /**
     * Between two batches of cycles the Scheduler runs a command at once, so the stop flag is
     * raised too: the loop then ends after its current pass.
     */
    public static void pause() {
        scheduler.executeCommand(Scheduler.nullCommand, false);
        scheduler.pause(true);
    }

    public static void togglePause() {
        if (isRunning)
            pause();
        else
            start();
    }

    /**
     * Called by the loop thread as it ends.
     */
    static void releaseScheduler() {
        // Cleared under the lock and followed by notifyAll, so a thread waiting in exit() wakes
        // up.
        synchronized (lock) {
            isRunning = false;
            lock.notifyAll();
        }
        pauseButton.setIcon(Application.playIcon);
        pausedScreenUpdates();
    }

    /**
     * Stops the loop and waits until it has ended.
     */
    public static void exit() {
        synchronized (lock) {
            if (!isRunning)
                return;
            // pause() is called while holding the lock. lock.wait() gives the lock up, so
            // releaseScheduler can take it to clear the flag. This must not run on the loop
            // thread, which would then wait for itself to end.
            pause();
            while (isRunning) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // On interrupt this returns without waiting, so the loop may still be running.
                    return;
                }
            }
        }
    }

    /**
     * May be called on the loop thread, so it hands the shutdown to the loop instead of waiting.
     */
    public static void shutDown() {
        scheduler.executeCommand(ApplicationManager::shutDown, false);
    }

    public static void setWarpMode(boolean set) {
        warp = set;
        // Speed is limited only while neither the user's warp nor the loading warp is on.
        scheduler.limitSpeed(!(warp || tempWarp));
    }

    /**
     * Warp while loading; a warp set by the user stays on.
     */
    public static void setTempWarpMode(boolean set) {
        tempWarp = set;
        scheduler.limitSpeed(!(warp || tempWarp));
    }

    public static void toggleWarp() {
        setWarpMode(!warp);
    }

    /**
     * Stops the loop and opens the monitor, which runs the given commands.
     */
    public static void breakpoint(String[] commands) {
        // The debugger is started by a task posted to the Swing event thread, not inside the
        // scheduler command itself.
        scheduler.executeCommand(() -> SwingUtilities.invokeLater(() -> ApplicationManager.getDebugger().startUp(commands)), false);
        scheduler.pause(true);
    }

    public static JMenuItem startDebuggerMenuItem() {
        JMenuItem item = new JMenuItem("Debugger");
        item.addActionListener(e -> breakpoint(new String[0]));
        return item;
    }

    /**
     * Refreshes the screens while the loop is stopped, since nothing else draws them then.
     */
    public static void pausedScreenUpdates() {
        // microComputer is null until setComputer has been called.
        if (!isRunning && microComputer != null)
            microComputer.refreshScreens();
    }

    /**
     * Runs on the loop thread once a frame.
     */
    static void applySystemChanges() {
        microComputer.refreshMachineState();
        // At full speed a frame is shown only when asked for.
        if (!Scheduler.limit_speed)
            microComputer.pla.gpuRefreshCycle();
    }

    public static void setEnableAudio(boolean enable) {
        ENABLE_AUDIO = enable;
        scheduler.enableAudio();
    }

    public static void setForceSleep(boolean forceSleep) {
        FORCE_SLEEP = forceSleep;
    }

    /**
     * @param method 0 nearest neighbour, 1 bilinear, 2 bicubic
     */
    public static void setRenderingMethod(int method) {
        Object[] methods = {RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR, RenderingHints.VALUE_INTERPOLATION_BILINEAR, RenderingHints.VALUE_INTERPOLATION_BICUBIC};
        // A method outside 0-2 throws ArrayIndexOutOfBoundsException.
        RENDERING_METHOD = methods[method];
    }

    /**
     * Renderers are stopped under the old setting and started again under the new one.
     */
    public static void setMultiThread(boolean multiThread) {
        // The states are read before MULTI_THREAD changes, and only renderers that were running
        // are started again.
        boolean primary = Components.getVDUState("primary");
        boolean secondary = Components.getVDUState("secondary");
        MULTI_THREAD = multiThread;
        if (primary)
            Components.getVDU("primary").startRenderer(true);
        if (secondary)
            Components.getVDU("secondary").startRenderer(true);
    }

    public static void updateTestBench(boolean updateNav) {
        TestBench testBench = (TestBench) ApplicationManager.getApp("testbench");
        // The update runs later on the Swing event thread. The cast fails if the app registered as
        // "testbench" is not a TestBench.
        SwingUtilities.invokeLater(() -> testBench.update(updateNav));
    }

    /**
     * Restores the chosen snapshot into the running machine between two batches of cycles.
     */
    public static void loadSnapshot() {
        // The chooser's preview parses into the shared loader's ZSF at any time, so the chosen
        // file is read into a loader of its own.
        SnapshotFileLoader loader = new SnapshotFileLoader(new ZSF());
        loader.processExtension(Components.getSnapshotFileLoader().chooser(1).getSelectedFile());
        loader.prepareForLoad();
        // The file is parsed and prepared before the pause, so the loop is stopped only for the
        // restore itself.
        whilePaused(() -> loader.restoreSnapshot(microComputer));
    }

    /**
     * Takes the snapshot between two batches of cycles, then asks where to save it.
     */
    public static void createSnapshot() {
        SnapshotFileLoader loader = Components.getSnapshotFileLoader();
        whilePaused(() -> {
            loader.createSnapshot();
            // The file selector opens on the Swing event thread after the snapshot is taken, so
            // the loop may already have restarted by then.
            SwingUtilities.invokeLater(() -> loader.chooser(2).popupFileSelector("Save", "Save"));
        });
    }

    /**
     * Runs the command with the loop stopped, then lets it go on if it was running.
     */
    private static void whilePaused(Runnable command) {
        // Read before exit(), so a machine that was paused stays paused afterwards.
        boolean wasRunning = isRunning;
        exit();
        command.run();
        if (wasRunning)
            start();
    }
}
