/*
 * Abstract base for emulator plug-ins that run a queue of test programs. start records the start
 * time and takes an iterator over the programs to run. prepareTest marks currentTest as playing
 * and repaints its tree node, and stop marks it cancelled. endTests cancels everything left in the
 * queue and clears the running flag, which is shared by all plug-ins. currentTest must be set
 * before prepareTest, stop, updateNav or updateStatus is called, because each of them dereferences
 * it.
 */
package app.testbench;

import app.Application;

import gameloop.GameLoopController;

import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class PlugIn {
    protected long startTime;
    protected boolean forceScreenShot = false;
    public Hook hook;
    private boolean updateNav;
    final Hook[] hooks;
    protected Iterator<TestProgramResult> tests;
    protected TestProgramResult currentTest;
    final TestBench testBench;
    /**
     * Static and volatile so the Swing actions in TestBench and the thread that runs the tests
     * read the same flag.
     */
    protected static volatile boolean isRunning;

    protected PlugIn(TestBench testBench, String[] hooks) {
        this.testBench = testBench;
        this.hooks = new Hook[hooks.length];
        for (int i = 0; i < hooks.length; ++i)
            this.hooks[i] = Hooks.getHook(hooks[i]);
        // With no hook names, hook stays null.
        if (hooks.length > 0)
            hook = this.hooks[0];
    }

    protected abstract byte[] getScreenshot(TestProgramResult program);

    protected void start(final TreeMap<String, TestProgramResult> executePrograms) {
        // Taken from System.nanoTime, so updateStatus can subtract it from the scheduler's now on
        // the same nanosecond scale.
        startTime = System.nanoTime();
        tests = executePrograms.values().iterator();
    }

    protected void stop() {
        currentTest.status = TestProgramResult.Status.cancel;
    }

	protected void prepareTest() {
		currentTest.status = TestProgramResult.Status.playing;
		final DefaultTreeModel model = (DefaultTreeModel) testBench.tree.getModel();
		model.nodeChanged(currentTest.node);
		GameLoopController.updateTestBench(true);
	}

	protected void updateNav() {
		if (updateNav) {
			updateNav = false;
			final DefaultTreeModel model = (DefaultTreeModel) testBench.tree.getModel();
			final TreeNode[] nodes = model.getPathToRoot(currentTest.node);
			if (nodes != null) {
				testBench.tree.scrollPathToVisible(new TreePath(nodes));
				testBench.tree.repaint();
			}
		}
	}

	public void updateStatus() {
		// Converts nanoseconds to whole seconds. For example, a difference of 90,500,000,000 gives
		// 90.
		final int totalTestTime = (int) ((GameLoopController.scheduler.now - startTime) / 1000000000L);
		final int testTime = (int) ((GameLoopController.scheduler.now - currentTest.startTime) / 1000000000L);
		testBench.dir.setText("total: " + Application.timerOutput(totalTestTime, true) + "  current: " + Application.timerOutput(testTime, true) + "  timeout: " + GameLoopController.scheduler.timeout());
	}


	void endTests() {
		while (tests.hasNext()) {
			tests.next().status = TestProgramResult.Status.cancel;
		}
		isRunning = false;
	}
}
