/*
 * Robolectric tests that hand data maps to MyFirebaseMessagingService.onMessageReceived, as a push
 * server would, and then read the notifications recorded by the shadow NotificationManager. push()
 * builds a map whose target key depends on the level, and receive() delivers it and runs the main
 * looper. tap() feeds a notification's saved intent to the home activity, replacing the home when
 * it finishes. The result depends on the login session held in PreferenceManager: pushes whose
 * user, class or school do not match the session are dropped, and the badge and popup tests follow
 * the same session state.
 */
package co.in.midarix.tps.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.activity.SessionActivity;
import co.in.midarix.tps.fragment.AlertListFragment;
import co.in.midarix.tps.fragment.AttendanceCalendarFragment;
import co.in.midarix.tps.fragment.BaseFragment;
import co.in.midarix.tps.fragment.ChallengeAnswerFragment;
import co.in.midarix.tps.fragment.DailyDiaryListFragment;
import co.in.midarix.tps.fragment.DailyQuizFragment;
import co.in.midarix.tps.fragment.EventDetailEditFragment;
import co.in.midarix.tps.fragment.HomeFragment;
import co.in.midarix.tps.fragment.MyClassListFragment;
import co.in.midarix.tps.fragment.OnlineExamListFragment;
import co.in.midarix.tps.fragment.ParentConsentListFragment;
import co.in.midarix.tps.fragment.TrackerDriverListFragment;
import co.in.midarix.tps.fragment.WishListFragment;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.utils.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pushes handed to the app's messaging service as the messaging server would, and the taps on them. */
public class PushTest extends AppTestCase {

    /** A data message of this type and level; the target is the user, class or school id the level names. */
    private static Map<String, String> push(String type, int level, String target) {
        // Title, body and tab name are all derived from the type, so the tests can check which
        // push produced a screen or a notification.
        Map<String, String> push = new HashMap<>();
        push.put("type", type);
        push.put("level", String.valueOf(level));
        // Level 2 targets a class_id and level 3 a school_id; every other level, including 0, 1
        // and 4, targets a user_id. For example, push("alerts", 4, "tch3") sets user_id to "tch3".
        push.put(level == 2 ? "class_id" : level == 3 ? "school_id" : "user_id", target);
        push.put("title", "New " + type);
        push.put("body", "About " + type);
        push.put("tab_name", "Tab " + type);
        return push;
    }

