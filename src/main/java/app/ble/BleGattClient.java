/*
 * Runs one Bluetooth LE GATT session with a peripheral and reports each stage to a CameraListener.
 * It scans for advertisers whose advertisement carries a fixed type-7 value, connects by name,
 * enables notifications on three characteristics of one service, then exchanges command packets.
 * Bluetooth callbacks arrive on binder threads, so most of them only post a message to
 * MessageHandler. MessageHandler then does the work and calls the listener on the looper thread
 * that built the client. Shared fields such as state, command, pendingValue and the cached
 * characteristics link the steps. Callers must run checkAdapterState before startScan, scan before
 * connect, and wait for onServicesDiscovered before writeData.
 */
package app.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import app.cysarex.CameraInfo;
import app.cysarex.CameraListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as its own scan callback, so every adapter.stopLeScan(this) must pass the same instance
 * given to startLeScan.
 */
@SuppressLint("NewApi")
public class BleGattClient implements BluetoothAdapter.LeScanCallback {
	
	/**
	 * Both are milliseconds for sendEmptyMessageDelayed: 10 seconds for connection setup and 10
	 * seconds for a command reply.
	 */
	private static final int BLE_CONNECTION_TIMEOUT = 10000;
	private static final int BLE_WRITE_TIMEOUT = 10000;
	
	/**
	 * Head and tail wrap a 16-bit id into the Bluetooth base UUID; setNotify uses them to build
	 * 00002902-0000-1000-8000-00805f9b34fb, the Client Characteristic Configuration descriptor.
	 */
	private static final String UUID_BASE_HEAD = "0000";
	private static final String UUID_BASE_TAIL = "-0000-1000-8000-00805f9b34fb";
	/**
	 * Service holding the three characteristics below; every characteristic lookup in this class
	 * goes through it.
	 */
	private static final String UUID_SERVICE = "0391d26e-625b-4736-b4da-3bb0910ecec5";
	private static final String UUID_WRITE = "d15464da-de00-41d4-bec8-7c2b2cc8b2ee";
	private static final String UUID_READ = "59168c27-b5cd-40c7-9ee0-f5ec2e927346";
	private static final String UUID_NOTIFICATION = "5f5248ff-d66b-40b8-a8cc-833bbf3226c3";

	// 状態
	private static final int STATE_SCAN = 1;
	/**
	 * state moves to scan in the start methods, to connecting in connect, and to connected only
	 * after the third descriptor write.
	 */
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;

	// Android関連.
	private Context context = null;
	private BluetoothAdapter adapter = null;

	/**
	 * Created in the constructor and cleared only in finalize, hence the null checks before each
	 * use.
	 */
	private MessageHandler handler = null;	
	
	// スキャンしたデバイスの一覧.
	private LinkedHashMap<BluetoothDevice, String> devices = new LinkedHashMap<BluetoothDevice, String>();	

	// BLE接続関係	
	private BluetoothGatt gatt = null;
	private CameraListener callback = null;

	// 状態.
	private int state = STATE_IDLE;
	/**
	 * Set to 0x67 by handleReadValue just before its acknowledgement write, so
	 * onCharacteristicWrite can tell that write apart from a writeData write.
	 */
	private int writeStep = 0x00;
	private String scanNameFilter = null;
	private String targetAddress = null;  // 特定のアドレスだけ拾いたい場合
	/**
	 * Last command code from writeData; handleReadValue compares its high byte with the reply, and
	 * every listener report echoes it.
	 */
	private int command = 0;
	private String connectedName = null;
	
	// 接続GATTの保持.
	private BluetoothGattCharacteristic writeChar = null;
	private BluetoothGattCharacteristic readChar = null;
	private BluetoothGattCharacteristic notifyChar = null;	

	/**
	 * Tracks the notification chain: 1 for the write characteristic, 2 for read, 3 for notify;
	 * each completed descriptor write advances it.
	 */
	private int discoveryStep = 0x00;
	/**
	 * Id given to checkAdapterState and passed back unchanged in every listener call.
	 */
	private int callbackId = -1;
	
