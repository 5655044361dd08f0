/*
 * Stand-in for com.facebook.react.modules.storage.ReactDatabaseSupplier (React Native: the library ships
 * only with the React Native runtime, a JavaScript host that cannot run here), written from the app's
 * callers. It does the real job on Android's SQLite: the AsyncStorage key/value table
 * "catalystLocalStorage" (key TEXT PRIMARY KEY, value TEXT NOT NULL) in the database "RKStorage",
 * where the app writes what the JavaScript side reads.
 */
package com.facebook.react.modules.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReactDatabaseSupplier extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "RKStorage";
    static final String TABLE_CATALYST = "catalystLocalStorage";
    static final String KEY_COLUMN = "key";
    static final String VALUE_COLUMN = "value";

    private static final int DATABASE_VERSION = 1;

    private static ReactDatabaseSupplier instance;

    private final Context context;
    private SQLiteDatabase database;

    private ReactDatabaseSupplier(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /** One supplier per process, bound to the application context. */
    public static synchronized ReactDatabaseSupplier getInstance(Context context) {
        if (instance == null) {
            instance = new ReactDatabaseSupplier(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CATALYST + " (" + KEY_COLUMN + " TEXT PRIMARY KEY, "
                + VALUE_COLUMN + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATALYST);
        onCreate(db);
    }

    /** The open database, opened again if it was closed. */
    public synchronized SQLiteDatabase get() {
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        return database;
    }

    /** Deletes every key/value row. */
    public synchronized void clear() {
        get().delete(TABLE_CATALYST, null, null);
    }

    /**
     * Empties the table and closes the database; if emptying fails, the database file is deleted
     * instead. The next get() opens it again.
     */
    public synchronized void clearAndCloseDatabase() throws RuntimeException {
        try {
            clear();
            closeDatabase();
        } catch (Exception e) {
            closeDatabase();
            if (!context.deleteDatabase(DATABASE_NAME)) {
                throw new RuntimeException("Clearing and deleting database " + DATABASE_NAME + " failed");
            }
        }
    }

    private synchronized void closeDatabase() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }
}
