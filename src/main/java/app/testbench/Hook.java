/*
 * Describes one emulator setup and turns a test program into its command line. getTests picks the
 * programs from the named test list, createTest assembles executable, option sets and per-test
 * flags through get_options, and arguments splits the result into an argument array for a process
 * builder. testprogvideotype carries state between get_option calls within one get_options pass,
 * so the order of a test's options matters.
 */
package app.testbench;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Hook {
    private final String OPTS;
    private final String OPTSEXITCODE;
    private final String OPTSSCREENSHOT;
    final String name;
    private final String executable;
    private final String autoload;
    /**
     * Hidden folder beside each test program that receives its screenshots.
     */
    private static final String tbstring = File.separator + ".testbench" + File.separator;
    private static final String[] testprogvideosubtype = {"6569", "6562", "8565", "8562"};
    private final HashMap<String, String> option;
    /**
     * Video model from the last pal or ntsc option, 1 to 3, with 4 added by vicii-new; reset to -1
     * per command.
     */
    private int testprogvideotype;
    private final String testList;
    private final HashMap<String, TestProgramResult> testResult = new HashMap<>();
    /**
     * The list the results were built from; plug-ins keep their hooks, so a newly chosen test
     * folder rebuilds them.
     */
    private TestList builtFrom;
    private final String[] exclude;
    public boolean externalScreenShots;

    Hook(String name, String executable, HashMap<String, String> option, String OPTS, String OPTSEXITCODE, String OPTSSCREENSHOT, String autoload, String testList, String[] exclude) {
        this.name = name;
        this.executable = executable;
        this.option = option;
        this.OPTS = OPTS;
        this.OPTSEXITCODE = OPTSEXITCODE;
        this.OPTSSCREENSHOT = OPTSSCREENSHOT;
        this.autoload = autoload;
        this.testList = testList;
        this.exclude = exclude;
    }

    /**
     * Built lazily on the first call once the named test list is loaded, and again when another
     * list is loaded. Tests that carry any excluded option are left out. Until the list exists,
     * the map stays empty and the build is retried on each call.
     */
    public HashMap<String, TestProgramResult> getTests() {
        // Reference comparison: a TestList rebuilt by Hooks.createTests differs from builtFrom
        // even for the same file, which triggers the rebuild.
        if (Hooks.machines.containsKey(testList) && Hooks.machines.get(testList) != builtFrom) {
            builtFrom = Hooks.machines.get(testList);
            testResult.clear();
            Set<String> set = new HashSet<>();
            Collections.addAll(set, exclude);
            for (Map.Entry<String, TestProgram> entry : Hooks.machines.get(testList).getTests().entrySet()) {
                TestProgram testProgram = entry.getValue();
                boolean include = true;
                for (String s : testProgram.options) {
                    if (set.contains(s)) {
                        include = false;
                        break;
                    }
                }
                if (include)
                    testResult.put(entry.getKey(), new TestProgramResult(testProgram));
            }
        }
        return testResult;
    }

    private String get_options(TestProgram testprogram) {
        // Reset so a video choice from the previous test does not carry over.
        testprogvideotype = -1;
        StringBuilder s = new StringBuilder();
        for (String arg : testprogram.options) {
            String option = get_option(testprogram, arg);
            // Options this hook does not know map to an empty string and are dropped without a
            // stray space.
            if (!option.equals("")) {
                s.append(option).append(' ');
            }
        }
        return s.toString();
    }

    private String get_option(TestProgram testprogram, String arg) {
        // For "mountd64:..." the first eight characters form the key, and the result is that key's
        // flag followed by the quoted program path.
        if (arg.length() > 9 && arg.startsWith("mount") && arg.charAt(8) == ':') {
            String mount = arg.substring(0, 8);
            if (option.containsKey(mount)) {
                return (option.get(mount) + " \"" + testprogram.path + '"');
            }
        }
        if (option.containsKey(arg)) {
            switch (arg) {
                case "vicii-pal":
                    testprogvideotype = 1;
                    break;
                case "vicii-ntsc":
                    testprogvideotype = 2;
                    break;
                case "vicii-ntscold":
                    testprogvideotype = 3;
                    break;
                case "vicii-new":
                    // Falls through to vicii-old. pal (1) gives index 0 ("6569"), or 5>>1=2
                    // ("8565") with new; ntsc (2) gives 1 ("6562") or 6>>1=3 ("8562"). The chosen
                    // subtype is looked up as its own option.
                    testprogvideotype |= 4;
                case "vicii-old":
                    return (get_option(testprogram, testprogvideosubtype[testprogvideotype >> 1]));
            }
            return (option.get(arg));
        } else return "";
    }

    /**
     * The order is: executable, common options, type options, per-test options, cycle limit,
     * screenshot path, then autoload and the program path. Paths are in double quotes, which
     * arguments drops.
     */
    public String createTest(TestProgramResult testprogram, boolean includeExecutable) {
        StringBuilder s = new StringBuilder(includeExecutable ? (executable + " ") : "");
        switch (testprogram.testProgram.type) {
            case screenshot:
                s.append(OPTS).append(' ').append(OPTSSCREENSHOT).append(' ');
                break;
            case exitcode:
                s.append(OPTS).append(' ').append(OPTSEXITCODE).append(' ');
                break;
        }
        s.append(get_options(testprogram.testProgram));
        // A positive timeout becomes a -limitcycles flag; zero or less sets no limit.
        if (testprogram.testProgram.timeout > 0)
            s.append("-limitcycles ").append(testprogram.testProgram.timeout).append(' ');
        if (externalScreenShots && testprogram.testProgram.type == TestProgram.TestType.screenshot) {
            String dir = testprogram.testProgram.path.getParent() + tbstring;
            // The name is the test program name, a dash and the hook name, with .png added.
            testprogram.testProgram.screenshotLocation = dir + testprogram.testProgram.testprog + '-' + name + ".png";
            File file = new File(testprogram.testProgram.screenshotLocation);
            File directory = new File(dir);
            // Only the last folder level is created; an old screenshot is deleted so it cannot be
            // read as this run's result.
            if (!directory.exists()) {
                directory.mkdir();
            } else {
                if (file.exists())
                    file.delete();
            }
            s.append("-exitscreenshot \"").append(testprogram.testProgram.screenshotLocation).append("\" ");
        }
        // Any autoload text sits just before the quoted full path.
        s.append(autoload).append('"').append(testprogram.testProgram.fullPath.toString()).append('"');
        System.out.println(s.toString());
        return s.toString();
    }

    /**
     * Splits a command at the spaces outside double quotes and drops the quotes, so a quoted path
     * stays one argument.
     */
    public static String[] arguments(String command) {
        ArrayList<String> arguments = new ArrayList<>();
        // Each match is a run of quoted parts and non-space characters, so a quoted part joined to
        // text stays one argument: "C:\tools\"emu -warp gives C:\tools\emu and -warp.
        Matcher matcher = Pattern.compile("(?:\"[^\"]*\"|[^\\s\"])+").matcher(command);
        while (matcher.find())
            arguments.add(matcher.group().replace("\"", ""));
        return arguments.toArray(new String[0]);
    }
}
