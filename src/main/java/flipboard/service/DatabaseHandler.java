package flipboard.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: the followed sections, linked accounts and magazines of each user,
 * kept across starts. An instance stands on the current row of a query while rows are read.
 */
public class DatabaseHandler {
    private static SQLiteOpenHelper helper;
    private final Cursor cursor;

    /** Builds one object from the handler's current row. */
    public interface RowReader<T> {
        T read(DatabaseHandler handler);
    }

    private DatabaseHandler(Cursor cursor) {
        this.cursor = cursor;
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            Context context = FlipboardManager.sharedInstance.appContext;
            helper = new SQLiteOpenHelper(context, "flipboard.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE sections (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, descriptor BLOB, pos INTEGER, metaData BLOB)");
                    db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, descriptor BLOB, metaData BLOB)");
                    db.execSQL("CREATE TABLE magazines (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, descriptor BLOB)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    public final int getInt(String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public final String getString(String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public final byte[] getBlob(String column) {
        return cursor.getBlob(cursor.getColumnIndexOrThrow(column));
    }

    /** Reads every row of the table that belongs to the user, in the given order. */
    static <T> List<T> readRows(String table, String uid, String orderBy, RowReader<T> reader) {
        List<T> rows = new ArrayList<>();
        Cursor cursor = getDatabase().query(table, null, "uid = ?", new String[]{uid}, null, null, orderBy);
        try {
            DatabaseHandler handler = new DatabaseHandler(cursor);
            while (cursor.moveToNext()) {
                T row = reader.read(handler);
                if (row != null) {
                    rows.add(row);
                }
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /** Inserts the row when it has no id yet, else updates it; returns the row id. */
    static int save(DatabaseRow row, String uid, ContentValues values) {
        SQLiteDatabase db = getDatabase();
        values.put("uid", uid);
        if (row.getDatabaseId() > 0 && db.update(row.getTableName(), values, "id = ?", new String[]{String.valueOf(row.getDatabaseId())}) > 0) {
            return row.getDatabaseId();
        }
        return (int) db.insert(row.getTableName(), null, values);
    }

    static void delete(DatabaseRow row) {
        if (row.getDatabaseId() > 0) {
            getDatabase().delete(row.getTableName(), "id = ?", new String[]{String.valueOf(row.getDatabaseId())});
        }
    }

    /** Removes all rows of the given table that belong to the user. */
    static void deleteAll(String table, String uid) {
        getDatabase().delete(table, "uid = ?", new String[]{uid});
    }
}
