/*
 * Walks the welcome screen's first-run flow: the splash while the update configuration is fetched,
 * the consent page and its policy pages, saving consent and launch config, then the plugin's
 * download, install and start, and later launches. Robolectric records started intents without
 * launching them. Tests therefore build DownloadActivity themselves from the intent the welcome
 * screen started. Timing mixes real sleeps, which give the background fetch time to write
 * update_config.xml, with idling the main looper, which advances the app's clock.
 */
package com.gardetia.v8.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.gardetia.v8.bootloader.ui.DownloadActivity;
import com.gardetia.v8.bootloader.ui.WelcomeActivity;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.qihoo360.replugin.RePlugin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

import stubserver.UpdateServer;

public class WelcomeTest extends AppTest {

    /** Launches, waits out the splash and the config fetch, and agrees to the terms. */
    private WelcomeActivity launchAndAgree() throws Exception {
        WelcomeActivity welcome = launch(new Intent());
        waitUntil(() -> shown(welcome, R.id.ProtocolView));
        welcome.findViewById(R.id.clause_submit).performClick();
        // Runs what the agree click posted to the main looper, so the saved state and the started
        // intent can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        return welcome;
    }

    @Test
    public void firstLaunchFetchesConfigHoldsSplashThenShowsConsentWithHand() throws Exception {
        long start = System.currentTimeMillis();
        WelcomeActivity welcome = launch(new Intent());
        // The version text is already set when the screen opens, before the fetch finishes.
        assertEquals("dan-v2-32", text(welcome, R.id.versionInfoText));
        File config = new File(app.getFilesDir(), "update_config.xml");
        // Waits up to 400 × 50 ms = 20 s of real time for the fetched configuration to be written,
        // then 200 ms more for the fetch to finish.
        for (int i = 0; i < 400 && !config.exists(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        // the fetch took part of the 3 s; the rest is held on the app's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, 2900 - (System.currentTimeMillis() - start))));
        assertFalse("splash held 3 s", shown(welcome, R.id.ProtocolView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(shown(welcome, R.id.ProtocolView));
        assertTrue(shown(welcome, R.id.nav_layout));
        // Cancel gets the first focus, and the hand image is shown.
        assertTrue(welcome.findViewById(R.id.clause_cancel).isFocused());
        assertTrue(shown(welcome, R.id.handImg));
        // The fetched configuration sets the HTTP root to the test server's base URL.
        assertEquals(server.url(""), CommonUtil.mHttpRoot);
    }

    @Test
    public void screenDestroyedDuringTheSplashStartsNothingLater() throws Exception {
        // Consent is stored beforehand, so after the splash the screen would move straight on if
        // it were still alive.
        CommonUtil.SetPrivacyAgreement(app);
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        File config = new File(app.getFilesDir(), "update_config.xml");
        for (int i = 0; i < 400 && !config.exists(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        // Destroying the screen before the splash time is up must cancel what it would start, so
        // 3.5 s of idling starts nothing.
        welcome.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertNull(nextStarted());
    }

    @Test
    public void privacyAndAgreementPagesLoadThenOkOrBackClosesThem() throws Exception {
        WelcomeActivity welcome = launch(new Intent());
        waitUntil(() -> shown(welcome, R.id.ProtocolView));
        welcome.findViewById(R.id.clause_todo1).performClick();
        assertTrue(shown(welcome, R.id.PrivacyPolicyView));
        // The policy text loads after the page opens, so the test waits for the OK button to
        // appear.
        waitUntil(() -> shown(welcome, R.id.pp_ok));
        assertTrue(text(welcome, R.id.PrivacyPolicyText).contains("本应用仅在本机保存启动配置"));
        welcome.findViewById(R.id.pp_ok).performClick();
        assertFalse(shown(welcome, R.id.PrivacyPolicyView));
        // Closing the page returns focus to the link that opened it.
        assertTrue(welcome.findViewById(R.id.clause_todo1).isFocused());

        // The user agreement page loads the same way, and here the back key closes it.
        welcome.findViewById(R.id.clause_todo2).performClick();
        waitUntil(() -> shown(welcome, R.id.ua_ok));
        assertTrue(text(welcome, R.id.UserAgreementText).contains("使用本应用即表示同意本协议"));
        welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(shown(welcome, R.id.UserAgreementView));
        assertFalse("Back only closed the page", welcome.isFinishing());
    }

    @Test
    public void agreeStoresConsentSavesLaunchConfigAndQueuesMissingPlugin() throws Exception {
        WelcomeActivity welcome = launchAndAgree();
        assertTrue(CommonUtil.GetPrivacyAgreement(app));
        Map<String, String> saved = launchConfig();
        assertEquals("release", saved.get("ServerType"));
        assertEquals(server.url(""), saved.get("HTTP_ROOT"));
        // The plugin the server names is not installed yet, so agreeing starts a first-update
        // download of it (isHost false), queues it in downloadPluginInfoMap and finishes the
        // welcome screen.
        Intent download = nextStarted();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertFalse(download.getBooleanExtra("isHost", true));
        assertTrue(download.getBooleanExtra("isFirstUpdate", false));
        assertTrue(CommonUtil.downloadPluginInfoMap.containsKey(UpdateServer.PLUGIN));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void cancelExits() throws Exception {
        WelcomeActivity welcome = launch(new Intent());
        waitUntil(() -> shown(welcome, R.id.ProtocolView));
        // Cancel on the consent page ends the process with status 0.
        assertEquals(Integer.valueOf(0), exitStatus(() -> welcome.findViewById(R.id.clause_cancel).performClick()));
    }

    @Test
    public void pluginIsDownloadedInstalledAndStartedThenNextLaunchStartsItWithLaunchExtras() throws Exception {
        launchAndAgree();
        // Built from the intent the welcome screen started, the download screen fetches, installs
        // and starts the plugin activity with host flags and the saved ServerType and HTTP_ROOT.
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, nextStarted()).setup().get();
        Intent plugin = waitForStarted();
        assertEquals(UpdateServer.PLUGIN, plugin.getComponent().getPackageName());
        assertEquals(UpdateServer.PLUGIN_ACTIVITY, plugin.getComponent().getClassName());
        assertTrue(plugin.getBooleanExtra("FromHost", false));
        assertTrue(plugin.getBooleanExtra("StartActivityFromHost", false));
        assertEquals("release", plugin.getStringExtra("ServerType"));
        assertEquals(server.url(""), plugin.getStringExtra("HTTP_ROOT"));
        // The installed version is the APK's own version code, which is 1 here.
        assertEquals(1, RePlugin.getPluginInfo(UpdateServer.PLUGIN).getVersion());
        assertTrue(text(download, R.id.progressBarText).startsWith(app.getString(R.string.installPlugin)));
        // Exactly these five launch-config keys are stored by this point.
        assertEquals(Set.of("ScreenWidth", "ScreenHeight", "Arch64", "ServerType", "HTTP_ROOT"), launchConfig().keySet());
        assertTrue(download.isFinishing());

        // URI query parameters, first value each, override same-named extras
        launch(new Intent().putExtra("room", "7").putExtra("game", "go").setData(Uri.parse("tv://start?game=chess&game=xq")));
        // With the plugin installed, the next launch starts its activity directly.
        Intent again = waitForStarted();
        assertEquals(UpdateServer.PLUGIN_ACTIVITY, again.getComponent().getClassName());
        assertEquals("7", again.getStringExtra("room"));
        // game takes the URI's first value, chess, instead of the extra go or the later xq; room
        // has no query parameter, so it keeps its extra.
        assertEquals("chess", again.getStringExtra("game"));
    }

    @Test
    public void olderInstalledPluginIsDownloadedAgainAndAMismatchedApkShowsDialog() throws Exception {
        launchAndAgree();
        Robolectric.buildActivity(DownloadActivity.class, nextStarted()).setup();
        waitForStarted();
        // The server now offers version 2, so the next launch asks for an update instead of a
        // first download.
        server.pluginVersion = 2;
        launch(new Intent());
        Intent update = waitForStarted();
        assertFalse(update.getBooleanExtra("isFirstUpdate", true));
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, update).setup().get();
        // The downloaded APK doesn't match, so the download screen shows a dialog naming the
        // plugin and starts nothing.
        waitUntil(() -> shown(download, R.id.dialogtext2));
        assertEquals(UpdateServer.PLUGIN + " " + app.getString(R.string.pluginMismatching), text(download, R.id.dialogtext2));
        assertEquals(null, nextStarted());
    }

    @Test
    public void noDefaultPluginShowsErrorDialog() throws Exception {
        CommonUtil.SetPrivacyAgreement(app);
        // When the server's configuration has no plugin, the welcome screen shows the invalid-file
        // error dialog instead of downloading.
        server.withPlugin = false;
        WelcomeActivity welcome = launch(new Intent());
        waitUntil(() -> shown(welcome, R.id.errortitle));
        assertEquals(app.getString(R.string.error_title_file), text(welcome, R.id.errortitle));
        assertEquals("错误原因: " + app.getString(R.string.error_invalidFile), text(welcome, R.id.labeldouble2));
    }
}
