/*
 * Keeps one SerialBusFDD per device number, keyed "device08" to "device11" in a TreeMap so
 * iteration follows device order. It combines the drives that have a model into a single
 * FloppyDriveController. updateDrives must run after models change: it counts the active drives,
 * builds the controller and chooses the clock that steps them, either their own or one paced
 * against an external reference. ATN, SRQ, DATA and reset reach that controller only while at
 * least one drive is active. When speeds are mixed, the combined clock ticks 2 MHz drives on every
 * cycle and 1 MHz drives on every second cycle.
 */
package peripheral.diskdrive;

import config.CBMConfig;
import config.ConfigManager;
import config.SnapshotHandler;
import config.SnapshotModule;

import debug.SystemLog;

import gameloop.MasterClock;

import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import pcb.PLA;
import pcb.signal.SerialBus;

/**
 * Handles grouping of like drives for improved clock seeks.
 *
 */
public abstract class DiskDriveController extends SnapshotModule {

	/**
	 * Used only after setReferenceClock has set externalClock.
	 */
	private MasterClock referenceClock;
	/**
	 * Built by updateDrives; it is only called through while driveAvailable is true.
	 */
	private FloppyDriveController drive;
	private boolean driveAvailable = false;
	public MasterClock driveClock;
	/**
	 * The zero-padded keys keep device10 and device11 sorted after device08 and device09.
	 */
	private final Map<String, SerialBusFDD> dr = new TreeMap<>();
	private final SerialBus serialBus;
	private boolean externalClock;
	private final String hostName;

	/**
	 * Create the drive controller for the specified serial bus
	 *
	 * @param serialBus - the serial bus
	 * @param id        - the host name for configuration
	 */
	protected DiskDriveController(SerialBus serialBus, String id) {
		this.serialBus = serialBus;
		hostName = id;
	}

	/**
	 * An out-of-range number is logged but still gets an entry, e.g. 12 becomes "device12". A
	 * missing drive is created lazily; its updateModel records the requested model before
	 * switching to it.
	 */
	private SerialBusFDD getDrive(int deviceNumber) {
		if (deviceNumber < 8 || deviceNumber > 11)
			SystemLog.out("Device number Error:" + deviceNumber);
		final String id = "device" + (deviceNumber < 10 ? "0" : "") + deviceNumber;
		if (dr.containsKey(id)) {
			return dr.get(id);
		} else {
			final SerialBusFDD drive = new SerialBusFDD(deviceNumber, serialBus, hostName) {
				@Override
				public void updateModel(int model) {
					requestedModel = model;
					changeModel(requestedModel);
				}
			};
			dr.put(id, drive);
			return drive;
		}
	}

	/**
	 * Gets the PLA for an attached disk drive
	 *
	 * @return - the PLA or null if not attached
	 */
	public PLA getDrivePLA(int deviceNumber) {
		// Returns null both when the device has no entry and when its current model is 0.
		if (deviceNumber < 8 || deviceNumber > 11)
			SystemLog.out("Device number Error:" + deviceNumber);
		final String id = "device" + (deviceNumber < 10 ? "0" : "") + deviceNumber;
		if (dr.containsKey(id)) {
			SerialBusFDD sbfdd = dr.get(id);
			if (sbfdd.currentModel != 0)
				return sbfdd.currentDriveModel;
		}
		return null;
	}

	/**
	 * Set the specified drive to specific model.
	 *
	 * Model names are "none","1541","1571" or "1581"
	 *
	 * @param device  - the drive 8-11
	 * @param command - the model name
	 */
	public void setDriveModel(int device, String command) {
		// Models map to 0 (none), 1 (1541), 2 (1571) and 3 (1581). An unknown name leaves the
		// drive unchanged, although its entry is still created.
		if (device < 8 || device > 11)
			return;
		SerialBusFDD drive = getDrive(device);
		switch (command.toLowerCase()) {
		case "none":
			drive.updateModel(0);
			break;
		case "1541":
			drive.updateModel(1);
			break;
		case "1571":
			drive.updateModel(2);
			break;
		case "1581":
			drive.updateModel(3);
			break;
		}
	}

