/*
 * Exercises the class screens under Robolectric: the class list with its birthday badge and wish
 * buttons, student profiles, monitors, wishes, party invitations and an admin's birthday greeting.
 * Tests log in as a teacher or parent through the base class, act on views, menus and dialogs, and
 * poll with waitUntil or the rows helper because lists fill from server answers. Several tests log
 * out and log in as another parent to check that one user's change is seen by the other, so their
 * steps depend on order. Helpers drive the form pickers (monitor spinners, guest picker, time,
 * map) and fake pushes from the messaging server.
 */
package co.in.midarix.tps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.activity.MapsActivity;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.view.MultiSelectionView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MyClassTest extends AppTestCase {

    /**
     * The text the wish dialog pre-fills and locks; the same text must reach the birthday child's
     * wish list.
     */
    private static final String DEFAULT_WISH = "Many happy returns of the day!";

    /** The list of the fragment's own view, once it holds at least count rows. */
    private static ListView rows(final Fragment fragment, final int count) throws Exception {
        // The fragment's view is null until created, so it is checked on every poll. The count is
        // a lower bound, not an exact match.
        waitUntil(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(R.id.listView);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= count;
            }
        });
        return (ListView) fragment.getView().findViewById(R.id.listView);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row through the adapter with no recycled view, so rows off screen work
        // too. Clicks on its buttons reach the adapter's listeners.
        return list.getAdapter().getView(position, null, list);
    }

    private static ListView myClass(HomeActivity home) throws Exception {
        openTile(home, "my-class");
        // The class list must hold at least two rows before callers look at it.
        return rows(waitForFragment(home, MyClassListFragment.class), 2);
    }

    /** The wish button of the classmate's row whose name starts so. */
    private static View wishButton(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            // The first row whose name starts with the given prefix wins.
            if (text(row, R.id.txt_student_name).startsWith(name)) {
                return row.findViewById(R.id.btn_submit_wish);
            }
        }
        throw new AssertionError(name + " is not in the class");
    }

    /** Taps an item of the toolbar's overflow menu once the screen has shown it. */
    private static void tapMenu(HomeActivity home, final int id) throws Exception {
        // The toolbar's menu exists before the screen fills it, so the wait ends only when the
        // item is present and visible.
        final Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        waitUntil("the menu item", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menu.findItem(id) != null && menu.findItem(id).isVisible();
            }
        });
        // performIdentifierAction runs the item's action as a tap would, and idle then runs what
        // it posted.
        menu.performIdentifierAction(id, 0);
        idle();
    }

    private static View badge(GridView grid, String slug) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (slug.equals(((MenuItem) grid.getAdapter().getItem(i)).getSlug())) {
                // The matching tile's view is built through getView, and its textView is the
                // badge.
                return grid.getAdapter().getView(i, null, grid).findViewById(R.id.textView);
            }
        }
        throw new AssertionError(slug + " is not on the home grid");
    }

    /** The messaging server's part: a push for Aarav (stu1). */
    private static void push(String type, String body, boolean byAdmin) {
        // Key and value pairs as a push's data carries them. Title, level and user are fixed;
        // type, body and the admin flag vary per call.
        push("server", "type", type, "level", "1", "user_id", "stu1", "title", "Birthday", "body", body,
                "is_sent_by_admin", String.valueOf(byAdmin));
    }

    @Test
    public void parentSeesTheClassWithTodaysBirthdayAndTheBadgeResets() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        GridView grid = waitForGrid(home, 20);
        push("birthday", "Kabir has his birthday today", false);
        // A birthday push shows the badge on the class tile without opening it.
        assertEquals(View.VISIBLE, badge(grid, "my-class").getVisibility());

        ListView list = myClass(home);
        // Exactly two rows: the child and one classmate.
        assertEquals(2, list.getAdapter().getCount());
        // Kabir's birthday is today: his row offers a wish; the child's own row does not.
        assertEquals(View.VISIBLE, wishButton(list, "Kabir").getVisibility());
        assertEquals(View.GONE, wishButton(list, "Aarav").getVisibility());
        // A parent's rows open no details.
        clickRow(list, 1);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MyClassListFragment);

        home.onBackPressed();
        idle();
        // After coming back, the rebuilt grid shows the badge INVISIBLE, so opening the class
        // reset it.
        assertEquals(View.INVISIBLE, badge(waitForGrid(home, 20), "my-class").getVisibility());
    }

    @Test
    public void teacherOpensEachStudentsProfileFromTheClass() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        waitForGrid(home, 1);
        ListView list = myClass(home);
        // Each pair holds the name expected in the profile's first row and the father's name
        // expected in row 4.
        String[][] expected = {{"Aarav Kumar", "Suresh Kumar"}, {"Kabir Nair", "Arun Nair"}};
        for (int i = 0; i < expected.length; i++) {
            clickRow(list, i);
            StudentDetailFragment detail = waitForFragment(home, StudentDetailFragment.class);
            ListView profile = rows(detail, 5);
            assertEquals(expected[i][0], text(row(profile, 0), R.id.txt_title));
            assertEquals("Father's name", text(row(profile, 4), R.id.txt_header));
            assertEquals(expected[i][1], text(row(profile, 4), R.id.txt_value));
            home.onBackPressed();
            // The list is looked up again from the fragment found after going back, rather than
            // reusing the earlier reference.
            list = rows(waitForFragment(home, MyClassListFragment.class), 2);
        }
    }

    @Test
    public void classTeacherAssignsEditsAndDeletesMonitorsThatParentsSee() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openTile(home, "monitor");
        MonitorListFragment monitors = waitForFragment(home, MonitorListFragment.class);
        // One monitor is already assigned.
        ListView list = rows(monitors, 1);
        assertEquals("Class Monitor", text(row(list, 0), R.id.txtType));
        assertEquals("Aarav Kumar", text(row(list, 0), R.id.txt_name));

        // Kabir becomes sports captain.
        monitors.getView().findViewById(R.id.fab).performClick();
        idle();
        // Type index 1 and student index 1 give a sports captain for the second student.
        chooseMonitor(home, 1, 1);
        list = rows(waitForFragment(home, MonitorListFragment.class), 2);
        assertEquals("Sports Captain", text(row(list, 1), R.id.txtType));
        assertEquals("Kabir Nair", text(row(list, 1), R.id.txt_name));

        // The class monitor is now Kabir too; then the sports captain is taken away.
        row(list, 0).findViewById(R.id.img_edit).performClick();
        idle();
        // The type is left as loaded and only the student changes; the form is returned so that
        // the disabled type spinner can be checked.
        View form = chooseMonitor(home, -1, 1);
        assertFalse(form.findViewById(R.id.spinner_type).isEnabled());
        final MonitorListFragment edited = waitForFragment(home, MonitorListFragment.class);
        // The first row's name is read anew on every poll until the edit shows.
        waitForValue("Kabir Nair", new Callable<String>() {
            @Override
            public String call() throws Exception {
                return text(row(rows(edited, 2), 0), R.id.txt_name);
            }
        });
        list = rows(edited, 2);
        row(list, 1).findViewById(R.id.img_delete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the deletion", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Monitors Successfully Deleted".equals(dialogMessage());
            }
        });
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Copied to a final local so the anonymous callable can read it.
        final ListView shown = list;
        waitUntil("one monitor left", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.getAdapter().getCount() == 1;
            }
        });

        // Updating the class monitor without touching the form keeps Kabir (not the first student).
        row(list, 0).findViewById(R.id.img_edit).performClick();
        idle();
        // Submitting untouched checks that the form's own preselection is sent, rather than index
        // 0 of the student spinner.
        chooseMonitor(home, -1, -1);
        ListView updated = rows(waitForFragment(home, MonitorListFragment.class), 1);
        // The latest dialog is taken to be the reload's progress dialog, and the row is read only
        // after it closes.
        final Dialog reload = ShadowDialog.getLatestDialog();
        waitUntil("the reload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !reload.isShowing();
            }
        });
        assertEquals("Kabir Nair", text(row(updated, 0), R.id.txt_name));

        // Kabir's parent sees it, without the class teacher's controls.
        PreferenceManager.sharedInstance().logout();
        home = onlyChildHome("9800000005");
        openTile(home, "monitor");
        View seen = row(rows(waitForFragment(home, MonitorListFragment.class), 1), 0);
        assertEquals("Class Monitor", text(seen, R.id.txtType));
        assertEquals("Kabir Nair", text(seen, R.id.txt_name));
        // The parent sees the row without its edit control.
        assertEquals(View.GONE, seen.findViewById(R.id.img_edit).getVisibility());
    }

    /** On the monitor form: picks the type and the student (-1: leave it), and submits. */
    private static View chooseMonitor(HomeActivity home, int type, int student) throws Exception {
        // Selections are made only after the type spinner holds exactly three entries, so they
        // land on a filled adapter. -1 leaves a spinner as the form set it.
        final View form = waitForFragment(home, MonitorAddEditFragment.class).getView();
        waitUntil("the monitor types", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Spinner types = (Spinner) form.findViewById(R.id.spinner_type);
                return types.getAdapter() != null && types.getAdapter().getCount() == 3;
            }
        });
        if (type >= 0) {
            ((Spinner) form.findViewById(R.id.spinner_type)).setSelection(type);
        }
        if (student >= 0) {
            ((Spinner) form.findViewById(R.id.spinner_student)).setSelection(student);
        }
        // The form is returned so callers can inspect it after submitting.
        form.findViewById(R.id.btn_submit).performClick();
        return form;
    }

    @Test
    public void onlyTheClassTeacherGetsTheMonitorControls() throws Exception {
        // The same login as the other teacher tests, but with 1 rather than 0 as the second
        // argument; the add button is then hidden.
        HomeActivity home = teacherHome("9800000002", 1);
        openTile(home, "monitor");
        MonitorListFragment monitors = waitForFragment(home, MonitorListFragment.class);
        assertEquals(View.GONE, monitors.getView().findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void aParentsWishShowsInTheBirthdayChildsWishList() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        wishButton(myClass(home), "Kabir").performClick();
        idle();
        // The wish dialog is a dialog fragment found by its tag, and its fields live in that
        // fragment's dialog.
        Dialog dialog = ((WishDialogFragment) home.getSupportFragmentManager().findFragmentByTag("WishDialogFragment")).getDialog();
        EditText wish = (EditText) dialog.findViewById(R.id.input_text_wish);
        assertEquals(DEFAULT_WISH, wish.getText().toString());
        // The wish text cannot be changed: it is pre-filled and the field is disabled.
        assertFalse(wish.isEnabled());
        dialog.findViewById(R.id.btn_wish_submit).performClick();
        final String sent = home.getString(R.string.wish_success_mesage);
        // Sending is confirmed only by the success toast, so the wait polls the latest toast text.
        waitUntil("the wish to be sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent.equals(ShadowToast.getTextOfLatestToast());
            }
        });

        PreferenceManager.sharedInstance().logout();
        home = onlyChildHome("9800000005");
        myClass(home);
        // The wish list is reached through the class screen's overflow menu.
        tapMenu(home, R.id.action_wish_list);
        View received = row(rows(waitForFragment(home, WishListFragment.class), 1), 0);
        assertEquals(DEFAULT_WISH, text(received, R.id.txt_wishes));
        // The sender's name closes the "wishes by" line, so endsWith ignores any prefix.
        assertTrue(text(received, R.id.txt_wishes_by).endsWith("Aarav Kumar"));
    }

    @Test
    public void parentInvitesAClassmateToAPartyAndEditsIt() throws Exception {
        HomeActivity home = onlyChildHome("9800000005");
        myClass(home);
        tapMenu(home, R.id.action_invites);
        BirthdayInvitationListFragment own = waitForFragment(home, BirthdayInvitationListFragment.class);
        own.getView().findViewById(R.id.fab).performClick();
        idle();
        View form = invitationForm(home);
        pickGuest(home, form);
        ((EditText) form.findViewById(R.id.et_title)).setText("Kabir turns ten");
        ((EditText) form.findViewById(R.id.et_description)).setText("Cake and games");
        Calendar party = Calendar.getInstance();
        // The party is set seven days after today; the same Calendar later gives the expected date
        // text.
        party.add(Calendar.DAY_OF_MONTH, 7);
        form.findViewById(R.id.et_party_date).performClick();
        idle();
        // The date picker is a framework DialogFragment, so it is found in getFragmentManager, not
        // in the support manager.
        DatePickerDialog date = (DatePickerDialog) ((android.app.DialogFragment) home.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        date.updateDate(party.get(Calendar.YEAR), party.get(Calendar.MONTH), party.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Times are set in 24-hour form; 17:00 and 19:30 show as 05:00 PM and 07:30 PM.
        pickTime(form, R.id.et_party_start_time, 17, 0);
        pickTime(form, R.id.et_party_end_time, 19, 30);
        ((EditText) form.findViewById(R.id.et_party_venue)).setText("4 Lake Road, Bengaluru");
        pickPlace(home, form, new LatLng(12.9716, 77.5946));
        form.findViewById(R.id.btn_invite).performClick();

        View sent = row(rows(waitForFragment(home, BirthdayInvitationListFragment.class), 1), 0);
        assertEquals("Kabir turns ten", text(sent, R.id.txt_party_title));
        // The list formats dates as EEE, dd MMM yyyy in English, for example "Mon, 05 Jan 2026"
        // for a Monday.
        assertEquals(new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH).format(party.getTime()), text(sent, R.id.txt_party_date));
        assertEquals("Timing : 05:00 PM - 07:30 PM", text(sent, R.id.txt_party_start_time));
        // The location icon shows because a place was picked on the map.
        assertEquals(View.VISIBLE, sent.findViewById(R.id.img_party_location).getVisibility());

        // The host edits it: the form comes back filled in.
        clickRow((ListView) own.getView().findViewById(R.id.listView), 0);
        form = invitationForm(home);
        assertEquals("05:00 PM", ((EditText) form.findViewById(R.id.et_party_start_time)).getText().toString());
        ((EditText) form.findViewById(R.id.et_title)).setText("Kabir's tenth birthday");
        form.findViewById(R.id.btn_invite).performClick();
        final BirthdayInvitationListFragment list = waitForFragment(home, BirthdayInvitationListFragment.class);
        waitUntil("the edited title", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "Kabir's tenth birthday".equals(text(row(rows(list, 1), 0), R.id.txt_party_title));
            }
        });

        // The guest's parent finds it among the invitations received, not editable.
        PreferenceManager.sharedInstance().logout();
        home = parentHome("9800000004", 0);
        myClass(home);
        // action_invitation lists invitations received, whereas action_invites lists the user's
        // own.
        tapMenu(home, R.id.action_invitation);
        View received = row(rows(waitForFragment(home, BirthdayInvitationListFragment.class), 1), 0);
        assertEquals("Kabir's tenth birthday", text(received, R.id.txt_party_title));
        // A received invitation has no edit control.
        assertEquals(View.GONE, received.findViewById(R.id.img_party_edit).getVisibility());
    }

    /** The invitation form, once the class's students have come for the guest list. */
    private static View invitationForm(HomeActivity home) throws Exception {
        final View form = waitForFragment(home, BirthdayInvitationFragment.class).getView();
        waitUntil("the guest list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The guest picker is read through its items field, which must hold exactly two
                // entries before the form is used.
                return ((MultiSelectionView) form.findViewById(R.id.spinner_student)).items.size() == 2;
            }
        });
        return form;
    }

    /** Ticks the one classmate (below "All students") in the guest picker. */
    private static void pickGuest(HomeActivity home, View form) {
        form.findViewById(R.id.spinner_student).performClick();
        idle();
        // The picker is found by its tag, spelled as the app registers it.
        View picker = home.getSupportFragmentManager().findFragmentByTag("MulitSelectFragment").getView();
        ListView options = (ListView) picker.findViewById(R.id.listView);
        assertEquals("Aarav Kumar", text(row(options, 1), R.id.textView));
        // Row 1 is ticked through its rootLayout, where the row's click handling sits.
        row(options, 1).findViewById(R.id.rootLayout).performClick();
        picker.findViewById(R.id.btn_done).performClick();
        idle();
    }

    private static void pickTime(View form, int field, int hour, int minute) {
        form.findViewById(field).performClick();
        // The time picker is taken to be the latest dialog once the field is clicked.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the map, moves it to the place as a user drags it, and submits. */
    private static void pickPlace(HomeActivity home, View form, LatLng place) throws Exception {
        // Location permissions are granted before the map screen opens, so its permission checks
        // pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        form.findViewById(R.id.btn_add_location).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        MapsActivity maps = launch(MapsActivity.class, started);
        // A one-element array carries the map out of the callback; idle then runs the callback so
        // that map[0] is set.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idle();
        // Moving the camera to the place at zoom 16 stands in for the user's drag.
        map[0].moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(place).zoom(16f).build()));
        // The address is looked up with Android's Geocoder (which has none for it here).
        final Dialog lookup = ShadowDialog.getLatestDialog();
        waitUntil("the address lookup", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The latest dialog is taken to be the lookup's progress, and the test waits until
                // it closes before submitting.
                return !lookup.isShowing();
            }
        });
        maps.findViewById(R.id.btn_submit).performClick();
        // The map's result is delivered to home by hand, with the intent that started it.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, shadowOf(maps).getResultIntent());
        // The button's label changes to the edit-location text, which shows the form took the
        // place.
        assertEquals(home.getString(R.string.edit_programme_location), ((TextView) form.findViewById(R.id.btn_add_location)).getText().toString());
    }

    @Test
    public void theInvitationFormAsksForAGuestAndATitleAndSendsNothing() throws Exception {
        HomeActivity home = onlyChildHome("9800000005");
        myClass(home);
        tapMenu(home, R.id.action_invites);
        waitForFragment(home, BirthdayInvitationListFragment.class).getView().findViewById(R.id.fab).performClick();
        idle();
        View form = invitationForm(home);
        form.findViewById(R.id.btn_invite).performClick();
        // Sending with no guest is refused with a toast before the title is checked.
        assertEquals(home.getString(R.string.error_validation_student_required_multiple), ShadowToast.getTextOfLatestToast());
        pickGuest(home, form);
        form.findViewById(R.id.btn_invite).performClick();
        idle();
        // With a guest but no title, the title field carries the required error.
        assertEquals(home.getString(R.string.error_validation_field_required), ((EditText) form.findViewById(R.id.et_title)).getError());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BirthdayInvitationFragment);
        // The form stays on screen and no dialog message appears, so nothing was sent.
        assertNull(dialogMessage());
    }

    @Test
    public void theAdminsBirthdayWishShowsWithThePictureForOneDay() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        waitForGrid(home, 20);
        String body = "Happy birthday, Aarav! From all at Test Public School";
        push("birthday_wish", body, true);
        // An admin's birthday push shows the birthday area on the home screen straight away.
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_birthday).getVisibility());

        // The parent taps the notification. (Frames held: the balloons would rise for ever.)
        ShadowChoreographer.setPaused(true);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification's content intent is unwrapped to its saved intent, and a new home
        // activity is launched with it, as a tap would do.
        Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        final HomeActivity opened = launch(HomeActivity.class, tapped);
        idle();
        // The greeting shows as a dialog fragment, found by its tag.
        BirthdayWishFragment wish = (BirthdayWishFragment) opened.getSupportFragmentManager().findFragmentByTag("BirthdayWishFragment");
        assertNotNull(wish);
        assertEquals(body, ((TextView) wish.getDialog().findViewById(R.id.textView)).getText().toString());
        final ImageView picture = (ImageView) wish.getDialog().findViewById(R.id.imageView);
        waitUntil("the picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The picture is loaded asynchronously and counts as shown once the image view has
                // a drawable.
                return picture.getDrawable() != null;
            }
        });

        // Once its day is over (the stored expiry passed), the home screen shows it no more.
        String key = "stu1birthday_wish";
        Map<String, String> stored = PreferenceManager.sharedInstance().getBirthdayWishByAdmin(key);
        // The stored expiry is set 1 ms in the past and written back as JSON, which ends the
        // greeting's day without waiting.
        stored.put("timestamp", String.valueOf(System.currentTimeMillis() - 1));
        PreferenceManager.sharedInstance().putString(key, new com.google.gson.Gson().toJson(stored));
        HomeActivity later = launch(HomeActivity.class, new Intent());
        // A fresh home screen hides the birthday area and deletes the expired entry, so a later
        // read returns null.
        assertEquals(View.GONE, later.findViewById(R.id.layout_birthday).getVisibility());
        assertNull(PreferenceManager.sharedInstance().getBirthdayWishByAdmin(key));
    }
}
