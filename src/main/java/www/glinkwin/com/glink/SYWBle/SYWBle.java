/*
 * Scans for Bluetooth LE devices, keeps a list of those whose names are 16 or 17 characters long,
 * connects to one chosen by name, and sends it door commands built by SmartDoorCtrl. The scan
 * callback hands each device to a worker thread, which calls addDevice. addDevice posts messages
 * to myHandle, and messageProcess then updates mLeDevices on that handler's thread and reports
 * events to the handler set through setHandler. A background thread counts each entry's
 * activeTicks down once a second, which triggers rescans and removal notices. After service
 * discovery, characteristic 00002a3a of service 0000180d becomes the write target, and the doorway
 * methods send each command through sendData in packets of at most 19 bytes.
 */
package www.glinkwin.com.glink.SYWBle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import www.glinkwin.com.glink.BleDoor.SmartDoorCtrl;

public class SYWBle implements Runnable {
	
	final String TAG = "SYWBLE";
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    private static final String Service_HeartRate_UUID = "0000180d";
    private static final String Characteristic_HeartRateControlPoint_UUID = "00002a39";

	/**
	 * True while startLeScan is active. Only __scanEnable changes it; the aging thread and
	 * MSG_RESCAN read it.
	 */
	private boolean scanenable;
	private boolean process;
	/**
	 * Replaced on every getInstance call, but the adapter and mBLE keep the context passed to the
	 * first constructor.
	 */
	private static Context mCtx;
	private static SYWBle singleton = null;
	public ArrayList<BluetoothDeviceArray> mLeDevices;
	public BluetoothAdapter mBluetoothAdapter;

	public BluetoothManager mBluetoothManager;
	public BluetoothLeScanner bluetoothLeScanner;
	/**
	 * Static flag read by the aging thread, which stops at its next one-second check once close
	 * sets it.
	 */
	public static boolean isExit = false;

	/**
	 * Number of one-second aging ticks an entry lives after its last advertisement; see the
	 * constructor's thread for what happens at 4 and 0.
	 */
	private final static int BLE_ACTIVES = 9;
	
	/**
	 * Queue of connections reported by service discovery, drained in arrival order by
	 * ON_MSG_DISCOVER_SERVICE; every access is under synchronized on this object.
	 */
	private ArrayList<BluetoothGatt> arrayListGatt;
	/**
	 * Every device accepted by addDevice. Membership decides whether a scan hit is new
	 * (MSG_SCAN_RESULT_NEW) or a refresh (MSG_SCAN_RESULT), and removeDevice takes entries out so
	 * the device counts as new again.
	 */
	private ArrayList<BluetoothDevice> arrayListDevice;
	/**
	 * Entry picked by connect(); its characteristic is the target of every sendData.
	 * ON_MSG_DISCONNECT and __disconnect set it back to null.
	 */
	public BluetoothDeviceArray connectBluetoothDevice;
	private Handler mHandler;


	private BluetoothLeClass mBLE;
	/**
	 * Created in the constructor only when an adapter exists and mBLE.initialize() succeeds. Every
	 * internal request goes through it, so list and scan changes run one at a time on its thread.
	 */
	private Handler myHandle;
	
	/**
	 * Receiver of the outward BLE_MSG_* events; each send first checks it for null.
	 */
	private Handler mMsgHandler;
	public void setHandler(Handler handler) {
		this.mMsgHandler = handler;
	}
    /**
     * Requests posted to myHandle by the public methods and handled in messageProcess.
     */
    public static final int MSG_SCAN_ENABLE = 0;
    public static final int MSG_SCAN_DISABLE = 1;
    public static final int MSG_CONNECT = 2;
    public static final int MSG_DISCONNECT = 3;

	/**
	 * Codes sent outward to mMsgHandler; the name-carrying ones put the device name as bytes under
	 * "BLE_NAME".
	 */
	public static final int BLE_MSG_DEVICE_DELETE = 0x5f;
	public static final int BLE_MSG_FIND_DEVICE = 0x60;
	public static final int BLE_MSG_FIND_CTRLPOINT = 0x61;
	public static final int BLE_MSG_FIND_READPOINT = 0x62;

