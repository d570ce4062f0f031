package co.in.midarix.tps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.activity.LoginActivity;
import co.in.midarix.tps.activity.SessionActivity;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.notification.MyFirebaseMessagingService;
import co.in.midarix.tps.services.FileUploadService;
import co.in.midarix.tps.utils.PreferenceManager;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.SchoolServer;

/**
 * Runs the app under Robolectric against a fresh in-process school server, with the tps.server
 * setting pointing at it; each test starts logged out, as after the app's own logout.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected SchoolServer mServer;

    @Before
    public void startServer() {
        mServer = SchoolServer.start(0);
        System.setProperty("tps.server", mServer.url());
        PreferenceManager.sharedInstance().logout();
        // Each test's device starts with an empty file store, so local file ids repeat; upload
        // states, kept for the life of the process, start empty too, as in a new process.
        for (long localId = 0; localId < 10; localId++) {
            FileUploadService.setStatus(localId, -1);
        }
    }

    @After
    public void stopServer() {
        // Answers still on their way belong to this test's process, which ends here.
        VolleyHelper.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        mServer.stop();
        System.clearProperty("tps.server");
    }

    /** Runs what is queued on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the text view with this id inside the view. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Hands a push to the app's messaging service, as the messaging server would: key, value, key, value... */
    protected static void push(String from, String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(from, data));
        idle();
    }

    /** Taps Add, this source in the dialog and picks these files in the system picker, then says yes to the upload. */
    protected static void addFiles(Activity activity, int source, File... files) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.action_add);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options.getListView()).performItemClick(source);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Plays the system's part: runs each upload the app started; returns how many. */
    protected static int runUploads() {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        Intent upload;
        while ((upload = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(FileUploadService.class.getName(), upload.getComponent().getClassName());
            Robolectric.buildIntentService(FileUploadService.class, upload).create().handleIntent();
            idle();
            count++;
        }
        return count;
    }

    /** Runs the main looper until the condition holds: server answers arrive from Volley's threads. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Waits until what is read shows the expected value: after an edit a list keeps its row count
     * while the reload is on its way, so only its content tells that the answer has come.
     */
    protected static void waitForValue(final String expected, final Callable<String> read) throws Exception {
        final String[] last = new String[1];
        try {
            waitUntil(expected, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    last[0] = read.call();
                    return expected.equals(last[0]);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("expected <" + expected + "> but still read <" + last[0] + ">");
        }
    }

    /** Waits for the activity to start another one and returns the intent it started. */
    protected static Intent waitForStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil("an activity to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Turns the device: the system makes the activity anew from its saved state; returns the new one. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T rotate(T activity) {
        activity.recreate();
        idle();
        for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (resumed.getClass() == activity.getClass() && resumed != activity) {
                return (T) resumed;
            }
        }
        throw new AssertionError(activity + " was not made anew");
    }

    /** Waits until the fragment shown in the activity's container is of the given type. */
    protected static <T extends Fragment> T waitForFragment(final AppCompatActivity activity, final Class<T> type) throws Exception {
        waitUntil(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
            }
        });
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** The message of the newest dialog that is not a progress dialog, or null when none shows. */
    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Logs in as a user would: mobile number, the OTP the server sent, verify; returns the started SessionActivity. */
    protected SessionActivity login(String mobile) throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.et_mobile)).setText(mobile);
        login.findViewById(R.id.btn_login).performClick();
        final LoginActivity activity = login;
        waitUntil("the OTP screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.et_otp) != null;
            }
        });
        ((EditText) login.findViewById(R.id.et_otp)).setText(mServer.lastOtp(mobile));
        login.findViewById(R.id.btn_verify_otp).performClick();
        Intent next = waitForStarted(login);
        assertNotNull(next);
        return launch(SessionActivity.class, next);
    }

    /** Waits until the list with this id on screen holds at least count rows. */
    protected static ListView waitForList(final Activity activity, final int id, final int count) throws Exception {
        waitUntil("a list of " + count, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(id);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= count;
            }
        });
        return (ListView) activity.findViewById(id);
    }

    protected static void clickRow(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A teacher's way home: login, the school (the only role goes straight to the schools), a class row. */
    protected HomeActivity teacherHome(String mobile, int classRow) throws Exception {
        SessionActivity session = login(mobile);
        clickRow(waitForList(session, R.id.listView, 1), 0);
        clickRow(waitForList(session, R.id.listViewClass, classRow + 1), classRow);
        HomeActivity home = launch(HomeActivity.class, waitForStarted(session));
        // The class's students and subjects, fetched when the class was chosen, land a moment after home opens.
        waitUntil("the class's students and subjects", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceManager.sharedInstance().getClassStudents() != null
                        && PreferenceManager.sharedInstance().getClassSubjects() != null;
            }
        });
        return home;
    }

    /** A parent's way home: login, then the child at that row of the children list. */
    protected HomeActivity parentHome(String mobile, int childRow) throws Exception {
        SessionActivity session = login(mobile);
        clickRow(waitForList(session, R.id.listView, childRow + 1), childRow);
        return launch(HomeActivity.class, waitForStarted(session));
    }

    /** A parent with one child: after a short loader the app opens the child's home by itself. */
    protected HomeActivity onlyChildHome(String mobile) throws Exception {
        return launch(HomeActivity.class, waitForChildHome(login(mobile)));
    }

    /** Lets the lone child's loader pass; returns the intent the session screen then starts. */
    protected static Intent waitForChildHome(final SessionActivity session) throws Exception {
        waitUntil("the child's home", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return shadowOf(session).peekNextStartedActivity() != null;
            }
        });
        return waitForStarted(session);
    }

    /** A school admin's way home: login, the admin role, the school, the first class and section, Go. */
    protected HomeActivity adminHome() throws Exception {
        final SessionActivity session = login("9800000001");
        clickRow(waitForList(session, R.id.listView, 2), 0);
        clickRow(waitForList(session, R.id.listView, 1), 0);
        waitUntil("the class spinner", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Spinner spinner = (Spinner) session.findViewById(R.id.spinner_class);
                return spinner != null && spinner.getAdapter() != null && spinner.getAdapter().getCount() > 0;
            }
        });
        session.findViewById(R.id.btn_go).performClick();
        return launch(HomeActivity.class, waitForStarted(session));
    }

    /** Waits until the home grid holds at least count tiles. */
    protected static GridView waitForGrid(final HomeActivity home, final int count) throws Exception {
        waitUntil("the home grid", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GridView grid = (GridView) home.findViewById(R.id.gridView);
                return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() >= count;
            }
        });
        return (GridView) home.findViewById(R.id.gridView);
    }

    /** Taps the home grid's tile of a module (its menu slug), as a user would. */
    protected static void openTile(HomeActivity home, String slug) throws Exception {
        GridView grid = waitForGrid(home, 1);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (slug.equals(((MenuItem) grid.getAdapter().getItem(i)).getSlug())) {
                shadowOf(grid).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(slug + " is not on the home grid");
    }
}
