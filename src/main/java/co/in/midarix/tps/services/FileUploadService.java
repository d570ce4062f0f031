/*
 * Uploads one local file per intent as multipart/form-data (part "file") to the server path the
 * caller names, on the API host passed through VolleyHelper.rewriteUrl. Keeps each recent-upload
 * item's state in memory (-2 waits for a manual upload, -1 not started, 0..100 progress) and tells
 * the screens by local broadcasts: FILE_UPLOAD_PROGRESS_NOTIFICATION (long "file" = local id),
 * FILE_UPLOAD_SUCCESS_NOTIFICATION (FileItem "file", status false on failure) and, for the profile
 * image, PROFILE_UPLOAD_SUCCESS_NOTIFICATION (String "file" = stored name, null on failure).
 */
package co.in.midarix.tps.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import co.in.midarix.tps.api.APIConstant;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.database.FileDataSource;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.utils.PreferenceManager;

/**
 * IntentService runs each queued intent in turn on one worker thread, so two uploads never send at
 * the same time and onHandleIntent may block.
 */
public class FileUploadService extends IntentService {
    public static final String FILE_UPLOAD_PROGRESS_NOTIFICATION = "FILE_UPLOAD_PROGRESS_NOTIFICATION";
    public static final String FILE_UPLOAD_SUCCESS_NOTIFICATION = "FILE_UPLOAD_SUCCESS_NOTIFICATION";
    public static final String PROFILE_UPLOAD_SUCCESS_NOTIFICATION = "PROFILE_UPLOAD_SUCCESS_NOTIFICATION";

    /**
     * Extra keys; uploadFile is the only method that writes them.
     */
    private static final String EXTRA_LOCAL_PATH = "local_path";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_LOCAL_ID = "local_id";

    /**
     * Compared exactly against the path taken from the caller's URL to pick the profile-image
     * reply format and broadcast.
     */
    private static final String PROFILE_IMAGE_PATH = "/api/user/update-profile-image";

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    /**
     * Static, so it outlives each service run and is read by screens through getStatus. It lives
     * only in process memory. Access is synchronized because the worker thread writes while the UI
     * thread reads.
     */
    private static final Map<Long, Integer> mStatusMap = new HashMap<>();

    public FileUploadService() {
        super("FileUploadService");
    }

