/*
 * Holds a BluetoothGatt reference inside a class marked Serializable.
 */
package www.glinkwin.com.glink.SYWBle;

import android.bluetooth.BluetoothGatt;

import java.io.Serializable;

class SYWBluetoothGatt implements Serializable {
	public BluetoothGatt gatt;
}
