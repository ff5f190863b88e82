/*
 * Covers what the app does at start and on exit, and what DelegateActivity does for callers. The
 * start test checks the package suffix on action names, the manifest's config URL and channel, and
 * the receiver registered for payment order requests. It also checks that a second onCreate reads
 * the config left in the files dir. The exit tests trap System.exit for a double back press and
 * for the home key broadcast. The delegate tests start a named plugin activity with its extras,
 * and forward an analytics command to the channel receiver.
 */
package com.gardetia.v8.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.gardetia.v8.bootloader.gameController.GameBroadcastReceiver;
import com.gardetia.v8.bootloader.ui.DelegateActivity;
import com.gardetia.v8.bootloader.ui.WelcomeActivity;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.gamesdk.data.Constants;
import com.gardetia.v8.gamesdk.data.GardetiaUmeng;
import com.qihoo360.replugin.RePlugin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import stubserver.UpdateServer;

/** The app's start, its exits and the entry that other apps use. */
public class HostEntryTest extends AppTest {

    @Test
    public void appStartSuffixesActionsReadsManifestAndRegistersChannelReceiver() throws Exception {
        String pkg = app.getPackageName();
        // LOGIN carries the package name as a suffix, while QUIT_HOST does not.
        assertEquals("COM_GARDETIA_V8_LOGIN" + pkg, Constants.COM_GARDETIA_V8_LOGIN);
        assertEquals("COM_GARDETIA_V8_QUIT_HOST", Constants.COM_GARDETIA_V8_QUIT_HOST);
        // hostUrl was read before AppTest redirected it, so it still shows the manifest's port
        // 18080.
        assertEquals("http://127.0.0.1:18080/update_config.xml", hostUrl);
        assertEquals(UpdateServer.CHANNEL, CommonUtil.GameChannel);
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // The receiver must be registered as not exported, so other apps cannot send it
            // payment order requests.
            registered |= wrapper.broadcastReceiver instanceof GameBroadcastReceiver
                    && wrapper.intentFilter.hasAction(Constants.COM_GARDETIA_V8_PAYMENT_ORDER_REQUEST)
                    && (wrapper.flags & Context.RECEIVER_NOT_EXPORTED) != 0;
        }
        assertTrue(registered);

        // the next start reads the config that an earlier run left in the files dir
        server.pluginVersion = 7;
        try (InputStream in = new URL(server.url("update_config.xml")).openStream()) {
            Files.copy(in, new File(app.getFilesDir(), "update_config.xml").toPath());
        }
        // Calling onCreate again repeats the start-up read, which now picks up plugin version 7
        // and the server's root from the copied file.
        app.onCreate();
        assertEquals(7, CommonUtil.getPluginUpdateInfo(UpdateServer.PLUGIN).getPluginVersion());
        assertEquals(server.url(""), CommonUtil.mHttpRoot);
    }

    @Test
    public void backTwiceWithinThreeSecondsExits() {
        WelcomeActivity welcome = launch(new Intent());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press returns without exiting and shows the menu_back toast. A second
        // press immediately after exits with status 0.
        assertNull(exitStatus(() -> welcome.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertEquals(app.getString(R.string.menu_back), ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(0), exitStatus(() -> welcome.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
    }

    @Test
    public void homeKeyExits() {
        launch(new Intent());
        assertEquals(Integer.valueOf(0), exitStatus(() -> {
            // The broadcast is delivered only when the looper idles, so idle has to run inside the
            // trapped action.
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
            shadowOf(Looper.getMainLooper()).idle();
        }));
    }

    @Test
    public void delegateStartsTheNamedPluginActivityWithExtras() throws Exception {
        readServerConfig();
        File apk = new File(app.getFilesDir(), UpdateServer.PLUGIN + ".apk");
        try (InputStream in = new URL(server.url("files/" + UpdateServer.PLUGIN + ".apk")).openStream()) {
            Files.copy(in, apk.toPath());
        }
        // The plugin is installed from the server's APK before DelegateActivity is asked to start
        // it.
        RePlugin.install(apk.getPath());
        Robolectric.buildActivity(DelegateActivity.class, new Intent().putExtra("TaskName", "StartPlugin")
                .putExtra("pluginName", UpdateServer.PLUGIN).putExtra("className", "com.stub.lobby.RoomActivity")
                .putExtra("room", "7")).setup();
        // The started intent targets the plugin by package and class, and it keeps the caller's
        // extra room=7.
        Intent plugin = nextStarted();
        assertEquals(UpdateServer.PLUGIN, plugin.getComponent().getPackageName());
        assertEquals("com.stub.lobby.RoomActivity", plugin.getComponent().getClassName());
        assertEquals("7", plugin.getStringExtra("room"));
        assertTrue(RePlugin.isPluginRunning(UpdateServer.PLUGIN));
    }

    @Test
    public void delegateHandsGardetiaCommandToTheChannelReceiver() {
        GardetiaUmeng umeng = new GardetiaUmeng();
        // The key and value should reach the log as event V8_Lobby_Open with the map {from=tv},
        // the same dash split that UMengEvent applies.
        umeng.mKey = "V8_Lobby_Open";
        umeng.mValue = "from-tv";
        ShadowLog.clear();
        Robolectric.buildActivity(DelegateActivity.class, new Intent().putExtra("TaskName", "GardetiaCommand")
                .putExtra("action", Constants.COM_GARDETIA_V8_UMENG).putExtra("umeng", umeng)).setup();
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(log -> log.msg.equals("onEventObject V8_Lobby_Open {from=tv}")));
    }
}
