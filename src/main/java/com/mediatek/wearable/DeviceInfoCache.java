/*
 * Stores DeviceInfo rows by address: each call opens the database through DeviceDbHelper with
 * WearableManager's context and closes it before returning, and every method locks on the class,
 * so saves and reads never overlap.
 */
package com.mediatek.wearable;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps each watch's device info in the device table of device.db, one row for each address.
 */
class DeviceInfoCache {

    private static SQLiteDatabase database() {
        return new DeviceDbHelper(WearableManager.getInstance().context).getWritableDatabase();
    }

    static synchronized void save(DeviceInfo info) {
        SQLiteDatabase db = database();
        ContentValues row = new ContentValues();
        row.put("address", info.getAddress());
        for (int i = 0; i < DeviceInfo.COLUMNS.length; i++) {
            row.put(DeviceInfo.COLUMNS[i], info.values[i]);
        }
        // Delete then insert keeps at most one row for each address.
        db.delete("device", "address = ?", new String[] {info.getAddress()});
        db.insert("device", null, row);
        db.close();
    }

    static synchronized boolean isCached(String address) {
        // Runs a full query; a null result means no row for the address.
        return getDeviceInfo(address) != null;
    }

    static synchronized DeviceInfo getDeviceInfo(String address) {
        SQLiteDatabase db = database();
        // Selecting COLUMNS in their order makes cursor index i line up with values[i]; only the
        // first matching row is read.
        Cursor cursor = db.query("device", DeviceInfo.COLUMNS, "address = ?", new String[] {address},
                null, null, null);
        DeviceInfo info = null;
        if (cursor.moveToFirst()) {
            info = new DeviceInfo();
            info.setAddress(address);
            for (int i = 0; i < DeviceInfo.COLUMNS.length; i++) {
                info.values[i] = cursor.getString(i);
            }
        }
        cursor.close();
        db.close();
        return info;
    }
}
