/*
 * Follows a new child from the parent's sign-up form to approval by the class teacher. The school
 * code opens ChildAddFragment, and submitting it forces a refresh of SessionActivity, where the
 * child is listed unapproved and without a token. The class teacher then approves the child from
 * My class. After the parent logs in again, the child has a token and class cls5a. A separate test
 * checks that an unknown school code keeps the code screen up.
 */
package co.in.midarix.tps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.ChildAddFragment;
import co.in.midarix.tps.fragment.MyClassListFragment;
import co.in.midarix.tps.fragment.StudentDetailFragment;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.utils.PreferenceManager;

import java.util.concurrent.Callable;

import org.junit.Test;

public class SignUpTest extends AppTestCase {

    /**
     * The first name used to find the new child in every list.
     */
    private static final String NEW_CHILD = "Ishaan";

    @Test
    public void parentAddsAChildWhomTheClassTeacherApproves() throws Exception {
        // With one child the parent goes home by itself; there the drawer's "Add new child" opens sign-up.
        HomeActivity parent = onlyChildHome("9800000005");
        // Sign-up is launched with an explicit intent instead of through the drawer.
        SignUpActivity signUp = launch(SignUpActivity.class, new Intent(parent, SignUpActivity.class));
        ((EditText) signUp.findViewById(R.id.et_school_code)).setText("TPS001");
        signUp.findViewById(R.id.btn_submit).performClick();
        // A valid school code replaces the code screen with the child form.
        View form = waitForFragment(signUp, ChildAddFragment.class).getView();
        ((EditText) form.findViewById(R.id.et_child_first_name)).setText(NEW_CHILD);
        ((EditText) form.findViewById(R.id.et_father_name)).setText("Arun Nair");
        ((EditText) form.findViewById(R.id.et_mother_name)).setText("Priya Nair");
        form.findViewById(R.id.rb_male).performClick();
        ((Spinner) form.findViewById(R.id.spinner_class)).setSelection(1);
        form.findViewById(R.id.btn_submit).performClick();
        Intent next = waitForStarted(signUp);
        // The flag tells SessionActivity to reload roles, so the new child appears.
        assertTrue(next.getBooleanExtra(SessionActivity.ARG_IS_FORCED_REFRESHED, false));

        // The refreshed roles list the new child, not yet approved, beside the parent's other child.
        SessionActivity session = launch(SessionActivity.class, next);
        ListView children = waitForList(session, R.id.listView, 2);
        Student added = findChild(children);
        // An unapproved child has a null or empty token, so it cannot be opened.
        assertTrue(added.getToken() == null || added.getToken().isEmpty());
        assertFalse(added.isApproved());

        // The class teacher of 5 A opens the child's details from My class and approves.
        PreferenceManager.sharedInstance().logout();
        final HomeActivity home = teacherHome("9800000002", 0);
        // The menu item is built from JSON with only a name and a slug, which is enough for
        // onMenuClick to open My class.
        home.onMenuClick(new com.google.gson.Gson().fromJson("{\"name\":\"My class\",\"slug\":\"my-class\"}", MenuItem.class));
        waitForFragment(home, MyClassListFragment.class);
        ListView classList = waitForList(home, R.id.listView, 3);
        // Keeps the last row whose first name matches. It stays -1 if no row matches.
        int row = -1;
        for (int i = 0; i < classList.getAdapter().getCount(); i++) {
            if (NEW_CHILD.equals(((Student) classList.getAdapter().getItem(i)).getFirstName())) {
                row = i;
            }
        }
        clickRow(classList, row);
        final StudentDetailFragment detail = waitForFragment(home, StudentDetailFragment.class);
        // The approve bar becomes visible once the details of the unapproved child have loaded.
        waitUntil("the approve bar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.getView().findViewById(R.id.layout_bottom).getVisibility() == View.VISIBLE;
            }
        });
        detail.getView().findViewById(R.id.btn_approve).performClick();
        // After approving, the screen returns to the class list.
        waitForFragment(home, MyClassListFragment.class);

        // The parent's children list now gives the child a token: it can be opened.
        PreferenceManager.sharedInstance().logout();
        SessionActivity again = login("9800000005");
        Student approved = findChild(waitForList(again, R.id.listView, 2));
        assertTrue(approved.isApproved());
        assertFalse(approved.getToken().isEmpty());
        // The approved child now has a token and belongs to class cls5a.
        assertEquals("cls5a", approved.getClassId());
    }

    /**
     * Unlike the row search in the test, this returns the first match and throws AssertionError
     * when there is none.
     */
    private static Student findChild(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Student student = (Student) list.getAdapter().getItem(i);
            if (NEW_CHILD.equals(student.getFirstName())) {
                return student;
            }
        }
        throw new AssertionError(NEW_CHILD + " is not listed");
    }

    @Test
    public void refusesAnUnknownSchoolCode() throws Exception {
        SessionActivity first = login("9800000005");
        SignUpActivity signUp = launch(SignUpActivity.class, new Intent(first, SignUpActivity.class));
        ((EditText) signUp.findViewById(R.id.et_school_code)).setText("NOPE42");
        signUp.findViewById(R.id.btn_submit).performClick();
        waitUntil("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogMessage() != null;
            }
        });
        // An unknown code leaves the school-code layout visible and no fragment in the container.
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.layout_school_code).getVisibility());
        assertTrue(signUp.getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null);
    }
}
