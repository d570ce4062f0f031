/*
 * Drives the app's events, news and alerts screens end to end under Robolectric, against the test
 * server that the base class reaches through mServer, as parents, class teachers and the admin.
 * Each test signs in through a base-class helper, opens a home tile, and works the lists and
 * add/edit forms through small helpers that click, type, drag or pick and then idle the main
 * looper. settle() follows every step that calls the server, so the following assertions see the
 * handled answer. Tests that switch user call PreferenceManager logout first and then sign in
 * again. Reads, posts and deletes made by one user are then checked from another user's screens.
 */
package co.in.midarix.tps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.activity.RecentUploadActivity;
import co.in.midarix.tps.model.Event;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.utils.PreferenceManager;


import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NoticesTest extends AppTestCase {

    /** Waits until no progress dialog shows: the server's answer has been handled. */
    private static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil("the server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return !(dialog instanceof ProgressDialog && dialog.isShowing());
            }
        });
    }

    /**
     * performClick alone only runs the listener; idling afterwards lets fragment transactions and
     * posted UI work finish before the caller inspects views.
     */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Acts on the most recent AlertDialog only, so the caller must have just opened the dialog it
     * means; which is a button constant such as BUTTON_POSITIVE.
     */
    private static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the screen shown (events, news, alerts) once it holds count items (its adapter adds a blank row). */
    private static ListView shownList(final HomeActivity home, final Class<? extends Fragment> screen, final int count) throws Exception {
        // A one-slot array lets the anonymous Callable hand the found list back, since the
        // callable may only use effectively final locals.
        final ListView[] list = new ListView[1];
        waitUntil(count + " rows of " + screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fragment in fragment_container must be of the asked class and have a view;
                // until then the list cannot be read and the wait goes on.
                Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (!screen.isInstance(shown) || shown.getView() == null) {
                    return false;
                }
                list[0] = (ListView) shown.getView().findViewById(R.id.listView);
                // A missing adapter counts as -1 rows, so it never matches even when zero items
                // are awaited.
                int rows = list[0].getAdapter() == null ? -1 : list[0].getAdapter().getCount();
                // For count 2 the wait ends at 3 adapter rows, the extra one being the blank row;
                // for count 0 it wants exactly 0, as no blank row is counted then.
                return rows == (count == 0 ? 0 : count + 1);
            }
        });
        // The row count can match before a loading dialog from the same request is dismissed, so
        // settle() also waits for that dialog.
        settle();
        return list[0];
    }

    /** The row's view as the list shows it, scrolled into sight. */
    private static View row(ListView list, int position) {
        // ListView only holds views for visible rows, so the row is first scrolled to and the
        // looper idled to lay it out.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Children are indexed from the first visible row: with first visible position 3, position
        // 5 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Stops one short of the adapter count to skip the trailing blank row, and reads each row
        // through row(), which scrolls as it goes.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            titles.add(text(row(list, i), R.id.txt_title));
        }
        return titles;
    }

    private static RecyclerView contentList(Fragment form) {
        RecyclerView recycler = (RecyclerView) form.getView().findViewById(R.id.recyclerView);
        // Idling lets the RecyclerView lay out its children before callers read getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        return recycler;
    }

    /** The texts of an event's content items, in the order shown. */
    private static List<String> contents(Fragment form) {
        RecyclerView recycler = contentList(form);
        List<String> texts = new ArrayList<>();
        // Only laid-out children are read. Children without a textView, such as a picture item,
        // are skipped, so a form holding a picture and one text yields just that text.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View textView = recycler.getChildAt(i).findViewById(R.id.textView);
            if (textView != null) {
                texts.add(((TextView) textView).getText().toString());
            }
        }
        return texts;
    }

    /** Adds a text item as the form does: the add button, "Text", the text, Save. */
    private static void addText(Fragment form, String text) {
        tap(form.getView().findViewById(R.id.btn_add_option));
        // Item 0 of the add dialog opened by btn_add_option is taken here as the text option.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        writeText(text);
    }

    /** Types into the text item dialog shown and saves it. */
    private static void writeText(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Drags a content item by touch (the form's item touch helper) onto the place of another. */
    private static void drag(Fragment form, int from, int to) {
        RecyclerView recycler = contentList(form);
        // Both indexes are child indexes of the laid-out RecyclerView, so the two items must be on
        // screen.
        View source = recycler.getChildAt(from);
        View target = recycler.getChildAt(to);
        // The touch starts just inside the source item, 10 px from its left and 5 px below its
        // top.
        float x = source.getLeft() + 10;
        float y = source.getTop() + 5;
        long time = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        ((ItemTouchHelper) recycler.getItemDecorationAt(0)).startDrag(recycler.getChildViewHolder(source));
        // The drag ends 5 px past the far edge of the target: above its top when moving up, below
        // its bottom when moving down. Example: from 1 to 0 with the source top at 100 and the
        // target top at 0, y starts at 105 and the end is -5.
        float end = target.getTop() + (to < from ? -5 : target.getHeight() + 5);
        // Four moves step evenly toward the end, 20 ms apart; in the example above y goes 77.5,
        // 50, 22.5, -5. The helper swaps items once the dragged view crosses the target.
        for (int step = 1; step <= 4; step++) {
            recycler.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x, y + (end - y) * step / 4, 0));
        }
        // The release comes at 100 ms, at the end point, which drops the item in its new place.
        recycler.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, end, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks these rows in the multi-select picker that a MultiSelectionView opens, then Done. */
    private static void pick(HomeActivity home, View spinner, int... rows) {
        tap(spinner);
        // The picker is looked up by its fragment tag, as the spinner's tap adds it under that
        // tag.
        MulitSelectFragment picker = (MulitSelectFragment) home.getSupportFragmentManager().findFragmentByTag("MulitSelectFragment");
        ListView list = (ListView) picker.getView().findViewById(R.id.listView);
        for (int row : rows) {
            // The adapter builds a fresh view for each row here rather than using the one on
            // screen; tapping its rootLayout runs that row's click handling, one tap per row in
            // the order given.
            tap(list.getAdapter().getView(row, null, list).findViewById(R.id.rootLayout));
        }
        tap(picker.getView().findViewById(R.id.btn_done));
    }

    private static void type(Fragment form, int id, String value) {
        ((EditText) form.getView().findViewById(id)).setText(value);
    }

    /** The names (and class headers) of a read-by list. */
    private static List<String> readers(HomeActivity home) throws Exception {
        ReadByListFragment shown = waitForFragment(home, ReadByListFragment.class);
        settle();
        ListView list = (ListView) shown.getView().findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        // Unlike titles(), every adapter row is read, so the read-by list is taken to have no
        // blank row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.txt_title));
        }
        return names;
    }

    private static View badge(HomeActivity home, String slug) throws Exception {
        GridView grid = waitForGrid(home, 20);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Tiles are matched by their MenuItem slug, and the tile's textView is returned from a
            // view the adapter builds afresh, which reflects the badge state at the time of the
            // call.
            if (slug.equals(((MenuItem) grid.getAdapter().getItem(i)).getSlug())) {
                return grid.getAdapter().getView(i, null, grid).findViewById(R.id.textView);
            }
        }
        // A missing slug fails the test rather than returning null.
        throw new AssertionError("no tile " + slug);
    }

    @Test
    public void parentBrowsesEventsAndNewsOfTheClassAndReadingNewsMarksItRead() throws Exception {
        // A server push for news about stu1 should light the news badge before the parent opens
        // anything.
        HomeActivity home = parentHome("9800000004", 0);
        push("server", "type", "news", "level", "1", "user_id", "stu1");
        assertEquals(View.VISIBLE, badge(home, "news").getVisibility());

        openTile(home, "event");
        ListView list = shownList(home, EventListFragment.class, 2);
        assertEquals(Arrays.asList("Science exhibition", "Annual day"), titles(list));
        // Parents get no add button on the event list, and no bottom bar of row actions.
        assertEquals(View.GONE, list.getRootView().findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.layoutBottom).getVisibility());
        clickRow(list, 1);
        EventDetailEditFragment detail = waitForFragment(home, EventDetailEditFragment.class);
        settle();
        assertEquals(Arrays.asList("Children perform from 5 pm in the school hall.", "Parents are welcome."), contents(detail));
        home.onBackPressed();
        shownList(home, EventListFragment.class, 2);
        // The archived menu item shows past events in the same list fragment; two back presses
        // leave it and then the event screen.
        shadowOf(home).clickMenuItem(R.id.action_archived);
        assertEquals(Arrays.asList("Sports day"), titles(shownList(home, EventListFragment.class, 1)));
        home.onBackPressed();
        home.onBackPressed();

        openTile(home, "news");
        list = shownList(home, EventListFragment.class, 2);
        assertEquals(Arrays.asList("New library books", "School reopens"), titles(list));
        clickRow(list, 1);
        detail = waitForFragment(home, EventDetailEditFragment.class);
        settle();
        assertEquals(Arrays.asList("The school reopens on Monday at 8 am."), contents(detail));
        home.onBackPressed();
        // After a news item has been opened and the parent has gone back to the grid, the news
        // badge is hidden, though still laid out.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, badge(home, "news").getVisibility());

        // The class teacher sees who has read it: Kabir before, Aarav now.
        PreferenceManager.sharedInstance().logout();
        // Teacher sign-in after logout replaces home; img_response on the row opened above lists
        // who has read it.
        home = teacherHome("9800000002", 0);
        openTile(home, "news");
        tap(row(shownList(home, EventListFragment.class, 2), 1).findViewById(R.id.img_response));
        assertEquals(Arrays.asList("Kabir Nair", "Aarav Kumar"), readers(home));
    }

    @Test
    public void teacherPostsAnEventWithTextReorderedByDraggingThenEditsAndDeletesIt() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openTile(home, "event");
        ListView list = shownList(home, EventListFragment.class, 2);
        // The admin's annual day is not the class teacher's to change.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btn_edit).getVisibility());
        // Row 1 is the admin's annual day, so its delete button is hidden for the teacher.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.btn_delete).getVisibility());

        tap(list.getRootView().findViewById(R.id.fab));
        EventDetailEditFragment form = waitForFragment(home, EventDetailEditFragment.class);
        type(form, R.id.titleView, "Class picnic");
        addText(form, "Meet at the gate at 8 am.");
        addText(form, "Bring lunch and water.");
        // Dragging the second text onto the first swaps them, and the order is checked before
        // saving.
        drag(form, 1, 0);
        assertEquals(Arrays.asList("Bring lunch and water.", "Meet at the gate at 8 am."), contents(form));
        tap(form.getView().findViewById(R.id.btn_submit));
        settle();
        list = shownList(home, EventListFragment.class, 3);
        // The new event is listed first; its list description is the first content text, the one
        // moved to the top.
        assertEquals("Class picnic", text(row(list, 0), R.id.txt_title));
        assertEquals("Bring lunch and water.", text(row(list, 0), R.id.txt_description));

        tap(row(list, 0).findViewById(R.id.btn_edit));
        form = waitForFragment(home, EventDetailEditFragment.class);
        settle();
        assertEquals(Arrays.asList("Bring lunch and water.", "Meet at the gate at 8 am."), contents(form));
        type(form, R.id.titleView, "Class picnic on Friday");
        // Tapping an existing text item opens the same text dialog, prefilled, so writeText
        // replaces its text.
        tap(contentList(form).getChildAt(1));
        writeText("Meet at the gate at 7 am.");
        tap(form.getView().findViewById(R.id.btn_submit));
        settle();
        list = shownList(home, EventListFragment.class, 3);
        assertEquals("Class picnic on Friday", text(row(list, 0), R.id.txt_title));
        clickRow(list, 0);
        EventDetailEditFragment detail = waitForFragment(home, EventDetailEditFragment.class);
        settle();
        assertEquals(Arrays.asList("Bring lunch and water.", "Meet at the gate at 7 am."), contents(detail));
        home.onBackPressed();

        tap(row(shownList(home, EventListFragment.class, 3), 0).findViewById(R.id.btn_delete));
        // The first positive click confirms the delete; the second dismisses the success message,
        // after which the list is back to the two seeded events.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals("Successfully Deleted", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Science exhibition", "Annual day"), titles(shownList(home, EventListFragment.class, 2)));
    }

    @Test
    public void adminPostsNewsToTheSchoolOrToChosenClassesOnly() throws Exception {
        HomeActivity home = adminHome();
        openTile(home, "news");
        ListView list = shownList(home, EventListFragment.class, 2);
        // The admin's list titles carry the audience in brackets, which the parent's list later
        // shows without it.
        assertEquals(Arrays.asList("New library books (for class)", "School reopens (for school)"), titles(list));

        tap(list.getRootView().findViewById(R.id.fab));
        EventDetailEditFragment form = waitForFragment(home, EventDetailEditFragment.class);
        type(form, R.id.titleView, "Holiday list");
        addText(form, "The school is closed on the 2nd.");
        tap(form.getView().findViewById(R.id.btn_submit));
        settle();
        list = shownList(home, EventListFragment.class, 3);
        assertEquals("Holiday list (for school)", text(row(list, 0), R.id.txt_title));

        tap(list.getRootView().findViewById(R.id.fab));
        form = waitForFragment(home, EventDetailEditFragment.class);
        tap(form.getView().findViewById(R.id.radio_class));
        // Rows 1 and 2 of the class picker are chosen; the spinner then shows their names joined
        // by a comma.
        pick(home, form.getView().findViewById(R.id.spinner_class), 1, 2);
        assertEquals("5B, 6A", text(form.getView(), R.id.spinner_class));
        type(form, R.id.titleView, "Chess club");
        addText(form, "Chess on Wednesdays after school.");
        tap(form.getView().findViewById(R.id.btn_submit));
        settle();
        // Class 5 A, the admin's class here, is not given it.
        assertEquals(3, titles(shownList(home, EventListFragment.class, 3)).size());

        PreferenceManager.sharedInstance().logout();
        home = parentHome("9800000004", 1);
        openTile(home, "news");
        // This parent, signed in with 1 as the second argument, sees both new news items, newest
        // first, above the seeded school-wide one.
        assertEquals(Arrays.asList("Chess club", "Holiday list", "School reopens"), titles(shownList(home, EventListFragment.class, 3)));
    }

    @Test
    public void theEventFormChecksTitleAndClassesAndAnItemGoneMeanwhileIsReported() throws Exception {
        HomeActivity home = adminHome();
        openTile(home, "event");
        tap(shownList(home, EventListFragment.class, 2).getRootView().findViewById(R.id.fab));
        EventDetailEditFragment form = waitForFragment(home, EventDetailEditFragment.class);
        tap(form.getView().findViewById(R.id.radio_class));
        // Choosing classes with none picked fails first, with a toast; with the school option, the
        // empty title then fails with a field error, and the form stays shown.
        tap(form.getView().findViewById(R.id.btn_submit));
        assertEquals("Please select at least one class", ShadowToast.getTextOfLatestToast());
        tap(form.getView().findViewById(R.id.radio_school));
        tap(form.getView().findViewById(R.id.btn_submit));
        assertEquals("This field is required", ((EditText) form.getView().findViewById(R.id.titleView)).getError().toString());
        assertTrue(form.isVisible());
        home.onBackPressed();
        ListView list = shownList(home, EventListFragment.class, 2);

        // The class teacher withdraws the science exhibition meanwhile.
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.url() + "/api/event/ev3").openConnection();
        connection.setRequestMethod("DELETE");
        connection.setRequestProperty("x-auth-token", "tok-tch3");
        assertEquals(200, connection.getResponseCode());
        clickRow(list, 0);
        waitForFragment(home, EventDetailEditFragment.class);
        settle();
        // Opening the stale row loads the event from the server, and the server's error text is
        // shown in a dialog.
        assertEquals("No event with id ev3", dialogMessage());
    }

    /** The alert list once it holds count alerts; a parent's visible alerts are marked read a moment later. */
    private static ListView alerts(HomeActivity home, int count) throws Exception {
        ListView list = shownList(home, AlertListFragment.class, count);
        // Advancing the main looper's clock by 400 ms runs tasks posted with a delay up to then,
        // such as the mark-read call, before settle() waits for its answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
        return list;
    }

    private static String get(String path, String token) throws Exception {
        // A plain GET to the test server carrying the given auth token in the x-auth-token header.
        HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
        connection.setRequestProperty("x-auth-token", token);
        // The whole body is read as UTF-8 and the stream is closed by try-with-resources; a
        // non-success status makes getInputStream throw.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void parentReadsTheAlertsSentToTheChildOrItsClassAndTheyAreMarkedRead() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        push("server", "type", "alerts", "level", "1", "user_id", "stu1");
        assertEquals(View.VISIBLE, badge(home, "alerts").getVisibility());
        openTile(home, "alerts");
        // alerts() gives the parent's shown alerts time to be marked read before the badge is
        // checked.
        ListView list = alerts(home, 2);
        // Not class 6 A's alert, nor the one to the teachers.
        assertEquals(Arrays.asList("Bring art supplies", "Fee reminder"), titles(list));
        assertEquals("Please pay the second term fee by the 10th.", text(row(list, 1), R.id.txt_description));
        assertEquals(View.GONE, list.getRootView().findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_edit).getVisibility());
        shadowOf(home).clickMenuItem(R.id.action_archived);
        assertEquals(Arrays.asList("Picnic forms"), titles(alerts(home, 1)));
        home.onBackPressed();
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // With the two alerts read in the list, the alerts badge hides on return to the grid.
        assertEquals(View.INVISIBLE, badge(home, "alerts").getVisibility());

        PreferenceManager.sharedInstance().logout();
        home = teacherHome("9800000002", 0);
        openTile(home, "alerts");
        tap(row(alerts(home, 2), 0).findViewById(R.id.img_response));
        // Only the parent above has read the first alert, so the teacher's read-by list holds one
        // name.
        assertEquals(Arrays.asList("Aarav Kumar"), readers(home));
    }

    @Test
    public void teacherAlertsAChosenChildThenEditsItAndDeletesAnother() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openTile(home, "alerts");
        ListView list = alerts(home, 2);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btn_edit).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.btn_delete).getVisibility());
        clickRow(list, 1);
        AlertAddEditFragment detail = waitForFragment(home, AlertAddEditFragment.class);
        // Opening another author's alert shows it read-only: title disabled, no submit.
        assertEquals("Please pay the second term fee by the 10th.", text(detail.getView(), R.id.et_description));
        assertFalse(detail.getView().findViewById(R.id.et_title).isEnabled());
        assertEquals(View.GONE, detail.getView().findViewById(R.id.btn_submit).getVisibility());
        home.onBackPressed();

        tap(alerts(home, 2).getRootView().findViewById(R.id.fab));
        AlertAddEditFragment form = waitForFragment(home, AlertAddEditFragment.class);
        // Row 2 of the student picker is a single child, whose name the spinner then shows.
        pick(home, form.getView().findViewById(R.id.spinner_student), 2);
        assertEquals("Kabir Nair", text(form.getView(), R.id.spinner_student));
        type(form, R.id.et_title, "Library book due");
        type(form, R.id.et_description, "Please return the library book by Monday.");
        tap(form.getView().findViewById(R.id.btn_submit));
        settle();
        list = alerts(home, 3);
        assertEquals("Library book due", text(row(list, 0), R.id.txt_title));

        tap(row(list, 0).findViewById(R.id.btn_edit));
        form = waitForFragment(home, AlertAddEditFragment.class);
        assertEquals("Kabir Nair", text(form.getView(), R.id.spinner_student));
        // On edit, the chosen child is shown but cannot be changed.
        assertFalse(form.getView().findViewById(R.id.spinner_student).isEnabled());
        type(form, R.id.et_description, "Please return the library book by Tuesday.");
        tap(form.getView().findViewById(R.id.btn_submit));
        settle();
        list = alerts(home, 3);
        assertEquals("Please return the library book by Tuesday.", text(row(list, 0), R.id.txt_description));

        // After the edit the new alert is row 0, so row 1 is the teacher's older alert, which is
        // deleted here.
        tap(row(list, 1).findViewById(R.id.btn_delete));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals("Alert Successfully Deleted", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Library book due", "Fee reminder"), titles(alerts(home, 2)));

        PreferenceManager.sharedInstance().logout();
        // The chosen child's parent sees the new alert together with the one left over.
        home = onlyChildHome("9800000005");
        openTile(home, "alerts");
        assertEquals(Arrays.asList("Library book due", "Fee reminder"), titles(alerts(home, 2)));
    }

    @Test
    public void adminAlertsChosenTeachersWhoFindItInTheirTeacherAlertsAndNotifications() throws Exception {
        HomeActivity home = adminHome();
        openTile(home, "alerts");
        ListView list = alerts(home, 3);
        assertEquals(Arrays.asList("Bring art supplies (for student)", "Staff meeting (for teachers)", "Fee reminder (for school)"), titles(list));

        tap(list.getRootView().findViewById(R.id.fab));
        AlertAddEditFragment form = waitForFragment(home, AlertAddEditFragment.class);
        // Switching to teachers loads the teacher list from the server, hence the settle().
        tap(form.getView().findViewById(R.id.radio_teacher));
        settle();
        type(form, R.id.et_title, "Timetable change");
        type(form, R.id.et_description, "Period 3 and 4 swap from Monday.");
        tap(form.getView().findViewById(R.id.btn_submit));
        settle();
        // With no teacher picked, the server round trip ends in a dialog rather than a toast.
        assertEquals("Please select at least one teacher", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        pick(home, form.getView().findViewById(R.id.spinner_teacher), 2);
        assertEquals("Rahul Verma", text(form.getView(), R.id.spinner_teacher));
        tap(form.getView().findViewById(R.id.btn_submit));
        settle();
        assertEquals("Timetable change (for teachers)", text(row(alerts(home, 4), 0), R.id.txt_title));

        // To a child: the class first, then its children as the server lists them.
        tap(alerts(home, 4).getRootView().findViewById(R.id.fab));
        form = waitForFragment(home, AlertAddEditFragment.class);
        tap(form.getView().findViewById(R.id.radio_student));
        settle();
        // Row 1 of the student picker follows the class row, as the comment above says.
        pick(home, form.getView().findViewById(R.id.spinner_student), 1);
        type(form, R.id.et_title, "Sports kit");
        type(form, R.id.et_description, "Bring the sports kit on Thursday.");
        tap(form.getView().findViewById(R.id.btn_submit));
        settle();
        assertEquals("Sports kit (for student)", text(row(alerts(home, 5), 0), R.id.txt_title));
        // Only the chosen teacher's notification list has the new alert; the other teacher token
        // finds no mention of it.
        assertTrue(get(mServer.url() + "/api/teacher-notification-list", "tok-tch3").contains("Period 3 and 4 swap from Monday."));
        assertFalse(get(mServer.url() + "/api/teacher-notification-list", "tok-tch4").contains("Timetable change"));

        PreferenceManager.sharedInstance().logout();
        home = teacherHome("9800000002", 0);
        openTile(home, "alerts");
        assertEquals(Arrays.asList("Sports kit", "Bring art supplies", "Fee reminder"), titles(alerts(home, 3)));
        // The teacher-alert menu switches the same screen to alerts sent to teachers, which the
        // teacher may not add to.
        shadowOf(home).clickMenuItem(R.id.action_teacher_alert);
        shadowOf(Looper.getMainLooper()).idle();
        list = alerts(home, 2);
        assertEquals(Arrays.asList("Timetable change", "Staff meeting"), titles(list));
        assertEquals(View.GONE, list.getRootView().findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void theAlertFormChecksChildrenTitleAndDescriptionAndSendsNothing() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openTile(home, "alerts");
        tap(alerts(home, 2).getRootView().findViewById(R.id.fab));
        AlertAddEditFragment form = waitForFragment(home, AlertAddEditFragment.class);
        tap(form.getView().findViewById(R.id.btn_submit));
        // Each check stops the submit at the first missing part: the children toast, then the
        // title error, then the description error.
        assertEquals("Please select at least one student", ShadowToast.getTextOfLatestToast());
        pick(home, form.getView().findViewById(R.id.spinner_student), 0);
        // Row 0 of the student picker is the whole class, shown as All students.
        assertEquals("All students", text(form.getView(), R.id.spinner_student));
        tap(form.getView().findViewById(R.id.btn_submit));
        assertEquals("This field is required", ((EditText) form.getView().findViewById(R.id.et_title)).getError().toString());
        type(form, R.id.et_title, "Holiday");
        tap(form.getView().findViewById(R.id.btn_submit));
        assertEquals("This field is required", ((EditText) form.getView().findViewById(R.id.et_description)).getError().toString());
        assertTrue(form.isVisible());
        home.onBackPressed();
        // Leaving the form sent nothing, so the list still holds its two alerts.
        assertEquals(2, titles(alerts(home, 2)).size());
    }

    /** Picks an option of the form's Add dialog that opens another screen for a result; returns its intent. */
    private static Intent chooseOption(HomeActivity home, int option) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        shadowOf(Looper.getMainLooper()).idle();
        // The option starts an activity for a result; its intent is kept so the result can be fed
        // back with receiveResult.
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        // Robolectric records that launch in the plain started-activity queue as well, and reading
        // it here takes it off that queue.
        shadowOf(home).getNextStartedActivity();
        return started;
    }

    @Test
    public void aPictureUploadedForAnEventIsReusedFromRecentUploadsAsAnAlertsAttachment() throws Exception {
        // Camera, audio and storage permissions are granted first, for the form's picture
        // handling.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = teacherHome("9800000002", 0);
        openTile(home, "event");
        tap(shownList(home, EventListFragment.class, 2).getRootView().findViewById(R.id.fab));
        EventDetailEditFragment form = waitForFragment(home, EventDetailEditFragment.class);
        type(form, R.id.titleView, "Art show");
        tap(form.getView().findViewById(R.id.btn_add_option));
        // Option 2 of the add dialog starts the picture picker whose result is faked below.
        Intent gallery = chooseOption(home, 2);
        File painting = new File(RuntimeEnvironment.getApplication().getCacheDir(), "painting.png");
        try (FileOutputStream out = new FileOutputStream(painting)) {
            // A small 8x8 PNG is written to the cache directory to stand as the chosen picture.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(painting)));
        View picture = contentList(form).getChildAt(0);
        // The overlay stays shown while the picture waits to upload; runUploads returning 1 means
        // one upload ran, after which it is hidden.
        assertEquals(View.VISIBLE, picture.findViewById(R.id.transparentView).getVisibility());
        assertEquals(1, runUploads());
        assertEquals(View.INVISIBLE, picture.findViewById(R.id.transparentView).getVisibility());
        addText(form, "Paintings of class 5 A in the hall.");
        tap(form.getView().findViewById(R.id.btn_submit));
        settle();
        shownList(home, EventListFragment.class, 3);
        home.onBackPressed();

        openTile(home, "alerts");
        tap(alerts(home, 2).getRootView().findViewById(R.id.fab));
        AlertAddEditFragment alert = waitForFragment(home, AlertAddEditFragment.class);
        pick(home, alert.getView().findViewById(R.id.spinner_student), 0);
        type(alert, R.id.et_title, "Art show tomorrow");
        type(alert, R.id.et_description, "Come and see the paintings.");
        tap(alert.getView().findViewById(R.id.btn_add_document));
        // Option 3 of the document dialog opens RecentUploadActivity, which is launched by hand
        // with the same intent.
        Intent recent = chooseOption(home, 3);
        final RecentUploadActivity picker = launch(RecentUploadActivity.class, recent);
        // The recent-uploads grid fills from the server, so the wait lasts until a select button
        // exists.
        waitUntil("the uploaded picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
                return grid != null && grid.findViewById(R.id.selectBtn) != null;
            }
        });
        tap(picker.findViewById(R.id.recyclerView).findViewById(R.id.selectBtn));
        tap(picker.findViewById(R.id.doneBtn));
        // The picker's result code and intent are passed back to home as its activity result,
        // which adds the attachment to the form.
        shadowOf(home).receiveResult(recent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("painting.png", text(alert.getView().findViewById(R.id.layout_documents), R.id.txt_title));
        tap(alert.getView().findViewById(R.id.btn_submit));
        settle();
        alerts(home, 3);

        // Another child's parent of the class sees the picture and opens the attachment.
        PreferenceManager.sharedInstance().logout();
        home = onlyChildHome("9800000005");
        openTile(home, "event");
        ListView list = shownList(home, EventListFragment.class, 3);
        assertEquals("Art show", text(row(list, 0), R.id.txt_title));
        clickRow(list, 0);
        EventDetailEditFragment detail = waitForFragment(home, EventDetailEditFragment.class);
        settle();
        // The picture item's view carries its Event.Content as the tag; its description is the
        // uploaded file name, fetched from /uploads/ to prove the file is on the server.
        Event.Content shown = (Event.Content) contentList(detail).getChildAt(0).getTag();
        assertEquals("images", shown.getType());
        assertEquals(200, ((HttpURLConnection) new URL(mServer.url() + "/uploads/" + shown.getDescription()).openConnection()).getResponseCode());
        // contents() skips the picture, leaving only the text item.
        assertEquals(Arrays.asList("Paintings of class 5 A in the hall."), contents(detail));
        home.onBackPressed();
        home.onBackPressed();

        openTile(home, "alerts");
        View row = row(alerts(home, 2), 0);
        assertEquals("1 Attachment", text(row, R.id.text_attachments));
        // Tapping the attachment area opens a document list whose first entry has the uploaded
        // file's name.
        tap(row.findViewById(R.id.show_attachment_layout));
        ListView files = (ListView) waitForFragment(home, DocumentListFragment.class).getView().findViewById(R.id.listView);
        assertEquals("painting.png", text(files.getAdapter().getView(0, null, files), R.id.titleView));
    }
}
