/*
 * Opens server files: a file item is opened from its local copy when one exists, else downloaded
 * with the system DownloadManager into the app's external files dir and opened when done; a link
 * is handed to a viewer app. Server URLs pass through VolleyHelper.rewriteUrl.
 */
package co.in.midarix.tps.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.FileItem;

/**
 * Opens a server file item or link in another app. openIfExistsElseDownload tries, in order, the
 * item's stored local path, then a file of the same name in the app's external Downloads dir, and
 * only then enqueues a DownloadManager download to that same file. A one-shot receiver opens the
 * file when its own completion broadcast arrives. openLink and openFile both end in startViewer,
 * which adds the new-task flag for non-Activity contexts and shows a toast when no installed app
 * can open the type.
 */
public class DownloadUtils {

    public static void openIfExistsElseDownload(Activity activity, FileItem fileItem) {
        if (activity == null || fileItem == null) {
            return;
        }
        final String mimeType = fileItem.getMimeType();
        // The stored local copy is used first, but only when its path is non-empty and the file
        // still exists.
        if (!TextUtils.isEmpty(fileItem.localFilePath) && new File(fileItem.localFilePath).exists()) {
            openFile(activity, new File(fileItem.localFilePath), mimeType);
            return;
        }
        String url = fileItem.getUrl();
        if (url == null) {
            return;
        }
        // The name is the last segment of the server path, e.g. "uploads/notes/week1.pdf" gives
        // "week1.pdf". Because the download is saved under this name, a second tap on the same
        // item finds the finished file here and opens it without downloading again; items in
        // different server folders with the same name map to one local file.
        String fileName = new File(fileItem.getPath()).getName();
        final File downloaded = getDownloadFile(activity, fileName);
        if (downloaded != null && downloaded.exists()) {
            openFile(activity, downloaded, mimeType);
            return;
        }

        // The application context outlives the activity, so the service, the destination and the
        // receiver stay valid if the screen is closed before the download ends.
        final Context appContext = activity.getApplicationContext();
        final DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(VolleyHelper.rewriteUrl(url)));
        request.setTitle(TextUtils.isEmpty(fileItem.getTitle()) ? fileName : fileItem.getTitle());
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Same directory that getDownloadFile checks, so a finished download is found on later
        // calls.
        request.setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS, fileName);
        final long downloadId = downloadManager.enqueue(request);
        Toast.makeText(activity, R.string.downloading_file, Toast.LENGTH_SHORT).show();

        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_DOWNLOAD_COMPLETE is sent for every download in the system, so other ids
                // are ignored and the receiver stays registered until its own id arrives; it then
                // unregisters itself so it acts only once.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) {
                    return;
                }
                appContext.unregisterReceiver(this);
                boolean isSuccessful = false;
                // The completion broadcast also comes for failed or cancelled downloads, so the
                // status is read back; only STATUS_SUCCESSFUL with the file present opens it,
                // anything else shows the failure toast.
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        isSuccessful = status == DownloadManager.STATUS_SUCCESSFUL;
                    }
                    cursor.close();
                }
                if (isSuccessful && downloaded != null && downloaded.exists()) {
                    openFile(appContext, downloaded, mimeType);
                } else {
                    Toast.makeText(appContext, R.string.error_download_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Opens a server URL (e.g. an audio file) in a viewer app for the given mime type.
     */
    public static void openLink(Context context, String url, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URL goes through the same rewrite as other server URLs; nothing is downloaded here,
        // the viewer app fetches it.
        intent.setDataAndType(Uri.parse(VolleyHelper.rewriteUrl(url)), mimeType);
        startViewer(context, intent);
    }

    private static File getDownloadFile(Context context, String fileName) {
        // getExternalFilesDir gives null when external storage is unavailable; callers then treat
        // the file as not present.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return dir == null ? null : new File(dir, fileName);
    }

    private static void openFile(Context context, File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        // Lets the viewer app read the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startViewer(context, intent);
    }

    private static void startViewer(Context context, Intent intent) {
        // Starting an activity from the application context, as the download receiver does,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_no_app_to_open, Toast.LENGTH_SHORT).show();
        }
    }
}
