package app;

import app.assembler.AssemblerUI;
import app.prinovia.PrinoVia;
import app.prinovia.StartPrinoVia;
import app.testbench.TestBench;

import config.Config;
import config.SettingsUI;

import debug.MachineMonitor;

import gameloop.Scheduler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import model.atari2600.StartAtari2600;
import model.commodore128.StartC128;
import model.commodore64.StartC64;
import model.spectrum.StartZXSpectrum;
import model.vic20.StartVIC20;

import portal.Z64KUI;

public class ApplicationManager {
    /**
     * One instance per id, created on first request and reused afterwards.
     */
    private static final Map<String, Application> apps = new HashMap<>();

    /**
     * startApp start or launch requested application
     *
     * @param id requested application to start
     * @param args command line arguments
     */
    static public void startApp(String id, String[] args) {
        // The app is created and started on a new thread, not on the caller's thread.
        Runnable r = () -> getApp(id).startUp(args);
        new Thread(r).start();
    }


    /**
     * getApp returns the requested application. If the id is unknown, then return portal
     *
     * @param id application to return
     * @return requested application
     */
    static public Application getApp(String id){
        Application application;
        if (apps.containsKey(id))
            application = apps.get(id);
        else {
            switch (id) {
                case "atari2600":
                    application = new StartAtari2600();
                    break;
                case "prinovia":
                    application = new PrinoVia();
                    break;
                case "testbench":
                    application = new TestBench();
                    break;
                case "c64":
                    application  = new StartC64(3);
                    break;
                case "c128":
                    application  = new StartC128();
                    break;
                case "vic20":
                    application  = new StartVIC20();
                    break;
                case "vsid":
                    application  = new StartPrinoVia();
                    break;
                case "assembler":
                    application  = new AssemblerUI();
                    break;
                case "zxspectrum":
                    application  = new StartZXSpectrum();
                    break;
                default:
                    // Unknown ids are rewritten to "portal". Without a cached portal, control
                    // falls through to the next case to create one; the missing break is what
                    // makes that work.
                    if (apps.containsKey(id="portal"))
                        return apps.get(id);
                case "portal":
                    application = new Z64KUI();
                    break;
            }
            // For unknown ids, id is now "portal", so the portal is cached under that key and not
            // under the unknown id.
            apps.put(id, application);
        }

        return application;
    }


    /**
     * initialise performs any steps to prepare app manager from other classes
      */
    static public void initialise() {

        // load global config
        Config.globalSettings.register("CUSTOMROM", SettingsUI.romConfiguration);
        // These keys must match the ones shutDown writes in its snapshot.
        Config.globalSettings.register("PATHS", Application.paths);
        Config.globalSettings.register("GLOBALCONFIG", Application.globalConfig);

        // Settings are read only after all three targets are registered, and only if the file
        // exists.
        if (new File(Config.globalSettingsFile).exists()) {
            Config.globalSettings.read(Application.readFile(new File(Config.globalSettingsFile)));
        }
    }


    /**
     * getDebugger return debugger or creates one if not available
     *
     * @return MachineMonitor
     */
    static public MachineMonitor getDebugger(){
        String id = "debugger";
        // The debugger shares the app map, so suspend and shutDown also reach it.
        if (apps.containsKey(id)) {
            return (MachineMonitor) apps.get(id);
        } else {
            MachineMonitor mm = new MachineMonitor();
            apps.put(id, mm);
            return mm;
        }
    }


    /**
     * For each application that is still active, suspend it
     */
    static public void suspend() {
        for (Map.Entry<String, Application> entry : apps.entrySet()) {
            Application app = entry.getValue();
            // Only active apps are suspended; suspended ones are left alone.
            if (app.status == Application.ACTIVE) {
                app.suspend();
            }
        }
    }


    /**
     * Save application data and perform a shutdown on each open application
     */
    static public void shutDown() {
        // Settings are saved before any app is shut down.
        Config.globalSettings.createSnapshot(new String[]{"CUSTOMROM", "PATHS", "GLOBALCONFIG"}, Config.globalSettingsFile,"GLOBAL");

        for (Map.Entry<String, Application> entry : apps.entrySet()) {
            Application app = entry.getValue();
            app.shutdown();
        }

        // Ends the JVM with the scheduler's exit code, so nothing after this runs.
        System.exit(Scheduler.exitCode);
    }


    /**
     * getResourceAsInt converts data retrieved from a resource file into a int array
     *
     * @param filename resource file name to read
     * @return corresponding integer array contents
     */
    static public int[] getResourceAsInt(String filename){
        byte[] output = Application.getResource(filename);

        // Convert to int array
        int[] resource = new int[output.length];
        for (int i=0; i<resource.length; i++) {
            // Masking makes bytes unsigned, e.g. byte -1 becomes 255.
            resource[i] = output[i] & 0xff;
        }

        return resource;
    }


    /**
     * getResourceAsInt converts data retrieved from a resource file into a int array
     *
     * @param filename resource file name to read
     * @param shift amount to shift value to left
     * @return corresponding integer array contents
     */
    static public int[] getResourceAsInt(String filename, int shift){
        byte[] output = Application.getResource(filename);

        // Convert to int array
        int[] resource = new int[output.length];
        for (int i=0; i<resource.length; i++) {
            // Masked before shifting, so 0x80 with shift 8 gives 0x8000 and not a negative value.
            resource[i] = (output[i] & 0xff) << shift;
        }

        return resource;
    }
}
