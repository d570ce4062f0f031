/*
 * Static helpers shared by the screens: error, alert and confirm dialogs, keyboard and network
 * checks, name joining, number parsing, Glide image loading with a progress bar and a retry view,
 * file name / extension / MIME helpers, opening a file and dialling a number.
 */
package co.in.midarix.tps.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.json.JSONObject;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import co.in.midarix.tps.R;

public class Utils {
    private static final String TAG = "Utils";
    private static final long VIBRATE_DURATION_MS = 100;

    private Utils() {
    }

    /**
     * Shows the generic "something went wrong" dialog, used when a server answer cannot be read.
     */
    public static void showUnknownError(Context context) {
        if (context == null) {
            return;
        }
        showAlertDialog(context, context.getString(R.string.app_name),
                context.getString(R.string.error_api_unknown_failure));
    }

    /**
     * Shows the dialog for a failed request. The message is, in order: the caller's custom
     * message (extra given as a non-empty String); the no-internet text when the device is
     * offline or Volley could not connect; the server's JSON "message" when the error response
     * carries one ({"statusCode":..,"message":"...","result":..}); otherwise a generic server
     * error. An extra that is a DialogInterface.OnClickListener is run by the OK button. With
     * finishOnOk true, OK also closes the activity the dialog is shown on (the screen has nothing
     * to show without the data that failed to load).
     */
    public static void showNetworkError(final Context context, VolleyError error, final boolean finishOnOk,
                                        Object extra) {
        if (context == null) {
            return;
        }
        String message = null;
        if (extra instanceof String && !TextUtils.isEmpty((String) extra)) {
            message = (String) extra;
        } else if (!isNetworkAvailable(context) || error instanceof NoConnectionError) {
            message = context.getString(R.string.error_api_no_internet_connection);
        } else {
            message = getServerMessage(error);
            if (TextUtils.isEmpty(message)) {
                message = context.getString(R.string.error_api_server_failure);
            }
        }
        if (error != null) {
            Log.e(TAG, "Network error: " + error + " -> " + message);
        }

        final DialogInterface.OnClickListener listener = extra instanceof DialogInterface.OnClickListener
                ? (DialogInterface.OnClickListener) extra : null;
        final Activity activity = findActivity(context);
        showDialog(context, context.getString(R.string.app_name), message, android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                        if (finishOnOk && activity != null && !activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                }, -1);
    }

