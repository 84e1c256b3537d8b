/*
 * Keeps a size-bounded index of cached files: each entry lives both in the dc table and in the
 * in-memory items map. currentSize adds up, over all entries, the number
 * RangeUtils.parseSecondNumber reads from each entry's ranges text. open loads every row into the
 * map and the total; put, updateRanges, remove and clear then change the table and the map
 * together under the instance lock, so the two stay in step. reserve evicts entries with the
 * oldest usedTime until a new size fits. After close, every method but getItem and getDirectory
 * returns early with false, an empty list or nothing.
 */
package com.qiniu.miku.delivery.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.qiniu.miku.delivery.Range;
import com.qiniu.miku.delivery.util.MikuLog;
import com.qiniu.miku.delivery.util.RangeUtils;
import com.qiniu.miku.delivery.util.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 缓存目录： base_path/dcr/
 数据库表1 dc： 缓存相关，主键 cache_key
 数据库表2 dns： DNS 结果，主键 domain，update_time 为毫秒时间戳
 */

public final class DiskCache {

    /**
     * Values are fetched by column name, so the order here does not matter.
     */
    private static final String[] itemColumns =
            {
                    "cache_key",
                    "etag",
                    "expiry_time",
                    "last_modified",
                    "file_size",
                    "udt",
                    "used_time",
                    "headers",
                    "ranges"
            };

    private static final String[] dnsColumns =
            {
                    "domain",
                    "dns_result",
                    "update_time"
            };

    /**
     * In-memory copy of the dc table keyed by cache_key; getItem reads only this map, with no
     * database query.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    private final String directory;

    /**
     * Bytes counted toward maxSize; see updateRanges for how one entry's share is worked out.
     */
    private long currentSize;
    /**
     * Checked only by reserve; put and updateRanges can push currentSize above it.
     */
    private long maxSize;
    private SQLiteOpenHelper dbHelper;

    private volatile boolean closed = false;

    private DiskCache(Context context, String absolutePath, String dbName, long maxSize) {
        this.directory = absolutePath;
        this.maxSize = maxSize;
        // The application context is held, so the helper does not keep a shorter-lived context
        // alive.
        this.dbHelper = new CacheDbHelper(context.getApplicationContext(), dbName);
    }

