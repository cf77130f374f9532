/*
 * Stores remembered logins in SQLite, keyed by account name. getAccounts returns them in rowid
 * order. saveAccount replaces any row with the same account, so the helper keeps the list ordered
 * by last save.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import model.SavedAccount;

/**
 * The accounts Login remembers (SQLite), one row per account. Saving an account again replaces its
 * row and moves it to the end, so the list runs from the oldest saved to the newest.
 */
public class AccountStore extends SQLiteOpenHelper {

    public AccountStore(Context context) {
        // The schema is version 1 and onUpgrade is empty, so a higher version number would not
        // change the table.
        super(context, "account.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The account name is the primary key, so there is at most one row per account.
        db.execSQL("CREATE TABLE account (account TEXT PRIMARY KEY, server TEXT, password TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** All saved accounts (SavedAccount), oldest first. */
    public List getAccounts() {
        List<SavedAccount> accounts = new ArrayList<SavedAccount>();
        // The row that REPLACE inserts takes a new, higher rowid. Example: saving A, then B, then
        // A again lists B, A.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT server, account, password, type FROM account ORDER BY rowid", null);
        try {
            while (cursor.moveToNext()) {
                SavedAccount model = new SavedAccount();
                // The SELECT puts server first, so column 0 is server, not account.
                model.server = cursor.getString(0);
                model.account = cursor.getString(1);
                model.password = cursor.getString(2);
                model.type = cursor.getString(3);
                accounts.add(model);
            }
        } finally {
            cursor.close();
        }
        return accounts;
    }

    public void saveAccount(SavedAccount model) {
        ContentValues values = new ContentValues();
        values.put("account", model.account);
        values.put("server", model.server);
        values.put("password", model.password);
        values.put("type", model.type);
        // On a duplicate account, the old row is deleted and a new one is inserted with the new
        // server, password and type.
        getWritableDatabase().insertWithOnConflict("account", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteAccount(String account) {
        // Deleting an account that is not saved removes nothing.
        getWritableDatabase().delete("account", "account = ?", new String[]{account});
    }
}
