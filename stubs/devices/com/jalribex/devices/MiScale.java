// Stand-in for a Mi body scale (name MI_SCALE), played through Robolectric's Bluetooth shadows.
package com.jalribex.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import com.jalribex.fma.mi.MiScaleProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Weight scale service: a readable feature value and the weight measurement, indicated as
 * 10-byte packets: control byte (bit 0 pounds, bit 5 stabilised, bit 7 weight removed), weight
 * LE in 1/200 kg, year LE, month, day, hour, minute, second. Someone stepping on sends live
 * packets while the weight settles, and a stabilised one if they stand still; packets go out
 * while the app has the indication on.
 */
public class MiScale extends GattDevice {

	private final List<byte[]> pending = new ArrayList<byte[]>();

	public MiScale(String address) {
		super("MI_SCALE", address);
		addService(MiScaleProfile.WEIGHT_SCALE.SERVICE,
				MiScaleProfile.WEIGHT_SCALE.CHAR_WEIGHT_SCALE_FEATURE, BluetoothGattCharacteristic.PROPERTY_READ,
				MiScaleProfile.WEIGHT_SCALE.CHAR_WEIGHT_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE);
		chara(MiScaleProfile.WEIGHT_SCALE.CHAR_WEIGHT_SCALE_FEATURE).setValue(new byte[] { 0x00, 0x00, 0x00, 0x00 });
	}

	/**
	 * Someone steps on weighing kg: live packets on the way up, then, if settled, the stabilised one.
	 */
	public void stepOn(double kg, boolean settled) {
		pending.add(packet(kg * 0.6, false));
		pending.add(packet(kg, false));
		if (settled) {
			pending.add(packet(kg, true));
		}
		flush();
	}

	@Override
	protected void onWrite(UUID uuid, byte[] value) {
	}

	@Override
	protected void onSubscribe(UUID uuid, boolean on) {
		if (on) {
			flush();
		}
	}

	private void flush() {
		if (subscribed(MiScaleProfile.WEIGHT_SCALE.CHAR_WEIGHT_MEASUREMENT) && !pending.isEmpty()) {
			sendLater(MiScaleProfile.WEIGHT_SCALE.CHAR_WEIGHT_MEASUREMENT, new ArrayList<byte[]>(pending));
			pending.clear();
		}
	}

	private static byte[] packet(double kg, boolean stable) {
		int raw = (int) Math.round(kg * 200);
		Calendar t = Calendar.getInstance();
		int year = t.get(Calendar.YEAR);
		return new byte[] { (byte) (stable ? 0x20 : 0x00), (byte) raw, (byte) (raw >> 8), (byte) year, (byte) (year >> 8),
				(byte) (t.get(Calendar.MONTH) + 1), (byte) t.get(Calendar.DAY_OF_MONTH), (byte) t.get(Calendar.HOUR_OF_DAY),
				(byte) t.get(Calendar.MINUTE), (byte) t.get(Calendar.SECOND) };
	}
}
