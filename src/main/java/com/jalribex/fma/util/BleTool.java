/*
 * Finds one BLE device, connects to it and runs GATT operations on it one at a time, reporting
 * each result to a caller-supplied listener. open() first looks through bonded devices whose name
 * is in the accepted list, and otherwise runs a timed LE scan; several candidates are offered in a
 * dialog. connect(), discoverServices() and then the characteristic, descriptor and notification
 * methods must be called in that order: each checks btDevice, btGatt and the services table and
 * reports an error message when an earlier step is missing. Results come back through the inner
 * GATT callback into onFinish or onError, which clear the busy flags, cancel the pending timeout
 * and drop the listener. Link drops go to the disconnect listener given to open().
 */
package com.jalribex.fma.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 蓝牙操作
 */
public class BleTool extends BluetoothGattCallback {
	
	private static final String TAG = "BleTool";
	
	private Activity context=null;
	/**
	 * Names of acceptable devices; a device matches only if its reported name equals one entry
	 * exactly.
	 */
	private List<String> deviceTypes=new ArrayList<String>();
	private String deviceDesc="";
	/**
	 * When not empty, a device with exactly this address is taken without scanning further or
	 * asking the user.
	 */
	private String deviceAddress="";
	/**
	 * Scan length in milliseconds, used as the postDelayed delay before the scan stops and
	 * selection begins.
	 */
	private int scanTimes=10000;
	private BluetoothAdapter btAdapter=null;
	private BluetoothDevice btDevice=null;
	private BluetoothGatt btGatt=null;
	/**
	 * Discovered services keyed by service UUID. The table is emptied on every connection state
	 * change, so discovery has to be repeated after each reconnect.
	 */
	private Hashtable<UUID, BluetoothGattService> services=null;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds this
	 * object; scan handling and every timeout run there.
	 */
	private Handler handler=new Handler();
	private BleActionListener listener=null;
	private BleDisconnectListener disconnectListener=null;
	/**
	 * Per-characteristic receivers for incoming notifications, keyed by characteristic UUID;
	 * enabling again for the same UUID replaces the earlier receiver.
	 */
	private Hashtable<UUID, BleNotifyListener> notifyListeners=null;
	/**
	 * Label of the current operation, spliced into its error messages.
	 */
	private String currAction="";
	/**
	 * True from open() until the search reports; while true, further open() calls are ignored.
	 */
	private boolean scaning=false;
	/**
	 * True while one GATT operation waits for its callback; further operation calls are ignored
	 * until onFinish or onError clears it.
	 */
	private boolean doing=false;
	/**
	 * The single pending delayed task: either the scan-end task from open() or the 5000 ms
	 * operation timeout. Only one exists at a time, because setRunnable clears the old one first.
	 */
	private Runnable runnable=null;
	private List<BluetoothDevice> foundDevices=null;
	private BtGattCallback btGattCallback=new BtGattCallback();
	
	
	/**
	 * 蓝牙操作
	 * @param context 执行上下文
	 * @param deviceTypes 设备类型
	 * @param deviceDesc 设备描述
	 * @param deviceAddress 设备地址
	 * @param scanTimes 扫描时长
	 */
	public BleTool(Activity context, String[] deviceTypes, String deviceDesc, String deviceAddress, int scanTimes) {
		this.context=context;
		this.deviceTypes.clear();
		this.deviceTypes.addAll(Arrays.asList(deviceTypes));
		this.deviceDesc=deviceDesc;
		this.deviceAddress=deviceAddress;
		this.scanTimes=scanTimes;
		this.foundDevices=new ArrayList<BluetoothDevice>();
		this.services=new Hashtable<UUID, BluetoothGattService>();
		this.notifyListeners=new Hashtable<UUID, BleNotifyListener>();
		//开启蓝牙
		btAdapter=BluetoothAdapter.getDefaultAdapter();
		// The adapter is only asked to turn on, and nothing here waits for it, so a later open()
		// may still find it off.
		if(!btAdapter.isEnabled()) {
			btAdapter.enable();
		}
	}
	
	
	