	/**
	 * Runs on a binder thread; work that reaches the listener is routed through handler.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Removes the connect timeout armed in connect, then rearms it for the descriptor
			// chain that starts here.
			if (handler != null && handler.hasMessages(MSG_CONNECTION_ERROR)) {
				handler.removeMessages(MSG_CONNECTION_ERROR);
			}

			// 成功.
			if ( status == BluetoothGatt.GATT_SUCCESS ) {
				// 通知の有効化を順に行う.
				discoveryStep = 0x01;
                // Android runs one GATT operation at a time, so the three descriptor writes are
                // chained through onDescriptorWrite instead of being issued together.
                setNotify(gatt, UUID.fromString(UUID_WRITE), true);	
                if (handler != null) {
					handler.sendEmptyMessageDelayed(MSG_CONNECTION_ERROR, BLE_CONNECTION_TIMEOUT);
				}
				
			} else {
				// 失敗の場合は空の情報をコールバックで通知する
				if (handler != null) {
					// Null name, address and UUID list tell the listener that discovery failed.
					deviceNameInfo = null;
					deviceAddressInfo = null;
					uuidList = null;
					handler.sendEmptyMessage(MSG_SERVICES_DISCOVERED);
				}

				state = STATE_IDLE;
			}
		}

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Cancels the timeout; later descriptor writes in the chain are not guarded by a new
            // one.
            if (handler != null && handler.hasMessages(MSG_CONNECTION_ERROR)) {
                handler.removeMessages(MSG_CONNECTION_ERROR);
            }

            if (1 == discoveryStep) {
                discoveryStep = 0x02;
                setNotify(gatt, UUID.fromString(UUID_READ), true);
            } else if (2 == discoveryStep) {
                discoveryStep = 0x03;
                setNotify(gatt, UUID.fromString(UUID_NOTIFICATION), true);
            } else if (3 == discoveryStep) {
				// The characteristics are cached only here, so writeData keeps returning false
				// until all three notifications are on.
				BluetoothGattService guestService = gatt.getService(UUID.fromString(UUID_SERVICE));
				writeChar = guestService.getCharacteristic(UUID.fromString(UUID_WRITE));
				readChar = guestService.getCharacteristic(UUID.fromString(UUID_READ));
				notifyChar = guestService.getCharacteristic(UUID.fromString(UUID_NOTIFICATION));
				state = STATE_CONNECTED;
				publishServices();
			}
        }

        // STATE_DISCONNECTED and GATT_SUCCESS are both 0, so the status != newState test passes
        // only a disconnect reported with a nonzero status.
        @Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// 接続状態が変化した.
			if ( newState == BluetoothProfile.STATE_CONNECTED ) {
				// 接続したのでサービスを探索する.
				gatt.discoverServices();

			} else if ( (status != newState) && (newState == BluetoothProfile.STATE_DISCONNECTED) ) {
				// Uses the outer field, not the parameter, and clears it so connect and writeData
				// see no session.
				BleGattClient.this.gatt.close();
				BleGattClient.this.gatt = null;
				// 状態完了.
				state = STATE_IDLE;	
				
				// 切断された
				if (callback != null) {
					// 切断されたデバイスを取得
					BluetoothDevice device = gatt.getDevice();
					String deviceName = null;
					if (device != null) {
						deviceName = device.getName();
					}
					
					// The listener's onConnectionChanged then runs on the handler thread with the
					// stored connectedName.
					if (handler != null) {
						handler.sendEmptyMessage(MSG_CONNECT_CHANGED); 
					}
				}
			}
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		}

        @Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Only the acknowledgement written by handleReadValue ends a command: it clears the
			// reply timer and reports the packet as sent.
			if ( (0x67) == writeStep ) {
				if (handler != null && handler.hasMessages(MSG_RESPONSE_TIMEOUT)) {
					handler.removeMessages(MSG_RESPONSE_TIMEOUT);
				}
				
				writeStep = 0x00;
				if (handler != null) {
					handler.sendEmptyMessage(MSG_SEND_PASSCODE_FINISH);
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Compared by reference against the cached objects; until setup caches them all three
			// are null, so notifications during setup match no branch.
			if ( characteristic == writeChar ) {
				// コマンド送信後の応答が来た
				if (handler != null) {
					handler.sendEmptyMessage(MSG_RESPONSE);
				}
			} else if ( characteristic == readChar ) {
				// デバイスから値が送り出されたので、それに対する返信を行う.
				// Responseを返す.
				if (handler != null) {
					handler.sendEmptyMessage(MSG_READ_RESPONSE);
				}				

			} else if ( characteristic == notifyChar ) {
				// Posted as a Runnable instead of a message so the bytes travel with it to the
				// handler thread.
				final byte[] value = characteristic.getValue();
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onPacketReceived(connectedName, command, COMMAND_PACKET_RECEIVED, value, callbackId);
	  						}
						}
					});
				}
			}
		}
	};
	
	/**
	 * Holds the client weakly so delayed messages do not keep a dropped client reachable; once the
	 * owner is collected, every message does nothing.
	 */
	static class MessageHandler extends Handler {
		WeakReference<BleGattClient> ownerRef;
			
