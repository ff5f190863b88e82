/*
 * Drives the host's launch through to its downloads, changing what the local update server serves
 * in each test: a newer host, auto-update off, a missing file, maintenance mode or an unreadable
 * plugin. Each test launches WelcomeActivity, advances the looper until a dialog, a shown view or
 * a started activity appears, and checks the texts or the install intent. launchToDownload records
 * privacy consent first, then builds DownloadActivity from the intent that the welcome screen
 * started.
 */
package com.gardetia.v8.bootloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.gardetia.v8.bootloader.ui.DownloadActivity;
import com.gardetia.v8.bootloader.ui.WelcomeActivity;
import com.gardetia.v8.bootloader.utils.CommonUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import stubserver.UpdateServer;

public class DownloadTest extends AppTest {

    /** A launch after consent, up to the DownloadActivity that it starts. */
    private DownloadActivity launchToDownload() throws Exception {
        CommonUtil.SetPrivacyAgreement(app);
        launch(new Intent());
        return Robolectric.buildActivity(DownloadActivity.class, waitForStarted()).setup().get();
    }

    @Test
    public void newerHostWithAutoUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        // A host version above the installed one, with auto-update on, starts DownloadActivity
        // with isHost set to true.
        server.hostVersion = 3;
        DownloadActivity download = launchToDownload();
        assertTrue(download.getIntent().getBooleanExtra("isHost", false));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The progress text has reached 100 % by the time the new-app dialog shows.
        assertEquals(app.getString(R.string.updateHost) + "( 100 %)", text(download, R.id.progressBarText));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.newApp), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = waitForStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is shared through the app's file provider and saved in the files dir under the
        // channel name, and its bytes must equal what the server serves.
        assertEquals("com.gardetia.tiantian.bootloader.fileProvider", install.getData().getAuthority());
        assertEquals("/files/" + UpdateServer.CHANNEL + ".apk", install.getData().getPath());
        try (InputStream served = new URL(server.url("files/host.apk")).openStream()) {
            assertArrayEquals(served.readAllBytes(),
                    Files.readAllBytes(new File(app.getFilesDir(), UpdateServer.CHANNEL + ".apk").toPath()));
        }
    }

    @Test
    public void newerHostWithoutAutoUpdateSendsUserToMarket() throws Exception {
        server.hostVersion = 3;
        server.autoUpdate = false;
        CommonUtil.SetPrivacyAgreement(app);
        WelcomeActivity welcome = launch(new Intent());
        waitUntil(() -> shown(welcome, R.id.dialogtext2));
        assertEquals(app.getString(R.string.goto_market_update), text(welcome, R.id.dialogtext2));
        // Without auto-update the app only shows the go-to-market text and starts no activity.
        assertEquals(null, nextStarted());
    }

    @Test
    public void configDownloadErrorShowsClassifiedReason() throws Exception {
        // The server does not know this name, so the config fetch fails with a 404 that is shown
        // under the download-error title.
        CommonUtil.UpdateConfigUrl = server.url("gone.xml");
        WelcomeActivity welcome = launch(new Intent());
        waitUntil(() -> shown(welcome, R.id.errortitle));
        assertEquals(app.getString(R.string.error_title_download), text(welcome, R.id.errortitle));
        assertEquals("文件名: update_config.xml", text(welcome, R.id.labeldouble1));
        assertEquals("错误原因: " + app.getString(R.string.error_404), text(welcome, R.id.labeldouble2));
    }

    @Test
    public void maintenanceShowsThePagesH4Lines() throws Exception {
        server.maintenance = true;
        WelcomeActivity welcome = launch(new Intent());
        waitUntil(() -> shown(welcome, R.id.labelmaintain1));
        assertEquals(app.getString(R.string.error_title_maintain), text(welcome, R.id.errortitle));
        // The two page lines fill the file-name and reason labels in order, under the maintain
        // title.
        assertEquals("文件名: 亲爱的用户：", text(welcome, R.id.labelmaintain1));
        assertEquals("错误原因: 服务器正在维护，请稍后再试。", text(welcome, R.id.labelmaintain2));
    }

    @Test
    public void pluginDownloadFailureShowsErrorDialog() throws Exception {
        // Only the plugin APK is withheld, so the error names that file and gives the 404 reason.
        server.missing.add(UpdateServer.PLUGIN + ".apk");
        DownloadActivity download = launchToDownload();
        waitUntil(() -> shown(download, R.id.errortitle));
        assertEquals("文件名: " + UpdateServer.PLUGIN + ".apk", text(download, R.id.labeldouble1));
        assertEquals("错误原因: " + app.getString(R.string.error_404), text(download, R.id.labeldouble2));
    }

    @Test
    public void unreadablePluginApkShowsInstallFailed() throws Exception {
        // Serving an HTML page as the plugin APK lets the download succeed but makes the install
        // fail, and the file stays in the files dir.
        server.pluginApk = "privacy.html";
        DownloadActivity download = launchToDownload();
        waitUntil(() -> shown(download, R.id.dialogtext2));
        assertEquals(UpdateServer.PLUGIN + " " + app.getString(R.string.pluginInstallFailed), text(download, R.id.dialogtext2));
        assertTrue("kept for another try", new File(app.getFilesDir(), UpdateServer.PLUGIN + ".apk").exists());
    }
}
