package com.mediatek.wearable;

import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

class GattLinkerScanCallback implements LeScanCallback
{

	final GattLinker gattLinker;

	GattLinkerScanCallback(GattLinker gattlinker)
	{
		super();
		gattLinker = gattlinker;
	}

	public void onLeScan(BluetoothDevice bluetoothdevice, int i, byte abyte0[])
	{
		// Null scan results are ignored.
		if (bluetoothdevice != null)
		{
			Log.d("[wearable]GATTLinker", (new StringBuilder("onLeScan ")).append(
					bluetoothdevice.getName()).append(" addr: ").append(
					bluetoothdevice.getAddress()).append(" type = ").append(
					bluetoothdevice.getType()).toString());
			// 1 is BluetoothDevice.DEVICE_TYPE_CLASSIC
			if (bluetoothdevice.getType() != 1)
			{
				// Classic-only devices are dropped; LE, dual-mode and unknown-type devices reach
				// the listener.
				gattLinker.scanListener.onDeviceScan(bluetoothdevice);
			}
		}
	}
}
