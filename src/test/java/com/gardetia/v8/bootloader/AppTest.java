/*
 * Base for the Robolectric tests. Before each test it starts a local update server on a free port
 * and points the app's config and server-time URLs at it, keeping the URL the app read at start in
 * hostUrl; after each test it stops the server. Subclasses launch WelcomeActivity as a TV launcher
 * would, advance the main looper with waitUntil, and inspect started intents, views and the
 * launch-config rows. They catch System.exit calls through a temporary security manager.
 */
package com.gardetia.v8.bootloader;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gardetia.v8.bootloader.ui.WelcomeActivity;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.HttpServerTime;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.UpdateServer;

/** The app as Robolectric starts it, with the stand-in update server on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The last path segment, launchConfig, is the table that LaunchConfigProvider reads.
     */
    protected static final Uri LAUNCH_CONFIG = Uri.parse("content://com.gardetia.tiantian.bootloader.host.Provider/launchConfig");
    protected android.app.Application app;
    protected UpdateServer server;
    /** The config URL that the app read from its manifest at start. */
    protected String hostUrl;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port, apart from the fixed port the manifest names.
        server = new UpdateServer(0);
        // This must be read before the next line overwrites it.
        hostUrl = CommonUtil.UpdateConfigUrl;
        CommonUtil.UpdateConfigUrl = server.url("update_config.xml");
        HttpServerTime.ServerTimeUrl = server.url("getSysTime.do");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, 100 ms of app time a step, until the condition holds (30 s at most). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Together, 600 steps of 100 ms of looper time make the 30 s limit. The 50 ms real sleep
        // gives work on other threads time to progress between steps.
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        fail("timed out");
    }

    protected WelcomeActivity launch(Intent intent) {
        return Robolectric.buildActivity(WelcomeActivity.class, intent.setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)).setup().get();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for the next activity that the app starts. */
    protected Intent waitForStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        // A lambda can capture only effectively final locals, so each polled intent is stored in
        // the one-element array. The first non-null intent ends the wait.
        waitUntil(() -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** The server's config saved where the app keeps it, then read as the app reads it. */
    protected void readServerConfig() throws Exception {
        try (InputStream in = new URL(server.url("update_config.xml")).openStream()) {
            Files.copy(in, new File(app.getFilesDir(), "update_config.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        CommonUtil.ReadUpdateConfig();
    }

    protected Map<String, String> launchConfig() {
        Map<String, String> rows = new HashMap<>();
        try (Cursor cursor = app.getContentResolver().query(LAUNCH_CONFIG, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Column 0 is the key and column 1 the value. put returns the earlier value for a
                // repeated key, so a key saved twice fails the assertion.
                assertTrue("saved once", rows.put(cursor.getString(0), cursor.getString(1)) == null);
            }
        }
        return rows;
    }

    /**
     * ExitTrap extends SecurityException, the type a security manager throws to refuse an exit, so
     * it propagates out of System.exit to exitStatus.
     */
    private static class ExitTrap extends SecurityException {
        final int status;

        ExitTrap(int status) {
            this.status = status;
        }
    }

    /** Runs the action and answers the status it passed to System.exit, or null when it did not exit. */
    protected static Integer exitStatus(Runnable action) {
        // checkPermission does nothing, so every other action stays allowed. Only checkExit is
        // intercepted; for example, System.exit(0) becomes an ExitTrap with status 0.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrap(status);
            }
        });
        try {
            action.run();
            return null;
        } catch (ExitTrap e) {
            return e.status;
        } finally {
            // Clearing the manager in finally means that even an exception other than ExitTrap
            // leaves no manager behind for later tests.
            System.setSecurityManager(null);
        }
    }
}