	/**
	 * Sets the reference clock, and sets the drives to run off an external clock.
	 *
	 * @param clock
	 */
	public void setReferenceClock(MasterClock clock) {
		// Takes effect only at the next updateDrives.
		externalClock = true;
		referenceClock = clock;
	}

	public void updateDrives() {
		// The first pass counts the active drives and turns off clock reporting on each;
		// getDriveController turns it back on for exactly one.
		int count = 0;
		for (Entry<String, SerialBusFDD> d : dr.entrySet()) {
			SerialBusFDD drive = d.getValue();
			if (drive.currentModel != 0) {
				count++;
				drive.allowClockReporting(false);
			}
		}

		((CBMConfig) ConfigManager.getConfig(hostName)).updateWidgets();
		// driveAvailable takes the result here. With no active drive, the old controller and
		// driveClock are left untouched.
		if (driveAvailable = count > 0) {

			SerialBusFDD[] validDrives = new SerialBusFDD[count];
			// count is reused as the fill index. Because of the TreeMap order, validDrives[0] is
			// the lowest active device number.
			count = 0;
			for (Entry<String, SerialBusFDD> d : dr.entrySet()) {
				SerialBusFDD drive = d.getValue();
				if (drive.currentModel != 0) {
					validDrives[count++] = drive;
				}
			}

			drive = getDriveController(validDrives);
			MasterClock clock = drive.getClock();
			// Every entry, including drives with model 0, is paced against the external reference.
			if (externalClock) {
				for (Entry<String, SerialBusFDD> d : dr.entrySet()) {
					d.getValue().setReferenceClock(referenceClock);
				}
				// A 1 MHz combined clock is wrapped so it advances on every second call, e.g. four
				// calls to driveClock give two cycles.
				driveClock = clock.cycles_per_second == 1000000 ? new MasterClock() {
					private boolean execute;

					public void clockCycle() {
						if (execute = !execute)
							clock.clockCycle();
					}
				} : clock;
			} else {
				// Without an external reference, the combined clock serves both as driveClock and
				// as every drive's reference.
				driveClock = clock;
				for (Entry<String, SerialBusFDD> d : dr.entrySet()) {
					d.getValue().setReferenceClock(clock);
				}
			}
		}
	}

	public boolean drivesAvailable() {
		return driveAvailable;
	}

	/**
	 * An implementation to service a number of drives as a single device.
	 *
	 */
	private static abstract class MultipleDrives implements FloppyDriveController {

		/**
		 * In validDrives order. A drive running at exactly 2,000,000 cycles per second counts as
		 * fast; any other rate counts as slow.
		 */
		final FloppyDrive drives[];
		final FloppyDrive slowDrives[];
		final FloppyDrive fastDrives[];

		MultipleDrives(SerialBusFDD[] validDrives) {
			// The first pass counts fast drives to size the two arrays; the second pass fills
			// them.
			drives = new FloppyDrive[validDrives.length];
			int fast = 0;
			for (int i = 0; i < validDrives.length; i++) {
				drives[i] = validDrives[i].currentDriveModel;
				if (drives[i].masterClock.cycles_per_second == 2000000)
					fast++;
			}

			fastDrives = new FloppyDrive[fast];
			slowDrives = new FloppyDrive[validDrives.length - fast];
			int slowCount = 0, fastCount = 0;
			for (FloppyDrive drive : drives) {
				if (drive.masterClock.cycles_per_second == 2000000)
					fastDrives[fastCount++] = drive;
				else
					slowDrives[slowCount++] = drive;
			}
		}

		@Override
		public void resetDrive() {
			for (FloppyDrive drive : drives)
				drive.resetDrive();
		}

		@Override
		public void ATN() {
			for (FloppyDrive drive : drives)
				drive.ATN();
		}

		@Override
		public void SRQ(boolean SRQ) {
			for (FloppyDrive drive : drives)
				drive.SRQ(SRQ);
		}

