// Stand-in plumbing: a BLE peripheral played through Robolectric's Bluetooth shadows (scan, GATT table, writes, notifications).
package com.jalribex.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A peripheral with a name, an address and a GATT table. While not connected it advertises every
 * ADVERTISE_MS to the LE scans running on the default adapter. On connection it offers its
 * services, sees every write the app makes (onWrite) and sends notifications or indications on
 * the characteristics the app has subscribed to. Everything runs on the main looper, so a test
 * moves it on by idling that looper.
 */
public abstract class GattDevice {

	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	protected static final long ADVERTISE_MS = 200;
	/** Time between two frames the device sends. */
	protected static final long FRAME_MS = 200;
	/** Time a write takes on the link: its callback comes this long after the app's call, as on a phone. */
	protected static final long WRITE_MS = 20;

	protected final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	protected final BluetoothDevice device;
	protected final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private boolean advertising = false;
	private int refusal = 0;

	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			if (!advertising) {
				return;
			}
			for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
				cb.onLeScan(device, -60, new byte[0]);
			}
			handler.postDelayed(this, ADVERTISE_MS);
		}
	};

	protected GattDevice(String name, String address) {
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::connected);
	}

	/** Switches the device on: it advertises until the app connects. */
	public void powerOn() {
		if (!advertising) {
			advertising = true;
			handler.post(advertise);
		}
	}

	public boolean isConnected() {
		return gatt != null;
	}

	/** The next connection attempt fails with this status (133 is the one phones commonly give). */
	public void refuseNext(int status) {
		refusal = status;
	}

	/** The link drops on the device's side; the phone reports this status (8 is a supervision timeout). */
	public void drop(int status) {
		if (gatt != null) {
			shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
		}
	}

	/** Adds a service of characteristics (uuid, properties pairs) to the GATT table. */
	protected BluetoothGattService addService(UUID uuid, Object... charas) {
		BluetoothGattService svc = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (int i = 0; i < charas.length; i += 2) {
			int props = (Integer) charas[i + 1];
			BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic((UUID) charas[i], props,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			if ((props & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
				ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
						BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			}
			svc.addCharacteristic(ch);
		}
		services.add(svc);
		return svc;
	}

	protected BluetoothGattCharacteristic chara(UUID uuid) {
		for (BluetoothGattService svc : services) {
			BluetoothGattCharacteristic ch = svc.getCharacteristic(uuid);
			if (ch != null) {
				return ch;
			}
		}
		return null;
	}

	/** True while the app has notifications or indications on for the characteristic. */
	protected boolean subscribed(UUID uuid) {
		BluetoothGattCharacteristic ch = chara(uuid);
		BluetoothGattDescriptor d = ch == null ? null : ch.getDescriptor(CCCD);
		byte[] v = d == null ? null : d.getValue();
		return gatt != null && v != null && !Arrays.equals(v, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	}

	/** Sends a value on a characteristic, if the app is subscribed to it; returns whether it went out. */
	protected boolean send(UUID uuid, byte[] value) {
		if (!subscribed(uuid)) {
			return false;
		}
		BluetoothGattCharacteristic ch = chara(uuid);
		ch.setValue(value);
		app.onCharacteristicChanged(gatt, ch);
		return true;
	}

	/** Sends the frames one by one, FRAME_MS apart, as long as the link holds. */
	protected void sendLater(final UUID uuid, final List<byte[]> frames) {
		if (frames.isEmpty()) {
			return;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (send(uuid, frames.get(0))) {
					sendLater(uuid, frames.subList(1, frames.size()));
				}
			}
		}, FRAME_MS);
	}

	/** A value the app wrote to one of the device's characteristics. */
	protected abstract void onWrite(UUID uuid, byte[] value);

	/** The link is gone. */
	protected void onDisconnected() {
	}

	/** The app subscribed to (or left) a characteristic. */
	protected void onSubscribe(UUID uuid, boolean on) {
	}

	private void connected(BluetoothGatt g) {
		ShadowBluetoothGatt sg = shadowOf(g);
		app = sg.getGattCallback();
		if (refusal != 0) {
			app.onConnectionStateChange(g, refusal, BluetoothProfile.STATE_DISCONNECTED);
			refusal = 0;
			return;
		}
		sg.setGattCallback(new Link());
		for (BluetoothGattService svc : services) {
			sg.addDiscoverableService(svc);
			for (BluetoothGattCharacteristic ch : svc.getCharacteristics()) {
				if (ch.getDescriptor(CCCD) != null) {
					ch.getDescriptor(CCCD).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					sg.allowCharacteristicNotification(ch);
				}
			}
		}
		advertising = false;
		handler.removeCallbacks(advertise);
		gatt = g;
		g.connect();
	}

	// Sits between the shadow and the app's callback: passes every event on and sees the writes.
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				gatt = null;
				onDisconnected();
				// back to advertising, as a switched-on peripheral does
				advertising = true;
				handler.postDelayed(advertise, ADVERTISE_MS);
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			app.onCharacteristicRead(g, ch, status);
		}

		// Writes answer after WRITE_MS, and only while the link holds.
		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic ch, final int status) {
			final byte[] value = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (gatt == g) {
						app.onCharacteristicWrite(g, ch, status);
						onWrite(ch.getUuid(), value);
					}
				}
			}, WRITE_MS);
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (gatt == g) {
						app.onDescriptorWrite(g, d, status);
						onSubscribe(d.getCharacteristic().getUuid(), subscribed(d.getCharacteristic().getUuid()));
					}
				}
			}, WRITE_MS);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
			app.onCharacteristicChanged(g, ch);
		}
	}
}