	public static final int BLE_MSG_CONNECTED = 0x66;
	public static final int BLE_MSG_DISCONNECT = 0x67;
	public static final int BLE_MSG_FIND_SERVICE = 0x68;
	public static final int BLE_MSG_DATA_RECVED = 0x69;
	public static final int BLE_MSG_SETPWDOK = 0x6a;
	public static final int BLE_MSG_GETPWDOK = 0x6b;
	public static final int BLE_MSG_SMARTDOOR_DATA = 0x6c;
	
	public static final int BLE_MSG_PWDERR = 0x6d;
	public static final int BLE_MSG_NEED_SETPWD = 0x88;
	public static final int BLE_MSG_RELOAD = 0x70;

	/**
	 * Internal codes that addDevice and the aging thread post to myHandle.
	 */
	public static final int MSG_SCAN_RESULT = 4;
	public static final int MSG_SCAN_RESULT_NEW = 5;
    public static final int MSG_RESCAN = 6;
    
    
    public static final int ON_MSG_CONNECT = 25;
    public static final int ON_MSG_DISCONNECT = 26;
    public static final int ON_MSG_DISCOVER_SERVICE = 27;

    /**
     * Turns the adapter on, sets up mBLE with its four listeners, and creates myHandle before
     * starting the aging thread, so that thread and any connect find the handler ready.
     */
    public SYWBle(Context ctx) {
		super();
		isExit = false;
		mCtx = ctx;
		arrayListGatt = new ArrayList<BluetoothGatt>();
		arrayListDevice = new ArrayList<BluetoothDevice>();
		mHandler = new Handler();
		mLeDevices = new ArrayList<BluetoothDeviceArray>();
		mBluetoothManager = (BluetoothManager) mCtx.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
        // With no adapter, none of mBLE, myHandle or the aging thread are set up.
        if (mBluetoothAdapter != null) {
        	mBluetoothAdapter.enable();
        	mBLE = new BluetoothLeClass(mCtx);
        	if (mBLE.initialize()) {
            	mBluetoothAdapter.cancelDiscovery();
            	mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
                mBLE.setOnDataAvailableListener(mOnDataAvailable);
        		mBLE.setOnDisconnectListener(mOnServiceDisconnect);
        		mBLE.setOnConnectListener(mOnServiceConnect);
 
            	myHandle = new Handler(){
            		@Override
            		public void handleMessage(Message msg) {
            			messageProcess(msg);
            			super.handleMessage(msg);
            		}
            	};
            	// Ages scanned devices once a second: rescans halfway, reports removal when expired
            	new Thread(){
            		public void run() {
            			while (!isExit) {
            				try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
            				// Ages entries only while scanning, so entries keep their tick count
            				// while the scan is off.
            				if (scanenable) {
	            				for(int i=0; i < mLeDevices.size(); i++) {
	            					BluetoothDeviceArray devArr = mLeDevices.get(i);
	            					if (devArr.activeTicks > 0) {
	            						devArr.activeTicks--;
		            					// A hit sets the count to 9, so after 5 silent seconds it
		            					// reaches 4 and a rescan is queued, and after 9 it reaches
		            					// 0 and a delete notice is sent. The entry itself stays in
		            					// mLeDevices until removeDevice is called.
		            					if (devArr.activeTicks == 4) {
		            	                    myHandle.sendEmptyMessage(MSG_RESCAN);		            						
		            					}
		            					else
	            						if (devArr.activeTicks == 0 && mMsgHandler != null) {
	            							// The array is sized by the name's character count and
	            							// filled from its default-charset bytes; these match
	            							// for ASCII names.
	            							byte[] data = new byte[devArr.device.getName().length()];
	            							System.arraycopy(devArr.device.getName().getBytes(), 0, data, 0, data.length);
	            							Message msg = Message.obtain();
	            							Bundle b = new Bundle();
	            							b.putByteArray("BLE_NAME", data);
	            							msg.setData(b);
	            							msg.what = BLE_MSG_DEVICE_DELETE;
	            		                    mMsgHandler.sendMessage(msg);
	            						}
	            					}
	            				}
            				}
            			}
            		}
            	}.start();
            	
            }
        }
	}

