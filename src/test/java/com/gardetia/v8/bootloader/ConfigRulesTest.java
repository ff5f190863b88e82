/*
 * Checks the CommonUtil and download rules that the host's screens build on, without launching
 * them. The config tests write a small update_config.xml into the files dir, call ReadUpdateConfig
 * and read back the parsed host, plugin, joystick and document values. The error test passes
 * message strings to GetHttpErrorMsg and checks the reason it returns and the type and title it
 * stores. The analytics test reads what UMengEvent logs. The download test runs DownloadUtil
 * against the local server, a closed port and a missing page, and collects each result through
 * Outcome.
 */
package com.gardetia.v8.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardetia.v8.bootloader.http.DownloadListener;
import com.gardetia.v8.bootloader.http.DownloadUtil;
import com.gardetia.v8.bootloader.http.ReadHttpListener;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.GardetiaJoystickDeviceInfo;
import com.gardetia.v8.bootloader.utils.PluginUpdateInfo;
import com.gardetia.v8.gamesdk.data.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The rules under the host's screens: config reading, error classes, analytics values, downloads. */
public class ConfigRulesTest extends AppTest {

    private void writeConfig(String particularChannel) throws Exception {
        // The config has a channel node whose own HTTP_ROOT overrides the top-level one, and two
        // plugins, the first of which becomes the default. Its particular_plugins block is applied
        // only when its channel attribute matches. Joystick ids are written as hex text.
        String xml = "<config>\n"
                + "  <HTTP_ROOT value=\"http://top/\"/>\n  <HttpSubDir value=\"sub/\"/>\n"
                + "  <V8-dangbei ApkVersion=\"5\" ApkSize=\"10\" AutoUpdate=\"false\" UseChannelPayment=\"true\" ApkUrl=\"host.apk\""
                + " PayRequestUrl=\"http://pay/\" PayNotifyUrl=\"http://pay/n\" PayAccount=\"acc\">\n"
                + "    <HTTP_ROOT value=\"http://channel/\"/>\n  </V8-dangbei>\n"
                + "  <plugins>\n    <!-- the first is the default -->\n"
                + "    <Lobby ApkVersion=\"3\" ApkLauncherActivity=\"l.Main\" ApkUrl=\"l.apk\" ApkSize=\"1\" TestMode=\"2\"/>\n"
                + "    <Chess ApkVersion=\"4\" ApkLauncherActivity=\"c.Main\" ApkUrl=\"c.apk\" ApkSize=\"1\" TestMode=\"0\"/>\n"
                + "  </plugins>\n"
                + "  <particular_plugins channel=\"" + particularChannel + "\">\n"
                + "    <Chess ApkVersion=\"9\" ApkLauncherActivity=\"c.Other\" ApkUrl=\"c2.apk\" ApkSize=\"1\"/>\n"
                + "  </particular_plugins>\n"
                + "  <GardetiaJoystick><pad vid=\"2dc8\" pid=\"3016\"/></GardetiaJoystick>\n"
                + "  <Privacy url=\"p.html\"/>\n  <Agreement url=\"a.html\"/>\n</config>\n";
        Files.write(new File(app.getFilesDir(), "update_config.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readUpdateConfigReadsHostPluginsJoystickAndDocuments() throws Exception {
        // The channel here is given in different case from the channel node, yet the test expects
        // the block to apply.
        writeConfig("v8-DANGBEI");
        assertTrue(CommonUtil.ReadUpdateConfig());
        assertEquals("node under the channel wins", "http://channel/", CommonUtil.mHttpRoot);
        PluginUpdateInfo host = CommonUtil.getHostUpdateInfo();
        assertEquals(5, host.getPluginVersion());
        assertFalse(host.isAutoUpdate());
        assertTrue(host.isUseChannelPayment());
        assertEquals("http://channel/sub/host.apk", host.getPluginDownloadUrl());
        assertEquals("http://pay/", CommonUtil.PaymentRequestUrl);
        assertEquals("acc", CommonUtil.PayAccount);
        assertEquals("Lobby", CommonUtil.DefaultLaunchPluginName);
        // TestMode="2" reads as test mode, while Chess's "0" further down does not.
        assertTrue(CommonUtil.getPluginUpdateInfo("Lobby").isTestMode());
        PluginUpdateInfo chess = CommonUtil.getPluginUpdateInfo("Chess");
        assertEquals("particular plugins of this channel replace", 9, chess.getPluginVersion());
        assertEquals("c.Other", chess.getPluginLauncherActivity());
        assertFalse(chess.isTestMode());
        // The test reads the last entry of the list, where the pad from this file is expected.
        GardetiaJoystickDeviceInfo pad = CommonUtil.GardetiaJoystickDeviceInfoList.get(CommonUtil.GardetiaJoystickDeviceInfoList.size() - 1);
        assertEquals(0x2dc8, pad.Vid);
        assertEquals(0x3016, pad.Pid);
        // Document URLs get the same root and subdirectory prefix as APK URLs.
        assertEquals("http://channel/sub/p.html", CommonUtil.PrivacyUrl);
        assertEquals("http://channel/sub/a.html", CommonUtil.AgreeUrl);
    }

    @Test
    public void particularPluginsOfAnotherChannelAreIgnoredAndAMissingFileKeepsValues() throws Exception {
        // V8-other does not match, so Chess keeps version 4 from the plugins block.
        writeConfig("V8-other");
        CommonUtil.ReadUpdateConfig();
        assertEquals(4, CommonUtil.getPluginUpdateInfo("Chess").getPluginVersion());
        // With the file gone, ReadUpdateConfig still returns true and the values from the earlier
        // read remain.
        assertTrue(new File(app.getFilesDir(), "update_config.xml").delete());
        assertTrue(CommonUtil.ReadUpdateConfig());
        assertEquals("http://channel/", CommonUtil.mHttpRoot);
        assertEquals(4, CommonUtil.getPluginUpdateInfo("Chess").getPluginVersion());
    }

    private void assertError(String message, int reason, int type, int title) {
        // Besides returning the reason text, GetHttpErrorMsg stores an error type and title in
        // CommonUtil, and each call checks all three.
        assertEquals(message, app.getString(reason), CommonUtil.GetHttpErrorMsg(message));
        assertEquals(message, type, CommonUtil.DownloadErrorType);
        assertEquals(message, app.getString(title), CommonUtil.DownloadErrorTitle);
    }

    @Test
    public void httpErrorsAreClassifiedByTheFirstMatch() {
        // The rules are tried in a fixed order and the first that fits wins.
        // ConnectTimeoutException counts as a network error rather than a timeout, and "timeout
        // 404" counts as a timeout rather than a 404.
        assertError("java.net.ConnectException: Failed to connect", R.string.network_exception, 2, R.string.error_title_download);
        assertError("ConnectTimeoutException", R.string.network_exception, 2, R.string.error_title_download);
        assertError("java.net.SocketTimeoutException: timeout 404", R.string.error_timeout, 2, R.string.error_title_download);
        assertError("write failed: ENOSPC (No space left on device)", R.string.error_nospace, 2, R.string.error_title_file);
        assertError("Error-RenameFile", R.string.error_renamefile, 2, R.string.error_title_file);
        assertError("Error-404", R.string.error_404, 2, R.string.error_title_download);
        assertError("Error-500", R.string.error_500, 2, R.string.error_title_download);
        // An unknown code such as 418 and a null message both fall back to connect_unkown with
        // type 2.
        assertError("Error-418", R.string.connect_unkown, 2, R.string.error_title_download);
        assertError(null, R.string.connect_unkown, 2, R.string.error_title_download);
        // Maintenance is the one case shown that returns the message itself, with type 3 and the
        // maintain title.
        assertEquals("Error-Forbidden-Maintain", CommonUtil.GetHttpErrorMsg("Error-Forbidden-Maintain"));
        assertEquals(3, CommonUtil.DownloadErrorType);
        assertEquals(app.getString(R.string.error_title_maintain), CommonUtil.DownloadErrorTitle);
    }

    @Test
    public void umengEventSendsPairsAsAMapElseALabel() {
        ShadowLog.clear();
        // a-b- is expected to be logged as the map {a=b}, a--b as a plain label, and an empty
        // string as a bare event.
        CommonUtil.UMengEvent(app, "e1", "a-b-");
        CommonUtil.UMengEvent(app, "e2", "a--b");
        CommonUtil.UMengEvent(app, "e3", "");
        List<String> events = new ArrayList<>();
        ShadowLog.getLogsForTag("MobclickAgent").forEach(log -> events.add(log.msg));
        assertEquals(List.of("onEventObject e1 {a=b}", "onEvent e2 label=a--b", "onEvent e3"), events);
    }

    @Test
    public void actionNamesGetThePackageOnlyOnce() {
        // A later suffix leaves the action name unchanged, so the package stays appended exactly
        // once.
        Constants.setAddPackage("other");
        assertEquals("COM_GARDETIA_V8_UMENG" + app.getPackageName(), Constants.COM_GARDETIA_V8_UMENG);
    }

    /** Collects what one download or page read reports. */
    private static class Outcome implements DownloadListener, ReadHttpListener {
        /**
         * Whichever callback fires first completes the future, and later complete calls are
         * ignored.
         */
        final CompletableFuture<String> result = new CompletableFuture<>();

        public void onDownloadSuccess(String name, String path) {
            result.complete("saved " + name);
        }

        public void onDownloading(int progress) {
        }

        public void onDownloadFail(String errmsg) {
            result.complete("failed " + errmsg);
        }

        public void onInstallSuccess(String name) {
        }

        public void onInstallFail(String name) {
        }

        public void onServerMaintain(ArrayList<String> lines) {
            result.complete("maintain " + lines);
        }

        public void onReadHttpSuccess(String url, String content) {
            result.complete("read " + content);
        }

        public void onReadHttpFail(String url, String errmsg) {
            result.complete("failed " + errmsg);
        }

        String get() throws Exception {
            // Waits up to 20 s and throws TimeoutException if no callback has arrived.
            return result.get(20, TimeUnit.SECONDS);
        }
    }

    @Test
    public void downloadsReportMaintenanceLinesAndFailures() throws Exception {
        String files = app.getFilesDir().getPath();
        // In maintenance mode the download reports the page's lines through onServerMaintain
        // instead of saving the file.
        server.maintenance = true;
        Outcome maintain = new Outcome();
        DownloadUtil.get().download(server.url("update_config.xml"), "update_config.xml", files, maintain);
        assertEquals("maintain [亲爱的用户：, 服务器正在维护，请稍后再试。]", maintain.get());
        server.maintenance = false;

        int closed;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so a
        // connection there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Outcome refused = new Outcome();
        DownloadUtil.get().download("http://127.0.0.1:" + closed + "/a.apk", "a.apk", files, refused);
        assertEquals("failed " + app.getString(R.string.network_exception), refused.get());
        // A refused download leaves no file under the target name.
        assertFalse(new File(files, "a.apk").exists());

        Outcome missing = new Outcome();
        // A missing page makes ReadHttpFile report the 404 reason through onReadHttpFail.
        DownloadUtil.get().ReadHttpFile(server.url("files/none.html"), missing);
        assertEquals("failed " + app.getString(R.string.error_404), missing.get());
    }
}
