/*
 * Creates and opens the SQLite database behind DiskCache: schema version 1, with a dc table of
 * cache entries keyed by cache_key and a dns table keyed by domain.
 */
package com.qiniu.miku.delivery.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class CacheDbHelper extends SQLiteOpenHelper {

    CacheDbHelper(Context context, String dbName) {
        // With the version fixed at 1 and an empty onUpgrade, an existing database keeps the
        // schema it was created with.
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createDc = "CREATE TABLE IF NOT EXISTS dc (" +
                "cache_key TEXT NOT NULL UNIQUE PRIMARY KEY," +
                "file_size LONG, " +
                "etag TEXT, " +
                "expiry_time LONG, " +
                "last_modified TEXT, " +
                "udt INTEGER, " +
                "used_time INTEGER, " +
                "headers TEXT, " +
                "ranges TEXT" +
                ");";
        db.execSQL(createDc);

        String createDns = "CREATE TABLE IF NOT EXISTS dns (" +
                "domain TEXT NOT NULL UNIQUE PRIMARY KEY," +
                "dns_result TEXT," +
                "update_time LONG" +
                ");";
        db.execSQL(createDns);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs before onCreate and on every open, so write-ahead logging is on for
        // each connection.
        db.enableWriteAheadLogging();
    }
}
