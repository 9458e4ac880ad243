// Stand-in for a Mi Band 1S wristband (name MI1S), played through Robolectric's Bluetooth shadows.
package com.jalribex.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import com.jalribex.fma.mi.MiBandProfile;
import com.jalribex.fma.mi.MiBandProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Holds a battery level, a record of activity minutes (from a start time on: walking minutes
 * with their steps, light and deep sleep) and the heart rate it will measure. It answers the
 * battery read and takes the 20-byte user record; once the user record is written, the activity
 * command (MiBandProtocol.ENABLE_ACTIVITY_NOTIFY on the control point) makes it send its record
 * on the activity characteristic: one header (time, total minutes, minutes in the batch),
 * 4-byte minute samples (mode, intensity, steps, 0) in packets of 5 minutes, and a header with no
 * minutes at the end. The heart-rate command (START_HEART_RATE_SCAN) makes it send one
 * measurement (flags 0, bpm as uint8).
 */
public class MiBand1S extends GattDevice {

	private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
	private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
	private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

	private final Calendar start;
	private final List<byte[]> minutes = new ArrayList<byte[]>();
	private int heartRate = 72;
	private byte[] userInfo = null;

	/**
	 * @param address address of the band
	 * @param battery battery level in percent
	 * @param start time of the first record minute
	 */
	public MiBand1S(String address, int battery, Calendar start) {
		super("MI1S", address);
		this.start = (Calendar) start.clone();
		addService(MiBandProfile.MI_BAND_CORE.SERVICE,
				MiBandProfile.MI_BAND_CORE.CHAR_BATTERY, READ,
				MiBandProfile.MI_BAND_CORE.CHAR_USER_INFO, WRITE,
				MiBandProfile.MI_BAND_CORE.CHAR_CONTROL_POINT, WRITE,
				MiBandProfile.MI_BAND_CORE.CHAR_ACTIVITY_DATA, NOTIFY);
		addService(MiBandProfile.HEART_RATE.SERVICE,
				MiBandProfile.HEART_RATE.CHAR_MEASUREMENT, NOTIFY,
				MiBandProfile.HEART_RATE.CHAR_CONTROL_POINT, WRITE);
		// level, last charge (year-2000, month, day, hour, minute, second), cycles LE, status 4 (not charging)
		Calendar c = Calendar.getInstance();
		chara(MiBandProfile.MI_BAND_CORE.CHAR_BATTERY).setValue(new byte[] { (byte) battery,
				(byte) (c.get(Calendar.YEAR) - 2000), (byte) c.get(Calendar.MONTH), (byte) c.get(Calendar.DAY_OF_MONTH), 8, 0, 0, 12, 0, 4 });
	}

	/** Walking minutes, each with the given steps (150 and more a minute is running pace). */
	public MiBand1S walk(int count, int stepsPerMinute) {
		for (int i = 0; i < count; i++) {
			minutes.add(new byte[] { 1, (byte) Math.min(stepsPerMinute, 255), (byte) stepsPerMinute, 0 });
		}
		return this;
	}

	/** A sleep: it starts with a still minute, then light minutes (a little movement), then deep (still) ones. */
	public MiBand1S sleep(int lightMinutes, int deepMinutes) {
		minutes.add(new byte[] { 4, 0, 0, 0 });
		for (int i = 1; i < lightMinutes; i++) {
			minutes.add(new byte[] { 4, 10, 0, 0 });
		}
		for (int i = 0; i < deepMinutes; i++) {
			minutes.add(new byte[] { 5, 0, 0, 0 });
		}
		return this;
	}

	/** The rate the next heart-rate measurement gives. */
	public MiBand1S heartRate(int bpm) {
		heartRate = bpm;
		return this;
	}

	@Override
	protected void onWrite(UUID uuid, byte[] value) {
		if (MiBandProfile.MI_BAND_CORE.CHAR_USER_INFO.equals(uuid)) {
			if (value.length == 20) {
				userInfo = value;
			}
		} else if (userInfo == null) {
			// a band that has no user yet ignores commands
			return;
		} else if (MiBandProfile.MI_BAND_CORE.CHAR_CONTROL_POINT.equals(uuid) && Arrays.equals(value, MiBandProtocol.ENABLE_ACTIVITY_NOTIFY)) {
			sendLater(MiBandProfile.MI_BAND_CORE.CHAR_ACTIVITY_DATA, activityFrames());
		} else if (MiBandProfile.HEART_RATE.CHAR_CONTROL_POINT.equals(uuid) && Arrays.equals(value, MiBandProtocol.START_HEART_RATE_SCAN)) {
			List<byte[]> frames = new ArrayList<byte[]>();
			frames.add(new byte[] { 0x00, (byte) heartRate });
			sendLater(MiBandProfile.HEART_RATE.CHAR_MEASUREMENT, frames);
		}
	}

	@Override
	protected void onDisconnected() {
		userInfo = null;
	}

	private List<byte[]> activityFrames() {
		List<byte[]> frames = new ArrayList<byte[]>();
		frames.add(header(start, minutes.size(), minutes.size()));
		for (int i = 0; i < minutes.size(); i += 5) {
			int n = Math.min(5, minutes.size() - i);
			byte[] packet = new byte[n * 4];
			for (int j = 0; j < n; j++) {
				System.arraycopy(minutes.get(i + j), 0, packet, j * 4, 4);
			}
			frames.add(packet);
		}
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.MINUTE, minutes.size());
		frames.add(header(end, 0, 0));
		return frames;
	}

	// flag 1, time (month 0-based), total minutes LE, minutes in this batch LE
	private static byte[] header(Calendar t, int total, int batch) {
		return new byte[] { 1, (byte) (t.get(Calendar.YEAR) - 2000), (byte) t.get(Calendar.MONTH), (byte) t.get(Calendar.DAY_OF_MONTH),
				(byte) t.get(Calendar.HOUR_OF_DAY), (byte) t.get(Calendar.MINUTE), (byte) t.get(Calendar.SECOND),
				(byte) total, (byte) (total >> 8), (byte) batch, (byte) (batch >> 8) };
	}
}