    /**
     * Reads the "message" of the server's JSON envelope from the error response, or null.
     */
    private static String getServerMessage(VolleyError error) {
        if (error == null || error.networkResponse == null || error.networkResponse.data == null) {
            return null;
        }
        NetworkResponse response = error.networkResponse;
        try {
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject json = new JSONObject(body);
            String message = json.optString("message", null);
            return TextUtils.isEmpty(message) ? null : message;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Joins the non-empty parts with single spaces, e.g. ("Asha", null, "Rao") gives "Asha Rao".
     */
    public static String getFullName(String firstName, String middleName, String lastName) {
        StringBuilder builder = new StringBuilder();
        for (String part : new String[]{firstName, middleName, lastName}) {
            if (part == null) {
                continue;
            }
            String trimmed = part.trim();
            if (trimmed.length() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(trimmed);
        }
        return builder.toString();
    }

    /**
     * A dialog with the title (the app name when null), the message and an OK button.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        if (context == null) {
            return;
        }
        showDialog(context, title, message, android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, -1);
    }

    /**
     * A dialog whose positive button (text positiveButtonText) runs the listener; a
     * negativeButtonText of -1 (or any id not above 0) leaves out the negative button, which
     * otherwise only closes the dialog.
     */
    public static void showConfirmDialog(Context context, String title, String message, int positiveButtonText,
                                         int negativeButtonText, DialogInterface.OnClickListener onClickListener) {
        if (context == null) {
            return;
        }
        showDialog(context, title, message, positiveButtonText, onClickListener, negativeButtonText);
    }

    private static void showDialog(Context context, String title, String message, int positiveButtonText,
                                   DialogInterface.OnClickListener positiveListener, int negativeButtonText) {
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing()) {
            // A dialog needs a live activity window; an answer arriving after the screen closed
            // (or a non-activity context) gets a toast instead.
            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title != null ? title : context.getString(R.string.app_name));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positiveButtonText, positiveListener);
        if (negativeButtonText > 0) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.create().show();
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Hides the soft keyboard from the activity's focused view (or its window).
     */
    public static void hideKeyboard(Context context) {
        Activity activity = findActivity(context);
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses the view and opens the soft keyboard for it.
     */
    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            context = AppController.sharedInstance();
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getWindowWidth() {
        return AppController.sharedInstance().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Loads the image into the view: the local file when it exists, else the URL. The progress
     * bar shows while loading; on failure the retry view shows, and a click on it loads again.
     */
    public static void loadImage(final ImageView imageView, final ProgressBar progressBar, final String localPath,
                                 final String url, final View retryView) {
        startLoad(imageView, progressBar, retryView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImage(imageView, progressBar, localPath, url, retryView);
            }
        });
        Glide.with(AppController.sharedInstance())
                .load(getImageSource(localPath, url))
                .dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                               boolean isFirstResource) {
                        onLoadFailed(progressBar, retryView);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        onLoadDone(imageView, progressBar);
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * As loadImage, decoded as a still bitmap (no animation). The image view is kept invisible
     * until the picture is ready.
     */
    public static void loadImageAsBitmap(final ImageView imageView, final ProgressBar progressBar,
                                         final String localPath, final String url, final View retryView) {
        startLoad(imageView, progressBar, retryView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImageAsBitmap(imageView, progressBar, localPath, url, retryView);
            }
        });
        // INVISIBLE, not GONE: the view must still be laid out for Glide to learn its size.
        if (imageView.getVisibility() != View.VISIBLE) {
            imageView.setVisibility(View.INVISIBLE);
        }
        Glide.with(AppController.sharedInstance())
                .load(getImageSource(localPath, url))
                .asBitmap()
                .dontAnimate()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target,
                                               boolean isFirstResource) {
                        onLoadFailed(progressBar, retryView);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        onLoadDone(imageView, progressBar);
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * The local path when that file exists, else the URL. Glide reads a String starting with
     * "/" as a local file.
     */
    private static String getImageSource(String localPath, String url) {
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            return localPath;
        }
        return url;
    }

    private static void startLoad(ImageView imageView, ProgressBar progressBar, View retryView,
                                  View.OnClickListener retry) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (retryView != null) {
            retryView.setVisibility(View.GONE);
            retryView.setOnClickListener(retry);
        }
    }

    private static void onLoadFailed(ProgressBar progressBar, View retryView) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (retryView != null) {
            retryView.setVisibility(View.VISIBLE);
        }
    }

    private static void onLoadDone(ImageView imageView, ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        imageView.setVisibility(View.VISIBLE);
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static float parseFloat(String value, float defaultValue) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double parseDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A short buzz (recording start / stop, long press).
     */
    @SuppressWarnings("deprecation")
    public static void vibrate(Context context) {
        if (context == null) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATE_DURATION_MS);
        }
    }

    /**
     * A duration in milliseconds as minutes and seconds, e.g. 65000 gives "01:05".
     */
    public static String timeInMS(long millis) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes);
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
    }

    /**
     * Metres per second as km/h with one decimal, e.g. 10 gives "36.0".
     */
    public static String mpsTokph(float metresPerSecond) {
        return String.format(Locale.ENGLISH, "%.1f", metresPerSecond * 3.6f);
    }

    /**
     * The lower-case extension of the file name or URL without the dot ("" when none), e.g.
     * "a/b/Report.PDF?x=1" gives "pdf".
     */
    public static String getFileExtension(String path) {
        String name = getFileNameFromUrl(path);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    /**
     * The MIME type for the file's extension, or null when unknown.
     */
    public static String getMimeType(String path) {
        String extension = getFileExtension(path);
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * The last path segment of a path or URL, without query or fragment ("" for null).
     */
    public static String getFileNameFromUrl(String url) {
        if (url == null) {
            return "";
        }
        String name = url;
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        return name;
    }

    /**
     * Opens a local file in another app that views the given MIME type.
     */
    public static void openFile(Activity activity, String path, String mimeType) {
        if (activity == null || TextUtils.isEmpty(path)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.error_open_file_failed, Toast.LENGTH_LONG).show();
        } catch (RuntimeException e) {
            // From Android 7 a file:// URI leaving the app is refused (FileUriExposedException).
            Log.e(TAG, "openFile failed", e);
            Toast.makeText(activity, R.string.error_open_file_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the dialler with the number filled in.
     */
    public static void dialNumber(Activity activity, String number) {
        if (activity == null || TextUtils.isEmpty(number)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.error_dial_failed, Toast.LENGTH_LONG).show();
        }
    }
}
