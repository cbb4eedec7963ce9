/*
 * Stores string values under string keys in one SQLite table, where a key may hold many rows and
 * its values come back in insertion order. Each public method takes one static lock, opens the
 * database, runs one statement and closes it again, so calls from different threads or instances
 * run one at a time. Errors are swallowed: a failed write leaves the table unchanged, and a failed
 * read returns whatever rows it read so far, possibly none. RokoLogger keeps its unsent event
 * batches here as JSON under a single key.
 */
package com.fendavan.sdk.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class EventsStore extends SQLiteOpenHelper {

    /**
     * Database version and file name
     */
    private final static int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "events.db";

    private static final String TABLE_NAME = "event";

    private static final String _ID = "id";
    private static final String KEY = "key";
    private static final String VALUE = "value";

    /**
     * Order matters: getValue reads the value column by its index 2 in this array.
     */
    private static final String[] COLUMNS = {_ID, KEY, VALUE};
    /**
     * Sorting by the autoincrement id returns a key's values in the order they were inserted.
     */
    private static final String ORDER_BY = _ID + " ASC";

    /**
     * Synchronization
     */
    private static final Object sDatabaseSync = new Object();

    public EventsStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key column has no unique constraint, so addEntry with an existing key adds another
        // row rather than replacing it.
        String CREATE_TABLE =  "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY + " TEXT NOT NULL, " +
                VALUE + " TEXT" +
                ");";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Any version change discards all stored rows, cached events included.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void addEntry(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(KEY, key);
        values.put(VALUE, value);

        synchronized (sDatabaseSync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.insert(TABLE_NAME, null, values);
            } catch (Exception ignored) {
            } finally {
                db.close();
            }
        }
    }

    public void removeEntry(String key, String value) {
        // Deletes every row matching both key and value, so duplicate entries are removed
        // together.
        String whereStatement = KEY + "=? AND " + VALUE + "=?";

        synchronized (sDatabaseSync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.delete(TABLE_NAME, whereStatement, new String[]{key, value});
            } catch (Exception ignored) {
            } finally {
                db.close();
            }
        }
    }

    public void clearAllData() {
        synchronized (sDatabaseSync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.delete(TABLE_NAME, null, null);
            } catch (Exception ignored) {
            } finally {
                db.close();
            }
        }
    }

    public void clearKey(String key) {
        String whereStatement = KEY + "=?";

        synchronized (sDatabaseSync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.delete(TABLE_NAME, whereStatement, new String[]{key});
            } catch (Exception ignored) {
            } finally {
                db.close();
            }
        }
    }

    /**
     * Returns an empty list, never null, when the key has no rows or the query fails.
     */
    public List<String> getValue(String key) {
        List<String> result = new ArrayList<>();
        Cursor cursor = null;
        String whereStatement = KEY + "=?";

        synchronized (sDatabaseSync) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                cursor = db.query(TABLE_NAME, COLUMNS, whereStatement, new String[]{key}, null, null, ORDER_BY);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result.add(cursor.getString(2));
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) cursor.close();
                db.close();
            }
        }

        return result;
    }

}
