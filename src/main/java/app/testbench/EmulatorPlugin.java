/*
 * Runs the selected test programs one at a time as external emulator processes and records each
 * exit code as the test result. start builds each command from the header, the chosen emulator
 * directory and the hook's test command, marks the test as playing, waits for the process and
 * passes its exit value to the test result. stop ends the loop through the parent and terminates a
 * running process; updateStatus reports elapsed time.
 */
package app.testbench;

import app.Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.TreeMap;

import javax.swing.tree.DefaultTreeModel;

import ui.FileSelector;
import ui.JLabelGroup;

public class EmulatorPlugin extends PlugIn {
    private Process process;
    private final String header;
    FileSelector fileSelector;
    /**
     * Shared by every instance of this plug-in.
     */
    private static final JLabelGroup labelGroup = new JLabelGroup();

    EmulatorPlugin(TestBench testBench, String name, String header, String[] hooks) {
        super(testBench, hooks);
        fileSelector = new FileSelector(labelGroup.getLabel(name.toUpperCase() + ":"), true);
        this.header = header;
    }

    @Override
    public byte[] getScreenshot(TestProgramResult testProgram) {
        byte[] screenshot = Application.readFile(new File(testProgram.testProgram.screenshotLocation));
        // When the read yields no bytes, the blank compressed image is returned instead so a
        // result can still be shown.
        if (screenshot.length == 0)
            screenshot = TestBench.blank_compressed;
        return screenshot;
    }

    @Override
    protected void prepareTest() {
        currentTest.status = TestProgramResult.Status.playing;
        DefaultTreeModel model = (DefaultTreeModel) testBench.tree.getModel();
        model.nodeChanged(currentTest.node);
        testBench.update(true);
    }

    @Override
    protected void stop() {
        super.stop();
        if (process != null)
            process.destroy();
    }

    @Override
    protected void start(TreeMap<String, TestProgramResult> executePrograms) {
        super.start(executePrograms);
        // Makes the hook give each screenshot test a file path and pass it to the emulator;
        // getScreenshot later reads that file.
        hook.externalScreenShots = true;
        // isRunning is checked before each test, so a stop takes effect between programs.
        while (isRunning && tests.hasNext()) {
            currentTest = tests.next();
            int returnCode;
            System.out.println(currentTest.testProgram.path.toFile());
            // A program missing on disk is not launched and gets return code 2.
            if (currentTest.testProgram.path.toFile().exists()) {
                // The command is the header, then the emulator directory from the selector, then
                // the hook command, which starts with the executable; the directory is quoted so a
                // space in it does not split the argument.
                String command = header + '"' + fileSelector.textField.getText() + File.separator + '"' + hook.createTest(currentTest, true);
                System.out.println(command);
                prepareTest();
                updateNav();
                try {
                    currentTest.startTime = System.nanoTime();
                    process = new ProcessBuilder(Hook.arguments(command)).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // drain the emulator's output so it cannot block
                    while (reader.readLine() != null) {
                    }
                    process.waitFor();
                    returnCode = process.exitValue();
                } catch (Exception ex) {
                    // Any failure to start or wait for the emulator cancels the current test and
                    // ends the whole run.
                    System.out.println("PlugIn not ready!!");
                    currentTest.status = TestProgramResult.Status.cancel;
                    testBench.endTests();
                    return;
                }
            } else
                returnCode = 2;
            currentTest.processResult(returnCode, this);
            updateNav();
        }
        testBench.endTests();
    }

    @Override
    public void updateStatus() {
        long now = System.nanoTime();
        // Whole seconds by integer division, e.g. 125,400,000,000 ns gives 125.
        int totalTestTime = (int) ((now - startTime) / 1_000_000_000L);
        int testTime = (int) ((now - currentTest.startTime) / 1_000_000_000L);
        testBench.dir.setText("total: " + Application.timerOutput(totalTestTime, true) + "  current: " + Application.timerOutput(testTime, true));
    }
}