		MessageHandler(BleGattClient owner) {
			ownerRef = new WeakReference<BleGattClient>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			BleGattClient owner = ownerRef.get();
			if (owner == null) {
				return;
			}
			
			switch (msg.what) {
			// Fired both by the scan timer and directly by onLeScan when a filtered match is
			// found.
			case MSG_SCAN_TIMEOUT:
				owner.stopScanAndReport();
				break;

			case MSG_READ_RESPONSE:
				owner.handleReadValue();
				break;

			case MSG_RESPONSE:
				owner.handleChangedValue();
				break;

			// No acknowledged reply arrived within the write timeout, so the listener gets
			// COMMAND_FAILED.
			case MSG_RESPONSE_TIMEOUT:
				owner.reportFailure();
				break;

			case MSG_SERVICES_DISCOVERED:
				if (owner.callback != null) {
					owner.callback.onServicesDiscovered(owner.deviceNameInfo, owner.deviceAddressInfo, owner.uuidList, owner.callbackId);
				}
				break;

			case MSG_SEND_PASSCODE_FINISH:
				if (owner.callback != null) {
					owner.callback.onPacketReceived(owner.connectedName, owner.command, COMMAND_PACKET_SENT, owner.pendingValue, owner.callbackId);
					owner.pendingValue = null;
				}
				break;
					
			case MSG_CONNECT_CHANGED:
				owner.callback.onConnectionChanged(owner.connectedName, owner.callbackId);
				break;

			// Fires when connection or the descriptor chain made no progress within
			// BLE_CONNECTION_TIMEOUT.
			case MSG_CONNECTION_ERROR:
				owner.reportFailure();
				break;
			default:
				break;
			}
		}
	}
		
	// 新しくGattプロトコルのクライアントを作成する.
	public BleGattClient(Context context) {
		// The Handler binds to the looper of the calling thread, so the constructor must run on a
		// thread that has one.
		this.handler = new MessageHandler(this);
		this.context = context;
	}
	
	/**
	 * Runs only when the collector reclaims the object. Pending messages are cleared only while
	 * scanning, and an interrupted scan is reported as a null camera list.
	 */
	@Override
	public void finalize() {
		// スキャン中なら止める
		if ( STATE_SCAN == state ) {
			if (adapter != null) {
				adapter.stopLeScan(this);
			}			
				
			if (handler != null && handler.hasMessages(MSG_SCAN_TIMEOUT)) {
				handler.removeMessages(MSG_SCAN_TIMEOUT);
				
				// キャンセルをコールバックで通知する
				if (callback != null) {
					callback.onCameraListReceived(null, callbackId);
				}
			}
			
			if (handler != null && handler.hasMessages(MSG_RESPONSE_TIMEOUT)) {
				handler.removeMessages(MSG_RESPONSE_TIMEOUT);
			}
							
			if (handler != null && handler.hasMessages(MSG_CONNECTION_ERROR)) {
				handler.removeMessages(MSG_CONNECTION_ERROR);
			}
		}
		
		// 接続を解除する.
		disconnect();

		// 取っておいたものを破棄.
		adapter = null;
		handler = null;
		state = STATE_IDLE;
		callbackId = -1;
	}

	public void setCallback(CameraListener callback) {
		this.callback = callback;
	}
	
	/**
	 * Returns 0 when Bluetooth LE is present and enabled, 0x81 when the feature or adapter is
	 * missing, and 0x82 when it is off. This is the only place adapter is assigned, so startScan
	 * needs it to run first.
	 */
	public int checkAdapterState(int callbackId) {
		this.callbackId = callbackId;
		
		devices.clear();

		if (adapter == null) {
			BluetoothManager manager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);        
			adapter = manager.getAdapter();          
		}
		
