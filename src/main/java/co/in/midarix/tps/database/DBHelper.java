/*
 * Defines the one SQLite table that stores file entries for each user, and opens the "tps.db"
 * database at schema version 1. The column-name constants are public so that the data-access code
 * builds its queries from the same names the create statement uses.
 */
package co.in.midarix.tps.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    public static final String TABLE_FILE = "file_item";
    public static final String COLUMN_LOCAL_ID = "local_id";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_LOCAL_PATH = "local_path";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_USER_ID = "user_id";

    /**
     * local_id is the autoincrementing integer key that updates and deletes match on. _id is plain
     * text and stays null until a later update writes it.
     */
    private static final String DATABASE_CREATE = "create table " + TABLE_FILE + "( " +
            COLUMN_LOCAL_ID + " integer primary key autoincrement, " +
            COLUMN_ID + " text, " +
            COLUMN_LOCAL_PATH + " text, " +
            COLUMN_PATH + " text, " +
            COLUMN_TITLE + " text, " +
            COLUMN_TYPE + " text, " +
            COLUMN_TIMESTAMP + " integer, " +
            COLUMN_USER_ID + " integer);";

    private static final String DATABASE_NAME = "tps.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading does not migrate anything: the table is dropped and created again empty, so
        // raising DATABASE_VERSION discards every stored row.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE);
        onCreate(db);
    }
}