    /**
     * Returns null when context is null or the directory cannot be created; otherwise the cache
     * comes back already loaded from the database.
     */
    public static DiskCache open(Context context, String path, String dbName, long maxSize) {
        if (context == null) {
            MikuLog.error("Cache", "open cache failed, no context!");
            return null;
        }

        if (TextUtils.isEmpty(path)) {
            path = context.getFilesDir().getAbsolutePath();
        }
        // An empty path falls back to the app's files directory, so the default is filesDir/dcr/.
        path += "/dcr/";

        File dir = new File(path);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                MikuLog.error("Cache", "open cache failed, dir = " + path);
                return null;
            }
        }

        if (maxSize <= 0) {
            // Non-positive sizes become 5 GiB: 5*1024*1024 is 5242880 as an int, and the final
            // 1024L makes the product a long, 5368709120, with no int overflow.
            maxSize = 5 * 1024 * 1024 * 1024L;//5g
        }

        if (TextUtils.isEmpty(dbName)) {
            dbName = "miku_delivery.db";
        }

        DiskCache cache = new DiskCache(context, path, dbName, maxSize);
        // Reads every row on the calling thread, so the cost of open grows with the number of
        // entries.
        Cursor c = cache.dbHelper.getReadableDatabase().query("dc", itemColumns, null, null, null, null, null);
        while (c.moveToNext()) {
            CacheItem item = new CacheItem();
            item.key = c.getString(c.getColumnIndex("cache_key"));
            item.fileSize = c.getLong(c.getColumnIndex("file_size"));
            item.etag = c.getString(c.getColumnIndex("etag"));
            item.expiryTime = c.getLong(c.getColumnIndex("expiry_time"));
            item.lastModified = c.getString(c.getColumnIndex("last_modified"));
            item.udt = c.getLong(c.getColumnIndex("udt"));
            item.usedTime = c.getLong(c.getColumnIndex("used_time"));
            item.headers = c.getString(c.getColumnIndex("headers"));
            item.ranges = c.getString(c.getColumnIndex("ranges"));
            cache.items.put(item.key, item);
            // Each loaded entry adds the same parsed amount that remove later subtracts.
            cache.currentSize += RangeUtils.parseSecondNumber(item.ranges);
        }
        c.close();
        return cache;
    }

    public final String getDirectory() {
        return directory;
    }

    public synchronized void close() {
        // A second close does nothing; dbHelper becomes null, so every later database call depends
        // on the isClosed guard.
        if (isClosed()) return;
        closed = true;
        dbHelper.close();
        dbHelper = null;
    }

    /**
     * Logs an error on each call after close, including calls from the guards of other methods.
     */
    public synchronized boolean isClosed() {
        if (closed) {
            MikuLog.error("Cache", "Database is closed!");
        }
        return closed;
    }

    /**
     * The row and the file are removed separately: the file is deleted even when no row matched,
     * and currentSize drops only when a row was deleted.
     */
    public synchronized void remove(String key) {
        if (isClosed()) return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleteItems = db.delete("dc", "cache_key=?", new String[]{key});
        boolean deleted = deleteItems > 0;
        if (deleted) {
            // Relies on items holding every row of dc, which open and put keep true.
            currentSize -= RangeUtils.parseSecondNumber(items.get(key).ranges);
            items.remove(key);
        }
        if (!deleted) {
            MikuLog.error("Cache", "Delete cache file failed. key = " + key);
        }

        File cacheFile = new File(directory, SystemUtils.sha1Base64(key));
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
    }

    /**
     * Wipes both tables, cached DNS results included, then hands the cache directory to
     * SystemUtils.deleteRecursively.
     */
    public synchronized void clear() {
        if (isClosed()) return;
        dbHelper.getReadableDatabase().execSQL("delete from dc");
        dbHelper.getReadableDatabase().execSQL("delete from dns");
        items.clear();
        currentSize = 0;
        SystemUtils.deleteRecursively(directory);
    }

    /**
     * Reads only the map and does not check closed, so it still answers after close.
     */
    public synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    /**
     * CONFLICT_REPLACE makes this an insert-or-replace by cache_key. On success the old entry's
     * share is swapped for the new one, so replacing an entry worth 100 with one worth 250 raises
     * currentSize by 150. The item object itself is stored, so updateRanges and updateUsedTime
     * later change its fields.
     */
    public synchronized boolean put(CacheItem item) {
        if (isClosed()) return false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cache_key", item.key);
        values.put("file_size", item.fileSize);
        values.put("etag", item.etag);
        values.put("expiry_time", item.expiryTime);
        values.put("last_modified", item.lastModified);
        values.put("udt", item.udt);
        values.put("used_time", item.usedTime);
        values.put("headers", item.headers);
        values.put("ranges", item.ranges);
        // insertWithOnConflict returns the row id, or -1 on error, so any positive value counts as
        // success.
        long insert = db.insertWithOnConflict("dc", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        boolean inserted = insert > 0;
        if (inserted) {
            if (items.containsKey(item.key)) {
                currentSize -= RangeUtils.parseSecondNumber(items.get(item.key).ranges);
            }
            currentSize += RangeUtils.parseSecondNumber(item.ranges);
            items.put(item.key, item);
        }
        return inserted;
    }

    /**
     * ranges is stored as its toString text. The entry's old share, parsed from its previous text,
     * is replaced by the end of the last range, or 0 for an empty list; an old share of 100 and a
     * last end of 300 add 200 to currentSize. The key must already be in items when the row
     * updates.
     */
    public synchronized boolean updateRanges(String key, List<Range> ranges) {
        if (isClosed()) return false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ranges", ranges.toString());
        long count = db.update("dc", values, "cache_key=?", new String[]{key});
        boolean updated = count > 0;
        if (updated) {
            currentSize -= RangeUtils.parseSecondNumber(items.get(key).ranges);
            currentSize += ranges.isEmpty() ? 0 : ranges.get(ranges.size() - 1).end;
            items.get(key).ranges = ranges.toString();
        }
        return updated;
    }

    /**
     * usedTime is the ordering key for eviction in reserve; the map holds the same object, so its
     * field changes in place.
     */
    public synchronized boolean updateUsedTime(String key, long usedTime) {
        if (isClosed()) return false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("used_time", usedTime);
        long count = db.update("dc", values, "cache_key=?", new String[]{key});
        boolean updated = count > 0;
        if (updated) {
            CacheItem item = items.get(key);
            item.usedTime = usedTime;
            items.put(key, item);
        }
        return updated;
    }

    /**
     * Makes room for size bytes for key: zero or less needs nothing, and more than maxSize can
     * never fit. Other entries are evicted oldest usedTime first until currentSize + size <=
     * maxSize or none remain, and true is returned either way. With maxSize 1000, currentSize 900
     * and size 300, eviction runs until currentSize is at most 700; size itself is not added.
     */
    public synchronized boolean reserve(String key, long size) {
        if (isClosed()) return false;
        if (size <= 0) return true;
        if (size > maxSize) {
            MikuLog.error("Cache", "size is bigger than cache size");
            return false;
        }

        List<CacheItem> candidates = new ArrayList<>(items.values());
        CacheItem own = items.get(key);
        if (own != null) {
            // The entry being reserved for is never evicted, even when it is the oldest.
            candidates.remove(own);
        }
        Collections.sort(candidates, (o1, o2) -> Long.compare(o1.usedTime, o2.usedTime));
        while ((currentSize + size) > maxSize && !candidates.isEmpty()) {
            CacheItem item = candidates.remove(0);
            // remove re-enters the lock, which Java allows, and lowers currentSize when a row is
            // deleted; a failed deletion still drops the candidate from the list, so the loop
            // ends.
            remove(item.key);
        }
        return true;
    }

    /**
     * Builds a new list on every call; it is empty after close.
     */
    public synchronized List<DnsItem> listDns() {
        List<DnsItem> dnsItems = new ArrayList<>();
        if (isClosed()) return dnsItems;
        Cursor c = dbHelper.getReadableDatabase().query("dns", dnsColumns, null, null, null, null, null);
        while (c.moveToNext()) {
            DnsItem dns = new DnsItem();
            dns.domain = c.getString(c.getColumnIndex("domain"));
            dns.dnsResult = c.getString(c.getColumnIndex("dns_result"));
            dns.updateTime = c.getLong(c.getColumnIndex("update_time"));
            dnsItems.add(dns);
        }
        c.close();
        return dnsItems;
    }

    public synchronized boolean putDns(String domain, String dnsResult) {
        if (isClosed()) return false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("domain", domain);
        values.put("dns_result", dnsResult);
        // update_time is set to the current time, so a replaced row counts as new.
        values.put("update_time", System.currentTimeMillis());
        return db.insertWithOnConflict("dns", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;
    }

    /**
     * Fields of one dc row; a fileSize of -1 means it was not set, and the value parsed from
     * ranges counts toward currentSize.
     */
    public static final class CacheItem {
        public String key;
        public long fileSize = -1;
        public String etag;
        public long expiryTime;
        public String lastModified;
        public long udt;
        public long usedTime;
        public String headers;
        public String ranges;

        @Override
        public String toString() {
            return "CacheItem{" +
                    " key=" + key +
                    ", fileSize=" + fileSize +
                    ", etag=" + etag +
                    ", expiryTime=" + expiryTime +
                    ", lastModified=" + lastModified +
                    ", udt=" + udt +
                    ", usedTime=" + usedTime +
                    ", headers=" + headers +
                    ", cachedRanges=" + ranges +
                    " }";
        }
    }

    /**
     * One row of the dns table; putDns sets updateTime.
     */
    public static final class DnsItem {
        public String domain;
        public String dnsResult;
        public long updateTime;

        @Override
        public String toString() {
            return "DNSItem{" +
                    " domain=" + domain +
                    ", dnsResult=" + dnsResult +
                    ", updateTime=" + updateTime +
                    " }";
        }
    }
}