		@Override
		public void DATA(boolean DATA) {
			for (FloppyDrive drive : drives)
				drive.DATA(DATA);
		}

	}

	/**
	 * Gets the controller servicing the given drives.
	 *
	 * @param validDrives
	 * @return
	 */
	private FloppyDriveController getDriveController(SerialBusFDD[] validDrives) {
		FloppyDriveController drive;
		// Only the first, lowest-numbered drive reports its clock.
		validDrives[0].allowClockReporting(true);// always one
		switch (validDrives.length) {
		case 2:
			drive = new MultipleDrives(validDrives) {
				public MasterClock getClock() {
					// Mixed speeds: the combined clock claims 2 MHz. execute starts false, so the
					// slow drive ticks on calls 1, 3, 5 and so on. adjust(0.5) applies when the
					// first drive in device order is the 1 MHz one.
					if (fastDrives.length == 1) {
						MasterClock c0 = fastDrives[0].masterClock;
						MasterClock c1 = slowDrives[0].masterClock;
						return new MasterClock() {
							{
								this.cycles_per_second = 2000000;
								if (drives[0].masterClock.cycles_per_second == 1000000)
									adjust(0.5);
							}

							private boolean execute;

							public void clockCycle() {
								c0.clockCycle();
								if (execute = !execute)
									c1.clockCycle();
							}
						};
					} else {
						// Both drives run at the same rate, so both step on every call and the
						// rate is copied from the first.
						MasterClock c0 = drives[0].masterClock;
						MasterClock c1 = drives[1].masterClock;
						return new MasterClock() {
							{
								this.cycles_per_second = c0.cycles_per_second;
							}

							public void clockCycle() {
								c0.clockCycle();
								c1.clockCycle();
							}
						};
					}
				}
			};
			break;
		case 3:
			drive = new MultipleDrives(validDrives) {
				public MasterClock getClock() {
					// Cases 1 and 2 are mixed speeds. The default covers zero or three fast
					// drives, meaning all run at the same rate.
					switch (fastDrives.length) {
					case 1:
						MasterClock c0 = fastDrives[0].masterClock;
						MasterClock c1 = slowDrives[0].masterClock;
						MasterClock c2 = slowDrives[1].masterClock;
						return new MasterClock() {
							{
								this.cycles_per_second = 2000000;
								if (drives[0].masterClock.cycles_per_second == 1000000)
									adjust(0.5);
							}

							private boolean execute;

							public void clockCycle() {
								c0.clockCycle();
								if (execute = !execute) {
									c1.clockCycle();
									c2.clockCycle();
								}
							}
						};
					case 2:
						MasterClock d0 = fastDrives[0].masterClock;
						MasterClock d1 = fastDrives[1].masterClock;
						MasterClock d2 = slowDrives[0].masterClock;
						return new MasterClock() {
							{
								this.cycles_per_second = 2000000;
								if (drives[0].masterClock.cycles_per_second == 1000000)
									adjust(0.5);
							}

							private boolean execute;

							public void clockCycle() {
								d0.clockCycle();
								d1.clockCycle();
								if (execute = !execute)
									d2.clockCycle();
							}
						};
					default:
						MasterClock e0 = drives[0].masterClock;
						MasterClock e1 = drives[1].masterClock;
						MasterClock e2 = drives[2].masterClock;
						return new MasterClock() {
							{
								this.cycles_per_second = e0.cycles_per_second;
							}

							public void clockCycle() {
								e0.clockCycle();
								e1.clockCycle();
								e2.clockCycle();
							}
						};
					}
				}
			};
			break;
		case 4:
			drive = new MultipleDrives(validDrives) {
				public MasterClock getClock() {
					// As for three drives. Here the default means zero or four fast drives.
					switch (fastDrives.length) {
					case 1:
						MasterClock c0 = fastDrives[0].masterClock;
						MasterClock c1 = slowDrives[0].masterClock;
						MasterClock c2 = slowDrives[1].masterClock;
						MasterClock c3 = slowDrives[2].masterClock;
						return new MasterClock() {
							{
								this.cycles_per_second = 2000000;
								if (drives[0].masterClock.cycles_per_second == 1000000)
									adjust(0.5);
							}

							private boolean execute;

							public void clockCycle() {
								c0.clockCycle();
								if (execute = !execute) {
									c1.clockCycle();
									c2.clockCycle();
									c3.clockCycle();
								}
							}
						};
					case 2:
						MasterClock d0 = fastDrives[0].masterClock;
						MasterClock d1 = fastDrives[1].masterClock;
						MasterClock d2 = slowDrives[0].masterClock;
						MasterClock d3 = slowDrives[1].masterClock;
						return new MasterClock() {
							{
								this.cycles_per_second = 2000000;
								if (drives[0].masterClock.cycles_per_second == 1000000)
									adjust(0.5);
							}

							private boolean execute;

							public void clockCycle() {
								d0.clockCycle();
								d1.clockCycle();
								if (execute = !execute) {
									d2.clockCycle();
									d3.clockCycle();
								}
							}
						};
					case 3:
						MasterClock f0 = fastDrives[0].masterClock;
						MasterClock f1 = fastDrives[1].masterClock;
						MasterClock f2 = fastDrives[2].masterClock;
						MasterClock f3 = slowDrives[0].masterClock;
						return new MasterClock() {
							{
								this.cycles_per_second = 2000000;
								if (drives[0].masterClock.cycles_per_second == 1000000)
									adjust(0.5);
							}

							private boolean execute;

							public void clockCycle() {
								f0.clockCycle();
								f1.clockCycle();
								f2.clockCycle();
								if (execute = !execute)
									f3.clockCycle();
							}
						};
					default:
						MasterClock g0 = drives[0].masterClock;
						MasterClock g1 = drives[1].masterClock;
						MasterClock g2 = drives[2].masterClock;
						MasterClock g3 = drives[3].masterClock;
						return new MasterClock() {
							{
								this.cycles_per_second = g0.cycles_per_second;
							}

							public void clockCycle() {
								g0.clockCycle();
								g1.clockCycle();
								g2.clockCycle();
								g3.clockCycle();
							}
						};
					}
				}
			};
			break;
		// setDriveModel only creates entries for devices 8 to 11, so at most four drives get here;
		// a single drive acts as its own controller.
		default:
			drive = validDrives[0].currentDriveModel;
		}
		return drive;
	}

