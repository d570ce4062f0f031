/*
 * Checks where SplashActivity sends the user for each state of the stored session, and that
 * launching it prunes old file records. routeAfterDelay launches a fresh splash each time, so each
 * change to the session between calls is read anew. signedIn stores a token and the isExist flag
 * through PreferenceManager.
 */
package co.in.midarix.tps.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.database.FileDataSource;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.utils.PreferenceManager;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SplashRoutingTest extends AppTestCase {

    /**
     * Launches a new splash, advances the main looper past its delay, and returns the class of the
     * activity it started.
     */
    private Class<?> routeAfterDelay() throws Exception {
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.DELAY_TIME));
        return Class.forName(shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sets a token and isExist on the stored session, saves it, and returns the same object for
     * the caller to change further.
     */
    private Session signedIn(boolean isExist) {
        Session session = PreferenceManager.sharedInstance().getSession();
        session.setXAuthToken("account-token");
        session.setIsExist(isExist);
        PreferenceManager.sharedInstance().setSession(session);
        return session;
    }

    @Test
    public void routesByTheStoredSession() throws Exception {
        // The route order is: no token goes to Login; a token with isExist false goes to SignUp; a
        // token without a user, or a teacher without a class, goes to Session; a teacher with a
        // class, or a student without one, goes to Home.
        assertEquals(LoginActivity.class, routeAfterDelay());

        signedIn(false);
        assertEquals(SignUpActivity.class, routeAfterDelay());

        Session session = signedIn(true);
        assertEquals(SessionActivity.class, routeAfterDelay());

        session.setCurrentUser(new Gson().fromJson("{\"_id\":\"tch3\",\"token\":\"tok-tch3\"}", Teacher.class));
        assertEquals(SessionActivity.class, routeAfterDelay());

        session.setCurrentClass(new Gson().fromJson("{\"_id\":\"cls5a\",\"class_name\":\"5\",\"section_name\":\"A\"}", SchoolClass.class));
        assertEquals(HomeActivity.class, routeAfterDelay());

        session.setCurrentClass(null);
        session.setCurrentUser(new Gson().fromJson("{\"_id\":\"stu1\",\"token\":\"tok-stu1\"}", Student.class));
        assertEquals(HomeActivity.class, routeAfterDelay());
    }

    @Test
    public void launchDropsFileItemsOlderThanHalfAYear() throws Exception {
        FileItem recent = new FileItem("/files/recent.jpg", "image");
        FileItem old = new FileItem("/files/old.jpg", "image");
        FileDataSource.createFileItem(recent, "tch3");
        FileDataSource.createFileItem(old, "tch3");
        // A timestamp 183 days old is past half a year, while the new item keeps its creation
        // time.
        old.setTimestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(183));
        FileDataSource.updateTimestampOfFileItem(old);

        // Launching the splash alone deletes the old record, and only the recent file for tch3
        // remains.
        launch(SplashActivity.class, new Intent());

        List<FileItem> kept = FileDataSource.getAllFileItems("tch3", null);
        assertEquals(1, kept.size());
        assertEquals("/files/recent.jpg", kept.get(0).localFilePath);
    }
}