    private static void receive(Map<String, String> push) {
        // A fresh service instance takes each message, and the looper is then idled so that work
        // it posted has run before the test counts notifications.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("school", push));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Notification> shown() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent tapIntent(Notification notification) {
        // contentIntent is a PendingIntent, and the shadow returns the Intent it was built from.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The intent of the notification shown for a push of this type. */
    @SuppressWarnings("unchecked")
    private static Intent shownFor(String type) {
        for (Notification notification : shown()) {
            // The tap intent carries the push map as the serializable extra "notification", which
            // is how a notification is matched to its type.
            Map<String, String> push = (Map<String, String>) tapIntent(notification).getSerializableExtra("notification");
            if (type.equals(push.get("type"))) {
                assertEquals("New " + type, notification.extras.getString(Notification.EXTRA_TITLE));
                return tapIntent(notification);
            }
        }
        throw new AssertionError("no notification for " + type);
    }

    /** Taps it as the system hands it on: to the running home's onNewIntent (single top), which may start a new home. */
    private ActivityController<HomeActivity> tap(ActivityController<HomeActivity> home, String type) throws Exception {
        Intent intent = shownFor(type);
        // Single top means the system delivers the intent to the running home through onNewIntent,
        // which newIntent reproduces.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        home.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // If handling the intent finished the home, a new home was started, and it is built from
        // the intent that the finished activity started.
        return home.get().isFinishing() ? Robolectric.buildActivity(HomeActivity.class, waitForStarted(home.get())).setup() : home;
    }

    /**
     * Logs the parent in, picks that child's row in the session list, and builds the home from the
     * intent the session activity started.
     */
    private ActivityController<HomeActivity> parentHomeOf(int childRow) throws Exception {
        SessionActivity session = login("9800000004");
        clickRow(waitForList(session, R.id.listView, childRow + 1), childRow);
        return Robolectric.buildActivity(HomeActivity.class, waitForStarted(session)).setup();
    }

    private static String currentUserId() {
        return PreferenceManager.sharedInstance().getSession().getCurrentUser().getId();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachPushOpensItsScreenForTheChildItTargets() throws Exception {
        ActivityController<HomeActivity> home = parentHomeOf(0);
        // type, level, target, the screen it opens, its title, the child it opens for
        Object[][] pushes = {
            {"attendance", 1, "stu1", AttendanceCalendarFragment.class, "Tab attendance", "stu1"},
            {"daily-diary", 2, "cls6a", DailyDiaryListFragment.class, "Tab daily-diary", "stu2"},
            {"online-exam", 3, "sch1", OnlineExamListFragment.class, "Tab online-exam", "stu2"},
            {"parent-consent", 1, "stu1", ParentConsentListFragment.class, "Tab parent-consent", "stu1"},
            {"alerts", 2, "cls5a", AlertListFragment.class, "Tab alerts", "stu1"},
            {"daily-quiz", 1, "stu2", DailyQuizFragment.class, "Tab daily-quiz", "stu2"},
            {"event", 1, "stu2", EventDetailEditFragment.class, "About event", "stu2"},
            {"news", 3, "sch1", EventDetailEditFragment.class, "About news", "stu2"},
            {"birthday", 1, "stu1", MyClassListFragment.class, "Tab birthday", "stu1"},
            {"birthday_wish", 1, "stu1", WishListFragment.class, home.get().getString(R.string.action_wish_list), "stu1"},
            {"challenge-of-the-day", 2, "cls6a", ChallengeAnswerFragment.class, "Tab challenge-of-the-day", "stu2"},
            {"track-the-van", 1, "stu2", TrackerDriverListFragment.class, "Tab track-the-van", "stu2"},
        };
        // Pushes for the other child, a class or the school are also shown; the last column
        // records which child the tap switches to.
        for (Object[] row : pushes) {
            receive(push((String) row[0], (Integer) row[1], (String) row[2]));
        }
        // Every push stays in the tray until tapped.
        assertEquals(pushes.length, shown().size());
        for (Object[] row : pushes) {
            // Each tap may replace the home, so later lookups go through the latest controller.
            home = tap(home, (String) row[0]);
            BaseFragment screen = (BaseFragment) waitForFragment(home.get(), (Class<? extends Fragment>) row[3]);
            // Event and news screens take the push body as their title, while the others take the
            // tab name.
            assertEquals(row[4], screen.getTitle());
            assertEquals(row[5], currentUserId());
        }
    }

    /**
     * Finds the menu item by slug, skipping null items, renders its row, and returns the count
     * view only while it is visible. A slug missing from the menu fails the test.
     */
    private static TextView badge(AdapterView<?> menu, String slug) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            if (item != null && slug.equals(item.getSlug())) {
                View row = menu.getAdapter().getView(i, null, menu);
                TextView badge = (TextView) row.findViewById(R.id.textView);
                return badge.getVisibility() == View.VISIBLE ? badge : null;
            }
        }
        throw new AssertionError(slug + " is not in the menu");
    }

    /** The count the home grid and the drawer show on a module, both the same; null when hidden. */
    private static String badges(HomeActivity home, String slug) throws Exception {
        // The grid and the drawer must agree on whether a count shows and on its text.
        TextView onGrid = badge(waitForGrid(home, 1), slug);
        TextView inDrawer = badge(waitForList(home, R.id.listView, 1), slug);
        assertEquals(onGrid == null, inDrawer == null);
        if (onGrid == null) return null;
        assertEquals(onGrid.getText().toString(), inDrawer.getText().toString());
        return onGrid.getText().toString();
    }

