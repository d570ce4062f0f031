/*
 * Drives HomeActivity for parents and teachers against the test server. It checks the menu grid
 * and its push badges, the drawer header's link to the child's details, the teacher's
 * profile-picture flow from picker to upload, and logout. Home screens come from AppTestCase
 * helpers, such as parentHome, teacherHome and the waitFor methods, with the server in mServer.
 * MediaStoreThatIndexesNothing stands in for the media store, so the camera intent can be prepared
 * for leaving the process.
 */
package co.in.midarix.tps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.StudentDetailFragment;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.services.FileUploadService;
import co.in.midarix.tps.utils.PreferenceManager;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTestCase {

    /**
     * Scans the adapter for the first item with this slug and builds a fresh view for it, with a
     * null convertView, so the badge text reflects the adapter's current data. Throws
     * AssertionError when the slug is absent.
     */
    private static TextView badgeOf(GridView grid, String slug) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (slug.equals(((MenuItem) grid.getAdapter().getItem(i)).getSlug())) {
                return (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.textView);
            }
        }
        throw new AssertionError(slug + " is not on the home grid");
    }

    @Test
    public void parentHomeShowsTheServersMenusTheChildAndPushBadges() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        GridView grid = waitForGrid(home, 20);
        // The parent's grid holds exactly 20 tiles, and self-study is one of them.
        assertEquals(20, grid.getAdapter().getCount());
        assertNotNull(findSlug(grid, "self-study"));

        ListView drawer = (ListView) home.findViewById(R.id.listView);
        assertEquals("Aarav Kumar", ((TextView) drawer.findViewById(R.id.txt_title)).getText().toString());
        // Drawer position 1 is expected to carry the localized Home label.
        assertEquals(home.getString(R.string.home), ((MenuItem) drawer.getAdapter().getItem(1)).getName());

        // The push is given as alternating key/value strings. Idling the main looper then lets its
        // handlers update the daily-diary badge to 1.
        push("server", "type", "daily-diary", "level", "1", "user_id", "stu1", "title", "Diary", "body", "New diary entry");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1", badgeOf(grid, "daily-diary").getText().toString());

        // The drawer header opens the child's own details, from the server.
        ((android.view.View) drawer.findViewById(R.id.txt_title).getParent()).performClick();
        final StudentDetailFragment detail = waitForFragment(home, StudentDetailFragment.class);
        // Waits for the detail list to fill before reading the header name that came back from the
        // server.
        waitForList(home, R.id.listView, 2);
        assertEquals("Aarav Kumar", ((TextView) detail.getView().findViewById(R.id.txt_title)).getText().toString());
    }

    /**
     * Unlike badgeOf, returns null for a missing slug, so callers can assert that a tile is
     * absent.
     */
    private static String findSlug(GridView grid, String slug) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (slug.equals(((MenuItem) grid.getAdapter().getItem(i)).getSlug())) {
                return slug;
            }
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void teacherChangesTheProfilePicture() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        waitForGrid(home, 1);
        // A teacher's grid has no self-study tile, while the parent's does.
        assertNull(findSlug((GridView) home.findViewById(R.id.gridView), "self-study"));
        // With both permissions granted up front, tapping edit goes straight to the options dialog
        // rather than a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The camera gets a file:// output Uri: it must pass the platform's check for the
        // manifest's target, which a device turns on from target 24 (ActivityThread does this).
        // Starting it asks the device's media store to index the file; this one indexes nothing.
        Robolectric.setupContentProvider(MediaStoreThatIndexesNothing.class, MediaStore.AUTHORITY);
        home.findViewById(R.id.image_view_edit_profile).performClick();
        // Option 0 of the edit dialog starts the camera, and option 1 further down starts the
        // gallery picker.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        if (home.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
            StrictMode.enableDeathOnFileUriExposure();
        }
        try {
            camera.prepareToLeaveProcess(home);
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
        }

        home.findViewById(R.id.image_view_edit_profile).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options.getListView()).performItemClick(1);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // An 8x8 red PNG in the cache dir. The red pixel lets the avatar check tell the picked
        // image apart from any placeholder.
        File photo = new File(home.getCacheDir(), "me.png");
        Bitmap picked = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the picker's result as if the gallery had returned this file's Uri.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The drawer's avatar holds the picked image at once, before any upload or reload.
        final ImageView avatar = (ImageView) home.findViewById(R.id.image_view_profile);
        waitUntil("the picked image in the avatar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getCurrent unwraps a layered or transition drawable to the one actually shown.
                // Its pixel at 0,0 must be the picked red.
                Drawable shown = avatar.getDrawable() == null ? null : avatar.getDrawable().getCurrent();
                return shown instanceof GlideBitmapDrawable && ((GlideBitmapDrawable) shown).getBitmap().getPixel(0, 0) == Color.RED;
            }
        });

        // Handling the picked image queued a start of FileUploadService. Robolectric records the
        // start but does not run the service.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileUploadService.class.getName(), upload.getComponent().getClassName());
        // Runs the service's intent handling on the test thread, so the upload has finished by the
        // next line.
        Robolectric.buildIntentService(FileUploadService.class, upload).create().handleIntent();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        final Session session = PreferenceManager.sharedInstance().getSession();
        String stored = session.getCurrentUser().getProfileImage();
        assertNotNull(stored);
        // The stored profile image is a URL under the session's image base URL, which the server
        // can serve.
        assertTrue(stored, stored.startsWith(session.getImageBaseURL()));
        HttpURLConnection image = (HttpURLConnection) new URL(stored).openConnection();
        assertEquals(200, image.getResponseCode());
        // The served length equals the file's length, so the whole picked file reached the server.
        assertEquals(photo.length(), image.getContentLengthLong());
    }

    @Test
    public void logoutDropsTheTokenAndReturnsToLogin() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        waitForGrid(home, 1);
        // The token is read before logout, because logout clears it from the session.
        String token = PreferenceManager.sharedInstance().getSession().getUserToken();

        // The logout menu entry is built from its label and icon and handed to onMenuClick
        // directly.
        home.onMenuClick(new MenuItem(home.getString(R.string.logout), R.drawable.ic_menu_logout));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStarted(home).getComponent().getClassName());
        assertNull(PreferenceManager.sharedInstance().getSession().getXAuthToken());
        assertTrue(home.isFinishing());

        // Reusing the old token against a protected endpoint gets 401, so logout revoked it on the
        // server too, not only on the device. The non-empty check keeps that 401 from coming from
        // a missing token.
        HttpURLConnection call = (HttpURLConnection) new URL(mServer.url() + "/api/v1/user/my-class/cls5a").openConnection();
        call.setRequestProperty("x-auth-token", token);
        assertEquals(401, call.getResponseCode());
        assertFalse(token.isEmpty());
    }

    /** The device's media store, as far as starting the camera needs it: its scan finds nothing to index. */
    public static class MediaStoreThatIndexesNothing extends ContentProvider {
        /**
         * Answers every call with an empty Bundle, so a scan request finds nothing to index.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns no cursor for any query.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
