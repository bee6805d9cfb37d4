/*
 * Wraps one BluetoothGatt at a time. initialize finds the adapter, and connect closes any earlier
 * GATT and opens a new one with a single shared callback. The callback forwards events to
 * whichever listeners are set when each event arrives. A connected state starts service discovery
 * automatically, and onServiceDiscover fires only when discovery succeeds, so services,
 * notifications and writes belong after that event. Before initialize or after close, calls return
 * false, an empty list or nothing, because adapter or gatt is null. disconnect leaves gatt set,
 * while close releases it and clears the field.
 */
package www.glinkwin.com.glink.SYWBle;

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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One GATT connection to a BLE device, with listeners for connect, disconnect, discovered
 * services and characteristic reads, writes and notifications. The listeners are called on the
 * Bluetooth binder thread.
 */
public class BluetoothLeClass {
    public interface OnConnectListener {
        void onConnect(BluetoothGatt gatt);
    }

    public interface OnDisconnectListener {
        void onDisconnect(BluetoothGatt gatt);
    }

    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicRecved(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    }

    /** The descriptor that switches a characteristic's notifications on. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private OnConnectListener onConnect;
    private OnDisconnectListener onDisconnect;
    private OnServiceDiscoverListener onServiceDiscover;
    /**
     * Listeners are read when each event arrives, so a listener set after an event has fired never
     * sees that event.
     */
    private OnDataAvailableListener onDataAvailable;

    public BluetoothLeClass(Context context) {
        this.context = context;
    }

    public void setOnConnectListener(OnConnectListener l) {
        onConnect = l;
    }

    public void setOnDisconnectListener(OnDisconnectListener l) {
        onDisconnect = l;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        onServiceDiscover = l;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        onDataAvailable = l;
    }

    /** False when the phone has no Bluetooth. */
    public boolean initialize() {
        // getSystemService can return null, so both it and getAdapter are checked before
        // initialize reports success.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    /**
     * The same callback object serves every connection that connect opens.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The status is not checked, so any change to STATE_CONNECTED counts as a connection.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (onConnect != null)
                    onConnect.onConnect(g);
                // Discovery starts only after the connect listener has returned.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && onDisconnect != null) {
                onDisconnect.onDisconnect(g);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && onServiceDiscover != null)
                onServiceDiscover.onServiceDiscover(g);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (onDataAvailable != null)
                onDataAvailable.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (onDataAvailable != null)
                onDataAvailable.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (onDataAvailable != null)
                onDataAvailable.onCharacteristicRecved(g, c, BluetoothGatt.GATT_SUCCESS);
        }
    };

    public boolean connect(String address) {
        if (adapter == null || address == null)
            return false;
        // Closing first means only one GATT is open at a time and the old one is released before
        // the field is replaced.
        close();
        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // Bluetooth address.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect is false, so this makes a direct connection attempt instead of waiting in
        // the background.
        gatt = device.connectGatt(context, false, callback);
        return gatt != null;
    }

    public void disconnect() {
        if (gatt != null)
            gatt.disconnect();
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /** The connected device's services; empty before they are discovered. */
    public List<BluetoothGattService> getSupportedGattServices() {
        // A new empty list stands in when there is no connection.
        return gatt == null ? new ArrayList<BluetoothGattService>() : gatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (gatt == null)
            return;
        // This only enables notifications locally. The device starts sending after the descriptor
        // write below, and only when the characteristic has that descriptor.
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor d = characteristic.getDescriptor(CLIENT_CONFIG);
        if (d != null) {
            d.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // writeDescriptor runs asynchronously. A GATT write issued before it completes may be
            // refused, so an immediate writeCharacteristic can return false.
            gatt.writeDescriptor(d);
        }
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Returns false when there is no gatt or when the stack refuses the write. The value must
        // already be set on the characteristic.
        return gatt != null && gatt.writeCharacteristic(characteristic);
    }
}
