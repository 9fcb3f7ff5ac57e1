/*
 * Holds the process-wide registry of test lists and emulator hooks. createTests scans a test-bench
 * folder for per-machine list files and resets both maps. getHook then builds a Hook for a machine
 * key on first request from the option tables below and caches it until the next createTests. Each
 * table entry is a test option name and the emulator flags it maps to, separated by one comma.
 */
package app.testbench;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

class Hooks {
    /**
     * Probed by createTests as <name>-testlist.in; the names are also the test-list keys that
     * hooks refer to.
     */
    private final static String[] testlist = {"c64", "c128", "cbm510", "cbm610", "dtv", "pet", "plus4", "scpu", "vic20", "vsid"};
    /**
     * Hook.getTests reads this map and rebuilds its results when an entry is replaced.
     */
    public final static HashMap<String, TestList> machines = new HashMap<>();
    private final static HashMap<String, Hook> hooks = new HashMap<>();

    /**
     * Here vicii-old and vicii-new map to the bare -VICIImodel flag, but get_option never returns
     * those values; it substitutes one of the four model-number entries at the end.
     */
    private final static String[] x64sc = {
            "vicii-pal,-pal",
            "vicii-ntsc,-ntsc",
            "vicii-ntscold,-ntscold",
            "vicii-old,-VICIImodel",
            "vicii-new,-VICIImodel",
            "cia-old,-ciamodel 0",
            "cia-new,-ciamodel 1",
            "sid-old,-sidenginemodel 256",
            "sid-new,-sidenginemodel 257",
            "reu128k,-reu -reusize 128",
            "reu256k,-reu -reusize 256",
            "reu512k,-reu -reusize 512",
            "reu1m,-reu -reusize 1024",
            "reu2m,-reu -reusize 2048",
            "reu4m,-reu -reusize 4096",
            "reu8m,-reu -reusize 8192",
            "reu16m,-reu -reusize 16384",
            "geo256k,-georam -georamsize 256",
            "plus60k,-memoryexphack 2",
            "plus256k,-memoryexphack 3",
            "dqbb,-dqbb",
            "ramcart128k,-ramcart -ramcartsize 128",
            "isepic,-isepicswitch -isepic",
            "mountd64,-8",
            "mountg64,-8",
            "mountcrt,-cartcrt",
            "6569,-VICIImodel 6569",
            "8565,-VICIImodel 8565",
            "6562,-VICIImodel 6562",
            "8562,-VICIImodel 8562",
    };

    private final static String[] x128 = {
            "efnram,-extfunc 2",
            "ifnram,-intfunc 2",
            "c128fullbanks,-c128fullbanks",
            "ramcart128k,-ramcart -ramcartsize 128",
    };

    private final static String[] xvic = {
            "vicii-pal,-pal",
            "vicii-ntsc,-ntsc",
            "vic20-8k,-memory 8k",
            "vic20-32k,-memory all",
            "geo256k,-georam -georamsize 256",
            "mountd64,-8",
            "mountg64,-8"
    };

    /**
     * Used alone by its hook, so options missing here, such as the video model entries, are
     * dropped from that hook's commands.
     */
    private final static String[] hoxs64 = {
            "cia-old,-cia-old",
            "cia-new,-cia-new",
            "mountd64,-mountdisk",
            "mountg64,-mountdisk",
            "mountcrt,-autoload"
    };

    /**
     * Each set starts with a space; createTest adds one too, and arguments skips the extra spaces.
     */
    private final static String VICEOPTS = " -default -VICIIfilter 0 -VICIIextpal -VICIIpalette pepto-pal.vpl -warp -debugcart -jamaction 1";
    private final static String XVICOPTS = " -default -VICfilter 0 -VICextpal -VICpalette mike-pal.vpl -warp -debugcart -basicload";
    private final static String VICEOPTSEXITCODE = " -console";
    private final static String VICEOPTSSCREENSHOT = " -minimized";
    private final static String HOXS64OPTS = " -defaultsettings -runfast -debugcart";
    private final static String HOXS64OPTSEXITCODE = " -nomessagebox -window-hide";

    /**
     * Tests carrying any of these options are left out of that hook's results.
     */
    private static final String[] hoxs64Exclude = {"vicii-ntsc", "vicii-ntscold", "vicii-drean", "sid-old", "reu512k", "geo256k", "plus60k", "plus256k", "isepic", "dqbb", "ramcart128k",};
    private static final String[] z64kExclude = {"vicii-drean", "plus60k", "plus256k", "isepic", "dqbb", "ramcart128k",};

