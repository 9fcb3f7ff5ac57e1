package portal;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JMenu;

/**
 * Runs the program's own start, portal.Z64K, in a second JVM (the run ends with System.exit) and
 * builds the small cartridge images the runs use.
 */
public final class Launch {

    private Launch() {
    }

    /**
     * @return the exit code, or -1 when the run does not end within the time limit
     */
    public static int run(int seconds, String... args) throws IOException, InterruptedException {
        return runMain(seconds, "portal.Z64K", args);
    }

    /**
     * Runs the main method of a class on the test class path in a second JVM.
     *
     * @return the exit code, or -1 when the run does not end within the time limit
     */
    public static int runMain(int seconds, String mainClass, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), mainClass));
        command.addAll(Arrays.asList(args));
        // The child's output goes into the test's own log.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            // A run that does not end in time is killed, so it cannot outlive the test.
            process.destroyForcibly();
            return -1;
        }
        return process.exitValue();
    }

    /**
     * Every component inside the container, depth first.
     */
    public static List<Component> all(Container container, List<Component> list) {
        for (Component c : container.getComponents()) {
            list.add(c);
            if (c instanceof Container)
                all((Container) c, list);
        }
        return list;
    }

    /**
     * The first button with the given text, searched depth first, menus included.
     */
    public static AbstractButton find(Component[] components, String text) {
        for (Component c : components) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                return (AbstractButton) c;
            // A JMenu's items are in its popup, not its components, so getMenuComponents is needed
            // to reach them.
            AbstractButton found = c instanceof JMenu ? find(((JMenu) c).getMenuComponents(), text)
                    : c instanceof Container ? find(((Container) c).getComponents(), text) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Writes an 8K Ultimax cartridge (.crt, GAME low, EXROM high) at $E000 that runs the given
     * 6502 code from $E000 on reset.
     */
    public static File ultimax(File dir, int... code) throws IOException {
        // 0x40 header + 0x10 CHIP header + 8K of ROM.
        byte[] crt = new byte[0x40 + 0x10 + 0x2000];
        System.arraycopy("C64 CARTRIDGE   ".getBytes(), 0, crt, 0, 16);
        // The header length, $40, is big-endian in bytes $10-$13.
        crt[0x13] = 0x40;
        crt[0x14] = 1;
        // Version 1.0 is set. EXROM is 1 and GAME is 0, which selects Ultimax mode.
        crt[0x18] = 1;
        System.arraycopy("CHIP".getBytes(), 0, crt, 0x40, 4);
        crt[0x46] = 0x20;
        // The CHIP packet length is $2010, big-endian.
        crt[0x47] = 0x10;
        // The load address is $E000 and the size $2000, both as big-endian high bytes.
        crt[0x4c] = (byte) 0xe0;
        crt[0x4e] = 0x20;
        for (int i = 0; i < code.length; i++)
            crt[0x50 + i] = (byte) code[i];
        // This is the high byte of the reset vector at $FFFD. The low byte stays 0, so reset
        // starts at $E000.
        crt[0x50 + 0x1ffd] = (byte) 0xe0;
        // The file name is always test.crt, so a second call in the same directory replaces the
        // first image.
        File file = new File(dir, "test.crt");
        Files.write(file.toPath(), crt);
        return file;
    }
}
