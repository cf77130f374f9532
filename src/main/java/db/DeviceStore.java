/*
 * Stores SMS devices in SQLite, keyed by IMEI, and maps rows to and from DeviceInfo. Every method
 * closes the helper when it is done, so the database is reopened on each call. Only name, imei,
 * mobile and devicetype are stored.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import model.DeviceInfo;

/**
 * The SMS devices kept on the phone (SQLite), one row per IMEI. SMSDeviceList shows them and
 * SMSDeviceAdd adds and edits them. Each call opens the database and closes it again.
 */
public class DeviceStore extends SQLiteOpenHelper {

    public DeviceStore(Context context) {
        super(context, "smsdevice.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IMEI is the primary key, so a device can be stored only once.
        db.execSQL("CREATE TABLE device (imei TEXT PRIMARY KEY, name TEXT, mobile TEXT, devicetype INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean containsImei(String imei) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT imei FROM device WHERE imei = ?", new String[]{imei});
        try {
            // True when at least one row has that IMEI.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
            // Closing here means the next call opens the database again.
            close();
        }
    }

    public void addDevices(List<DeviceInfo> devices) {
        SQLiteDatabase db = getWritableDatabase();
        for (DeviceInfo device : devices) {
            // A plain insert on a duplicate IMEI fails for that row without throwing. The loop
            // goes on and the existing row stays.
            db.insert("device", null, toValues(device));
        }
        close();
    }

    public void updateDevice(DeviceInfo device) {
        // The row is found by device.imei, so the IMEI itself cannot be changed here: a new value
        // matches no row and nothing is updated.
        getWritableDatabase().update("device", toValues(device), "imei = ?", new String[]{device.imei});
        close();
    }

    /** All devices, in the order they were added. */
    public List<DeviceInfo> getDevices() {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        // rowid order is the order in which rows were inserted.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name, imei, mobile, devicetype FROM device ORDER BY rowid", null);
        try {
            while (cursor.moveToNext()) {
                // deviceId, model and sendtype keep their defaults of 0 or null.
                devices.add(new DeviceInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
            }
        } finally {
            cursor.close();
            close();
        }
        return devices;
    }

    private ContentValues toValues(DeviceInfo device) {
        ContentValues values = new ContentValues();
        values.put("imei", device.imei);
        values.put("name", device.name);
        values.put("mobile", device.mobile);
        // sendtype and deviceId are not stored.
        values.put("devicetype", device.devicetype);
        return values;
    }
}
