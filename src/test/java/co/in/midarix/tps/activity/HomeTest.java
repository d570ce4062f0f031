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
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.StudentDetailFragment;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.notification.MyFirebaseMessagingService;
import co.in.midarix.tps.services.FileUploadService;
import co.in.midarix.tps.utils.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTestCase {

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
        assertEquals(20, grid.getAdapter().getCount());
        assertNotNull(findSlug(grid, "self-study"));

        ListView drawer = (ListView) home.findViewById(R.id.listView);
        assertEquals("Aarav Kumar", ((TextView) drawer.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(home.getString(R.string.home), ((MenuItem) drawer.getAdapter().getItem(1)).getName());

        Map<String, String> push = new HashMap<>();
        push.put("type", "daily-diary");
        push.put("level", "1");
        push.put("user_id", "stu1");
        push.put("title", "Diary");
        push.put("body", "New diary entry");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("server", push));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1", badgeOf(grid, "daily-diary").getText().toString());

        // The drawer header opens the child's own details, from the server.
        ((android.view.View) drawer.findViewById(R.id.txt_title).getParent()).performClick();
        final StudentDetailFragment detail = waitForFragment(home, StudentDetailFragment.class);
        waitForList(home, R.id.listView, 2);
        assertEquals("Aarav Kumar", ((TextView) detail.getView().findViewById(R.id.txt_title)).getText().toString());
    }

    private static String findSlug(GridView grid, String slug) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (slug.equals(((MenuItem) grid.getAdapter().getItem(i)).getSlug())) {
                return slug;
            }
        }
        return null;
    }

    @Test
    public void teacherChangesTheProfilePicture() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        waitForGrid(home, 1);
        assertNull(findSlug((GridView) home.findViewById(R.id.gridView), "self-study"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        home.findViewById(R.id.image_view_edit_profile).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options.getListView()).performItemClick(1);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File photo = new File(home.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileUploadService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildIntentService(FileUploadService.class, upload).create().handleIntent();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        final Session session = PreferenceManager.sharedInstance().getSession();
        String stored = session.getCurrentUser().getProfileImage();
        assertNotNull(stored);
        assertTrue(stored, stored.startsWith(session.getImageBaseURL()));
        HttpURLConnection image = (HttpURLConnection) new URL(stored).openConnection();
        assertEquals(200, image.getResponseCode());
        assertEquals(photo.length(), image.getContentLengthLong());
    }

    @Test
    public void logoutDropsTheTokenAndReturnsToLogin() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        waitForGrid(home, 1);
        String token = PreferenceManager.sharedInstance().getSession().getUserToken();

        home.onMenuClick(new MenuItem(home.getString(R.string.logout), R.drawable.ic_menu_logout));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStarted(home).getComponent().getClassName());
        assertNull(PreferenceManager.sharedInstance().getSession().getXAuthToken());
        assertTrue(home.isFinishing());

        HttpURLConnection call = (HttpURLConnection) new URL(mServer.url() + "/api/v1/user/my-class/cls5a").openConnection();
        call.setRequestProperty("x-auth-token", token);
        assertEquals(401, call.getResponseCode());
        assertFalse(token.isEmpty());
    }
}
