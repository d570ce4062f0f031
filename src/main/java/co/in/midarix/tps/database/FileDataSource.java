/*
 * Static data-access methods that insert, update, query and purge file entries in the DBHelper
 * table through the helper held by AppController. Each method opens a database from that shared
 * helper, runs one statement and closes it before returning, so no connection is kept between
 * calls. An entry is first created with only local-side fields and the current time. Its remote id
 * and path are written later by an update keyed on the generated local_id. Queries return rows
 * newest first and turn each one into an object through a single conversion that depends on the
 * column order in mAllColumns.
 */
package co.in.midarix.tps.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.utils.AppController;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FileDataSource {
    /**
     * cursorToFileItem reads these columns by position 0 to 6, so any change to this order must be
     * made there too. user_id is filtered on but never selected.
     */
    private static String[] mAllColumns =
            {DBHelper.COLUMN_LOCAL_ID, DBHelper.COLUMN_ID, DBHelper.COLUMN_LOCAL_PATH, DBHelper.COLUMN_PATH, DBHelper.COLUMN_TITLE, DBHelper.COLUMN_TYPE, DBHelper.COLUMN_TIMESTAMP};

    /**
     * Stamps the item with the same current time in memory and in the row, then copies the
     * generated key back to the item. insert returns -1 on failure, and in that case the item's
     * local id is left as it was.
     */
    public static void createFileItem(FileItem item, String userId) {
        long timestamp = System.currentTimeMillis();
        item.setTimestamp(timestamp);

        SQLiteDatabase database = AppController.sharedInstance().getDBHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_LOCAL_PATH, item.localFilePath);
        values.put(DBHelper.COLUMN_TYPE, item.getFileType());
        values.put(DBHelper.COLUMN_TIMESTAMP, timestamp);
        values.put(DBHelper.COLUMN_USER_ID, userId);
        values.put(DBHelper.COLUMN_TITLE, item.getTitle());
        long insertId = database.insert(DBHelper.TABLE_FILE, null, values);
        if (insertId >= 0) {
            item.setLocalId(insertId);
        }
        database.close();
    }

    public static void updateFileItem(FileItem item) {
        SQLiteDatabase database = AppController.sharedInstance().getDBHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_ID, item.getId());
        values.put(DBHelper.COLUMN_PATH, item.getPath());
        values.put(DBHelper.COLUMN_TITLE, item.getTitle());
        // The row is found by its generated local_id, so the item must come from createFileItem or
        // from a query. Only id, path and title are overwritten.
        database.update(DBHelper.TABLE_FILE, values, DBHelper.COLUMN_LOCAL_ID + " = " + item.getLocalId(), null);
        database.close();
    }

    public static void updateTimestampOfFileItem(FileItem item) {
        SQLiteDatabase database = AppController.sharedInstance().getDBHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_TIMESTAMP, item.getTimestamp());
        database.update(DBHelper.TABLE_FILE, values, DBHelper.COLUMN_LOCAL_ID + " = " + item.getLocalId(), null);
        database.close();
    }

    public static void deleteFileItems(String[] itemIds) {
        SQLiteDatabase database = AppController.sharedInstance().getDBHelper().getWritableDatabase();
        // The ids go into the IN list as given; for example {"3","7"} gives "local_id IN (3, 7)".
        // An empty array gives "local_id IN ()".
        database.delete(DBHelper.TABLE_FILE, String.format("%s IN (%s)", DBHelper.COLUMN_LOCAL_ID, TextUtils.join(", ", itemIds)), null);
        database.close();
    }

    public static ArrayList<FileItem> getAllFileItems(String userId, String type) {
        SQLiteDatabase database = AppController.sharedInstance().getDBHelper().getReadableDatabase();
        ArrayList<FileItem> items = new ArrayList<>();
        String whereClause;
        String[] whereArgs;
        // A null or empty type returns all of the user's rows; any other value keeps only the rows
        // of that type.
        if (TextUtils.isEmpty(type)) {
            whereClause = DBHelper.COLUMN_USER_ID + " = ?";
            whereArgs = new String[]{String.valueOf(userId)};
        } else {
            whereClause = DBHelper.COLUMN_USER_ID + " = ? AND " + DBHelper.COLUMN_TYPE + " = ?";
            whereArgs = new String[]{String.valueOf(userId), type};
        }
        String orderBy = DBHelper.COLUMN_TIMESTAMP + " DESC";
        Cursor cursor = database.query(DBHelper.TABLE_FILE, mAllColumns, whereClause, whereArgs, null, null, orderBy);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FileItem fileItem = cursorToFileItem(cursor);
            items.add(fileItem);
            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        return items;
    }

    /**
     * Returns the newest row whose remote path matches, or null when none does. This lookup is not
     * limited to one user.
     */
    public static FileItem getFileItem(String path) {
        SQLiteDatabase database = AppController.sharedInstance().getDBHelper().getReadableDatabase();
        String whereClause = DBHelper.COLUMN_PATH + " = ?";
        String[] whereArgs = {String.valueOf(path)};
        String orderBy = DBHelper.COLUMN_TIMESTAMP + " DESC";
        Cursor cursor = database.query(DBHelper.TABLE_FILE, mAllColumns, whereClause, whereArgs, null, null, orderBy);

        cursor.moveToFirst();

        FileItem fileItem = null;
        if (!cursor.isAfterLast()) {
            fileItem = cursorToFileItem(cursor);
        }
        cursor.close();
        database.close();
        return fileItem;
    }

    /**
     * Returns the newest row for this user and local path, or null when there is none.
     */
    public static FileItem getFileItem(String userId, String localPath) {
        SQLiteDatabase database = AppController.sharedInstance().getDBHelper().getReadableDatabase();
        String whereClause = DBHelper.COLUMN_USER_ID + " = ? AND " + DBHelper.COLUMN_LOCAL_PATH + " = ?";
        String[] whereArgs = {String.valueOf(userId), String.valueOf(localPath)};
        String orderBy = DBHelper.COLUMN_TIMESTAMP + " DESC";
        Cursor cursor = database.query(DBHelper.TABLE_FILE, mAllColumns, whereClause, whereArgs, null, null, orderBy);

        cursor.moveToFirst();

        FileItem fileItem = null;
        if (!cursor.isAfterLast()) {
            fileItem = cursorToFileItem(cursor);
        }
        cursor.close();
        database.close();
        return fileItem;
    }

    private static FileItem cursorToFileItem(Cursor cursor) {
        FileItem item = new FileItem(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getLong(6)
        );
        return item;
    }

    /**
     * 365 × 86,400,000 ms = 31,536,000,000. toMillis returns a long, so the product is computed in
     * long arithmetic.
     */
    private static final long MillisInYear = 365 * TimeUnit.DAYS.toMillis(1);

    // Removes items older than half a year
    public static void deleteOldFileItems() {
        // Half of the year constant is 15,768,000,000 ms, about 182.5 days. Any row whose
        // timestamp is earlier than now minus that span is deleted.
        long oldTimestamp = System.currentTimeMillis() - MillisInYear / 2;
        SQLiteDatabase database = AppController.sharedInstance().getDBHelper().getWritableDatabase();
        database.delete(DBHelper.TABLE_FILE, String.format(Locale.ENGLISH, "%s < %d", DBHelper.COLUMN_TIMESTAMP, oldTimestamp), null);
        database.close();
    }
}
