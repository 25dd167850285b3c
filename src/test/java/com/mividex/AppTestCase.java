package com.mividex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import com.mividex.controllers.CommerceController;
import com.mividex.controllers.ErrorController;
import com.mividex.controllers.LoginController;
import com.mividex.controllers.PostController;
import com.mividex.controllers.StartupController;
import com.mividex.helpers.ApiHelper;
import com.mividex.stubs.ApiServer;
import com.mividex.views.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against a fresh API stand-in, with the controllers' singletons
 * made anew, for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static ApiServer server;

    @Before
    public void pointAtServer() throws Exception {
        server = ApiServer.start();
        for (Class<?> c : new Class<?>[] {LoginController.class, CommerceController.class, PostController.class,
                StartupController.class, ErrorController.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ApiHelper.sections = null;
        StartupController.getInstance(ApiHelper.context);
        ApiHelper.updateUrls("http", server.host());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in through the app's LoginController and waits for its token and user. */
    protected static LoginController logIn(String email, String password) throws Exception {
        LoginController lc = LoginController.getInstance(ApiHelper.context);
        lc.user = null;
        lc.login(email, password);
        waitFor(() -> lc.user != null && lc.user.ciphered_id != null && lc.isTokenValid());
        return lc;
    }

    /** Opens the home and taps its action-bar entry whose title starts so; returns the Intent the app starts. */
    protected static Intent homeEntry(String title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().startsWith(title)) main.onOptionsItemSelected(menu.getItem(i));
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (IndexOutOfBoundsException e) {
                // a list that a loader is still filling; look again
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }
}