	public void reset() {
		// Signal and reset forwarding is a no-op until updateDrives has found an active drive.
		if (driveAvailable)
			drive.resetDrive();
	}

	public void ATN() {
		if (driveAvailable)
			drive.ATN();
	}

	public void SRQ(boolean SRQ) {
		if (driveAvailable)
			drive.SRQ(SRQ);
	}

	public void DATA(boolean DATA) {
		if (driveAvailable)
			drive.DATA(DATA);
	}

	/**
	 * Updates the drive mechanics of every drive.
	 */
	public void updateDriveMechanics() {
		// Runs for every entry, including drives whose model is 0.
		for (Entry<String, SerialBusFDD> d : dr.entrySet()) {
			d.getValue().updateDriveMechanics();
		}
	}

	@Override
	protected void createState() {
		// Writes no state; the loop has no effect.
		for (Entry<String, SerialBusFDD> entry : dr.entrySet()) {
			SerialBusFDD drive = entry.getValue();
			if (drive.requestedModel != 0) {
				// TODO resolve if this is viable
			}
		}
	}

	@Override
	public void restoreState(byte[] state) {
		// Only resets the read position and keeps the buffer; no drive state is read.
		ss_pos = 0;
		snapshot = state;
	}

	@Override
	public boolean include() {
		return true;
	}

	public void registerSnapshot(SnapshotHandler snapshotHandler) {
		for (Entry<String, SerialBusFDD> entry : dr.entrySet()) {
			SerialBusFDD drive = entry.getValue();
			// Only drives with a nonzero requested model register, through their current drive
			// model.
			if (drive.requestedModel != 0) {
				// TODO resolve if this is viable
				drive.currentDriveModel.registerSnapshot(snapshotHandler);
			}
		}
	}
}