    /**
     * A negative localId uploads without tracking: no progress broadcasts, no status entry and no
     * database update.
     */
    public static void uploadFile(Context context, String localPath, String url, long localId) {
        Intent intent = new Intent(context, FileUploadService.class);
        intent.putExtra(EXTRA_LOCAL_PATH, localPath);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_LOCAL_ID, localId);
        context.startService(intent);
    }

    /**
     * -2 = waits for a manual upload, -1 = not started (also for unknown ids), 0..100 = progress.
     */
    public static int getStatus(long localId) {
        synchronized (mStatusMap) {
            Integer status = mStatusMap.get(localId);
            return status == null ? -1 : status;
        }
    }

    public static void setStatus(long localId, int status) {
        synchronized (mStatusMap) {
            mStatusMap.put(localId, status);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to upload.
        if (intent == null) {
            return;
        }
        String localPath = intent.getStringExtra(EXTRA_LOCAL_PATH);
        // Only the path is kept; upload rebuilds the host from APIConstant.URL_PRODUCTION.
        String path = getPathOfUrl(intent.getStringExtra(EXTRA_URL));
        long localId = intent.getLongExtra(EXTRA_LOCAL_ID, -1L);
        boolean isProfileImage = PROFILE_IMAGE_PATH.equals(path);

        String result = null;
        // Any failure here, from reading the file to parsing the reply, leaves result null, which
        // the code below reports as a failed upload.
        try {
            result = upload(localPath, path, localId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The profile-image branch skips FileItem handling and the status map entirely. Its
        // broadcast carries only the stored file name, or null.
        if (isProfileImage) {
            String fileName = null;
            if (result != null) {
                try {
                    fileName = new JSONObject(result).getString("profile_image");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent broadcast = new Intent(PROFILE_UPLOAD_SUCCESS_NOTIFICATION);
            broadcast.putExtra("file", fileName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            return;
        }

        FileItem fileItem = null;
        if (result != null) {
            try {
                fileItem = new Gson().fromJson(result, FileItem.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (fileItem != null) {
            fileItem.setLocalId(localId);
            fileItem.localFilePath = localPath;
            fileItem.status = true;
            // Example: a local path ending in "/docs/report.pdf" gives the title "report.pdf" when
            // the server sent none.
            if (TextUtils.isEmpty(fileItem.getTitle())) {
                fileItem.setTitle(new File(localPath).getName());
            }
            if (localId >= 0) {
                // The recent-upload list reloads from the database, so the server id and path
                // are stored on the item's row.
                FileDataSource.updateFileItem(fileItem);
                setStatus(localId, 100);
            }
        } else {
            // status false in this item tells receivers the upload failed. The -2 entry marks it
            // as waiting for a manual retry.
            fileItem = new FileItem(localPath, false);
            fileItem.setLocalId(localId);
            if (localId >= 0) {
                setStatus(localId, -2);
            }
        }
        Intent broadcast = new Intent(FILE_UPLOAD_SUCCESS_NOTIFICATION);
        broadcast.putExtra("file", fileItem);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Posts the file and returns the reply's "result" as a JSON string, or null when the server
     * did not answer with statusCode 200.
     */
    private String upload(String localPath, String path, long localId) throws Exception {
        File file = new File(localPath);
        // The current time makes the boundary differ per upload. It is "----TpsUpload" plus a
        // 13-digit millisecond value, 26 characters in all.
        String boundary = "----TpsUpload" + System.currentTimeMillis();
        // Example: "photo.jpg" maps to "image/jpeg". Unknown extensions fall back to a generic
        // binary type.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        byte[] head = (TWO_HYPHENS + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
                + "Content-Type: " + mimeType + LINE_END
                + LINE_END).getBytes("UTF-8");
        // The CRLF ends the file data, and the trailing "--" after the boundary closes the
        // multipart body. With the 26-character boundary this is 2+2+26+2+2 = 34 bytes.
        byte[] tail = (LINE_END + TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END).getBytes("UTF-8");
        long fileLength = file.length();

        URL url = new URL(VolleyHelper.rewriteUrl(getBaseHost() + path));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
            // A fixed length streams the body, so the progress below follows the real sending.
            connection.setFixedLengthStreamingMode((int) (head.length + fileLength + tail.length));

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(head);
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long written = 0;
                int lastProgress = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    written += read;
                    // Progress counts file bytes only. Example: a 20000-byte file in 8192-byte
                    // chunks reports 40, then 81, then 100. The fileLength check avoids dividing
                    // by zero.
                    int progress = fileLength > 0 ? (int) (written * 100 / fileLength) : 100;
                    // Broadcasts only on a change of percent, so one file sends at most 101
                    // progress broadcasts.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        publishProgress(localId, progress);
                    }
                }
            } finally {
                in.close();
            }
            out.write(tail);
            out.flush();
            out.close();

            int code = connection.getResponseCode();
            // A non-2xx HTTP code is treated as failure without reading the body.
            if (code < 200 || code >= 300) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            // readLine drops line breaks, which JSON parsing does not need.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();

            JSONObject response = new JSONObject(body.toString());
            // The reply wraps its payload; success requires the body's own statusCode to be 200 as
            // well as the HTTP code.
            if (response.getInt("statusCode") != 200) {
                return null;
            }
            return response.getString("result");
        } finally {
            connection.disconnect();
        }
    }

    private void publishProgress(long localId, int progress) {
        if (localId < 0) {
            return;
        }
        // Saved before broadcasting, so a receiver calling getStatus sees the new percent.
        setStatus(localId, progress);
        Intent intent = new Intent(FILE_UPLOAD_PROGRESS_NOTIFICATION);
        intent.putExtra("file", localId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Scheme and host of the production API URL, e.g. "https://backend.example".
     */
    private static String getBaseHost() throws Exception {
        URL base = new URL(APIConstant.URL_PRODUCTION);
        // getAuthority keeps any port, so "host:8080" stays intact.
        return base.getProtocol() + "://" + base.getAuthority();
    }

    /**
     * The path and query of the URL a caller passed, or the string itself when it is already a
     * path (e.g. "/api/recent-upload").
     */
    private static String getPathOfUrl(String url) {
        if (url == null) {
            return "";
        }
        // A string without "://" is taken as a path already.
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', schemeEnd + 3);
        return pathStart < 0 ? "" : url.substring(pathStart);
    }
}
