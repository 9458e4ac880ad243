// Stand-in plumbing shared by the Bioland meter stand-ins (BiolandBpm, BiolandBgm).
package com.jalribex.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import com.jalribex.fma.bioland.BioProfile;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * A Bioland meter: commands come on CORE.CHAR_WRITE as 0x5A, length, command, the phone's time,
 * sum byte; frames go out on CORE.CHAR_NOTIFY as 0x55, length, type, data. Command 0x05 starts a
 * measurement (or a read) when the meter is idle: it sends the first frame of its reading, and
 * each further 0x05 acknowledges the frame before and brings the next, until all are acknowledged.
 * After sendInPairs() it sends two frames to a notification, and each 0x05 brings the next two.
 */
public abstract class BiolandMeter extends GattDevice {

	private List<byte[]> frames = null;
	private int frame = -1;
	private boolean pairs = false;

	protected BiolandMeter(String name, String address) {
		super(name, address);
		addService(BioProfile.CORE.SERVICE,
				BioProfile.CORE.CHAR_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BioProfile.CORE.CHAR_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
	}

	/** From now on two frames go out in each notification. */
	public void sendInPairs() {
		pairs = true;
	}

	/** The frames of one measurement or read, in the order they are sent. */
	protected abstract List<byte[]> reading();

	@Override
	protected void onWrite(UUID uuid, byte[] value) {
		if (!BioProfile.CORE.CHAR_WRITE.equals(uuid) || command(value) != 0x05) {
			return;
		}
		if (frame < 0) {
			frames = reading();
		}
		frame++;
		if (frame < frames.size()) {
			byte[] one = frames.get(frame);
			if (pairs && frame + 1 < frames.size()) {
				byte[] two = frames.get(++frame);
				one = Arrays.copyOf(one, one.length + two.length);
				System.arraycopy(two, 0, one, one.length - two.length, two.length);
			}
			final byte[] next = one;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!send(BioProfile.CORE.CHAR_NOTIFY, next)) {
						frame = -1;
					}
				}
			}, FRAME_MS);
		} else {
			frame = -1;
		}
	}

	@Override
	protected void onDisconnected() {
		frame = -1;
	}

	// the command byte of a well-formed command, else -1
	private static int command(byte[] v) {
		if (v.length < 4 || (v[0] & 0xff) != 0x5A || v[1] != v.length) {
			return -1;
		}
		int sum = 0;
		for (int i = 0; i < v.length - 1; i++) {
			sum += v[i] & 0xff;
		}
		return (byte) sum == v[v.length - 1] ? v[2] : -1;
	}

	/** 0x55, length, type, the data, and (when withSum) the low byte of the sum of all bytes before it. */
	protected static byte[] frame(int type, boolean withSum, int... data) {
		byte[] f = new byte[3 + data.length + (withSum ? 1 : 0)];
		f[0] = 0x55;
		f[1] = (byte) f.length;
		f[2] = (byte) type;
		for (int i = 0; i < data.length; i++) {
			f[3 + i] = (byte) data[i];
		}
		if (withSum) {
			int sum = 0;
			for (int i = 0; i < f.length - 1; i++) {
				sum += f[i] & 0xff;
			}
			f[f.length - 1] = (byte) sum;
		}
		return f;
	}

	/** year - 2000, month 1-12, day, hour, minute */
	protected static int[] time(Calendar t) {
		return new int[] { t.get(Calendar.YEAR) - 2000, t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH),
				t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE) };
	}
}
