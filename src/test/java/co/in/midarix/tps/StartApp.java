/*
 * Runs the app by hand against a school server and saves a picture of the screen it lands on. It
 * only starts a server of its own when the tps.server property is unset, and it only stops that
 * one. Between launching SplashActivity and reading its started intent, it advances the main
 * looper by SplashActivity.DELAY_TIME. The started intent is then rebuilt as a real activity and
 * drawn into a bitmap.
 */
package co.in.midarix.tps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import co.in.midarix.tps.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import schoolserver.SchoolServer;

/**
 * The start: plays the host's part. It starts the school server in-process unless tps.server is
 * given, launches SplashActivity, lets the splash delay pass, prints the screen it routes to and
 * saves a PNG of it under target/. Not a test: run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SchoolServer server = null;
        // An externally given tps.server is kept as is. Otherwise the in-process server's url() is
        // written into the property, so anything that reads tps.server afterwards sees this
        // server.
        if (System.getProperty("tps.server") == null) {
            server = SchoolServer.start(0);
            System.setProperty("tps.server", server.url());
        }
        System.out.println("School server: " + System.getProperty("tps.server"));
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Advances the paused main looper's clock by the splash delay so that delayed work the
            // splash posted runs now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.DELAY_TIME));
            // Holds the intent the splash started. If the splash started nothing, this is null and
            // the next line throws.
            Intent next = shadowOf(splash).getNextStartedActivity();
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Passing the splash's intent hands the target screen the same extras the splash set.
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Splash routed to: " + screen.getSimpleName()
                    + " (" + activity.getTitle() + ")");
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the laid-out size of the decor view. A zero width or height would
            // make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File out = new File("target/start/" + screen.getSimpleName() + ".png");
            // Creates target/start when it is missing. The boolean result is not checked.
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screen saved to: " + out.getPath());
        } finally {
            // server is non-null only when this method started it, so a server named by tps.server
            // is left running.
            if (server != null) {
                server.stop();
            }
        }
    }
}
