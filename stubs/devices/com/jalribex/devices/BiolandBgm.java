// Stand-in for a Bioland blood-glucose meter (name Bioland-BGM), played through Robolectric's Bluetooth shadows.
package com.jalribex.devices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds one glucose reading and sends it when read: the result frame (type 3: time, glucose in
 * mg/dL high and low byte, 0, 0, sum).
 */
public class BiolandBgm extends BiolandMeter {

	private final int mgdl;
	private final Calendar time;

	/** @param mmol glucose in mmol/L (18 mg/dL each) */
	public BiolandBgm(String address, double mmol, Calendar time) {
		super("Bioland-BGM", address);
		this.mgdl = (int) Math.round(mmol * 18);
		this.time = (Calendar) time.clone();
	}

	@Override
	protected List<byte[]> reading() {
		List<byte[]> frames = new ArrayList<byte[]>();
		int[] t = time(time);
		frames.add(frame(3, true, t[0], t[1], t[2], t[3], t[4], mgdl >> 8, mgdl, 0, 0));
		return frames;
	}
}
