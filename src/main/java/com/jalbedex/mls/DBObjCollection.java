/*
 * Stores Java-serialized objects as BLOB rows in one SQLite table, each row tagged with a
 * collection name and the object's class name. addObjectRecord serializes an object and inserts
 * it, getCollection reads back every row of one collection as ObjectCollectionRecord pairs of row
 * id and deserialized object, and deleteObject removes a row by that id. Each public method opens
 * the database itself and closes it in a finally block, so no connection is held between calls.
 */
package com.jalbedex.mls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DBObjCollection extends SQLiteOpenHelper {

    private static final String LOG_CAT = "DBObj";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops the table along with
     * every stored row.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "com.jalbedex.mls";

    // Collection table name - Holds extended data objects
    private static final String TABLE_STRING_COLLECTIONS = "objectCollection";

    // Collections Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_COLLECTION = "collection";
    private static final String KEY_CLASSNAME = "classname";
    private static final String KEY_OBJECT = "object";


    DBObjCollection(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String CREATE_OBJECT_COLLECTIONS_TABLE = "CREATE TABLE "
                + TABLE_STRING_COLLECTIONS
                + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NAME + " TEXT,"
                + KEY_COLLECTION + " TEXT,"
                + KEY_CLASSNAME + " TEXT,"
                + KEY_OBJECT + " BLOB)";

        db.execSQL(CREATE_OBJECT_COLLECTIONS_TABLE);

    }

    /**
     * Any version change is handled the same way: all rows are discarded and an empty table is
     * created, with no migration of old data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STRING_COLLECTIONS);
        // Create tables again
        onCreate(db);
    }

     void addObjectRecord(String collectionName, Object obj) {

        // A null obj throws here, before any try block, because getClass is called on it.
        Log.v(LOG_CAT, "Adding object (" + obj.getClass().getName() + ") -" + collectionName);

        try {
            // new row values
            ContentValues values = new ContentValues();

            // A serialization failure, such as an object that is not Serializable, is printed and
            // the method returns without inserting anything.
            try {
                // Write object to b-array
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutput out = null;
                try {
                    out = new ObjectOutputStream(bos);
                    out.writeObject(obj);
                    // Can we flush ?
                    bos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                // The name column is always written as an empty string; no method here reads or
                // filters on it.
                values.put(KEY_NAME, "");
                values.put(KEY_COLLECTION, collectionName);
                values.put(KEY_OBJECT, bos.toByteArray()); // writes object as blob
                values.put(KEY_CLASSNAME, obj.getClass().getName());

                try {
                    // ObjectStream and ByteArray Streams do not need to be closed
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // Insert errors are caught by the outer catch, and the finally still closes the
            // database first.
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                db.insert(TABLE_STRING_COLLECTIONS, null, values);
            } finally {
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<ObjectCollectionRecord> allFromCursor(Cursor cur) {
        List<ObjectCollectionRecord> results = new ArrayList<>();
        // An empty cursor skips the loop and yields an empty list.
        if (cur.moveToFirst()) {
            do {
                byte[] blob = cur.getBlob(cur.getColumnIndex(KEY_OBJECT));
                ByteArrayInputStream bis = new ByteArrayInputStream(blob);
                ObjectInput in;
                // If deserialization fails, obj stays null but the row is still added with its id,
                // so callers can get a record whose object is null.
                Object obj = null;
                try {
                    in = new ObjectInputStream(bis);
                    obj = in.readObject();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                results.add(new ObjectCollectionRecord(
                                cur.getInt(cur.getColumnIndex(KEY_ID)),
                                        obj
                        )
                );
            } while (cur.moveToNext());
        }

        return results;
    }

     List<ObjectCollectionRecord> getCollection(String collection) {
        Log.v(LOG_CAT, "Getting collection " + collection);
        List<ObjectCollectionRecord> results = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String[] columns = {KEY_ID, KEY_NAME, KEY_COLLECTION, KEY_CLASSNAME, KEY_OBJECT};
            // Only rows whose collection column equals the given name are returned; with no ORDER
            // BY the row order is left to SQLite.
            Cursor cur = db.query(TABLE_STRING_COLLECTIONS, columns, "collection=?", new String[]{collection}, null, null, null, null);
            if (cur != null) {
                try {
                    results = allFromCursor(cur);
                } finally {
                    cur.close();
                }
            }
        } finally {
            db.close();
        }
        return results;
    }

     int deleteObject(ObjectCollectionRecord ocr) {
        Log.v(LOG_CAT, "Deleting " + ocr.getID());
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_STRING_COLLECTIONS, KEY_ID + " = ?", new String[]{String.valueOf(ocr.getID())});
        } finally {
            db.close();
        }
        // The returned count covers rows of every collection, not just the deleted row's one; an
        // id that matches no row still returns the current total.
        return getRecordCount();
    }

    private int getRecordCount() {
        int recCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // The count comes from fetching every row and reading the cursor size.
            String countQuery = "SELECT * FROM " + TABLE_STRING_COLLECTIONS;
            Cursor cursor = db.rawQuery(countQuery, null);
            try {
                recCount = cursor.getCount();
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        Log.v(LOG_CAT, "Getting record count " + recCount);
        return recCount;
    }
}