    /** The grid and drawer show the count a push raised until the module's tile opens its screen. */
    private static void clearedOnOpening(HomeActivity home, String slug, String count, Class<? extends Fragment> screen) throws Exception {
        // Going back from the opened screen must leave no badge on either menu.
        assertEquals(count, badges(home, slug));
        openTile(home, slug);
        waitForFragment(home, screen);
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(badges(home, slug));
    }

    @Test
    public void pushesRaiseTheModulesBadgeUntilItOpensForParentAndTeacher() throws Exception {
        HomeActivity parent = parentHomeOf(0).get();
        receive(push("daily-quiz", 1, "stu1"));
        receive(push("daily-quiz", 2, "cls5a"));
        receive(push("daily-quiz", 1, "stu2"));
        // The badge reads 2, counting the pushes for stu1 and for its class cls5a; the push for
        // stu2 does not add to this child's count.
        clearedOnOpening(parent, "daily-quiz", "2", DailyQuizFragment.class);

        PreferenceManager.sharedInstance().logout();
        HomeActivity teacher = teacherHome("9800000002", 0);
        // For a teacher, a level-4 push with the teacher's own id counts once on the alerts badge.
        receive(push("alerts", 4, "tch3"));
        clearedOnOpening(teacher, "alerts", "1", AlertListFragment.class);
    }

    @Test
    public void pushesForAnotherChildClassSchoolOrTeacherAreDropped() throws Exception {
        HomeActivity home = parentHomeOf(0).get();
        // Each push misses the session: another child, another class, another school, a teacher id
        // at level 4 for a parent, and level 0 even with this child's id.
        receive(push("daily-diary", 1, "stu3"));
        receive(push("daily-diary", 2, "cls7a"));
        receive(push("daily-diary", 3, "sch2"));
        receive(push("daily-diary", 4, "tch3"));
        receive(push("daily-diary", 0, "stu1"));
        assertEquals(0, shown().size());
        assertNull(badges(home, "daily-diary"));
        // A van message at level 4 is shown with no teacher to match.
        receive(push("track-the-van", 4, "drv1"));
        assertEquals(1, shown().size());
    }

    @Test
    public void appUpdateShowsWithoutASessionAndOpensTheStore() throws Exception {
        // Without a session a daily-diary push is dropped, but app_update is shown anyway.
        receive(push("daily-diary", 1, "stu1"));
        assertEquals(0, shown().size());
        receive(push("app_update", 0, ""));
        assertEquals(1, shown().size());
        Intent store = tapIntent(shown().get(0));
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The tap opens a view of a store link whose id query parameter is the app's package name.
        assertEquals("co.in.midarix.tps", Uri.parse(store.getDataString()).getQueryParameter("id"));
    }

    @Test
    public void levelFourShowsThePopupOnHomeAndATeachersAlertOpensTheirAlerts() throws Exception {
        teacherHome("9800000002", 0);
        receive(push("alerts", 4, "tch3"));
        // A copy without a type and with its own title checks the popup for an untyped level-4
        // message.
        Map<String, String> plain = push("alerts", 4, "tch3");
        plain.remove("type");
        plain.put("title", "Staff meeting");
        receive(plain);
        assertEquals(2, shown().size());

        for (Notification notification : shown()) {
            HomeActivity home = launch(HomeActivity.class, tapIntent(notification));
            waitForFragment(home, HomeFragment.class);
            // Advances the main looper clock by 100 ms so posts delayed up to then run before the
            // popup is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(popup);
            String title = String.valueOf(shadowOf(popup).getTitle());
            popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shownNow = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // A typed alert's positive button opens the teacher's alert list; the untyped message
            // leaves the home screen showing.
            if (title.equals("New alerts")) {
                assertEquals(home.getString(R.string.alert_title_teacher), ((AlertListFragment) shownNow).getTitle());
            } else {
                assertEquals("Staff meeting", title);
                assertTrue(shownNow instanceof HomeFragment);
            }
        }
    }
}
