/*
 * Receives Bluetooth LE scan results and forwards each non-null device to the owning GattLinker's
 * scanListener, logging every hit.
 */
package com.mediatek.wearable;

import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

class GattLinkerScanCallback implements LeScanCallback
{

	final GattLinker gattLinker;

	GattLinkerScanCallback(GattLinker gattLinker)
	{
		super();
		this.gattLinker = gattLinker;
	}

	public void onLeScan(BluetoothDevice device, int rssi, byte scanRecord[])
	{
		if (device != null)
		{
			Log.d("[wearable]GATTLinker", "onLeScan " + device.getName() + " addr: "
					+ device.getAddress() + " type = " + device.getType());
			// Only classic-only devices are filtered; dual-mode, LE and unknown types are all
			// forwarded.
			if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC)
			{
				gattLinker.scanListener.onDeviceScan(device);
			}
		}
	}
}
