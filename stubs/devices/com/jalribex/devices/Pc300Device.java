// PC-300 stand-in: a bonded classic-Bluetooth device "PC_300SNT" whose Robolectric socket carries the frames of the readings a run or test gives it.
package com.jalribex.devices;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.fennolor.bluetooth.BluetoothOpertion;
import com.fennolor.pc300.SpotSendCMDThread;
import com.fennolor.pc300.Verifier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The device writes its frames (AA 55 CMD LEN TYPE data CRC-8, built by the app's own
 * SpotSendCMDThread.makeFrame) from its own thread; {@link #drop()} ends that thread, so the app's
 * blocked read fails as on a lost link. A listener reads the app's commands and answers them as the
 * device does: stop ECG / stop NIBP are confirmed, a version query gets the version and power.
 */
public class Pc300Device {
	private static final String NAME = "PC_300SNT";
	private static final String ADDRESS = "00:15:83:30:0C:5E";

	private final BluetoothDevice device;
	private final BluetoothSocket socket;
	private final ExecutorService wire;
	private final List<byte[]> commands = Collections.synchronizedList(new ArrayList<byte[]>());
	private volatile int swMajor = 1, swMinor = 0, hwMajor = 1, hwMinor = 0, power = 3;

	private Pc300Device() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		ShadowBluetoothDevice sd = Shadow.extract(device);
		sd.setName(NAME);
		sd.setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		// Robolectric hands out one socket per run; the app's SPP connect gets this same one
		socket = device.createRfcommSocketToServiceRecord(BluetoothOpertion.SPP_UUID);
		wire = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "pc300 device");
			t.setDaemon(true);
			return t;
		});
		Thread listener = new Thread(this::listen, "pc300 listener");
		listener.setDaemon(true);
		listener.start();
	}

	/** Switches Bluetooth on and pairs a PC-300 with the phone. */
	public static Pc300Device bond() throws Exception {
		return new Pc300Device();
	}

	private ShadowBluetoothSocket shadowSocket() {
		return Shadow.extract(socket);
	}

	/** Sends one frame from the device thread and returns once it is on the wire. */
	public void send(int cmd, int type, int... data) throws Exception {
		byte[] payload = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			payload[i] = (byte) data[i];
		}
		write(SpotSendCMDThread.makeFrame(cmd, type, payload));
	}

	private void write(final byte[] bytes) throws Exception {
		final OutputStream feeder = shadowSocket().getInputStreamFeeder();
		wire.submit(() -> {
			feeder.write(bytes);
			feeder.flush();
			return null;
		}).get(10, TimeUnit.SECONDS);
	}

	/** Line noise: raw bytes that are no frame. */
	public void noise(int... bytes) throws Exception {
		byte[] raw = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			raw[i] = (byte) bytes[i];
		}
		write(raw);
	}

	/** The link is lost: the device's sending side goes away. */
	public void drop() throws Exception {
		wire.shutdownNow();
		wire.awaitTermination(5, TimeUnit.SECONDS);
	}

	/** The device closes its side of the link: the app's reads reach the end of the stream. */
	public void close() throws Exception {
		shadowSocket().getInputStreamFeeder().close();
	}

	/** Command frames the app has sent, in order. */
	public List<byte[]> commands() {
		synchronized (commands) {
			return new ArrayList<byte[]>(commands);
		}
	}

	// ---- readings ----

	/** Temperature in °C (30.00..42.99): 0x72 with hundredths above 30 °C. */
	public void temperature(double celsius) throws Exception {
		int raw = (int) Math.round((celsius - 30) * 100);
		send(0x72, 0, 0x00, raw >> 8, raw & 0xff);
	}

	/** Glucose in mmol/L (0.0..99.9): 0x73 with the tenths written as decimal digits in hex bytes. */
	public void glucose(double mmol) throws Exception {
		int v = (int) Math.round(mmol * 10);
		int tens = v / 10;
		send(0x73, 0, 0x00, (tens / 10) << 4 | tens % 10, v % 10);
	}

	/** SpO2 parameters; mode 0 adult, 1 infant, 3 animal. */
	public void spo2(int spo2, int pulseRate, int pi, int mode) throws Exception {
		int pra = Math.min(pulseRate, 255);
		send(0x53, 0, spo2, pra, pulseRate - pra, pi, mode << 6);
	}

	/** Two plethysmogram samples (0..127); pulse marks the first one as a beat. */
	public void spo2Wave(int s1, int s2, boolean pulse) throws Exception {
		send(0x52, 0, (s1 & 0x7f) | (pulse ? 0x80 : 0), s2 & 0x7f);
	}

	public void nibpStart() throws Exception {
		send(0x40, 1);
	}

	public void nibpStop() throws Exception {
		send(0x40, 2);
	}

	/** Cuff pressure in mmHg (0..4095) while inflating/deflating. */
	public void nibpPressure(int mmHg, boolean heartbeat) throws Exception {
		send(0x42, 0, (heartbeat ? 0x10 : 0) | (mmHg >> 8 & 0x0f), mmHg & 0xff);
	}

	/** Blood pressure result. */
	public void nibpResult(int sys, int dia, int map, int pulse, boolean irregular) throws Exception {
		int low = Math.min(sys, 127);
		send(0x43, 0, (irregular ? 0x80 : 0) | low, sys - low, map, dia, pulse);
	}

	/** Blood pressure error: table 0 measuring errors, 1 device faults. */
	public void nibpError(int table, int index) throws Exception {
		send(0x43, 0, table << 7 | index & 0x7f);
	}

	public void ecgStart() throws Exception {
		send(0x30, 1);
	}

	public void ecgStop() throws Exception {
		send(0x30, 2);
	}

	/** One ECG frame of samples (0..255) with heart rate and lead state. */
	public void ecgData(int frameNum, int hr, boolean leadOn, int... samples) throws Exception {
		int[] data = new int[samples.length * 2 + 3];
		data[0] = frameNum;
		for (int i = 0; i < samples.length; i++) {
			data[1 + i * 2] = 0;
			data[2 + i * 2] = samples[i];
		}
		data[data.length - 2] = hr;
		data[data.length - 1] = leadOn ? 0 : 0x80;
		send(0x32, 0, data);
	}

	/** ECG analysis result code 0..16 with heart rate. */
	public void ecgResult(int result, int hr) throws Exception {
		send(0x33, 0, result, 0, hr);
	}

	/** Version and battery power 0..3, as the device reports it. */
	public void version(int swMajor, int swMinor, int hwMajor, int hwMinor, int power) throws Exception {
		this.swMajor = swMajor;
		this.swMinor = swMinor;
		this.hwMajor = hwMajor;
		this.hwMinor = hwMinor;
		this.power = power;
		send(0xFF, 2, swMajor << 4 | swMinor, hwMajor << 4 | hwMinor, power);
	}

	// ---- the app's commands ----

	private void listen() {
		try {
			InputStream in = shadowSocket().getOutputStreamSink();
			while (true) {
				if (in.read() != (Verifier.HEAD_0 & 0xff) || in.read() != (Verifier.HEAD_1 & 0xff)) {
					continue;
				}
				int cmd = in.read();
				int len = in.read();
				if (cmd < 0 || len < 2) {
					continue;
				}
				byte[] frame = new byte[len + Verifier.FRAME_EXTRA];
				frame[0] = Verifier.HEAD_0;
				frame[1] = Verifier.HEAD_1;
				frame[2] = (byte) cmd;
				frame[3] = (byte) len;
				for (int i = 4; i < frame.length; i++) {
					frame[i] = (byte) in.read();
				}
				if (Verifier.calcCheckSum(frame, 0, frame.length - 1) != frame[frame.length - 1]) {
					continue;
				}
				commands.add(frame);
				answer(cmd, frame[4]);
			}
		} catch (Exception ex) {
			// the app closed its side
		}
	}

	private void answer(int cmd, int type) throws Exception {
		if (cmd == 0x30 && type == 2) {
			ecgStop();
		} else if (cmd == 0x40 && type == 2) {
			nibpStop();
		} else if (cmd == 0x40 && type == 1) {
			nibpStart();
		} else if (cmd == 0x30 && type == 1) {
			ecgStart();
		} else if (cmd == 0xFF && type == 2) {
			version(swMajor, swMinor, hwMajor, hwMinor, power);
		}
	}
}
