// Stand-in for the EMP-UI urine analyser: a bonded Bluetooth device whose RFCOMM socket (Robolectric's shadow pipes) answers the app's commands.
package com.jalribex.devices;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.jalribex.fma.util.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The analyser keeps its measured records and a clock. Over RFCOMM it takes frames
 * {@code 93 8E LEN 00 08 CODE data CS} (LEN counts 00 08 CODE data and itself, CS is Utils.calcCheckSum
 * over LEN..data; frames with a wrong checksum are dropped) and answers in the same layout:
 * sync time (0x02, data yy MM dd HH mm) sets the clock and is acknowledged; read single (0x04)
 * answers the last record (12 bytes) or, when the last strip failed or nothing was measured, the
 * error frame (code 0x07). Tests run with {@code @Config(shadows = EmpUiDevice.ShadowDevice.class)};
 * {@code SwitchingOnAdapter} plays an adapter that is still switching on.
 */
public final class EmpUiDevice {
	public static final String NAME = "EMP-UI";
	private static final int CW0 = 0x93;
	private static final int CW1 = 0x8E;
	private static final int CODE_SYNC_TIME = 0x02;
	private static final int CODE_READ_SINGLE = 0x04;
	private static final int CODE_ERROR = 0x07;

	private static final Map<String, EmpUiDevice> devices = new HashMap<String, EmpUiDevice>();

	private final List<int[]> records = new ArrayList<int[]>();
	private boolean failed = false;
	private int sn = 0;
	// device clock minus host clock, in ms (set by the sync-time command)
	private long clockOffset;
	private final List<Integer> commands = new ArrayList<Integer>();
	// data bytes the next record answer is cut to, -1 for all
	private int cut = -1;
	// how long a connect takes, and whether one has got through
	private long connectMillis = 0;
	private volatile boolean linked = false;

	private EmpUiDevice() {
		// a clock never set starts at 2000-01-01 00:00
		Calendar factory = Calendar.getInstance();
		factory.clear();
		factory.set(2000, Calendar.JANUARY, 1);
		clockOffset = factory.getTimeInMillis() - System.currentTimeMillis();
	}

