/*
 * Logs each sent command in SQLite with its IMEI and local time. Records are read back per IMEI,
 * newest first. Each call closes the helper when done.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import model.SmsRecord;

/**
 * The SMS commands sent to each device (SQLite), kept per IMEI. SMSDevice adds one per sent
 * command; SMSDeviceRecords lists them.
 */
public class SmsRecordStore extends SQLiteOpenHelper {

    public SmsRecordStore(Context context) {
        super(context, "smsrecord.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow, so ordering by id gives the order in which records were
        // added.
        db.execSQL("CREATE TABLE record (id INTEGER PRIMARY KEY AUTOINCREMENT, imei TEXT, command TEXT, time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Records a command sent to the device now. */
    public void addRecord(String imei, String command) {
        ContentValues values = new ContentValues();
        values.put("imei", imei);
        values.put("command", command);
        // Locale.US keeps the digits ASCII whatever the phone's language is. The time is in the
        // phone's time zone.
        values.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        getWritableDatabase().insert("record", null, values);
        close();
    }

    /** The device's records, newest first. */
    public List<SmsRecord> getRecords(String imei) {
        List<SmsRecord> records = new ArrayList<SmsRecord>();
        // An IMEI with no records gives an empty list.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT command, time FROM record WHERE imei = ? ORDER BY id DESC", new String[]{imei});
        try {
            while (cursor.moveToNext()) {
                SmsRecord record = new SmsRecord();
                record.command = cursor.getString(0);
                record.time = cursor.getString(1);
                records.add(record);
            }
        } finally {
            cursor.close();
            close();
        }
        return records;
    }
}
