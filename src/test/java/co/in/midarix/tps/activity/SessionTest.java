package co.in.midarix.tps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.utils.PreferenceManager;

import java.util.concurrent.Callable;

import org.junit.Test;

public class SessionTest extends AppTestCase {

    @Test
    public void parentPicksAChild() throws Exception {
        parentHome("9800000004", 1);

        Student child = (Student) PreferenceManager.sharedInstance().getSession().getCurrentUser();
        assertEquals("Diya", child.getFirstName());
        assertEquals(null, PreferenceManager.sharedInstance().getSession().getCurrentClass());
    }

    @Test
    public void teacherPicksSchoolAndClassThenChangesClass() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        final Session session = PreferenceManager.sharedInstance().getSession();
        assertEquals("tch3", session.getCurrentUser().getId());
        assertEquals("cls5a", session.getCurrentClass().getId());
        waitUntil("the class's subjects and students", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !PreferenceManager.sharedInstance().getClassSubjects().isEmpty()
                        && !PreferenceManager.sharedInstance().getClassStudents().isEmpty();
            }
        });

        Intent change = new Intent(home, SessionActivity.class)
                .putExtra("type", home.getString(R.string.change_class)).putExtra(SessionActivity.ARG_BACK_HOME, true);
        SessionActivity sessionActivity = launch(SessionActivity.class, change);
        clickRow(waitForList(sessionActivity, R.id.listViewClass, 2), 1);
        assertEquals(HomeActivity.class.getName(), waitForStarted(sessionActivity).getComponent().getClassName());
        assertEquals("cls5b", PreferenceManager.sharedInstance().getSession().getCurrentClass().getId());
    }

    @Test
    public void schoolAdminPicksRoleThenClassAndSection() throws Exception {
        SessionActivity session = login("9800000001");
        clickRow(waitForList(session, R.id.listView, 2), 0);
        clickRow(waitForList(session, R.id.listView, 1), 0);
        waitUntil("the class spinner", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.widget.Spinner spinner = (android.widget.Spinner) session.findViewById(R.id.spinner_class);
                return spinner != null && spinner.getAdapter() != null && spinner.getAdapter().getCount() > 0;
            }
        });
        session.findViewById(R.id.btn_go).performClick();
        assertEquals(HomeActivity.class.getName(), waitForStarted(session).getComponent().getClassName());
        Teacher admin = (Teacher) PreferenceManager.sharedInstance().getSession().getCurrentUser();
        assertTrue(admin.isSchoolAdmin());
        assertEquals("5", PreferenceManager.sharedInstance().getSession().getCurrentClass().getClassName());
    }
}
