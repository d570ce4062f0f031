/*
 * File helpers: a new camera image file, the file path behind a picked Uri, the path of a named
 * file in the app's storage, and deleting a file by path.
 */
package co.in.midarix.tps.utils;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Works out file locations in the app's storage and for picked content. createImageFile and
 * getFilePath go through the shared AppController instance, so they need Application.onCreate to
 * have run; both prefer the external files dir and fall back to internal storage when it is null.
 * getPath maps a Uri to a path by its authority: storage documents by a "primary:" id, download
 * documents by a raw path or a numeric id looked up in the downloads provider, media documents by
 * type and _id in MediaStore, and other content Uris through their _data column, all queried by
 * getDataColumn.
 */
public class FileUtils {

    /**
     * Creates an empty, uniquely named JPEG in the app's pictures folder for the camera to write.
     */
    public static File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        File storageDir = AppController.sharedInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            storageDir = AppController.sharedInstance().getFilesDir();
        }
        if (!storageDir.exists()) {
            // If the folder cannot be made, createTempFile throws the IOException to the caller.
            storageDir.mkdirs();
        }
        // createTempFile inserts a random number between prefix and suffix, so two pictures taken
        // in the same second still get different files, e.g. "IMG_20240305_101500_" + number +
        // ".jpg".
        return File.createTempFile("IMG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /**
     * Path of a file with this name in the app's own (external if present) storage.
     */
    public static String getFilePath(String name) {
        File dir = AppController.sharedInstance().getExternalFilesDir(null);
        if (dir == null) {
            dir = AppController.sharedInstance().getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Only the path is built; no file or content is created.
        return new File(dir, name).getAbsolutePath();
    }

    public static void deleteFileAtPath(String path) {
        // Null, empty or missing paths are ignored, so callers can pass a path that may never have
        // been written.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The file system path behind a file:// or content:// Uri (documents, downloads, media
     * store), or null when the Uri has none.
     */
    @SuppressLint("NewApi")
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // DocumentsContract exists only from API 19, hence this check and the NewApi suppression.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Document ids here look like volume:relative path, e.g. "primary:Download/a.pdf"
                // gives the external storage dir + "/Download/a.pdf"; other volumes fall through
                // to the null at the end of this block.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                String id = DocumentsContract.getDocumentId(uri);
                // A "raw:" id carries the path itself, e.g.
                // "raw:/storage/emulated/0/Download/a.pdf" gives
                // "/storage/emulated/0/Download/a.pdf".
                if (id.startsWith("raw:")) {
                    return id.substring(4);
                }
                try {
                    // Otherwise the id is read as a row number in the public downloads table; an
                    // id that is not a number gives null.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // Types other than image, video or audio, or an id without ":", give null.
                if (contentUri == null || split.length < 2) {
                    return null;
                }
                // The row id is bound to "_id=?" as an argument rather than written into the
                // query.
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            return null;
        }
        // A content Uri that is not a document is queried directly for its _data column.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Returns the _data value of the first row, or null when there is no cursor, no row, or the
     * query or column lookup throws; the exception is only printed, and the cursor is closed in
     * finally on every path.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
