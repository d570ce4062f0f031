/*
 * Robolectric tests for the challenge-of-the-day screens and the van tracker, run through
 * HomeActivity and the standalone location and map activities. The challenge tests create, check,
 * edit, delete and archive questions as a teacher or admin, and accept one as a student, reading
 * rows through the list adapter rather than from laid-out views. The tracker tests follow a
 * driver, feed location messages through the inherited push helper, and read the marker and camera
 * from the map instance the map fragment hands out. Loads finish after a click returns, so most
 * steps poll with waitUntil before asserting.
 */
package co.in.midarix.tps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.activity.MapsActivity;
import co.in.midarix.tps.activity.TrackLocationActivity;
import co.in.midarix.tps.model.ChallengeList;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.FirebaseMessaging;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChallengeTrackerTest extends AppTestCase {

    private static ListView rows(final Fragment fragment, final int count) throws Exception {
        // Polls until the fragment's list has an adapter holding exactly count rows, so callers
        // also use it to wait for a reload to settle after an add or delete.
        waitUntil(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        // The list is looked up again because the fragment's view may have been rebuilt while
        // waiting.
        return (ListView) fragment.getView().findViewById(R.id.listView);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so button visibility is read
        // from the adapter's own binding of that position.
        return list.getAdapter().getView(position, null, list);
    }

    private static String question(ListView list, int position) {
        return ((ChallengeList.Challenges) list.getAdapter().getItem(position)).getQuestion();
    }

    /** Which of a challenge row's edit and delete buttons show, e.g. "edit delete". */
    private static String actions(ListView list, int position) {
        View row = row(list, position);
        // trim drops the trailing space when only edit shows, giving "edit"; when neither shows
        // the result is "".
        return ((row.findViewById(R.id.btn_edit).getVisibility() == View.VISIBLE ? "edit " : "")
                + (row.findViewById(R.id.btn_delete).getVisibility() == View.VISIBLE ? "delete" : "")).trim();
    }

    private static String uiDate(int days) {
        // Locale.ENGLISH pins the month abbreviation, so the expected text does not depend on the
        // machine's default locale.
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH));
    }

    /** Taps the date field and picks the day so many days ahead in the date picker it opens. */
    private static void pickDate(HomeActivity home, View field, int days) {
        field.performClick();
        // The picker is a framework DialogFragment, so pending transactions are run on the
        // framework FragmentManager before the "datePicker" tag is looked up.
        home.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) home.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        LocalDate date = LocalDate.now().plusDays(days);
        // DatePicker months count from 0, hence the minus 1.
        picker.getDatePicker().updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void waitForMessage(final String message) throws Exception {
        waitUntil(message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.equals(dialogMessage());
            }
        });
    }

    private static <T extends Fragment> T open(HomeActivity home, View button, Class<T> type) throws Exception {
        // Idling lets the click's fragment transaction run before waitForFragment looks for the
        // new fragment.
        button.performClick();
        idle();
        return waitForFragment(home, type);
    }

    /** The map stand-in that a SupportMapFragment hands out. */
    private static GoogleMap map(SupportMapFragment fragment) {
        // A one-element array lets the anonymous callback hand the map out; idling runs the
        // callback, and the result stays null if it never fires.
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idle();
        return map[0];
    }

    @Test
    public void teacherSetsEditsDeletesAndArchivesChallenges() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        // The framework's clock (DateUtils.isToday) starts in 1970 under Robolectric: set it to now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        openTile(home, "challenge-of-the-day");
        ChallengeQuestionListFragment list = waitForFragment(home, ChallengeQuestionListFragment.class);
        // Waiting for exactly three rows also waits for the class's list to finish loading.
        ListView challenges = rows(list, 3);
        // 5 A's recent challenges, soonest first: today's can be edited only, the admin's not at all.
        assertEquals("Read a story book for twenty minutes and tell the story at home", question(challenges, 0));
        assertEquals(uiDate(0), text(row(challenges, 0), R.id.txt_challenge_date));
        assertEquals(Arrays.asList("edit", "edit delete", ""),
                Arrays.asList(actions(challenges, 0), actions(challenges, 1), actions(challenges, 2)));

        // The form's checks: the question first, then the date; nothing is sent.
        ChallengeAddEditFragment form = open(home, list.getView().findViewById(R.id.fab), ChallengeAddEditFragment.class);
        EditText questionField = (EditText) form.getView().findViewById(R.id.txt_add_question);
        EditText dateField = (EditText) form.getView().findViewById(R.id.challenge_date);
        Button submit = (Button) form.getView().findViewById(R.id.btn_submit);
        // The first submit of an empty form flags the question; the second, with a question but no
        // date, flags the date, so errors appear one field at a time.
        submit.performClick();
        assertEquals(home.getString(R.string.error_validation_field_required), String.valueOf(questionField.getError()));
        // The spaces around the text are deliberate: the saved question is later expected without
        // them.
        questionField.setText("  Count the stars you can see tonight ");
        submit.performClick();
        assertEquals(home.getString(R.string.error_validation_field_required), String.valueOf(dateField.getError()));
        assertEquals(3, challenges.getAdapter().getCount());

        pickDate(home, dateField, 5);
        assertEquals(uiDate(5), dateField.getText().toString());
        submit.performClick();
        list = waitForFragment(home, ChallengeQuestionListFragment.class);
        // The new challenge, five days ahead, is expected as the fourth and last row.
        challenges = rows(list, 4);
        assertEquals("Count the stars you can see tonight", question(challenges, 3));
        assertEquals(uiDate(5), text(row(challenges, 3), R.id.txt_challenge_date));

        // Edit: the date stays as set, the question changes.
        form = open(home, row(challenges, 3).findViewById(R.id.btn_edit), ChallengeAddEditFragment.class);
        dateField = (EditText) form.getView().findViewById(R.id.challenge_date);
        assertEquals(uiDate(5), dateField.getText().toString());
        // When editing, the date field is filled but disabled, so only the question can change.
        assertFalse(dateField.isEnabled());
        ((EditText) form.getView().findViewById(R.id.txt_add_question)).setText("Count the stars and draw them");
        form.getView().findViewById(R.id.btn_submit).performClick();
        list = waitForFragment(home, ChallengeQuestionListFragment.class);
        final Fragment edited = list;
        // Right after the edit the list may still show the old text, so row 3 is reread (rows also
        // waits for four rows) until the new question appears.
        waitForValue("Count the stars and draw them", new Callable<String>() {
            @Override
            public String call() throws Exception {
                return question(rows(edited, 4), 3);
            }
        });
        challenges = rows(edited, 4);
        assertEquals(uiDate(5), text(row(challenges, 3), R.id.txt_challenge_date));

        // Delete the one two days ahead.
        row(challenges, 1).findViewById(R.id.btn_delete).performClick();
        // The first positive button confirms the deletion; a message dialog follows, and its own
        // positive button closes it before the list is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForMessage("Challenge Successfully Deleted");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        challenges = rows(list, 3);
        // With one row removed, the second row now holds a different challenge.
        assertEquals("Keep a diary of the weather for a week", question(challenges, 1));

        // The archive: past challenges, read only.
        shadowOf(home).clickMenuItem(R.id.action_archived);
        idle();
        final HomeActivity activity = home;
        waitUntil("the archive", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Polls until the fragment on screen is an archived list, read through its
                // mIsArchived field, because the replacement happens after the menu click.
                return waitForFragment(activity, ChallengeQuestionListFragment.class).mIsArchived;
            }
        });
        list = waitForFragment(home, ChallengeQuestionListFragment.class);
        challenges = rows(list, 1);
        assertEquals("Help water the plants at home", question(challenges, 0));
        assertEquals("", actions(challenges, 0));
        // The add button is hidden in the archive, and the single row shows neither edit nor
        // delete.
        assertEquals(View.GONE, list.getView().findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void schoolAdminSetsAChallengeForChosenClasses() throws Exception {
        HomeActivity home = adminHome();
        openTile(home, "challenge-of-the-day");
        ChallengeQuestionListFragment list = waitForFragment(home, ChallengeQuestionListFragment.class);
        ListView challenges = rows(list, 4);
        assertEquals("Write ten words that rhyme with cat", question(challenges, 1));
        assertEquals("edit delete", actions(challenges, 2));

        ChallengeAddEditFragment form = open(home, list.getView().findViewById(R.id.fab), ChallengeAddEditFragment.class);
        View classes = form.getView().findViewById(R.id.spinner_class);
        assertEquals(View.VISIBLE, classes.getVisibility());
        // Clicking the class field shows a chooser through the support FragmentManager, whose
        // pending transaction is run before the tag lookup.
        classes.performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        View chooser = home.getSupportFragmentManager().findFragmentByTag("MulitSelectFragment").getView();
        ListView choices = (ListView) chooser.findViewById(R.id.listView);
        assertEquals(5, choices.getAdapter().getCount());
        // Tapping the rootLayout of rows 2 and 3 ticks two classes, which the field then lists
        // comma-separated after btn_done.
        row(choices, 2).findViewById(R.id.rootLayout).performClick();
        row(choices, 3).findViewById(R.id.rootLayout).performClick();
        chooser.findViewById(R.id.btn_done).performClick();
        idle();
        assertEquals("5B, 6A", ((TextView) classes).getText().toString());
        ((EditText) form.getView().findViewById(R.id.txt_add_question)).setText("Plant a seed and watch it grow");
        pickDate(home, form.getView().findViewById(R.id.challenge_date), 4);
        form.getView().findViewById(R.id.btn_submit).performClick();

        list = waitForFragment(home, ChallengeQuestionListFragment.class);
        challenges = rows(list, 5);
        ChallengeList.Challenges created = (ChallengeList.Challenges) challenges.getAdapter().getItem(4);
        assertEquals("Plant a seed and watch it grow", created.getQuestion());
        // The created challenge keeps the chosen class ids in the order shown in the field.
        assertEquals(Arrays.asList("cls5b", "cls6a"), created.getClassIds());
        form = open(home, row(challenges, 4).findViewById(R.id.btn_edit), ChallengeAddEditFragment.class);
        // Reopening the challenge for editing fills the class field with the same two classes.
        assertEquals("5B, 6A", text(form.getView(), R.id.spinner_class));
    }

    @Test
    public void studentAcceptsTodaysChallengeAndTheTeacherSeesWho() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        waitForGrid(home, 1);
        // A challenge push for the child's class raises a per-student counter, keyed by student id
        // plus tile type, to 1.
        push("server", "type", "challenge-of-the-day", "level", "2", "class_id", "cls5a", "title", "Challenge", "body", "A new challenge");
        assertEquals(1L, PreferenceManager.sharedInstance().getLong("stu1challenge-of-the-day", 0));

        openTile(home, "challenge-of-the-day");
        final ChallengeAnswerFragment answer = waitForFragment(home, ChallengeAnswerFragment.class);
        waitUntil("today's challenge", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer.getView().findViewById(R.id.btn_accept).getVisibility() == View.VISIBLE;
            }
        });
        // Opening the challenge screen resets that counter to 0.
        assertEquals(0L, PreferenceManager.sharedInstance().getLong("stu1challenge-of-the-day", 0));
        assertEquals("Read a story book for twenty minutes and tell the story at home", text(answer.getView(), R.id.textView));
        final Button accept = (Button) answer.getView().findViewById(R.id.btn_accept);
        accept.performClick();
        // After accepting, the button disables itself once the accept has gone through, and then
        // shows the accepted text.
        waitUntil("accepted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !accept.isEnabled();
            }
        });
        assertEquals(home.getString(R.string.accepted), accept.getText().toString());

        // Logging out and signing in as the class teacher shows the student's acceptance in the
        // first challenge's responses.
        PreferenceManager.sharedInstance().logout();
        home = teacherHome("9800000002", 0);
        openTile(home, "challenge-of-the-day");
        ChallengeQuestionListFragment list = waitForFragment(home, ChallengeQuestionListFragment.class);
        ReadByListFragment responses = open(home, row(rows(list, 3), 0).findViewById(R.id.img_response), ReadByListFragment.class);
        ListView names = rows(responses, 1);
        assertEquals("Aarav Kumar", text(row(names, 0), R.id.txt_title));
    }

    /** A parent's child follows the second driver: the driver list, then the tracker. */
    private TrackerFragment follow(HomeActivity home) throws Exception {
        openTile(home, "track-the-van");
        TrackerDriverListFragment drivers = waitForFragment(home, TrackerDriverListFragment.class);
        // The driver list has two rows; the second has no licence number shown, and that driver is
        // the one followed.
        ListView list = rows(drivers, 2);
        assertEquals("Vehicle no: DL 1C AB 1234", text(row(list, 0), R.id.txt_vehicle_no));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.txt_license_no).getVisibility());
        clickRow(list, 1);
        return waitForFragment(home, TrackerFragment.class);
    }

    @Test
    public void parentFollowsTheVanOnTheMapCallsAndStops() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        TrackerFragment tracker = follow(home);
        // Following a driver subscribes to a messaging topic named "tracker" plus the driver's
        // mobile number.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("tracker9811100002"));
        GoogleMap map = map((SupportMapFragment) tracker.getChildFragmentManager().findFragmentById(R.id.mapFragment));

        long time = System.currentTimeMillis();
        push("/topics/tracker9811100002", "mobile", "9811100002", "lat", "28.6139", "lng", "77.209",
                "bearing", "90", "speed", "10", "timestamp", String.valueOf(time));
        // The first location message creates a single marker at the reported position.
        Marker van = map.getMarkers().get(0);
        assertEquals(28.6139, van.getPosition().latitude, 1e-9);
        // A speed of 10 is shown as 36.0 km/h (10 × 3.6), so the field is read as metres per
        // second; 5 gives 18.0 below.
        assertEquals("Updated " + DateTimeHelper.timeInHMS(time) + ", 36.0 km/h", van.getTitle());
        push("/topics/tracker9811100002", "mobile", "9811100002", "lat", "28.62", "lng", "77.215",
                "bearing", "45", "speed", "5", "timestamp", String.valueOf(time + 60000));
        // A later message moves the same marker rather than adding one, and the camera follows it.
        assertEquals(1, map.getMarkers().size());
        assertEquals(77.215, van.getPosition().longitude, 1e-9);
        assertEquals(28.62, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("Updated " + DateTimeHelper.timeInHMS(time + 60000) + ", 18.0 km/h", van.getTitle());
        // The other driver's van is not followed: its message moves nothing.
        push("/topics/tracker9811100001", "mobile", "9811100001", "lat", "1", "lng", "2", "timestamp", "0");
        assertEquals(28.62, van.getPosition().latitude, 1e-9);

        tracker.getView().findViewById(R.id.btn_call).performClick();
        // The call button opens the dialer with the driver's number rather than placing a call.
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9811100002", dial.getDataString());

        // Stopping unsubscribes from the topic and clears the stored driver, so the tile reopens
        // the driver list instead of the tracker.
        tracker.getView().findViewById(R.id.btn_stop_tracking).performClick();
        waitUntil("tracking to stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !FirebaseMessaging.getInstance().getTopics().contains("tracker9811100002");
            }
        });
        assertNull(PreferenceManager.sharedInstance().getTrackerDriver());
        openTile(home, "track-the-van");
        waitForFragment(home, TrackerDriverListFragment.class);
    }

    @Test
    public void theNextUserAfterALogoutDoesNotFollowTheLastOnesVan() throws Exception {
        follow(onlyChildHome("9800000005"));
        PreferenceManager.sharedInstance().logout();
        parentHome("9800000004", 0);
        // A message on the previous user's topic after a fresh login must not resubscribe, so the
        // topic stays absent.
        push("/topics/tracker9811100002", "mobile", "9811100002", "lat", "28.6139", "lng", "77.209", "timestamp", "0");
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("tracker9811100002"));
    }

    /** Chooses a point on the map screen that the location screen opened, as a user would. */
    private static void choosePoint(TrackLocationActivity screen, int button, double lat, double lng) {
        screen.findViewById(button).performClick();
        // The map screen is started for a result, so the captured intent is launched as a
        // MapsActivity and its result is fed back to the location screen by hand with
        // receiveResult.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        MapsActivity maps = launch(MapsActivity.class, intent);
        map((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map))
                .moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(16).build()));
        maps.findViewById(R.id.btn_submit).performClick();
        shadowOf(screen).receiveResult(intent, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());
    }

    private static void chooseTime(TrackLocationActivity screen, int field, int hours, int minutes) {
        screen.findViewById(field).performClick();
        // The time field opens a TimePickerDialog that is not held by any tag, so the latest
        // dialog is taken and cast.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hours, minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static TrackLocationActivity locationScreen(Intent intent) throws Exception {
        final TrackLocationActivity screen = launch(TrackLocationActivity.class, intent);
        waitUntil("the saved points", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen loads its saved points behind a dialog; once the latest dialog is no
                // longer showing, the fields can be read.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return screen;
    }

    @Test
    public void parentSetsPickUpAndDropPointsAndSeesThemAgain() throws Exception {
        HomeActivity home = parentHome("9800000004", 1);
        follow(home);
        // The toolbar's own menu item: the screen's title comes from it.
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_set_pickup, 0);
        // The intent is kept so that the same screen can be launched again later to show what was
        // saved.
        Intent intent = shadowOf(home).getNextStartedActivity();
        TrackLocationActivity screen = locationScreen(intent);
        assertEquals("Set pickup location", screen.getTitle().toString());

        // No point chosen, then a point without its time: the screen says so and sends nothing.
        screen.findViewById(R.id.btn_save).performClick();
        // Validation runs in order: without a point the location error shows, and with a point but
        // no time the time error shows.
        assertEquals(screen.getString(R.string.error_track_location_required), dialogMessage());
        choosePoint(screen, R.id.btn_pickup_location, 28.6139, 77.209);
        // Coordinates are shown to five decimals, so 28.6139 reads as 28.61390.
        assertEquals("28.61390, 77.20900", text(screen.getWindow().getDecorView(), R.id.txt_pickup_location));
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals(screen.getString(R.string.error_validation_time_required), dialogMessage());

        chooseTime(screen, R.id.txt_pickup_time, 7, 30);
        choosePoint(screen, R.id.btn_drop_location, 28.5355, 77.391);
        chooseTime(screen, R.id.txt_drop_time, 14, 15);
        ((EditText) screen.findViewById(R.id.edt_drop_notify)).setText("500");
        screen.findViewById(R.id.btn_save).performClick();
        final Activity saving = screen;
        // A successful save finishes the screen, and the toast confirming it is checked once it
        // has closed.
        waitUntil("the save", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saving.isFinishing();
            }
        });
        assertEquals(screen.getString(R.string.message_pick_drop_saved), ShadowToast.getTextOfLatestToast());

        // The next visit shows what was saved.
        screen = locationScreen(intent);
        View shown = screen.getWindow().getDecorView();
        // Times come back in 12-hour form: 7:30 shows as 07:30 AM and 14:15 as 02:15 PM.
        assertEquals(Arrays.asList("28.61390, 77.20900", "07:30 AM", "1000", "28.53550, 77.39100", "02:15 PM", "500"),
                Arrays.asList(text(shown, R.id.txt_pickup_location), text(shown, R.id.txt_pickup_time), text(shown, R.id.edt_pickup_notify),
                        text(shown, R.id.txt_drop_location), text(shown, R.id.txt_drop_time), text(shown, R.id.edt_drop_notify)));
    }
}
