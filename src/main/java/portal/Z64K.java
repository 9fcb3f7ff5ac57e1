/*
 * Starts the emulator: it checks that the first argument names a known application, turns launcher
 * options into settings and passes the remaining arguments to that application. With no arguments,
 * the application comes from the global configuration's default mode. The launch itself is queued
 * on the Swing event thread.
 */
package portal;

import app.Application;
import app.ApplicationManager;

import config.Config;
import config.ConfigConstants;
import config.ConfigManager;
import config.DefaultValues;

import debug.Convert;

import gameloop.Scheduler;

import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import ui.video.VDU;

final class Z64K {

	public static void main(String[] args) {
		String applicationID;
		// Any first argument outside these IDs ends the process with exit status 1 before the
		// application manager is initialised.
		if(args.length > 0) {
			switch (args[0].toLowerCase()) {
				case "assembler":
				case "atari2600":
				case "c64":
				case "c128":
				case "testbench":
				case "vic20":
				case "vsid":
				case "zxspectrum":
				case "portal":
					break;
				
				default:
					System.out.println("Invalid argument");
					System.exit(1);
					return;
			}
			ApplicationManager.initialise();
			
			applicationID = args[0].toLowerCase();
			List<String> argsToComputer = new LinkedList<>();
			// Starts at 1 so the application ID is not forwarded. Options handled here are
			// removed, and unknown ones are kept in order; for example "c64 -soundrate 44100
			// game.prg" forwards only "game.prg".
			for(int i = 1;i < args.length;i++) {
				switch(args[i]) {
					case "-console":
						VDU.allowDisplay = false;
						break;
				
					case "-exitscreenshot":
					case "-exitscreenshotvicii":
						// A screenshot option at the very end, with no file name after it, is
						// dropped without changing the config.
						if(i == args.length - 1)
							continue;
						Config config = ConfigManager.getConfig(applicationID);
						config.requestScreenShotOnExit = true;
						// The pre-increment consumes the following argument as the file name, so
						// it is not forwarded as well.
						config.exitScreenShot = args[++i];
						break;
					
					case "-debugcart":
						config = ConfigManager.getConfig(applicationID);
						config.debugCartON = true;
						// Unlike the other options, this one also stays in the forwarded list
						// after setting the config flag and the exit code.
						Scheduler.exitCode = 1;
						argsToComputer.add(args[i]);
						break;
						
					case "-soundrate":
						// A trailing rate or buffer option with no value is ignored and the
						// default stays unchanged.
						if(i == args.length - 1)
							break;
						DefaultValues.soundRate = Convert.convertToInt(args[++i]);						
						break;
						
					case "-soundbufsize":
						if(i == args.length - 1)
							break;
						DefaultValues.soundBufferSize = Convert.convertToInt(args[++i]);						
						break;
						
					default:
						argsToComputer.add(args[i]);
						break;										
				}
			}
			// May become an empty array when every argument after the ID was consumed above.
			args = argsToComputer.toArray(new String[0]);
		}
		 else {
			ApplicationManager.initialise();
			applicationID = ConfigConstants.getApplicationShortName(Application.globalConfig.defaultMode);
		}
		// Copy needed because args is reassigned above and the lambda can capture only effectively
		// final locals.
		final String[] finalArgs = args;
		SwingUtilities.invokeLater(() -> ApplicationManager.startApp(applicationID,finalArgs));
	}	
	
}
