package co.in.midarix.tps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.notification.MyFirebaseMessagingService;
import co.in.midarix.tps.utils.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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

    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the screen shown (events, news, alerts) once it holds count items (its adapter adds a blank row). */
    private static ListView shownList(final HomeActivity home, final Class<? extends Fragment> screen, final int count) throws Exception {
        final ListView[] list = new ListView[1];
        waitUntil(count + " rows of " + screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (!screen.isInstance(shown) || shown.getView() == null) {
                    return false;
                }
                list[0] = (ListView) shown.getView().findViewById(R.id.listView);
                int rows = list[0].getAdapter() == null ? -1 : list[0].getAdapter().getCount();
                return rows == (count == 0 ? 0 : count + 1);
            }
        });
        settle();
        return list[0];
    }

    /** The row's view as the list shows it, scrolled into sight. */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            titles.add(text(row(list, i), R.id.txt_title));
        }
        return titles;
    }

    /** The texts of an event's content items, in the order shown. */
    private static List<String> contents(Fragment detail) {
        RecyclerView recycler = (RecyclerView) detail.getView().findViewById(R.id.recyclerView);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 5000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View textView = recycler.getChildAt(i).findViewById(R.id.textView);
            if (textView != null) {
                texts.add(((TextView) textView).getText().toString());
            }
        }
        return texts;
    }

    /** The names (and class headers) of a read-by list. */
    private static List<String> readers(HomeActivity home) throws Exception {
        ReadByListFragment shown = waitForFragment(home, ReadByListFragment.class);
        settle();
        ListView list = (ListView) shown.getView().findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.txt_title));
        }
        return names;
    }

    private static void push(String type, String studentId) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("level", "1");
        data.put("user_id", studentId);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("server", data));
    }

    private static View badge(HomeActivity home, String slug) throws Exception {
        GridView grid = waitForGrid(home, 20);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (slug.equals(((MenuItem) grid.getAdapter().getItem(i)).getSlug())) {
                return grid.getAdapter().getView(i, null, grid).findViewById(R.id.textView);
            }
        }
        throw new AssertionError("no tile " + slug);
    }

    @Test
    public void parentBrowsesEventsAndNewsOfTheClassAndReadingNewsMarksItRead() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        push("news", "stu1");
        assertEquals(View.VISIBLE, badge(home, "news").getVisibility());

        openTile(home, "event");
        ListView list = shownList(home, EventListFragment.class, 2);
        assertEquals(Arrays.asList("Science exhibition", "Annual day"), titles(list));
        assertEquals(View.GONE, list.getRootView().findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.layoutBottom).getVisibility());
        clickRow(list, 1);
        EventDetailEditFragment detail = waitForFragment(home, EventDetailEditFragment.class);
        settle();
        assertEquals(Arrays.asList("Children perform from 5 pm in the school hall.", "Parents are welcome."), contents(detail));
        home.onBackPressed();
        shownList(home, EventListFragment.class, 2);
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
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, badge(home, "news").getVisibility());

        // The class teacher sees who has read it: Kabir before, Aarav now.
        PreferenceManager.sharedInstance().logout();
        home = teacherHome("9800000002", 0);
        openTile(home, "news");
        tap(row(shownList(home, EventListFragment.class, 2), 1).findViewById(R.id.img_response));
        assertEquals(Arrays.asList("Kabir Nair", "Aarav Kumar"), readers(home));
    }
}
