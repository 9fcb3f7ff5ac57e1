/*
 * Models an 80-track 3.5-inch drive that rotates its surface one step per 32 accumulated stepper
 * units. On each surface reset it records the clock ticks elapsed since the previous reset.
 */
package media;

public class DS_DD_3_5 extends FloppyDisk {
	public DS_DD_3_5() {
		super(80);
		stepper = 32;
		rawData = new DiskSurface(DiskImageTypes.getCbmDos10DefaultTrackSizes(1000000, 300), 12500) {
			@Override
			public void reset() {
				super.reset();
				// one revolution completed: measure the rotation speed
				DS_DD_3_5.this.current_cycles_per_second = DS_DD_3_5.this.clock.tick - DS_DD_3_5.this.last_RPM_check;
				DS_DD_3_5.this.last_RPM_check = DS_DD_3_5.this.clock.tick;
				// A reset with neither flag set only sets RPM_valid_next, and the following reset
				// turns RPM_valid on. So the first interval measured is never marked valid.
				if (DS_DD_3_5.this.RPM_valid_next) {
					DS_DD_3_5.this.RPM_valid_next = false;
					DS_DD_3_5.this.RPM_valid = true;
				} else if (!DS_DD_3_5.this.RPM_valid) {
					DS_DD_3_5.this.RPM_valid_next = true;
				}
				DS_DD_3_5.this.ip.run();
			}
		};
		prepareForNewDevice();

		directoryTrack = 39;
		rawData.setTrack(track_number);
	}

	@Override
	public boolean rotateDisk() {
		stepper_count += stepper_interval;
		// With a stepper_interval of 8, every fourth call rotates the surface and returns true.
		if (stepper_count >= stepper) {
			stepper_count -= stepper;
			rawData.rotate();
			return true;
		}
		return false;
	}

	@Override
	public String getTrack() {
		// Returns the track one-based, as two digits with a leading space: track_number 4 gives "
		// 05".
		String text = Integer.toString(track_number + 1);
		if (text.length() < 2) {
			text = "0" + text;
		}
		return " " + text;
	}
	
	@Override
	public void prepareForNewDevice() {
		super.prepareForNewDevice();
	}
}