		if ( ! context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || adapter==null) {
			return BLUETOOTH_NOT_AVAILABLE;
		}
		
		if (!adapter.isEnabled()) {
			return BLUETOOTH_NOT_ON;
		}
		
		return BLUETOOTH_IS_ON;
	}
	
	/**
	 * Reports the current command as failed with the last kept reply bytes, then drops them.
	 */
	private void reportFailure() {
		if (callback != null) {
			callback.onPacketReceived(connectedName, command, COMMAND_FAILED, pendingValue, callbackId);
			pendingValue = null;
		}
	}
	
	/**
	 * A scanTime of zero or less arms no timer, so the scan runs until connect stops it or a
	 * filtered match ends it. targetAddress from an earlier startScanFiltered call is not reset
	 * here.
	 */
	public void startScan(String nameFilter, int scanTime) {
		// 前のスキャン情報を破棄
		devices.clear();
		scanNameFilter = nameFilter;
		
		// タイムアウトを設定する.
		if ( scanTime > 0 ) {
			if (handler != null) {
				handler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, scanTime);
			}
		}
		
		// スキャンを開始.
		adapter.startLeScan(this);
		state = STATE_SCAN;
	}
	
	/*
	 * 指定のMACアドレスだけスキャンする場合
	 * 
	 */
	public void startScanFiltered(String nameFilter, String macAddress, int scanTime) {
		// 前のスキャン情報を破棄
		devices.clear();
		scanNameFilter = nameFilter;
		// Checked only when nameFilter is non-null; unfiltered scans ignore it.
		targetAddress = macAddress;
		
		// タイムアウトを設定する.
		if ( scanTime > 0 ) {
			if (handler != null) {
				handler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, scanTime);
			}			
		}
		
		// スキャンを開始.
		adapter.startLeScan(this);
		state = STATE_SCAN;
	}
	
	/**
	 * Builds one CameraInfo per scanned entry in discovery order, since devices is a
	 * LinkedHashMap. With no adapter nothing is reported, but state still returns to idle.
	 */
	private void stopScanAndReport() {
		if (adapter != null) {
			adapter.stopLeScan(this);
			// デバイスの一覧を生成して、コールバックに渡す
			if (callback != null) {
				ArrayList<CameraInfo> cameras = new ArrayList<CameraInfo>();
				
				List<Map.Entry<BluetoothDevice, String>> entries =
					new ArrayList<Map.Entry<BluetoothDevice, String>>(devices.entrySet());
			
				for (int i = 0; i < entries.size(); i++) {
					String name = entries.get(i).getValue();
					String address = entries.get(i).getKey().getAddress();
					
					CameraInfo info = new CameraInfo();
					info.setAddress(name);
					info.setName(address);
					cameras.add(info);
				}
				
				callback.onCameraListReceived(cameras, callbackId);
			}
		}		
		
		state = STATE_IDLE;
	}

	/**
	 * Returns 0 when a connection attempt started and -1 when no scanned entry carries deviceName;
	 * state becomes connecting in both cases.
	 */
	public int connect(String deviceName) {		
		connectedName = deviceName;
		BluetoothDevice device = null;
		
		if (state == STATE_SCAN) {
			if (adapter != null) {
				adapter.stopLeScan(this);
			}			
			if (handler != null && handler.hasMessages(MSG_SCAN_TIMEOUT)) {
				handler.removeMessages(MSG_SCAN_TIMEOUT);
			}
		}
		List<Map.Entry<BluetoothDevice, String>> entries =	new ArrayList<Map.Entry<BluetoothDevice, String>>(devices.entrySet());

		// 接続要求.
		for (int i = 0; i < entries.size(); i++) {
			String name = entries.get(i).getValue();
			// The loop does not stop at a match, so when two entries share a name the later one
			// wins.
			if (deviceName.equals(name)) {
				device = entries.get(i).getKey();
			}
		}

		int result = 0;
		if (device != null) {
			if (gatt != null) {
				// Releases any previous client before replacing it; autoConnect false requests a
				// direct connection attempt.
				gatt.close();
			}
			gatt = device.connectGatt(context, false, gattCallback);

			if (handler != null) {
				// onServicesDiscovered clears this; if it does not arrive within 10 seconds, the
				// listener gets COMMAND_FAILED.
				handler.sendEmptyMessageDelayed(MSG_CONNECTION_ERROR, BLE_CONNECTION_TIMEOUT);
			}
			
		} else {
			// すでにリストから消えているが接続しようとした
			result = -1;
		}		

		state = STATE_CONNECTING;
		
		return result;
	}
	
	/**
	 * Does nothing when there is no session; the cached characteristics stay set.
	 */
	public void disconnect() {		
		if ( gatt != null ) {
			gatt.close();
			gatt.disconnect();
			gatt = null;
			
			state = STATE_IDLE;
		}
	}
	
	/**
	 * Needs a completed setup. Rearms the reply timer and replaces any earlier one, so only the
	 * newest command is timed. A refused write is reported as a failure at once and returns false.
	 */
	public boolean writeData(int commandCode, byte[] value) {
		if ( (gatt == null) || (writeChar == null) || (readChar == null) ) {
			return false;
		}
		
		command = commandCode;
		writeChar.setValue(value);
		boolean result = gatt.writeCharacteristic(writeChar);
		if (result) {
			if (handler != null) {
				if (handler.hasMessages(MSG_RESPONSE_TIMEOUT)) {
					handler.removeMessages(MSG_RESPONSE_TIMEOUT);
				}
				
				handler.sendEmptyMessageDelayed(MSG_RESPONSE_TIMEOUT, BLE_WRITE_TIMEOUT);
			}
			
		} else {
			reportFailure();
		}
		
		return result;
	}

	/**
	 * Same as the two-argument form, but time sets the reply timeout in milliseconds.
	 */
	public boolean writeData(int commandCode, byte[] value, int time) {
		if ( (gatt == null) || (writeChar == null) || (readChar == null) ) {
			return false;
		}
		
		command = commandCode;
		writeChar.setValue(value);
		boolean result = gatt.writeCharacteristic(writeChar);
		if (result) {
			if (handler != null) {
				if (handler.hasMessages(MSG_RESPONSE_TIMEOUT)) {
					handler.removeMessages(MSG_RESPONSE_TIMEOUT);
				}
				
				handler.sendEmptyMessageDelayed(MSG_RESPONSE_TIMEOUT, time);
			}
			
		} else {
			reportFailure();
		}
		
		return result;
	}
	
	private String deviceNameInfo = null;
	private String deviceAddressInfo = null;	
	/**
	 * publishServices replaces this list instead of changing it, so a list already handed to the
	 * listener is not altered later by this class.
	 */
	private ArrayList<String> uuidList = new ArrayList<String>();
	/**
	 * Last reply bytes; reported with PACKET_SENT or COMMAND_FAILED and then cleared.
	 */
	private byte[] pendingValue = null;
	
	/**
	 * Values of Message.what that MessageHandler dispatches on.
	 */
	private static final int MSG_SCAN_TIMEOUT        = 1;
	private static final int MSG_RESPONSE            = 3;
	private static final int MSG_READ_RESPONSE       = 4;
	private static final int MSG_SERVICES_DISCOVERED    = 5;
	private static final int MSG_SEND_PASSCODE_FINISH= 6;
	private static final int MSG_RESPONSE_TIMEOUT    = 7;
	private static final int MSG_CONNECTION_ERROR    = 8;
	private static final int MSG_CONNECT_CHANGED     = 9;	
	/**
	 * Runs on the binder thread after the third descriptor write. Collects the device name and
	 * address and the UUID strings of the service's characteristics, then posts
	 * MSG_SERVICES_DISCOVERED. The scan list is cleared once connected.
	 */
	private void publishServices() {
		BluetoothDevice device = null;
		BluetoothGattService guestService = null;
		
		if (gatt != null) {
			device = gatt.getDevice();
			guestService = gatt.getService(UUID.fromString(UUID_SERVICE));
		}
		
		if (device != null && guestService != null) {
			deviceNameInfo = device.getName();
			deviceAddressInfo = device.getAddress();
			devices.clear();

			List<BluetoothGattCharacteristic> characteristics = guestService.getCharacteristics();
			uuidList = new ArrayList<String>();
			for (BluetoothGattCharacteristic characteristic : characteristics) {
				uuidList.add(characteristic.getUuid().toString());
			}
		}

		if (handler != null) {
			handler.sendEmptyMessage(MSG_SERVICES_DISCOVERED);
		}		
	}
	
	/**
	 * Handles a notification on the read characteristic. It accepts only packets that start with
	 * 0x04 and whose fourth byte equals the high byte of command; for command 0x0312 that byte
	 * must be 0x03. An accepted packet is reported as PACKET_READ and acknowledged.
	 */
	private void handleReadValue() {
		final byte[] value = readChar.getValue();
		pendingValue = value;

		if ( value == null || value.length == 0 ) {
			reportFailure();
			return;
		}
		
		if ( 0x04 == value[0] ) {
			// The length test comes first, so value[3] is never read from a shorter packet.
			if ( value.length < 4 || (command >> 8) != (value[3] & 0xFF) ) {
				reportFailure();
				return;
			}
			
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onPacketReceived(connectedName, command, COMMAND_PACKET_READ, pendingValue, callbackId);
  						}
					}
				});
			}
			
			// Writeを行う.
			if ( null != gatt ) {
				// Marked before the write is issued, because the write callback runs on another
				// thread and may arrive before this method ends.
				writeStep = 0x67;
				byte[] rValue = {
					(byte)0x02, (byte)0x00,
					(byte)0x00, (byte)0x00, (byte)0x00
				};
				
				// The acknowledgement is 0x02, then the received second byte, then three zeros:
				// receiving {0x04, 0x09, x, 0x03} writes {0x02, 0x09, 0, 0, 0}.
				rValue[1] = value[1];
				readChar.setValue(rValue);
				gatt.writeCharacteristic(readChar);
			}
		} else {
			reportFailure();
			return;
		}
		
	}
	
	/**
	 * Handles a notification on the write characteristic. Each non-empty value is reported as
	 * PACKET_SQNID; only one starting with 0x05 during a live session ends there, and anything
	 * else also reports a failure.
	 */
	private void handleChangedValue() {
		final byte[] value = writeChar.getValue();
		
		if ( value == null || value.length == 0 ) {
			reportFailure();
			return;
		}
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onPacketReceived(connectedName, command, COMMAND_PACKET_SQNID, value, callbackId);
  					}
				}
			});
		}
		
		String log = "";
		for ( int i = 0; i < value.length; i++ ) {
			String str = String.valueOf(value[i]) + ",";
			log = log + str;
		}
		
		// On this path the reply timer keeps running; the command ends with handleReadValue's
		// acknowledgement or with the timeout.
		if ( (0x05) == value[0] ) {
			if ( null != gatt ) {
				return;
			}
		}
		
		writeStep = 0x00;
		reportFailure();
	}

	
	@Override
	public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Runs on a binder thread and changes devices directly; advertisers with no name or
		// address are skipped.
		String name = device.getName();
		if ( (name == null) || name.isEmpty() ) {
			return;
		}
	
		// With no name filter, every matching advertiser is collected until the timer fires; with
		// a filter, the first match whose name contains it ends the scan.
		String address = device.getAddress();
		if ( (address == null) || address.isEmpty() ) {
			return;
		}
		
		if ( scanNameFilter == null ) {
			// 既に同じ名前で登録済みか?
			boolean found = false;			
			List<Map.Entry<BluetoothDevice, String>> entries = new ArrayList<Map.Entry<BluetoothDevice, String>>(devices.entrySet());
			for (int i = 0; i < entries.size(); i++) {
				String tempName = entries.get(i).getValue();
				String tempAddress = entries.get(i).getKey().getAddress();
				// devices is keyed by BluetoothDevice, so a repeated put would only overwrite;
				// this check leaves the first entry as it is.
				if ( tempName.equals(name) && tempAddress.equals(address) ) {
					found = true;
				}
			}
		
			// ないなら追加.
			if ( ! found ) {
				if ( !name.isEmpty()) {
					if (matchesAdvertisement(scanRecord)) {
						devices.put(device, name);	
					}
				}
			}			
		} else {
			
			// Removing the timer and sending MSG_SCAN_TIMEOUT at once ends the scan through
			// stopScanAndReport on the handler thread.
			if ( matchesAdvertisement(scanRecord) && name.contains(scanNameFilter) ) {
				// タイムアウト処理を終了.
				if ( handler != null && handler.hasMessages(MSG_SCAN_TIMEOUT) ) {
					handler.removeMessages(MSG_SCAN_TIMEOUT);
				}
				
				// アドレスの指定があればそのアドレスだけ拾う
				if ( ! (targetAddress == null || targetAddress.isEmpty()) ) {
					// When a target address is set, matches at other addresses are dropped and the
					// scan runs on, with its timer already removed.
					if ( device.getAddress().equals(targetAddress) ) {				
						devices.put(device, name);				
							
						if (handler != null) {
							handler.sendEmptyMessage(MSG_SCAN_TIMEOUT);
						}
					}
				} else {
					devices.put(device, name);				
						
					if (handler != null) {
						handler.sendEmptyMessage(MSG_SCAN_TIMEOUT);
					}					
				}
			}			
		}
	}

	// 広告データの各要素を走査し、type 7 の要素が指定の値と一致するか調べる.
	private boolean matchesAdvertisement(byte[] scanRecord) {
		// Walks the advertisement as length, type, data structures, where length counts the type
		// byte. For 02 01 06, the type is 1 and the data is the single byte 06.
		for (int index = 0; index < scanRecord.length;) {
			// Java bytes are signed, so a length byte of 0x80 or more reads as negative and ends
			// the walk, as a zero padding byte does.
			final int length = scanRecord[index++];

			// Allows index + length to equal the array length exactly, so the type byte and the
			// data both fit.
			if(length <= 0 || index + length > scanRecord.length) {
				break;
			}

			final int type = scanRecord[index++];

			
			byte[] temp = new byte[length-1];
			System.arraycopy(scanRecord, index, temp, 0, temp.length);
			index += temp.length;

			// Only flags (1), 128-bit service UUID list (7) and complete local name (9) are passed
			// over; any other type stops the walk, so a type-7 entry after it is never checked.
			if (!(1 == type || 9 == type || 7 == type)) {
				break;
			}
			
			if ( 7 == type) {
				// The data is compared as hex, two lowercase digits per byte in record order.
				String code = "c5ce0e91b03bdab436475b626ed29103";
				String code2 = toHex(temp).toLowerCase(Locale.US);
				
				if (code.equals(code2)) {
					return true;
				}
			}
		}

		return false;
	}
	
	private static final int COMMAND_PACKET_SENT = 0x01;
	private static final int COMMAND_PACKET_SQNID = 0x82;
	private static final int COMMAND_PACKET_READ = 0x83;
	private static final int COMMAND_PACKET_RECEIVED = 0x84;
	
	private static final int COMMAND_FAILED = 0xFF;
	
	private static final int BLUETOOTH_IS_ON = 0;
	private static final int BLUETOOTH_NOT_AVAILABLE = 0x81;
	private static final int BLUETOOTH_NOT_ON = 0x82;
	
	private static final int STATE_IDLE = 0x00;

	/**
	 * Each byte is masked to 0..255 and written as two hex digits, so {0x05, -1} gives "05ff" and
	 * an empty array gives "".
	 */
	public static String toHex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (byte _byte : bytes) {
            String hex = Integer.toHexString(_byte & 0xFF);
            if (hex.length() == 1) {
                buffer.append("0");
            }
            buffer.append(hex);
        }

        return buffer.toString();
    }
	
	/**
	 * Turns notifications on locally and writes the configuration descriptor. Only that descriptor
	 * write triggers onDescriptorWrite, which runs the next chain step. A missing characteristic
	 * returns false, and then no callback follows.
	 */
	private boolean setNotify(BluetoothGatt gatt, UUID uuid, boolean enable) {
		BluetoothGattService ble_service = gatt.getService(UUID.fromString(UUID_SERVICE));
		BluetoothGattCharacteristic mCharacteristic = ble_service.getCharacteristic(uuid);
		if (mCharacteristic == null) {
			return false;
		}
		gatt.setCharacteristicNotification(mCharacteristic, enable);

		BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(
				UUID.fromString(UUID_BASE_HEAD + "2902" + UUID_BASE_TAIL));

		descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

		return gatt.writeDescriptor(descriptor);
    }
}