	/**
	 * The first call builds the object. Later calls return the same instance and only swap mCtx.
	 */
	public static SYWBle getInstance(Context ctx) {
		synchronized (ctx) {
			if (singleton == null) {
				singleton = new SYWBle(ctx);
			}
			mCtx = ctx;
			return singleton;
		}
	}
	
	private BluetoothLeClass.OnConnectListener mOnServiceConnect = new BluetoothLeClass.OnConnectListener() {

		@Override
		public void onConnect(BluetoothGatt gatt) {
			if (mMsgHandler != null){
				mMsgHandler.sendEmptyMessage(BLE_MSG_CONNECTED);
			}
		}
	};

	/**
	 * Posts ON_MSG_DISCONNECT so the cleanup runs on myHandle's thread, then notifies the outer
	 * handler.
	 */
	private BluetoothLeClass.OnDisconnectListener mOnServiceDisconnect = new BluetoothLeClass.OnDisconnectListener() {

		@Override
		public void onDisconnect(BluetoothGatt gatt) {
			myHandle.sendEmptyMessage(ON_MSG_DISCONNECT);
			if (mMsgHandler != null){
				mMsgHandler.sendEmptyMessage(BLE_MSG_DISCONNECT);
			}
		}
	};

    /**
     * Runs on myHandle's thread and handles every internal request and callback relay, so list and
     * scan state change one message at a time.
     */
    private void messageProcess(Message msg) {
    	Bundle b = msg.getData();
    	switch (msg.what) {
    	case MSG_SCAN_ENABLE:
    		__scanEnable(true);
    		break;
    	case MSG_SCAN_DISABLE:
    		__scanEnable(false);
    		break;
    	// The address comes from connect(), which has already stored the chosen entry in
    	// connectBluetoothDevice.
    	case MSG_CONNECT:
    		if (b != null) {
    			String address = b.getString("BLE_ADDRESS");
    			if (address != null) {
    				mBLE.connect(address);
    			}
    		}
    		break;
    	case MSG_DISCONNECT:
    		__disconnect();
    		break;

    	case ON_MSG_DISCONNECT:
			connectBluetoothDevice = null;
			mBLE.close();
    		break;
    	// For each queued connection, sends BLE_MSG_FIND_SERVICE, waits 200 ms on myHandle's
    	// thread, then inspects services. Without an outer handler, the entries are dropped
    	// without inspection.
    	case ON_MSG_DISCOVER_SERVICE:
    		while(arrayListGatt.size() > 0) {
    			if (mMsgHandler != null) {
        			mMsgHandler.sendEmptyMessage(BLE_MSG_FIND_SERVICE);
    			}
    			try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			if (mMsgHandler != null){
        			synchronized (this) {
        				if (arrayListGatt.size() > 0) {
				    		// Services come from mBLE's current connection; the queued connection
				    		// is used only to find the matching entry in setWritePoint.
				    		displayGattServices(mBLE.getSupportedGattServices(), arrayListGatt.get(0));
				    		arrayListGatt.remove(0);
        				}
        			}
    			}else {
	    			synchronized (this) {
	    				arrayListGatt.remove(0);
	    			}
    			}
    		}
    		break;
    	// Refreshes a known device by exact name. If its count had already run down to 0, a new
    	// BLE_MSG_FIND_DEVICE is sent, and in every case the count goes back to 9. For example,
    	// after 9 silent seconds the delete notice is sent, and the next hit reports the device as
    	// found again.
    	case MSG_SCAN_RESULT:
    		if (b != null) {
    			String name = b.getString("BLE_NAME");
    			if (name != null) {
    				int i;
    				for (i=0; i < mLeDevices.size(); i++) {
    					// Entries without a device are skipped.
    					if (mLeDevices.get(i).device != null) {
	    					if (mLeDevices.get(i).device.getName().equals(name)) {
	    						if (mMsgHandler != null) {
	    							if (mLeDevices.get(i).activeTicks < 1) {
			    						byte[] data = new byte[name.length()];
			    						System.arraycopy(name.getBytes(), 0, data, 0, data.length);
			    						Message message = Message.obtain();
			    						Bundle b1 = new Bundle();
			    						b1.putByteArray("BLE_NAME", data);
			    						message.setData(b1);
			    						message.what = BLE_MSG_FIND_DEVICE;
			    						mMsgHandler.sendMessage(message);
	    							}
	    						}
	    						mLeDevices.get(i).activeTicks = BLE_ACTIVES;
	    						
				    			break;
	    					}
    					}
    				}
    				for (i=0; i < mLeDevices.size(); i++) {
    					if (mLeDevices.get(i).device.getName().substring(0, 16).equals(name.substring(0, 16))) {
    						break;
    					}
    				}
    			}
    		}
    		break;
    	// Restarts the scan by stopping and then starting it, but only if scanning is on.
    	case MSG_RESCAN:
    		if (scanenable) {
    			__scanEnable(false);
    			__scanEnable(true);
    		}
    		break;
    	// Adds a list entry for the device carried in msg.obj, with full ticks and no write
    	// characteristic yet, and reports it to the outer handler.
    	case MSG_SCAN_RESULT_NEW:
    		if (arrayListDevice.size() >= 1) {
    			// Each MSG_SCAN_RESULT_NEW carries the device that addDevice added, so a quick
    			// burst adds every device once.
    			BluetoothDevice dev = (BluetoothDevice) msg.obj;
    			BluetoothDeviceArray devArr = new BluetoothDeviceArray();
    			devArr.device = dev;
    			devArr.characteristic = null;
    			mLeDevices.add(devArr);
    			devArr.activeTicks = BLE_ACTIVES;
    			if (mMsgHandler != null) {
    				byte[] data = new byte[dev.getName().length()];
    				System.arraycopy(dev.getName().getBytes(), 0, data, 0, data.length);
    				Message message = Message.obtain();
    				Bundle b1 = new Bundle();
    				b1.putByteArray("BLE_NAME", data);
    				message.setData(b1);
    				message.what = BLE_MSG_FIND_DEVICE;
                    mMsgHandler.sendMessage(message);
    			}
    		}
    		break;
    	}
    }
    
