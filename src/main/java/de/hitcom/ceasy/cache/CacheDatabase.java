/*
 * Keeps cached web responses in one SQLite table keyed by URL, with status, ETag, body, serialized
 * header map and expiry text. findEntry rebuilds a CacheEntry from a row, insertBatch writes
 * entries with replace on conflict, and deleteEntry drops one; all share the helper's connection.
 */
package de.hitcom.ceasy.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.cache.CacheEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite store of the offline web cache: one row per URL. The bundled database (raw/cache) holds
 * the same table and is copied over databaseFile on first run.
 */
public class CacheDatabase extends SQLiteOpenHelper {
    private static final String NAME = "cache.db";
    private static final String TABLE = "entries";

    /**
     * Resolved once from getDatabasePath, the same file the helper opens, so a file copied here is
     * what later queries read.
     */
    public final File databaseFile;

    public CacheDatabase(Context context) {
        super(context, NAME, null, 1);
        this.databaseFile = context.getDatabasePath(NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps this from failing on a file that already holds the table, such as a
        // copied bundled database.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (url TEXT PRIMARY KEY, status INTEGER,"
                + " etag TEXT, body BLOB, headers BLOB, expiry TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The stored entry for the URL, whatever its expiry, or null.
     */
    public CacheEntry findEntry(String url) {
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"status", "etag", "body", "headers", "expiry"},
                "url = ?", new String[]{url}, null, null, null)) {
            // No row for the URL gives null; try-with-resources closes the cursor on every path.
            if (!cursor.moveToFirst()) {
                return null;
            }
            CacheEntry entry = new CacheEntry(url);
            // Column indexes follow the projection: 0 status, 1 etag, 2 body, 3 headers, 4 expiry.
            entry.setStatusCode(cursor.getInt(0));
            entry.setEtag(cursor.getString(1));
            entry.setBody(cursor.getBlob(2));
            entry.setHeaders(readHeaders(cursor.getBlob(3)));
            // Expiry is stored as the text of the entry's expiry and handed back to setExpiry as
            // that string.
            entry.setExpiry(cursor.getString(4));
            return entry;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> readHeaders(byte[] serialized) {
        // A row without headers, or bytes that do not read back as a serialized object, yields an
        // empty mutable map instead of an error.
        if (serialized == null) {
            return new HashMap<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialized))) {
            return (Map<String, String>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return new HashMap<>();
        }
    }

    /**
     * Whether a row was deleted.
     */
    public boolean deleteEntry(String url) {
        return getWritableDatabase().delete(TABLE, "url = ?", new String[]{url}) > 0;
    }

    /**
     * Without a transaction each row commits on its own, so an exception part way keeps the rows
     * already written.
     */
    public void insertEntries(List<CacheEntry> entries) {
        insertBatch(entries, false);
    }

    /**
     * Stores the entries, replacing rows of the same URL; with inTransaction all in one
     * transaction.
     */
    public void insertBatch(List<CacheEntry> entries, boolean inTransaction) {
        SQLiteDatabase db = getWritableDatabase();
        if (inTransaction) {
            db.beginTransaction();
        }
        // When inTransaction is set and a row throws, setTransactionSuccessful is skipped and
        // endTransaction rolls back the whole batch.
        try {
            for (CacheEntry entry : entries) {
                ContentValues values = new ContentValues();
                values.put("url", entry.getUrl());
                values.put("status", entry.getStatusCode());
                values.put("etag", entry.getEtag());
                values.put("body", entry.getBody());
                values.put("headers", entry.serializeHeaders());
                // Every entry needs an expiry, since its toString is what is stored.
                values.put("expiry", entry.getExpiry().toString());
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            if (inTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (inTransaction) {
                db.endTransaction();
            }
        }
    }
}