    public static Hook getHook(String machine) {
        if (hooks.containsKey(machine))
            return hooks.get(machine);
        Hook hook;
        HashMap<String, String> hookOptions = new HashMap<>();
        // Shared empty exclusion list for hooks that run every test.
        String[] empty = new String[0];
        switch (machine) {
            case "x64":
                populateHook(hookOptions, x64sc);
                hook = new Hook(machine, "x64", hookOptions, VICEOPTS, VICEOPTSEXITCODE, VICEOPTSSCREENSHOT, "", "c64", empty);
                break;
            case "x128":
                populateHook(hookOptions, x128);
                // The shared table is put last, so for a key present in both tables its value
                // wins.
                populateHook(hookOptions, x64sc);
                hook = new Hook(machine, "x128", hookOptions, VICEOPTS, VICEOPTSEXITCODE, VICEOPTSSCREENSHOT, "", "c128", empty);
                break;
            case "x128c64":
                populateHook(hookOptions, x64sc);
                hook = new Hook(machine, "x128", hookOptions, VICEOPTS + " -go64", VICEOPTSEXITCODE, VICEOPTSSCREENSHOT, "", "c64", empty);
                break;
            case "x64sc":
                populateHook(hookOptions, x64sc);
                hook = new Hook(machine, "x64sc", hookOptions, VICEOPTS + " -model c64", VICEOPTSEXITCODE, VICEOPTSSCREENSHOT, "", "c64", empty);
                break;
            case "xvic":
                populateHook(hookOptions, xvic);
                hook = new Hook(machine, "xvic", hookOptions, XVICOPTS, VICEOPTSEXITCODE, VICEOPTSSCREENSHOT, "", "vic20", empty);
                break;
            case "hoxs64":
                populateHook(hookOptions, hoxs64);
                // Exit-code options also serve as screenshot options, and the autoload prefix ends
                // in a space so the quoted path stays a separate argument.
                hook = new Hook(machine, "hoxs64", hookOptions, HOXS64OPTS, HOXS64OPTSEXITCODE, HOXS64OPTSEXITCODE, "-autoload ", "c64", hoxs64Exclude);
                break;
            case "z64kc64":
                populateHook(hookOptions, x64sc);
                hook = new Hook(machine, "Z64K.jar c64", hookOptions, VICEOPTS, VICEOPTSEXITCODE, VICEOPTSEXITCODE, "", "c64", z64kExclude);
                break;
            case "z64kc128":
                populateHook(hookOptions, x64sc);
                hook = new Hook(machine, "Z64K.jar c128", hookOptions, VICEOPTS, VICEOPTSEXITCODE, VICEOPTSEXITCODE, "", "c128", z64kExclude);
                break;
            case "z64kc128c64":
                populateHook(hookOptions, x64sc);
                hook = new Hook(machine, "Z64K.jar c128", hookOptions, " -go64" + VICEOPTS, VICEOPTSEXITCODE, VICEOPTSEXITCODE, "", "c64", z64kExclude);
                break;
            case "z64kvic20":
                populateHook(hookOptions, xvic);
                hook = new Hook(machine, "Z64K.jar vic20", hookOptions, XVICOPTS, VICEOPTSEXITCODE, VICEOPTSEXITCODE, "", "vic20", empty);
                break;
            default:
                // Unknown machine keys return null and are not cached.
                return null;
        }
        hooks.put(machine, hook);
        return hook;
    }

    private static void populateHook(HashMap<String, String> hook, String[] values) {
        for (String s : values) {
            // Splits at every comma; entries that give other than two parts are skipped, and a
            // later entry replaces an earlier one of the same name.
            String[] args = s.split(",");
            if (args.length == 2)
                hook.put(args[0], args[1]);
        }
    }

    public static boolean createTests(Path testBenchDirectory) {
        int count = 0;
        // Both maps are cleared first, so hooks for the previous folder are rebuilt on demand.
        machines.clear();
        hooks.clear();
        for (String testlist : Hooks.testlist) {
            File file = testBenchDirectory.resolve(testlist + "-testlist.in").toFile();
            if (file.exists()) {
                machines.put(testlist, new TestList(file, testBenchDirectory));
                count++;
            }
        }
        // True when at least one list file was found.
        return count > 0;
    }
}
