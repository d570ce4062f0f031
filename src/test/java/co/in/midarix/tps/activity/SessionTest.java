/*
 * Checks how SessionActivity sets up the session's current user and class for each role. It covers
 * a parent choosing a child, a rotation while an only child's data loads, a teacher choosing and
 * then changing class, and a school admin's role and class choice. It also covers an admin
 * switching class from a screen's menu through SwitchClassDialogFragment. Logins and homes come
 * from AppTestCase helpers, and every check reads back PreferenceManager's stored session.
 */
package co.in.midarix.tps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.Spinner;


import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.ChildrenListFragment;
import co.in.midarix.tps.fragment.SwitchClassDialogFragment;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.utils.PreferenceManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SessionTest extends AppTestCase {

    @Test
    public void parentPicksAChild() throws Exception {
        // With 1 as its last argument, parentHome ends on the child Diya.
        parentHome("9800000004", 1);

        Student child = (Student) PreferenceManager.sharedInstance().getSession().getCurrentUser();
        assertEquals("Diya", child.getFirstName());
        // A parent's session carries no current class.
        assertEquals(null, PreferenceManager.sharedInstance().getSession().getCurrentClass());
    }

    @Test
    public void aTurnWhileTheOnlyChildLoadsStillOpensTheChildsHome() throws Exception {
        final SessionActivity session = login("9800000005");
        // Waits for the moment the children list is shown while its progress dialog is still up,
        // so the rotation interrupts the load.
        waitUntil("the child's loader", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return session.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChildrenListFragment
                        && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        rotate(session);
        // Even after the activity is recreated mid-load, the only child's home still starts, and
        // Kabir becomes the current user.
        assertEquals(HomeActivity.class.getName(), waitForChildHome(session).getComponent().getClassName());
        assertEquals("Kabir", PreferenceManager.sharedInstance().getSession().getCurrentUser().getFirstName());
    }

    @Test
    public void teacherPicksSchoolAndClassThenChangesClass() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        final Session session = PreferenceManager.sharedInstance().getSession();
        assertEquals("tch3", session.getCurrentUser().getId());
        assertEquals("cls5a", session.getCurrentClass().getId());
        // Both the subjects and the students of the class must be stored before the class is
        // changed.
        waitUntil("the class's subjects and students", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !PreferenceManager.sharedInstance().getClassSubjects().isEmpty()
                        && !PreferenceManager.sharedInstance().getClassStudents().isEmpty();
            }
        });

        home.onMenuClick(new MenuItem(home.getString(R.string.change_class), R.drawable.ic_menu_switch_class));
        // The started intent is launched by hand, because Robolectric only records it.
        SessionActivity sessionActivity = launch(SessionActivity.class, waitForStarted(home));
        // Row 1 of the class list is class cls5b.
        clickRow(waitForList(sessionActivity, R.id.listViewClass, 2), 1);
        assertEquals(HomeActivity.class.getName(), waitForStarted(sessionActivity).getComponent().getClassName());
        assertEquals("cls5b", PreferenceManager.sharedInstance().getSession().getCurrentClass().getId());
    }

    @Test
    public void schoolAdminPicksRoleThenClassAndSection() throws Exception {
        adminHome();
        Teacher admin = (Teacher) PreferenceManager.sharedInstance().getSession().getCurrentUser();
        // The chosen user is a Teacher flagged as school admin, and its class is cls5a.
        assertTrue(admin.isSchoolAdmin());
        assertEquals("cls5a", PreferenceManager.sharedInstance().getSession().getCurrentClass().getId());
    }

    @Test
    public void schoolAdminSwitchesClassFromAScreen() throws Exception {
        HomeActivity home = adminHome();
        openTile(home, "daily-diary");
        waitForFragment(home, co.in.midarix.tps.fragment.DailyDiaryListFragment.class);
        shadowOf(home).clickMenuItem(R.id.action_switch_class);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog shown = null;
        // Scans the fragments for the switch-class dialog fragment; if there are several, the last
        // match wins.
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof SwitchClassDialogFragment) {
                shown = ((SwitchClassDialogFragment) f).getDialog();
            }
        }
        final android.app.Dialog dialog = shown;
        final Spinner classes = (Spinner) dialog.findViewById(R.id.spinner_class);
        waitUntil("the classes of the school", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The school's classes have loaded once the class spinner has 3 entries.
                return classes.getAdapter() != null && classes.getAdapter().getCount() == 3;
            }
        });
        classes.setSelection(1);
        // Idling after the class selection lets the section spinner refill before a section is
        // chosen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((Spinner) dialog.findViewById(R.id.spinner_section)).setSelection(1);
        dialog.findViewById(R.id.btn_submit).performClick();

        // Class index 1 with section index 1 becomes cls6a, and submitting dismisses the dialog.
        assertEquals("cls6a", PreferenceManager.sharedInstance().getSession().getCurrentClass().getId());
        assertFalse(dialog.isShowing());
    }
}