	//发现设备
	private BluetoothAdapter.LeScanCallback leScanCallback=new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			try {
				String name=device.getName();
				//是否在应用设备类型内
				if(deviceTypes.contains(name) && !foundDevices.contains(device)) {
					foundDevices.add(device);
					//是否在既定设备列表内
					if(!Utils.isEmpty(deviceAddress)) {
						String address=device.getAddress();
						if(address.equals(deviceAddress)) {
							// The stop and the selection are posted to handler so they run on its
							// thread rather than in the scan callback.
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										// Narrowing the list to the matched device makes
										// selectDevice pick it directly, with no dialog. The
										// onFinish that follows also cancels the pending scan-end
										// task.
										foundDevices.clear();
										foundDevices.add(device);
										btAdapter.stopLeScan(leScanCallback);
										selectDevice();
									} catch(Exception ex) {
										Log.e(TAG, ex.getMessage(), ex);
										onError(deviceDesc+"搜索失败");
									}
								}
							});
						}
					}
				}
			} catch(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				onError("没有找到"+deviceDesc);
			}
		}
	};

	//选择一个设备
	private void selectDevice() {
		// Runs when the scan ends, or at once for a fixed-address match; an empty list ends the
		// search with an error.
		if(btAdapter!=null && foundDevices!=null && foundDevices.size()>0) {
			//如果有多个设备，让用户选择
			if(foundDevices.size()!=1) {
				String[] names=new String[foundDevices.size()];
				for(int i=0;i<foundDevices.size();i++) {
					BluetoothDevice bDevice=foundDevices.get(i);
					// Labels show the name plus the address from index 12 onward; for an address
					// such as AA:BB:CC:DD:EE:FF that is EE:FF.
					names[i]=bDevice.getName()+"（"+bDevice.getAddress().substring(12)+"）";
				}
				AlertDialog.Builder builder=new AlertDialog.Builder(context);
				builder.setTitle("请选择"+deviceDesc);
				builder.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// which is the tapped row, and rows were built in list order, so it
							// indexes foundDevices directly.
							if(foundDevices.size()>0) {
								btDevice=foundDevices.get(which);
								foundDevice();
							}
						} catch(Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
							onError(deviceDesc+"选择失败");
						}
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling ends the search as finding nothing does, so open() works again.
						onError("没有选择"+deviceDesc);
					}
				});
				AlertDialog dialog=builder.create();
				dialog.show();
			} else {
				// A single candidate is taken without asking.
				btDevice=foundDevices.get(0);
				foundDevice();
			}
		} else {
			onError("没有找到"+deviceDesc);
		}
	}
	
	//当找到设备时
	private void foundDevice() {
		// Only records success for the search; no connection is made until connect().
		onFinish("已找到"+deviceDesc);
	}
	
	/**
	 * 打开设备
	 * @param listener 操作监听
	 * @param disconnectListener 断开连接监听
	 */
	public void open(BleActionListener listener, BleDisconnectListener disconnectListener) {
		// Listeners are replaced only when no search is running, so a repeated call during a scan
		// keeps the first caller's listeners.
		if(!scaning) {
			scaning=true;
			this.listener=listener;
			this.disconnectListener=disconnectListener;
			try {
				if(btAdapter!=null) {
					foundDevices.clear();
					boolean founded=false;
					// Bonded devices are checked before any scan. Only an exact address match ends
					// open() here. Other bonded devices of an accepted type stay in foundDevices,
					// and the scan adds to them.
					Set<BluetoothDevice> boundedDevices=btAdapter.getBondedDevices();
					for(BluetoothDevice device : boundedDevices) {
						String name=device.getName();
						//是否在应用设备类型内
						if(!deviceTypes.contains(name)) {
							continue;
						}
						foundDevices.add(device);
						//是否在既定设备列表内
						if(Utils.isEmpty(deviceAddress)) {
							continue;
						}
						String address=device.getAddress();
						if(address.equals(deviceAddress)) {
							founded=true;
							btDevice=device;
							break;
						}
					}
					if(founded) {
						foundDevice();
						return;
					}
					// The scan-end task stops scanning and chooses from everything collected; with
					// scanTimes 10000 it runs 10 s after the scan starts.
					runnable=new Runnable() {
						@Override
						public void run() {
							try {
								btAdapter.stopLeScan(leScanCallback);
								selectDevice();
							} catch(Exception ex) {
								Log.e(TAG, ex.getMessage(), ex);
								onError("没有找到"+deviceDesc);
							}
						}
					};
					handler.postDelayed(runnable, scanTimes);
					btAdapter.startLeScan(leScanCallback);
				}
			} catch(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				onError("没有找到"+deviceDesc);
			}
		}
	}
	/**
	 * 关闭设备
	 */
	public void close() {
		// Clears the busy flag first so a new operation can start. The disconnect result comes
		// later through onConnectionStateChange, which closes the GATT client.
		doing=false;
		if(btGatt!=null) {
			btGatt.disconnect();
		}
		// Stopping the scan also cancels the scan-end task, so selectDevice does not run after
		// close().
		if(btAdapter!=null && scaning) {
			scaning=false;
			btAdapter.stopLeScan(leScanCallback);
			clearRunnable();
		}
	}
	/**
	 * 连接
	 * @param listener 连接监听
	 */
	public void connect(BleActionListener listener) {
		if(!doing) {
			doing=true;
			this.listener=listener;
			try {
				// btGatt is set only by a successful connection callback, so a non-null value
				// means the link is already up and success is reported at once.
				if(btGatt!=null) {
					onFinish(deviceDesc+"已连接");
				} else if(btDevice==null) {
					onError(deviceDesc+"没打开");
				} else {
					// autoConnect is false, for a direct attempt; the outcome arrives in
					// onConnectionStateChange. Unlike reads and writes, no timeout is set here.
					btDevice.connectGatt(context, false, btGattCallback);
				}
			} catch(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				onError(deviceDesc+"连接失败");
			}
		}
	}
	/**
	 * 发现服务
	 * @param listener 发现服务监听
	 */
	public void discoverServices(BleActionListener listener) {
		if(!doing) {
			doing=true;
			this.listener=listener;
			try {
				// A non-empty services table counts as discovery already done and is reported as
				// success without asking the device again.
				if(btGatt==null || services.size()<=0) {
					if(btDevice==null) {
						onError(deviceDesc+"没打开");
					} else if(btGatt==null) {
						onError(deviceDesc+"没连接");
					} else {
						// The result arrives in onServicesDiscovered; only a false return from the
						// call is reported here.
						boolean ret=btGatt.discoverServices();
						if(!ret) {
							onError(deviceDesc+"发现服务失败");
						}
					}
				} else {
					onFinish(deviceDesc+"服务已发现");
				}
			} catch(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				onError(deviceDesc+"服务发现失败");
			}
		}
	}
	/**
	 * 读取信号强度
	 * @param listener 操作监听
	 */
	public void readRssi(BleActionListener listener) {
		if(!doing) {
			doing=true;
			this.listener=listener;
			try {
				if(btDevice==null) {
					onError(deviceDesc+"没打开");
				} else if(btGatt==null) {
					onError(deviceDesc+"没连接");
				} else {
					// The RSSI value reaches the listener as an Integer through onReadRemoteRssi.
					boolean ret=btGatt.readRemoteRssi();
					if(!ret) {
						onError(deviceDesc+"读取信号强度失败");
					}
				}
			} catch(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				onError(deviceDesc+"蓝牙信号强度读取失败");
			}
		}
	}
	/**
	 * 读取特性
	 * @param serviceId 服务ID
	 * @param charaId 特性ID
	 * @param action 操作
	 * @param listener 操作监听
	 */
	public void readChara(UUID serviceId, UUID charaId, String action, BleActionListener listener) {
		if(!doing) {
			doing=true;
			this.listener=listener;
			this.currAction=action;
			try {
				// The checks run in order (device, link, discovered services, service,
				// characteristic), and the first one that fails ends the operation with its own
				// message.
				if(btDevice==null) {
					onError(deviceDesc+"没打开");
				} else if(btGatt==null) {
					onError(deviceDesc+"没连接");
				} else if(services.size()==0) {
					onError(deviceDesc+"服务还没发现");
				} else {
					BluetoothGattService service=services.get(serviceId);
					if(service==null) {
						onError(deviceDesc+"的"+currAction+"服务没找到");
					} else {
						BluetoothGattCharacteristic chara=service.getCharacteristic(charaId);
						if(chara==null) {
							onError(deviceDesc+"的"+currAction+"特性没找到");
						} else {
							// The value read reaches the listener as a byte array from
							// onCharacteristicRead, unless the 5000 ms timeout fires first.
							boolean ret=btGatt.readCharacteristic(chara);
							if(!ret) {
								onError(deviceDesc+"的"+currAction+"特性读失败");
							} else {
								setRunnable(deviceDesc+"的"+currAction+"特性读超时");
							}
						}
					}
				}
			} catch(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				onError(deviceDesc+"的"+currAction+"特性读取失败");
			}
		}
	}
	/**
	 * 写特性
	 * @param serviceId 服务ID
	 * @param charaId 特性ID
	 * @param action 操作
	 * @param data 数据
	 * @param listener 操作监听
	 */
	public void writeChara(UUID serviceId, UUID charaId, String action, byte[] data, BleActionListener listener) {
		// Writes expect a response unless the caller says otherwise.
		this.writeChara(serviceId, charaId, action, data, listener, true);
	}
	/**
	 * 写特性
	 * @param serviceId 服务ID
	 * @param charaId 特性ID
	 * @param action 操作
	 * @param data 数据
	 * @param listener 操作监听
	 * @param needResponse 是否需要返回
	 */
	public void writeChara(UUID serviceId, UUID charaId, String action, byte[] data, BleActionListener listener, boolean needResponse) {
		if(!doing) {
			doing=true;
			this.listener=listener;
			this.currAction=action;
			try {
				if(btDevice==null) {
					onError(deviceDesc+"没打开");
				} else if(btGatt==null) {
					onError(deviceDesc+"没连接");
				} else if(services.size()==0) {
					onError(deviceDesc+"服务还没发现");
				} else {
					BluetoothGattService service=services.get(serviceId);
					if(service==null) {
						onError(deviceDesc+"的"+currAction+"服务没找到");
					} else {
						BluetoothGattCharacteristic chara=service.getCharacteristic(charaId);
						if(chara==null) {
							onError(deviceDesc+"的"+currAction+"特性没找到");
						} else {
							// The data is stored in the characteristic object, and
							// writeCharacteristic then sends that stored value.
							boolean ret=chara.setValue(data);
							if(!ret) {
								onError(deviceDesc+"的"+currAction+"特性写值失败");
							} else {
								// A write without response still gets its write callback, so it
								// waits for it too. The characteristic keeps its own write type.
								int writeType=chara.getWriteType();
								if(!needResponse) {
									chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
								}
								ret=btGatt.writeCharacteristic(chara);
								chara.setWriteType(writeType);
								if(!ret) {
									onError(deviceDesc+"的"+currAction+"特性写失败");
								} else {
									setRunnable(deviceDesc+"的"+currAction+"特性写超时");
								}
							}
						}
					}
				}
			} catch(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				onError(deviceDesc+"的"+currAction+"特性写入失败");
			}
		}
	}
	/**
	 * 读取特性描述
	 * @param serviceId 服务ID
	 * @param charaId 特性ID
	 * @param descrId 特性描述ID
	 * @param action 当前操作
	 * @param listener 操作监听
	 */
	public void readDescr(UUID serviceId, UUID charaId, UUID descrId, String action, BleActionListener listener) {
		if(!doing) {
			doing=true;
			this.listener=listener;
			this.currAction=action;
			try {
				if(btDevice==null) {
					onError(deviceDesc+"没打开");
				} else if(btGatt==null) {
					onError(deviceDesc+"没连接");
				} else if(services.size()==0) {
					onError(deviceDesc+"服务还没发现");
				} else {
					BluetoothGattService service=services.get(serviceId);
					if(service==null) {
						onError(deviceDesc+"的"+currAction+"服务没找到");
					} else {
						BluetoothGattCharacteristic chara=service.getCharacteristic(charaId);
						if(chara==null) {
							onError(deviceDesc+"的"+currAction+"特性没找到");
						} else {
							BluetoothGattDescriptor descr=chara.getDescriptor(descrId);
							if(descr==null) {
								onError(deviceDesc+"的"+currAction+"特性描述没找到");
							} else {
								// The descriptor value arrives as a byte array through
								// onDescriptorRead.
								boolean ret=btGatt.readDescriptor(descr);
								if(!ret) {
									onError(deviceDesc+"的"+currAction+"特性描述读失败");
								} else {
									setRunnable(deviceDesc+"的"+currAction+"特性描述读超时");
								}
							}
						}
					}
				}
			} catch(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				onError(deviceDesc+"的"+currAction+"特性描述读取失败");
			}
		}
	}
	/**
	 * 写特性描述
	 * @param serviceId 服务ID
	 * @param charaId 特性ID
	 * @param descrId 特性描述ID
	 * @param action 当前操作
	 * @param data 写入数据
	 * @param listener 操作监听
	 */
	public void writeDescr(UUID serviceId, UUID charaId, UUID descrId, String action, byte[] data, BleActionListener listener) {
		if(!doing) {
			doing=true;
			this.listener=listener;
			this.currAction=action;
			try {
				if(btDevice==null) {
					onError(deviceDesc+"没打开");
				} else if(btGatt==null) {
					onError(deviceDesc+"没连接");
				} else if(services.size()==0) {
					onError(deviceDesc+"服务还没发现");
				} else {
					BluetoothGattService service=services.get(serviceId);
					if(service==null) {
						onError(deviceDesc+"的"+currAction+"服务没找到");
					} else {
						BluetoothGattCharacteristic chara=service.getCharacteristic(charaId);
						if(chara==null) {
							onError(deviceDesc+"的"+currAction+"特性没找到");
						} else {
							BluetoothGattDescriptor descr=chara.getDescriptor(descrId);
							if(descr==null) {
								onError(deviceDesc+"的"+currAction+"特性描述没找到");
							} else {
								// The data is staged in the descriptor object, and writeDescriptor
								// then sends it.
								boolean ret=descr.setValue(data);
								if(!ret) {
									onError(deviceDesc+"的"+currAction+"特性描述写值失败");
								} else {
									ret=btGatt.writeDescriptor(descr);
									if(!ret) {
										onError(deviceDesc+"的"+currAction+"特性描述写失败");
									} else {
										setRunnable(deviceDesc+"的"+currAction+"特性描述写超时");
									}
								}
							}
						}
					}
				}
			} catch(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				onError(deviceDesc+"的"+currAction+"特性描述写入失败");
			}
		}
	}
	/**
	 * 设置通知
	 * @param serviceId 服务ID
	 * @param charaId 特性ID
	 * @param descrId 特性描述ID
	 * @param action 当前操作
	 * @param enable 是否启用
	 * @param listener 操作监听
	 * @param notifyListener 通知监听
	 */
	public void setNotify(UUID serviceId, UUID charaId, UUID descrId, String action, boolean enable, BleActionListener listener, BleNotifyListener notifyListener) {
		// Every overload waits for onDescriptorWrite or the 5000 ms timeout, whatever needResponse
		// says.
		this.setNotify(serviceId, charaId, descrId, action, true, enable, listener, notifyListener, true);
	}
	/**
	 * 设置指示
	 * @param serviceId 服务ID
	 * @param charaId 特性ID
	 * @param descrId 特性描述ID
	 * @param action 当前操作
	 * @param enable 是否启用
	 * @param listener 操作监听
	 * @param notifyListener 通知监听
	 */
	public void setIndication(UUID serviceId, UUID charaId, UUID descrId, String action, boolean enable, BleActionListener listener, BleNotifyListener notifyListener) {
		// Same path as setNotify, but writes the indication value to the descriptor.
		this.setNotify(serviceId, charaId, descrId, action, false, enable, listener, notifyListener, true);
	}
	/**
	 * 设置通知
	 * @param serviceId 服务ID
	 * @param charaId 特性ID
	 * @param descrId 特性描述ID
	 * @param action 当前操作
	 * @param enable 是否启用
	 * @param listener 操作监听
	 * @param notifyListener 通知监听
	 * @param needResponse 是否需要返回
	 */
	public void setNotify(UUID serviceId, UUID charaId, UUID descrId, String action, boolean enable, BleActionListener listener, BleNotifyListener notifyListener, boolean needResponse) {
		this.setNotify(serviceId, charaId, descrId, action, true, enable, listener, notifyListener, needResponse);
	}
	/**
	 * 设置指示
	 * @param serviceId 服务ID
	 * @param charaId 特性ID
	 * @param descrId 特性描述ID
	 * @param action 当前操作
	 * @param enable 是否启用
	 * @param listener 操作监听
	 * @param notifyListener 通知监听
	 * @param needResponse 是否需要返回
	 */
	public void setIndication(UUID serviceId, UUID charaId, UUID descrId, String action, boolean enable, BleActionListener listener, BleNotifyListener notifyListener, boolean needResponse) {
		this.setNotify(serviceId, charaId, descrId, action, false, enable, listener, notifyListener, needResponse);
	}
	/**
	 * 设置通知或指示
	 * @param serviceId 服务ID
	 * @param charaId 特性ID
	 * @param descrId 特性描述ID
	 * @param action 当前操作
	 * @param isNotify 是否是通知，否则指示
	 * @param enable 是否启用
	 * @param listener 操作监听
	 * @param notifyListener 通知监听
	 * @param needResponse 是否需要返回
	 */
	private void setNotify(UUID serviceId, UUID charaId, UUID descrId, String action, boolean isNotify, boolean enable, BleActionListener listener, BleNotifyListener notifyListener, boolean needResponse) {
		// Enabling takes two steps: setCharacteristicNotification lets incoming changes reach
		// onCharacteristicChanged, and the descriptor write tells the peer to send them. descrId
		// names the descriptor that receives the write.
		if(!doing) {
			doing=true;
			this.listener=listener;
			this.currAction=action;
			try {
				if(btDevice==null) {
					onError(deviceDesc+"没打开");
				} else if(btGatt==null) {
					onError(deviceDesc+"没连接");
				} else if(services.size()==0) {
					onError(deviceDesc+"服务还没发现");
				} else {
					BluetoothGattService service=services.get(serviceId);
					if(service==null) {
						onError(deviceDesc+"的"+currAction+"服务没找到");
					} else {
						BluetoothGattCharacteristic chara=service.getCharacteristic(charaId);
						if(chara==null) {
							onError(deviceDesc+"的"+currAction+"特性没找到");
						} else {
							BluetoothGattDescriptor descr=chara.getDescriptor(descrId);
							if(descr==null) {
								onError(deviceDesc+"的"+currAction+"特性描述没找到");
							} else {
								boolean ret=btGatt.setCharacteristicNotification(chara, enable);
								if(!ret) {
									onError(deviceDesc+"的"+currAction+"监听"+(enable?"设置":"移除")+"失败");
								} else {
									if(enable) {
										// The receiver is registered before the descriptor write,
										// so it is already in place when the first notification
										// arrives. A later failure in this method does not remove
										// it.
										notifyListeners.put(charaId, notifyListener);
										if(isNotify) {
											ret=descr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
										} else {
											ret=descr.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
										}
									} else {
										notifyListeners.remove(charaId);
										// Turning off uses the same disable value for both
										// notifications and indications.
										ret=descr.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
									}
									if(!ret) {
										onError(deviceDesc+"的"+currAction+"监听写值失败");
									} else {
										ret=btGatt.writeDescriptor(descr);
										if(!ret) {
											onError(deviceDesc+"的"+currAction+"监听描述写失败");
										} else {
											// A descriptor write always gets its callback.
											setRunnable(deviceDesc+"的"+currAction+"监听描述写超时");
										}
									}
								}
							}
						}
					}
				}
			} catch(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				onError(deviceDesc+"的"+currAction+"特性描述写入失败");
			}
		}
	}
	
	//GATT事件回调
	private class BtGattCallback extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Any state change, including a successful connect, starts from an empty service
			// table.
			services.clear();
			if(status==BluetoothGatt.GATT_SUCCESS) {
				if(newState==BluetoothProfile.STATE_CONNECTED) {
					// This is the only place btGatt gets a value; every operation depends on it.
					btGatt=gatt;
					onFinish(deviceDesc+"已连接");
				} else if(newState==BluetoothProfile.STATE_DISCONNECTED) {
					btGatt.close();
					btGatt=null;
					Log.w(TAG, deviceDesc+"连接已断开");
					onDisconnect(deviceDesc+"连接已断开");
				}
			} else {
				// A failed status closes the client. A link that was up reports its drop as a
				// disconnect; a failed attempt reports through onError.
				gatt.close();
				if(btGatt!=null) {
					btGatt=null;
					onDisconnect(deviceDesc+"连接已断开");
				} else {
					onError(deviceDesc+"连接失败");
				}
			}
		}
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if(status==BluetoothGatt.GATT_SUCCESS) {
				// If two services share a UUID, only the first one is kept. An empty list still
				// reports success, but then the table stays empty, so characteristic calls fail
				// and discoverServices tries again.
				List<BluetoothGattService> svs=gatt.getServices();
				if(svs!=null && svs.size()>0) {
					for(BluetoothGattService s : svs) {
						if(!services.containsKey(s.getUuid())) {
							services.put(s.getUuid(), s);
						}
					}
				}
				onFinish(deviceDesc+"服务发现成功");
			} else {
				onError(deviceDesc+"服务发现失败");
			}
		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if(status==BluetoothGatt.GATT_SUCCESS) {
				byte[] val=characteristic.getValue();
				// The listener receives the byte array that was read.
				onFinish(val);
			} else {
				onError(deviceDesc+"的"+currAction+"特性读取失败");
			}
		}
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if(status==BluetoothGatt.GATT_SUCCESS) {
				byte[] val=characteristic.getValue();
				// The reported bytes are those held in the characteristic object, that is, the
				// value staged before the write.
				onFinish(val);
			} else {
				onError(deviceDesc+"的"+currAction+"特性写入失败");
			}
		}
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications go straight to their receiver, outside the single-operation flags and
			// listener, so they arrive even while another operation is waiting. The lookup uses
			// only the characteristic UUID.
			if(characteristic!=null) {
				UUID uuid=characteristic.getUuid();
				if(notifyListeners.containsKey(uuid)) {
					BleNotifyListener notifyListener=notifyListeners.get(uuid);
					if(notifyListener!=null) {
						byte[] val=characteristic.getValue();
						notifyListener.onNotify(val);
					}
				}
			}
		}
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if(status==BluetoothGatt.GATT_SUCCESS) {
				byte[] val=descriptor.getValue();
				onFinish(val);
			} else {
				onError(deviceDesc+"的"+currAction+"特性描述读取失败");
			}
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if(status==BluetoothGatt.GATT_SUCCESS) {
				byte[] val=descriptor.getValue();
				onFinish(val);
			} else {
				onError(deviceDesc+"的"+currAction+"特性描述写入失败");
			}
		}
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			if(status==BluetoothGatt.GATT_SUCCESS) {
				onFinish(deviceDesc+"可靠写入成功");
			} else {
				onError(deviceDesc+"可靠写入失败");
			}
		}
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if(status==BluetoothGatt.GATT_SUCCESS) {
				// The RSSI is passed to the listener boxed as an Integer.
				onFinish(rssi);
			} else {
				onError(deviceDesc+"蓝牙信号强度获取失败");
			}
		}
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			if(status==BluetoothGatt.GATT_SUCCESS) {
				// The MTU is passed to the listener boxed as an Integer.
				onFinish(mtu);
			} else {
				onError(deviceDesc+"最大传输单元获取失败");
			}
		}
	}
	
	public String getDeviceName() {
		// Returns an empty string until a device has been chosen.
		String ret="";
		if(btDevice!=null) {
			ret=btDevice.getName();
		}
		return ret;
	}
	
	public String getDeviceAddress() {
		String ret="";
		if(btDevice!=null) {
			ret=btDevice.getAddress();
		}
		return ret;
	}
	
	
	
	//设置通用超时
	private void setRunnable(final String tips) {
		// Every read or write waits at most 5000 ms. When the timeout fires it goes through
		// onError, which clears the busy flag, so a callback that never comes does not block later
		// operations.
		clearRunnable();
		runnable=new Runnable() {
			@Override
			public void run() {
				try {
					onError(tips);
				} catch(Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
					onError("没有找到"+deviceDesc);
				}
			}
		};
		handler.postDelayed(runnable, 5000);
	}
	//清空超时
	private void clearRunnable() {
		// Removing the task from the handler and nulling the field means a cancelled timeout can
		// neither fire nor be removed a second time.
		if(runnable!=null) {
			handler.removeCallbacks(runnable);
			runnable=null;
		}
	}
	//成功回调
	private synchronized void onFinish(Object data) {
		// Both flags are reset whatever ran, and the listener is dropped after it is called, so a
		// late second callback for the same operation reaches nobody.
		scaning=false;
		doing=false;
		clearRunnable();
		if(listener!=null) {
			listener.onFinish(data);
			listener=null;
		}
	}
	//失败回调
	private synchronized void onError(String msg) {
		// Mirrors onFinish: the flags are reset, the timeout is cancelled and the listener hears
		// only this failure.
		scaning=false;
		doing=false;
		clearRunnable();
		if(listener!=null) {
			listener.onError(msg);
			listener=null;
		}
	}
	//断开连接回调
	private void onDisconnect(String msg) {
		// A registered disconnect listener is told once and the flags are reset. Without one, an
		// operation still in progress fails with the disconnect.
		clearRunnable();
		// The disconnect listener is nulled after this first report, so it hears only one
		// disconnect until open() registers it again.
		if(disconnectListener!=null) {
			scaning=false;
			doing=false;
			disconnectListener.onDisconnect(msg);
			disconnectListener=null;
		} else if(doing) {
			onError(msg);
		}
	}
	
	
}