	/** Makes a device named EMP-UI with this MAC bonded to the default adapter. */
	public static EmpUiDevice bond(String mac) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(NAME);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		EmpUiDevice emp = new EmpUiDevice();
		synchronized (devices) {
			devices.put(mac, emp);
		}
		return emp;
	}

	/**
	 * A strip is read: stores a record of the 11 codes (0..7) in the order leu, nit, ubg, pro, ph,
	 * bld, sg, ket, bil, glu, vc, stamped with the device clock.
	 */
	public synchronized void measure(int... codes) {
		if (codes.length != 11) {
			throw new IllegalArgumentException("11 codes expected");
		}
		for (int c : codes) {
			if (c < 0 || c > 7) {
				throw new IllegalArgumentException("code out of 0..7: " + c);
			}
		}
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis() + clockOffset);
		int[] record = new int[17];
		record[0] = ++sn;
		record[1] = now.get(Calendar.YEAR) % 100;
		record[2] = now.get(Calendar.MONTH) + 1;
		record[3] = now.get(Calendar.DATE);
		record[4] = now.get(Calendar.HOUR_OF_DAY);
		record[5] = now.get(Calendar.MINUTE);
		System.arraycopy(codes, 0, record, 6, 11);
		records.add(record);
		failed = false;
	}

	/** The strip reading fails: the next read answers the error frame. */
	public synchronized void measureFails() {
		failed = true;
	}

	/** The next record read answers only the first n of its 12 data bytes. */
	public synchronized void cutNextRecord(int n) {
		cut = n;
	}

	/** The analyser is out of range: a connect to it takes this long. */
	public synchronized void connectsAfter(long millis) {
		connectMillis = millis;
	}

	/** Whether a slow connect (connectsAfter) has got through. */
	public boolean linked() {
		return linked;
	}

	/** Command codes received with a good checksum, in order. */
	public synchronized List<Integer> commands() {
		return new ArrayList<Integer>(commands);
	}

	// Serves one RFCOMM connection until the app closes its output stream.
	private void serve(final InputStream in, final OutputStream out) {
		Thread thread = new Thread("EMP-UI") {
			@Override
			public void run() {
				try {
					int b;
					while ((b = in.read()) >= 0) {
						if (b != CW0 || in.read() != CW1) {
							continue;
						}
						int len = in.read();
						if (len < 4) {
							continue;
						}
						int[] frame = new int[len + 1];
						frame[0] = len;
						for (int i = 1; i <= len; i++) {
							frame[i] = in.read();
						}
						byte[] reply = answer(frame);
						if (reply != null) {
							out.write(reply);
							out.flush();
						}
					}
				} catch (IOException ex) {
					// the app closed the link
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	// frame = LEN 00 08 CODE data.. CS
	private synchronized byte[] answer(int[] frame) {
		int last = frame.length - 1;
		if (checkSum(frame, last) != frame[last] || frame[1] != 0x00 || frame[2] != 0x08) {
			return null;
		}
		int code = frame[3];
		commands.add(code);
		switch (code) {
		case CODE_SYNC_TIME: {
			Calendar clock = Calendar.getInstance();
			clock.clear();
			clock.set(2000 + frame[4], frame[5] - 1, frame[6], frame[7], frame[8]);
			clockOffset = clock.getTimeInMillis() - System.currentTimeMillis();
			return frame(CODE_SYNC_TIME, new int[0]);
		}
		case CODE_READ_SINGLE:
			if (failed || records.isEmpty()) {
				failed = false;
				return frame(CODE_ERROR, new int[0]);
			}
			int[] data = pack(records.get(records.size() - 1));
			if (cut >= 0) {
				data = Arrays.copyOf(data, cut);
				cut = -1;
			}
			return frame(CODE_READ_SINGLE, data);
		default:
			return null;
		}
	}

	// Twelve bytes: six big-endian words laid out as the app's EMP-UI parser reads them.
	private static int[] pack(int[] r) {
		int[] words = new int[6];
		words[0] = r[0] & 0x3FF;
		words[1] = 0;
		words[2] = (r[3] << 11) | (r[2] << 7) | r[1];
		// leu, minute, hour
		words[3] = (r[6] << 11) | (r[5] << 5) | r[4];
		// bld, ph, pro, ubg, nit
		words[4] = (r[11] << 12) | (r[10] << 9) | (r[9] << 6) | (r[8] << 3) | r[7];
		// vc, glu, bil, ket, sg
		words[5] = (r[16] << 12) | (r[15] << 9) | (r[14] << 6) | (r[13] << 3) | r[12];
		int[] data = new int[12];
		for (int i = 0; i < 6; i++) {
			data[i * 2] = (words[i] >> 8) & 0xFF;
			data[i * 2 + 1] = words[i] & 0xFF;
		}
		return data;
	}

	private static byte[] frame(int code, int[] data) {
		int[] body = new int[data.length + 4];
		body[0] = data.length + 4;
		body[1] = 0x00;
		body[2] = 0x08;
		body[3] = code;
		System.arraycopy(data, 0, body, 4, data.length);
		byte[] bytes = new byte[body.length + 3];
		bytes[0] = (byte) CW0;
		bytes[1] = (byte) CW1;
		for (int i = 0; i < body.length; i++) {
			bytes[i + 2] = (byte) body[i];
		}
		bytes[bytes.length - 1] = (byte) checkSum(body, body.length);
		return bytes;
	}

	// The app's checksum (Utils.calcCheckSum) over the first n values, as a byte value.
	private static int checkSum(int[] values, int n) {
		StringBuilder tokens = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				tokens.append(' ');
			}
			tokens.append(Utils.intToHexString(values[i], true));
		}
		String cs = Utils.hexStringTrim(Utils.calcCheckSum(tokens.toString()));
		return Utils.hexStringToBytes(cs)[0] & 0xFF;
	}

	/** Shadow that hands each RFCOMM socket made for a bonded EMP-UI device to its stand-in. */
	@Implements(BluetoothDevice.class)
	public static class ShadowDevice extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice realDevice;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = reflector(DeviceReflector.class, realDevice).createInsecureRfcommSocketToServiceRecord(uuid);
			EmpUiDevice emp;
			synchronized (devices) {
				emp = devices.get(realDevice.getAddress());
			}
			if (emp != null && socket != null) {
				final ShadowBluetoothSocket shadow = Shadow.extract(socket);
				emp.serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
				final EmpUiDevice device = emp;
				final long millis;
				synchronized (emp) {
					millis = emp.connectMillis;
				}
				if (millis > 0) {
					shadow.blockConnect();
					Thread link = new Thread("EMP-UI link") {
						@Override
						public void run() {
							try {
								Thread.sleep(millis);
							} catch (InterruptedException ex) {
								// let it through now
							}
							device.linked = true;
							shadow.unblockConnect();
						}
					};
					link.setDaemon(true);
					link.start();
				}
			}
			return socket;
		}

		@Resetter
		public static void resetDevices() {
			synchronized (devices) {
				devices.clear();
			}
		}
	}

	/**
	 * Shadow of an adapter that enable() only starts switching on: it lists no bonded devices and
	 * starts no discovery until the test turns it on with setState(BluetoothAdapter.STATE_ON).
	 */
	@Implements(BluetoothAdapter.class)
	public static class SwitchingOnAdapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean enable() {
			setState(BluetoothAdapter.STATE_TURNING_ON);
			return true;
		}

		@Implementation
		protected Set<BluetoothDevice> getBondedDevices() {
			return isEnabled() ? super.getBondedDevices() : new HashSet<BluetoothDevice>();
		}

		@Implementation
		protected boolean startDiscovery() {
			return isEnabled() && super.startDiscovery();
		}
	}

	@ForType(BluetoothDevice.class)
	interface DeviceReflector {
		@Direct
		BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
	}
}
