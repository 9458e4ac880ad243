// Stand-in for a Bioland blood-pressure meter (name Bioland-BPM), played through Robolectric's Bluetooth shadows.
package com.jalribex.devices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Measures the reading it is given: cuff-pressure frames (type 2: heartbeat flag, 0, pressure
 * high, pressure low) while the cuff inflates to 30 above systolic and deflates in steps of 10 to
 * 10 below diastolic, with the heartbeat felt between the two; then the result frame (type 3:
 * time, systolic, 0, diastolic, pulse, sum) and the end frame (type 4).
 */
public class BiolandBpm extends BiolandMeter {

	private final int sys;
	private final int dia;
	private final int pulse;
	private final Calendar time;

	public BiolandBpm(String address, int sys, int dia, int pulse, Calendar time) {
		super("Bioland-BPM", address);
		this.sys = sys;
		this.dia = dia;
		this.pulse = pulse;
		this.time = (Calendar) time.clone();
	}

	@Override
	protected List<byte[]> reading() {
		List<byte[]> frames = new ArrayList<byte[]>();
		int top = sys + 30;
		for (int p = 20; p < top; p += 40) {
			frames.add(frame(2, false, 0, 0, p >> 8, p));
		}
		for (int p = top; p >= dia - 10; p -= 10) {
			frames.add(frame(2, false, p <= sys && p >= dia ? 1 : 0, 0, p >> 8, p));
		}
		int[] t = time(time);
		frames.add(frame(3, true, t[0], t[1], t[2], t[3], t[4], sys, 0, dia, pulse));
		frames.add(frame(4, true));
		return frames;
	}
}