	private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (mMsgHandler != null) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					if (resendCnt < 5) {
						resendCnt++;
					}
				} else if (status == BluetoothGatt.GATT_SUCCESS) {
					resendCnt = 0;
				}
			}
		}
		
		@Override
		public void onCharacteristicRecved(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			
			byte[] data = characteristic.getValue();
			if (mMsgHandler != null) {
				SmartDoorCtrl.bleRecvPacket(data, data.length, mMsgHandler);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		}

		
	};
	

    /**
     * Stores the characteristic on the first entry whose device is equal to the one given.
     */
    public void setWritePoint(BluetoothDevice device, BluetoothGattCharacteristic point, boolean isread) {
    	for (int i=0; i < mLeDevices.size(); i++) {
    		if (mLeDevices.get(i).device.equals(device)) {
        		mLeDevices.get(i).characteristic = point;
        		break;
    		}
    	}
    }
    
    /**
     * Removes the first entry with exactly this name, and drops its device from arrayListDevice so
     * its next advertisement counts as new.
     */
    public void removeDevice(String name) {
    	for (int i=0; i < mLeDevices.size(); i++) {
    		if (mLeDevices.get(i).device.getName().equals(name)) {
    			if (arrayListDevice.size() > 0) {
	    			if (arrayListDevice.contains(mLeDevices.get(i).device)) {
	    				arrayListDevice.remove(mLeDevices.get(i).device);
	    			}
    			}
	    		mLeDevices.remove(i);
    			break;
    		}
    	}
    }

	/**
	 * Accepts only names of 16 or 17 characters; a 15-character name is ignored. A new device is
	 * posted as MSG_SCAN_RESULT_NEW with the device as msg.obj, and a known one as MSG_SCAN_RESULT
	 * with its name in the bundle.
	 */
	public void addDevice(final BluetoothDevice device) {  
		if (device != null) {
			String name = device.getName();
			if (name != null) {
				int lens = name.length();
				if (lens == 16 || lens == 17) {
					if (!arrayListDevice.contains(device)) {
						arrayListDevice.add(device);
						myHandle.obtainMessage(MSG_SCAN_RESULT_NEW, device).sendToTarget();
					}else {
						Message msg = Message.obtain();
						Bundle b = new Bundle();
						b.putString("BLE_NAME", name);
						msg.setData(b);
						msg.what = MSG_SCAN_RESULT;
						myHandle.sendMessage(msg);
					}
				}
			}
		}
    }
    
	/**
	 * Only queues the request; the scan actually starts or stops when myHandle handles the
	 * message.
	 */
	public void scanEnable(boolean enable) {
		if (enable) {
			myHandle.sendEmptyMessage(MSG_SCAN_ENABLE);
		} else {
			myHandle.sendEmptyMessage(MSG_SCAN_DISABLE);
		}
	}

	/**
	 * One-slot handoff from the scan callback to the worker thread. While the slot is full, newer
	 * hits are not stored.
	 */
	private BluetoothDevice scancurrdev;
	private boolean callback_run;
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (scancurrdev == null) {
				scancurrdev = device;
			}
			// A single worker thread hands scanned devices over to addDevice
			if (!callback_run) {
				// Set before the thread starts, so later callbacks do not start another worker.
				callback_run = true;
				new Thread() {
					
					@Override
					public void run() {
						while (true) {
							if (scancurrdev == null) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}else{
								// Devices without a name are dropped here and never reach
								// addDevice.
								if (scancurrdev.getName() != null) {
									addDevice(scancurrdev);
								}
								scancurrdev = null;
							}
						}
					}
				}.start();
			}
		}
	};

	private void __scanEnable(final boolean enable) {
		// Runs on myHandle's thread, so each call takes effect in the order myHandle handles its
		// messages; a rescan's disable comes before its enable.
		if (enable) {
			// Both branches check the flag first, so repeated enables or disables have no further
			// effect.
			if (!scanenable) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
				scanenable = true;
			}
		} else {
			if (scanenable) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				scanenable = false;
			}
		}
    }
	
	/**
	 * disconnect() only queues MSG_DISCONNECT, so mBLE.close() here runs before that message is
	 * handled.
	 */
	private boolean close() {
    	isExit = true;
    	disconnect();

    	mBLE.close();
    	return true;
    }
	
    /**
     * Does nothing unless connect() has picked a device.
     */
    public boolean __disconnect() {
    	if (connectBluetoothDevice != null) {
    		mBLE.disconnect();
    		connectBluetoothDevice = null;
    	}
		return true;
    }
    
    public boolean disconnect() {
		myHandle.sendEmptyMessage(MSG_DISCONNECT);
    	return true;
    }
    
    /**
     * Returns the address of the first entry whose name matches exactly, or null when there is
     * none or the name is null.
     */
    public String getAddress(String name) {
    	if (name == null)
    		return null;
    	
    	String address = null;

    	if (mLeDevices != null) {
			for(int i=0; i < mLeDevices.size(); i++) {
				if (mLeDevices.get(i).device.getName() != null) {
		        	if (mLeDevices.get(i).device.getName().equals(name)) {
						return mLeDevices.get(i).device.getAddress();
		        	}
				}
			}
		}
    	return address;
    }
    
    /**
     * Matches on the first 16 characters, so "ABCDEFGHIJKLMNOP1" finds a listed
     * "ABCDEFGHIJKLMNOP". Returning true means only that the request was queued, and the selection
     * is set before the connection exists.
     */
    public boolean connect(String name) {
    	if (name == null) {
    		return false;
    	}

		if (mLeDevices == null) {
			return false;
		}
		
		if (name.length() < 16) {
			return false;
		}
		// Devices are matched by the first 16 characters of their name
		String s = name.substring(0, 16);
		for(int i=0; i < mLeDevices.size(); i++)
		{
			if (mLeDevices.get(i).device.getName() != null)
			{
	        	// Listed names are 16 or 17 characters long because of addDevice's filter, so this
	        	// substring stays in range.
	        	String subname = mLeDevices.get(i).device.getName().substring(0, 16);
	        	if (subname.equals(s))
				{
					connectBluetoothDevice = mLeDevices.get(i);
	        		Message msg = Message.obtain();
	        		Bundle b = new Bundle();
	        		b.putString("BLE_ADDRESS", mLeDevices.get(i).device.getAddress());
	        		msg.setData(b);
	        		msg.what = MSG_CONNECT;
	        		myHandle.sendMessage(msg);
            		return true;
				}
			}
		}
		
    	return false;
    }

	@Override
	public void run() {
	}
	
	/**
	 * One scanned device. characteristic is filled by setWritePoint after discovery, and
	 * activeTicks is the remaining aging count.
	 */
	public class BluetoothDeviceArray {
		
		public BluetoothDevice device;
		public BluetoothGattCharacteristic characteristic;
		public int activeTicks;
	}

    /**
     * Matches services and characteristics by the first 8 characters of their lower-case UUID
     * string. It turns on notifications for each notify-capable characteristic of service
     * 0000180d, makes 00002a3a the write-without-response target, and reports
     * BLE_MSG_FIND_CTRLPOINT 100 ms later.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices, BluetoothGatt gatt) {
        for (BluetoothGattService gattService : gattServices) {
        	String uuid = gattService.getUuid().toString().substring(0, 8);
        	if (uuid.equals(Service_HeartRate_UUID)) {
		        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					int property = gattCharacteristic.getProperties();
					
					if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						mBLE.setCharacteristicNotification(gattCharacteristic, true);
					}
					uuid = gattCharacteristic.getUuid().toString().substring(0, 8);
					if (uuid.equals("00002a3a")) {
						gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            			setWritePoint(gatt.getDevice(), gattCharacteristic, false);
    		    		if (mMsgHandler != null) {
    				    	mMsgHandler.postDelayed(new Runnable() {
        			    		@Override
        			    		public void run () {
        			    			if (mMsgHandler != null)
        			    				mMsgHandler.sendEmptyMessage(BLE_MSG_FIND_CTRLPOINT);
        			    		}
        			    	}, 100);
    		    		}
					}
				}
			}
        }
    }

    /**
     * Turns notification on or off locally, then writes the descriptor whose UUID equals the
     * characteristic's own UUID. It returns false if either argument is null, the local call fails
     * or no such descriptor exists; otherwise it returns the result of writeDescriptor.
     */
    private boolean enableNotification(final boolean enable, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    	
    	if (gatt != null && characteristic != null) {
    		if (gatt.setCharacteristicNotification(characteristic, enable) == true) {
        		BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(characteristic.getUuid());
        	    if (clientConfig != null) {
        	    	if (enable) {
        	    		clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        	    	}
        	    	else {
        	    		clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        	    	}
        	    	return gatt.writeDescriptor(clientConfig);
        	    } else {
        	    	return false;
        	    }
        	}
    	} 
    	return false;
    }
    
	/**
	 * Queues the connection under the same lock that the drain uses, then wakes myHandle to
	 * process it.
	 */
	private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {

		@Override
		public void onServiceDiscover(final BluetoothGatt gatt) {
			if (gatt != null) {
				synchronized (SYWBle.this) {
					arrayListGatt.add(gatt);
				}
				myHandle.sendEmptyMessage(ON_MSG_DISCOVER_SERVICE);
			}
		}
		
	};
	
	/**
	 * Count of rejected write callbacks, capped at 5; each sendData and each successful write
	 * reset it.
	 */
	private int resendCnt = 0;
	
	private int resendData(byte[] buffer) {
    	return sendData(buffer);
    }
    
    /**
     * Holds this object's lock, so packets from different callers do not interleave. It returns 0
     * once a write has been attempted, even if it failed, and -1 when no device or characteristic
     * is chosen. The 40 ms pause spaces consecutive packets.
     */
    private int sendData(byte[] buffer) {
    	synchronized (this) {
    		resendCnt = 0;
			if (connectBluetoothDevice != null) {
				if (connectBluetoothDevice.characteristic != null) {
					connectBluetoothDevice.characteristic.setValue(buffer);
					boolean ret = false;
					// One retry after a short pause if the first write is rejected
					if ((ret = mBLE.writeCharacteristic(connectBluetoothDevice.characteristic)) == false) 
					{
						try {
							Thread.sleep(150);
							// Checked again because myHandle's thread can clear the selection
							// during the 150 ms sleep; that path does not take this lock.
							if (connectBluetoothDevice != null) {
								ret = mBLE.writeCharacteristic(connectBluetoothDevice.characteristic);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return 0;
				}
			}
    	}
		return -1;
    }
    
	/**
	 * Layout is pwd with no length byte, then ssid, wifipwd and bssid, each after a one-byte
	 * length (only the low 8 bits are kept). For example, lengths 6, 4, 8 and 6 give 6+1+4+1+8+1+6
	 * = 27 bytes.
	 */
	public void doorwayCommandSetPwdSSIDPWD(byte[] pwd, byte[] ssid, byte[] wifipwd, byte[] bssid) {
		
		int lens = 0;
		
		int i;
		
		byte[] commandBuffer = new byte[192];
		
		byte[] strbuf = new byte[pwd.length + ssid.length + wifipwd.length + bssid.length + 3];
		int idx = 0;
		System.arraycopy(pwd, 0, strbuf, idx, pwd.length);idx += pwd.length;
		strbuf[idx] = (byte) ssid.length; idx ++;
		System.arraycopy(ssid, 0, strbuf, idx, ssid.length);idx += ssid.length;
		strbuf[idx] = (byte) wifipwd.length; idx ++;
		System.arraycopy(wifipwd, 0, strbuf, idx, wifipwd.length);idx += wifipwd.length;
		strbuf[idx] = (byte) bssid.length; idx ++;
		System.arraycopy(bssid, 0, strbuf, idx, bssid.length);
		
		// The returned length counts bytes written into the 192-byte buffer and drives the packet
		// loop.
		lens = SmartDoorCtrl.bleMakeSetPwdCommandEx(commandBuffer, strbuf);
		
		i = 0;

		// The command is sent in packets of at most 19 bytes
		while (lens > 0) {
			// Each pass takes the next slice starting at offset i. For example, a length of 45
			// gives packets of 19, 19 and 7 bytes at offsets 0, 19 and 38.
			int cplens = lens;
			if (lens > 19) {
				cplens = 19;
			}
			lens -= cplens;
			byte[] pkbuf = new byte[cplens];
			System.arraycopy(commandBuffer, i, pkbuf, 0, cplens);
			// Only the packet at offset 0 is marked as first.
			byte[] sendBuffer = SmartDoorCtrl.bleMakePacket(i == 0, pkbuf, cplens);
			sendData(sendBuffer);
			i += 19;
		}
	}
	
	/**
	 * Same as the four-argument version but without bssid, so the buffer needs two length bytes
	 * instead of three.
	 */
	public void doorwayCommandSetPwdSSIDPWD(byte[] pwd, byte[] ssid, byte[] wifipwd) {
		
		int lens = 0;
		
		int i;
		
		byte[] commandBuffer = new byte[192];
		
		byte[] strbuf = new byte[pwd.length + ssid.length + wifipwd.length + 2];
		int idx = 0;
		System.arraycopy(pwd, 0, strbuf, idx, pwd.length);idx += pwd.length;
		strbuf[idx] = (byte) ssid.length; idx ++;
		System.arraycopy(ssid, 0, strbuf, idx, ssid.length);idx += ssid.length;
		strbuf[idx] = (byte) wifipwd.length; idx ++;
		System.arraycopy(wifipwd, 0, strbuf, idx, wifipwd.length);idx += wifipwd.length;
		
		lens = SmartDoorCtrl.bleMakeSetPwdCommandEx(commandBuffer, strbuf);
		
		i = 0;

		while (lens > 0) {
			int cplens = lens;
			if (lens > 19) {
				cplens = 19;
			}
			lens -= cplens;
			byte[] pkbuf = new byte[cplens];
			System.arraycopy(commandBuffer, i, pkbuf, 0, cplens);
			byte[] sendBuffer = SmartDoorCtrl.bleMakePacket(i == 0, pkbuf, cplens);
			sendData(sendBuffer);
			i += 19;
		}
	}
	
	/**
	 * Builds the password command into a 64-byte buffer and sends it in 19-byte packets.
	 */
	public void doorwayCommandSetPwd(byte[] pwd) {
		
		int lens = 0;
		
		int i;
		
		byte[] commandBuffer = new byte[64];
			
		
		lens = SmartDoorCtrl.bleMakeSetPwdCommand(commandBuffer, pwd);
		
		i = 0;
		
		while (lens > 0) {
			int cplens = lens;
			if (lens > 19) {
				cplens = 19;
			}
			lens -= cplens;
			byte[] pkbuf = new byte[cplens];
			System.arraycopy(commandBuffer, i, pkbuf, 0, cplens);
			byte[] sendBuffer = SmartDoorCtrl.bleMakePacket(i == 0, pkbuf, cplens);
			sendData(sendBuffer);
			i += 19;
		}
	}
	
    /**
     * The status request comes back as its own array and is copied into the buffer before being
     * split into packets.
     */
    public void doorwayCommandGetStatus() {
		
		int lens = 0;
		
		int i;
		
		byte[] commandBuffer = new byte[64];
		byte[] cmdbuf = SmartDoorCtrl.bleMakeReadDoorStatus();
		
		lens = cmdbuf.length;
		// A status command longer than 64 bytes would overflow commandBuffer here.
		System.arraycopy(cmdbuf, 0, commandBuffer, 0, lens);
		i = 0;
		
		while (lens > 0) {
			int cplens = lens;
			if (lens > 19) {
				cplens = 19;
			}
			lens -= cplens;
			byte[] pkbuf = new byte[cplens];
			System.arraycopy(commandBuffer, i, pkbuf, 0, cplens);
			byte[] sendBuffer = SmartDoorCtrl.bleMakePacket(i == 0, pkbuf, cplens);
        	sendData(sendBuffer);
			i += 19;
		}
	}
    
    /**
     * Builds the key request and sends it in 19-byte packets like the other commands.
     */
    public void doorwayGetkeyCommand() {
		
		int lens = 0;
		
		int i;
		
		byte[] commandBuffer = new byte[64];
		
		
		lens = SmartDoorCtrl.bleMakeCommandRequestKey(commandBuffer);
		
		i = 0;
		
		while (lens > 0) {
			int cplens = lens;
			if (lens > 19) {
				cplens = 19;
			}
			lens -= cplens;
			byte[] pkbuf = new byte[cplens];
			System.arraycopy(commandBuffer, i, pkbuf, 0, cplens);
			byte[] sendBuffer = SmartDoorCtrl.bleMakePacket(i == 0, pkbuf, cplens);
			sendData(sendBuffer);
			i += 19;
		}

	}

    /**
     * Wraps the single command byte with bleMakeSecureCommand and sends the result in 19-byte
     * packets; sendData's return value is ignored.
     */
    public void doorwayCommand(final byte cmd) {
		
		int lens = 0;
		int i;
		
		byte[] commandBuffer = new byte[64];
			
		
		lens = SmartDoorCtrl.bleMakeSecureCommand(commandBuffer, cmd);
		i = 0;
		
		while (lens > 0) {
			int cplens = lens;
			if (lens > 19) {
				cplens = 19;
			}
			lens -= cplens;
			byte[] pkbuf = new byte[cplens];
			System.arraycopy(commandBuffer, i, pkbuf, 0, cplens);
			byte[] sendBuffer = SmartDoorCtrl.bleMakePacket(i == 0, pkbuf, cplens);
			sendData(sendBuffer);
			i += 19;
		}
    }
}
