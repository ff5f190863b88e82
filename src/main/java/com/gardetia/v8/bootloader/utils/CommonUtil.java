/*
 * Holds process-wide static state read from the update config (host and plugin versions, download
 * URLs, payment fields, policy links, joystick IDs) and offers helpers used across the boot
 * loader: download error mapping, asset copying, plugin and APK install, manifest metadata, memory
 * and storage buckets, analytics wrappers, the privacy flag and system properties. initHostInfo
 * must run before the update fields mean anything. It reads the config URL and channel from
 * manifest metadata, then ReadUpdateConfig parses update_config.xml from the app files directory
 * into hostUpdateInfo, pluginInfoMap and the static URL fields. GetHttpErrorMsg writes the three
 * DownloadError fields, and callers read them after it returns.
 */
package com.gardetia.v8.bootloader.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.gardetia.v8.bootloader.Application;
import com.gardetia.v8.bootloader.ChannelHelper;
import com.gardetia.v8.bootloader.R;
import com.gardetia.v8.gamesdk.data.Constants;
import com.qihoo360.replugin.RePlugin;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonUtil {
    private final static String TAG = "CommonUtil";
    public final static String HostListXml = "host.xml";
    public static final String UpdateConfigName = "update_config.xml";
    private static final String PLUGIN_LIST_NAME = "plugins";
    private static final String PARTICULAR_PLUGIN_LIST_NAME = "particular_plugins";
    private static final String HOST_LIST_NAME = "host";
    public static final String HTTP_ROOT_NAME = "HTTP_ROOT";
    private static final String HTTP_SUB_DIR_NAME = "HttpSubDir";
    /**
     * Every URL built from the config is mHttpRoot + mHttpSubDir + a relative path. Both stay
     * empty until ReadUpdateConfig finds the HTTP_ROOT and HttpSubDir elements.
     */
    public static String mHttpRoot = "";
    public static String mHttpSubDir = "";
    public static String DownloadErrorFile = "";
    public static String DownloadErrorReason = "";
    public static String PayAccount = "";
    public static String PaymentRequestUrl = "";
    public static String PaymentCallbackUrl = "";
    /**
     * GetHttpErrorMsg sets this to 3 for the maintenance case and to 2 for every other case.
     */
    public static int DownloadErrorType = 1;
    public static String DownloadErrorTitle = "";
    public static String AgreeUrl = "";
    public static String PrivacyUrl = "";
    /**
     * ReadUpdateConfig replaces this with the first element under the plugins node, in document
     * order. The particular_plugins list never changes it.
     */
    public static String DefaultLaunchPluginName = "LobbyV8";
    /**
     * Keyed by the element tag name. ReadUpdateConfig clears and refills it only when a plugins
     * node exists. Particular entries with the same name then overwrite these entries.
     */
    private static Map<String, PluginUpdateInfo> pluginInfoMap = new HashMap<String, PluginUpdateInfo>();
    /**
     * One instance that is changed in place on each read, so references returned by
     * getHostUpdateInfo see later updates.
     */
    private static PluginUpdateInfo hostUpdateInfo = new PluginUpdateInfo();
    /**
     * Filled by CreateTVInfoBundle and null until that runs.
     */
    public static Bundle mTVClientInfoBundle;    //电视接收到的带进来的参数
    public static String TVClientLaunchGame = "";
    public static Map<String, PluginUpdateInfo> downloadPluginInfoMap = new HashMap<String, PluginUpdateInfo>();
    /**
     * ReadUpdateConfig appends to this list and never clears it, so each call adds the config's
     * joystick entries again.
     */
    public static ArrayList<GardetiaJoystickDeviceInfo> GardetiaJoystickDeviceInfoList = new ArrayList<GardetiaJoystickDeviceInfo>();
    public static String GameChannel = "";
    /**
     * Starts as "test"; initHostInfo switches it to "release".
     */
    public static String UpdateConfigType = "test";
    public static String UpdateConfigUrl = "";

    /**
     * Returns the shared instance, not a copy, so changes made by the caller affect every other
     * reader.
     */
    public static PluginUpdateInfo getHostUpdateInfo() {
        return hostUpdateInfo;
    }

    /**
     * Returns null for any name absent from the last parsed config, including when
     * ReadUpdateConfig has not run yet.
     */
    public static PluginUpdateInfo getPluginUpdateInfo(String name) {
        return pluginInfoMap.get(name);
    }

    /**
     * Returns the live map, so callers see, and can change, what the next ReadUpdateConfig clears.
     */
    public static Map<String, PluginUpdateInfo> getPluginMap() {
        return pluginInfoMap;
    }

    /**
     * GameChannel must be set before ReadUpdateConfig runs. The parser uses it both when opening
     * the XML and as the tag name of the host element.
     */
    public static void initHostInfo() {
        UpdateConfigType = "release";
        UpdateConfigUrl = GetMetaData(Application.getContext(), "HOST_URL");
        GameChannel = GetMetaData(Application.getContext(), "UMENG_CHANNEL");
        ReadUpdateConfig();
        Log.i(TAG, "initHostInfo UpdateConfigType: " + UpdateConfigType + " UpdateConfigUrl: " + UpdateConfigUrl);
    }

    /**
     * Always returns true. flag is never changed, and the return in finally also discards any
     * exception that escapes the catch. Fields assigned before a failure keep their new values;
     * later fields keep their old ones.
     */
    public static boolean ReadUpdateConfig() {
        boolean flag = true;
        // Reads only from the private files directory. The file must already be there; for
        // example, copyAssetsFileToAppFiles can place a copy from assets.
        String configPath = Application.getContext().getFilesDir().toString() + File.separator + UpdateConfigName;
        Log.i(TAG, "ReadUpdateConfig path: " + configPath);
        try {
            XmlManager xmlManager = new XmlManager();
            Element root = xmlManager.Open(configPath, GameChannel);
            Element pluginsItem = xmlManager.GetFirstNode(root, PLUGIN_LIST_NAME);
            Element particular = xmlManager.GetFirstNode(root, PARTICULAR_PLUGIN_LIST_NAME);
            Element httpRootItem = xmlManager.GetFirstNode(root, HTTP_ROOT_NAME);
            Element httpSubDirItem = xmlManager.GetFirstNode(root, HTTP_SUB_DIR_NAME);
            // The host's own update entry is the element whose tag equals the channel name. A
            // config without that tag gives no host data.
            Element hostItem = xmlManager.GetFirstNode(root, GameChannel);
            Element UsbItem = xmlManager.GetFirstNode(root, "GardetiaJoystick");
            Element privacyItem = xmlManager.GetFirstNode(root, "Privacy");
            Element agreeItem = xmlManager.GetFirstNode(root, "Agreement");
            // A missing HTTP_ROOT or HttpSubDir element makes this dereference throw. The outer
            // catch logs it and nothing after that point is parsed.
            mHttpRoot = httpRootItem.getAttribute("value");
            Log.i(TAG, "ReadUpdateConfig httpRoot: " + mHttpRoot);
            mHttpSubDir = httpSubDirItem.getAttribute("value");
            Log.i(TAG, "ReadUpdateConfig HttpSubDir: " + mHttpSubDir);
            int Version = xmlManager.GetIntAttribute(hostItem, "ApkVersion");
            int Size = xmlManager.GetIntAttribute(hostItem, "ApkSize");
            boolean UseChannelPayment = xmlManager.GetBoolAttribute(hostItem, "UseChannelPayment");
            boolean AutoUpdate = xmlManager.GetBoolAttribute(hostItem, "AutoUpdate");
            PaymentRequestUrl = xmlManager.GetAttribute(hostItem, "PayRequestUrl");
            PaymentCallbackUrl = xmlManager.GetAttribute(hostItem, "PayNotifyUrl");
            PayAccount = xmlManager.GetAttribute(hostItem, "PayAccount");
            String DownloadUrl = xmlManager.GetAttribute(hostItem, "ApkUrl");
            // Plain concatenation with no separator added, so the config must supply the slashes.
            // Root "R/", subdir "S/" and ApkUrl "h.apk" give "R/S/h.apk".
            hostUpdateInfo.setPluginDownloadUrl(mHttpRoot + mHttpSubDir + DownloadUrl);
            hostUpdateInfo.setAutoUpdate(AutoUpdate);
            hostUpdateInfo.setUseChannelPayment(UseChannelPayment);
            // The host entry uses the channel as its name, so it is told apart from plugins by
            // channel, not by a fixed name.
            hostUpdateInfo.setPluginName(GameChannel);
            hostUpdateInfo.setPluginSize(Size);
            hostUpdateInfo.setPluginVersion(Version);
            Log.i(TAG, "ReadUpdateConfig  hostVersion: " + Version + " GameChannel: " + GameChannel + " useChannelPayment: " + UseChannelPayment + " autoUpdate: " + AutoUpdate + "PaymentRequestUrl:" + PaymentRequestUrl + " PaymentCallbackUrl:" + PaymentCallbackUrl + " PayAccount:" + PayAccount);
            // Read plugins
            if (pluginsItem != null) {
                NodeList childList = pluginsItem.getChildNodes();
                // Cleared only inside this branch. If the plugins node is absent, entries from an
                // earlier read stay in the map.
                pluginInfoMap.clear();
                boolean isFirst = true;
                /* Traversal plugin node */
                for (int i = 0; i < childList.getLength(); i++) {
                    // Skips the text and whitespace nodes between elements. Without this check the
                    // cast to Element would fail.
                    if (childList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) childList.item(i);
                        String PluginName = element.getNodeName();
                        int PluginVersion = xmlManager.GetIntAttribute(element, "ApkVersion");
                        String DefaultLauncherActivity = xmlManager.GetAttribute(element, "ApkLauncherActivity");
                        String PluginUrl = xmlManager.GetAttribute(element, "ApkUrl");
                        int PluginSize = xmlManager.GetIntAttribute(element, "ApkSize");
                        int TestMode = xmlManager.GetIntAttribute(element, "TestMode");
                        PluginUpdateInfo info = new PluginUpdateInfo();
                        String fullurl = mHttpRoot + mHttpSubDir + PluginUrl;
                        info.setPluginDownloadUrl(fullurl);
                        info.setPluginName(PluginName);
                        info.setPluginSize(PluginSize);
                        info.setPluginVersion(PluginVersion);
                        info.setPluginLauncherActivity(DefaultLauncherActivity);
                        // Any positive TestMode turns test mode on; zero or a negative value turns
                        // it off.
                        info.setTestMode(TestMode > 0);

                        pluginInfoMap.put(PluginName, info);
                        // Only the first plugin element sets the default launch plugin. Later
                        // elements leave it as it is.
                        if (isFirst) {
                            DefaultLaunchPluginName = info.getPluginName();
                            isFirst = false;
                        }
                        Log.i(TAG, "ReadUpdateConfig pluginName: " + PluginName + "  pluginVersion: " + PluginVersion + " DefaultLauncherPlugin: " + DefaultLaunchPluginName + " fullUrl: " + fullurl);
                    }
                }
            }
            if (particular != null) {
                // The list applies only when its channel attribute matches GameChannel, ignoring
                // case. Matching entries replace same-named ones from the plugins list.
                if (xmlManager.GetAttribute(particular, "channel").equalsIgnoreCase(GameChannel)) {
                    NodeList childList = particular.getChildNodes();
                    /* Traversal plugin node */
                    for (int i = 0; i < childList.getLength(); i++) {
                        if (childList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) childList.item(i);
                            String PluginName = element.getNodeName();
                            int PluginVersion = xmlManager.GetIntAttribute(element, "ApkVersion");
                            String DefaultLauncherActivity = xmlManager.GetAttribute(element, "ApkLauncherActivity");
                            String PluginUrl = xmlManager.GetAttribute(element, "ApkUrl");
                            int PluginSize = xmlManager.GetIntAttribute(element, "ApkSize");
                            // TestMode is not read here, so these entries keep the
                            // PluginUpdateInfo default for test mode.
                            PluginUpdateInfo info = new PluginUpdateInfo();
                            String fullurl = mHttpRoot + mHttpSubDir + PluginUrl;
                            info.setPluginDownloadUrl(fullurl);
                            info.setPluginName(PluginName);
                            info.setPluginSize(PluginSize);
                            info.setPluginVersion(PluginVersion);
                            info.setPluginLauncherActivity(DefaultLauncherActivity);

                            pluginInfoMap.put(PluginName, info);
                            Log.i(TAG, "ReadUpdateConfig particular_plugins pluginName: " + PluginName + "  pluginVersion: " + PluginVersion);
                        }
                    }
                }

            }
            // A separate try, so a bad joystick entry stops only this loop and the privacy and
            // agreement links below are still read.
            try {
                Log.i(TAG, "GardetiaUsbManager joystickItem= " + UsbItem);
                if (UsbItem != null) {
                    NodeList childList = UsbItem.getChildNodes();
                    /* Traversal joystick node */
                    for (int i = 0; i < childList.getLength(); i++) {
                        if (childList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) childList.item(i);
                            // vid and pid stay as strings. A missing DOM attribute yields an empty
                            // string, not null.
                            GardetiaJoystickDeviceInfo info = new GardetiaJoystickDeviceInfo(element.getNodeName(), element.getAttribute("vid"), element.getAttribute("pid"));
                            GardetiaJoystickDeviceInfoList.add(info);
                            Log.i(TAG, "GardetiaUsbManager addjoystick " + info.Vid + " " + info.Pid);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each link is prefixed with the same root and subdirectory as the download URLs. The
            // prefix is added only when the element exists; otherwise the URL keeps its earlier
            // value.
            try {
                if (privacyItem != null) {
                    PrivacyUrl = privacyItem.getAttribute("url");
                    PrivacyUrl = mHttpRoot + mHttpSubDir + PrivacyUrl;
                }
                if (agreeItem != null) {
                    AgreeUrl = agreeItem.getAttribute("url");
                    AgreeUrl = mHttpRoot + mHttpSubDir + AgreeUrl;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return flag;
        }
    }

    /**
     * Checks substrings in a fixed order, and the first match wins. For example, "Timeout 500"
     * takes the timeout branch because it is tested before "500". Null or unmatched text gives the
     * unknown-connection message. The result is written to the static fields and also returned.
     */
    public static String GetHttpErrorMsg(String HttpErrorMsg) {
        Log.i(TAG, "DownloadUtil HttpErrorMsg " + HttpErrorMsg);
        if (HttpErrorMsg != null) {
            // ENOSPC and ENOENT both lead to the same out-of-space message under the file-error
            // title.
            if (HttpErrorMsg.contains("ENOSPC") ||
                    HttpErrorMsg.contains("ENOENT")) {
                DownloadErrorReason = Application.getContext().getString(R.string.error_nospace);
                DownloadErrorType = 2;
                DownloadErrorTitle = Application.getContext().getString(R.string.error_title_file);
            } else if (HttpErrorMsg.contains("ENETUNREACH") ||
                    HttpErrorMsg.contains("EHOSTUNREACH") ||
                    HttpErrorMsg.contains("ECONNRESET") ||
                    HttpErrorMsg.contains("UnknownHost") ||
                    HttpErrorMsg.contains("ECONNREFUSED") ||
                    HttpErrorMsg.contains("Connect")) {
                DownloadErrorReason = Application.getContext().getString(R.string.network_exception);
                DownloadErrorType = 2;
                DownloadErrorTitle = Application.getContext().getString(R.string.error_title_download);
            } else if (HttpErrorMsg.contains("EBUSY")) {
                DownloadErrorReason = Application.getContext().getString(R.string.error_busy);
                DownloadErrorType = 2;
                DownloadErrorTitle = Application.getContext().getString(R.string.error_title_file);
            } else if (HttpErrorMsg.contains("ETIMEDOUT") ||
                    HttpErrorMsg.contains("Timeout")) {
                DownloadErrorReason = Application.getContext().getString(R.string.error_timeout);
                DownloadErrorType = 2;
                DownloadErrorTitle = Application.getContext().getString(R.string.error_title_download);
            } else if (HttpErrorMsg.contains("FileNotFound")) {
                DownloadErrorReason = Application.getContext().getString(R.string.error_filenotfound);
                DownloadErrorType = 2;
                DownloadErrorTitle = Application.getContext().getString(R.string.error_title_download);
            } else if (HttpErrorMsg.contains("Error-Forbidden-Maintain")) {
                // Left as a raw, untranslated string with type 3, so callers can recognise the
                // maintenance case by comparing strings.
                DownloadErrorReason = "Error-Forbidden-Maintain";
                DownloadErrorType = 3;
                DownloadErrorTitle = Application.getContext().getString(R.string.error_title_maintain);
            } else if (HttpErrorMsg.contains("Http Url Invalid")) {
                DownloadErrorReason = Application.getContext().getString(R.string.error_urlInvalid);
                DownloadErrorType = 2;
                DownloadErrorTitle = Application.getContext().getString(R.string.error_title_download);
            } else if (HttpErrorMsg.contains("MD5Error")) {
                DownloadErrorReason = Application.getContext().getString(R.string.error_md5);
                DownloadErrorType = 2;
                DownloadErrorTitle = Application.getContext().getString(R.string.error_title_download);
            } else if (HttpErrorMsg.contains("RenameFile")) {
                DownloadErrorReason = Application.getContext().getString(R.string.error_renamefile);
                DownloadErrorType = 2;
                DownloadErrorTitle = Application.getContext().getString(R.string.error_title_file);
            } else if (HttpErrorMsg.contains("404")) {
                DownloadErrorReason = Application.getContext().getString(R.string.error_404);
                DownloadErrorType = 2;
                DownloadErrorTitle = Application.getContext().getString(R.string.error_title_download);
            } else if (HttpErrorMsg.contains("500")) {
                DownloadErrorReason = Application.getContext().getString(R.string.error_500);
                DownloadErrorType = 2;
                DownloadErrorTitle = Application.getContext().getString(R.string.error_title_download);
            } else {
                DownloadErrorReason = Application.getContext().getString(R.string.connect_unkown);
                DownloadErrorType = 2;
                DownloadErrorTitle = Application.getContext().getString(R.string.error_title_download);
            }
        } else {
            DownloadErrorReason = Application.getContext().getString(R.string.connect_unkown);
            DownloadErrorType = 2;
            DownloadErrorTitle = Application.getContext().getString(R.string.error_title_download);
        }
        Log.i(TAG, "DownloadUtil HttpErrorMsg2 " + DownloadErrorReason);
        return DownloadErrorReason;
    }

    /**
     * filePath is a bare file name inside the app's private files directory. openFileOutput
     * rejects names that contain a path separator. MODE_PRIVATE replaces any existing file.
     */
    public static void copyAssetsFileToAppFiles(String assetsPath, String filePath) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = Application.getContext().getAssets().open(assetsPath);
            // Copies in 1 KB chunks. Only the byteCount bytes actually read are written, so a
            // short last read does not add stale bytes.
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            fos = Application.getContext().openFileOutput(filePath, Context.MODE_PRIVATE);
            while ((byteCount = is.read(buffer)) != -1) {//循环从输入流读取 buffer字节
                fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
            }
            fos.flush();//刷新缓冲区
        } catch (Exception e) {
            // Errors are only logged, so callers cannot tell a failed copy from a good one. A
            // partly written file may remain.
            e.printStackTrace();
        } finally {
            try {
                is.close();
                fos.close();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the file exists and RePlugin.install returns a non-null result. The
     * source file is deleted only after a successful install.
     */
    public static boolean InstallExternalPlugin(String filePath) {
        boolean result = false;
        File file = new File(filePath);
        if (file.exists()) {
            if (RePlugin.install(filePath) != null) {
                result = true;
                file.delete();
            }
        }
        return result;
    }

    /**
     * Uses DISPLAY_CHANNEL when set. Otherwise it takes the three characters after the first '-'
     * in UMENG_CHANNEL. For "ab-xyz1", i is 2, so substring(3, 6) gives "xyz" and the result is
     * "xyz-v2-32". A channel too short for that range throws.
     */
    public static String getVersionInfo(Context context) {
        String sdkChannel = CommonUtil.GetMetaData(context, "DISPLAY_CHANNEL");
        String appChannel = CommonUtil.GetMetaData(context, "UMENG_CHANNEL");
        int i = appChannel.indexOf('-');
        if (sdkChannel == null || sdkChannel.isEmpty()) {
            sdkChannel = appChannel.substring(i + 1, i + 4);
        }
        // The "v2-32" suffix is fixed and does not depend on the device or package.
        String info = sdkChannel + "-";
        info += "v";
        info += "2";
        info += "-";
        info += "32";
        return info;
    }

    /**
     * versionCode is an int widened to long. It stays 0 if the package cannot be found.
     */
    public static long getAppVersionCode() {
        long appVersionCode = 0;
        try {
            PackageInfo packageInfo = Application.getContext().getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(Application.getContext().getPackageName(), 0);
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return appVersionCode;
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public static String getAppVersionName() {
        String appVersionName = "";
        try {
            PackageInfo packageInfo = Application.getContext().getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(Application.getContext().getPackageName(), 0);
            appVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return appVersionName;
    }

    /**
     * True means only that the installer activity started, not that the APK was installed. False
     * covers an empty path, a missing file, or any Exception or Error thrown while starting the
     * activity.
     */
    public static boolean install(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets this start from a non-Activity context, such as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Log.i(TAG, "install: 111");
            // Gives the installer read access to the content URI produced on API 24 and later.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(getPathUri(context, filePath), "application/vnd.android.package-archive");
            context.startActivity(intent);
            Log.i(TAG, "install: 222");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch (Error error) {
            error.printStackTrace();
            return false;
        }
    }

    /**
     * On API 24 and later a content URI is built through FileProvider. The authority is package
     * name + ".fileProvider", which must match the provider declared in the manifest. Older APIs
     * use a file URI.
     */
    public static Uri getPathUri(Context context, String filePath) {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider",
                    new File(filePath));
        } else {

            // 修改权限为所有用户可读
            try {
                // Mode 604 gives the owner read-write and others read-only, so an outside
                // installer can open a file in private storage.
                String[] command = {"chmod", "604", filePath};
                Runtime runtime = Runtime.getRuntime();
                runtime.exec(command);
            } catch (IOException e) {
                e.printStackTrace();
            }
            uri = Uri.fromFile(new File(filePath));
        }
        return uri;
    }

    /**
     * Returns "" only when the package lookup fails. Bundle.getString returns null for an absent
     * key, so callers can still get null.
     */
    public static String GetMetaData(Context context, String key) {
        String value = "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns null when the asset cannot be opened or BitmapFactory cannot decode the stream.
     */
    public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
        Bitmap image = null;
        AssetManager am = context.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Gives "level-vRelease" labels for API 4 to 29. Any other level, older or newer, gives
     * "unknow".
     */
    public static String GetSdkLevelName() {
        switch (Build.VERSION.SDK_INT) {
            case 4:
                return "4-v1.6";
            case 5:
                return "5-v2.0";
            case 6:
                return "6-v2.0.1";
            case 7:
                return "7-v2.1";
            case 8:
                return "8-v2.2";
            case 9:
                return "9-v2.3";
            case 10:
                return "10-v2.3.3";
            case 11:
                return "11-v3.0";
            case 12:
                return "12-v3.1";
            case 13:
                return "13-v3.2";
            case 14:
                return "14-v4.0";
            case 15:
                return "15-v4.0.3";
            case 16:
                return "16-v4.1";
            case 17:
                return "17-v4.2";
            case 18:
                return "18-v4.3";
            case 19:
                return "19-v4.4";
            case 20:
                return "20-v4.4w";
            case 21:
                return "21-v5.0";
            case 22:
                return "22-v5.1";
            case 23:
                return "23-v6.0";
            case 24:
                return "24-v7.0";
            case 25:
                return "25-v7.1";
            case 26:
                return "26-v8.0";
            case 27:
                return "27-v8.1";
            case 28:
                return "28-v9.0";
            case 29:
                return "29-v10.0";
        }
        return "unknow";
    }

    /**
     * Reads only the first line of /proc/meminfo and converts kB to GB, keeping the fraction. For
     * example, "MemTotal: 1677722 kB" gives 1.6, so "1.5G~2G". On failure, -1 gives "<1G".
     */
    public static String GetTotalMemory() {
        double total = -1;
        BufferedReader br = null;
        try {
            // The 8-character buffer is enough, since only the first line is read.
            br = new BufferedReader(new FileReader("/proc/meminfo"), 8);
            String line = br.readLine();
            if (line != null) {
                try {
                    // The number is taken between the first ':' and the first 'k'; the "MemTotal:"
                    // label contains no 'k'. A parse failure is ignored and leaves -1.
                    line = line.substring(line.indexOf(':') + 1, line.indexOf('k'));
                    total = Integer.parseInt(line.trim());
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Failure leaves -1, so this becomes slightly negative and still falls in "<1G".
        total = total / 1024 / 1024;
        if (total < 1)
            return "<1G";
        if (total < 1.5)
            return "1G~1.5G";
        if (total < 2)
            return "1.5G~2G";
        if (total < 3)
            return "2G~3G";
        return ">=3G";
    }

    /**
     * availMem is in bytes: it is divided by 1024 here and by 1024 twice more below, leaving GB
     * with the fraction. For example, 786432000 bytes gives 0.73, so "0.5G~1G".
     */
    public static String GetFreeMemory(Context context) {
        double avail = -1;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // Integer division by 1024 drops the sub-kilobyte remainder before the value becomes a
            // double. Failure leaves -1, which gives "<0.3G".
            avail = memoryInfo.availMem / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        avail = avail / 1024 / 1024;
        if (avail < 0.3)
            return "<0.3G";
        if (avail < 0.5)
            return "0.3G~0.5G";
        if (avail < 1)
            return "0.5G~1G";
        if (avail < 2)
            return "1G~2G";
        return ">=2G";
    }

    /**
     * The size is computed in long integer arithmetic, so the GB value is truncated. 4096-byte
     * blocks times 1900000 is 7782400000 bytes, which gives 7 and so "4G~8G". Failure leaves -1,
     * giving "<4G".
     */
    public static String GetSDTotalSize() {
        long total = -1;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = 0;
            long totalBlocks = 0;
            // Below API 18 only the int-returning StatFs getters exist; the long versions are used
            // from API 18 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
                total = blockSize * totalBlocks / 1024 / 1024 / 1024;
                Log.e(TAG, "GetSDTotalSize " + totalBlocks + " " + blockSize);
            } else {
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
                total = blockSize * totalBlocks / 1024 / 1024 / 1024;
                Log.e(TAG, "GetSDTotalSize  " + totalBlocks + " " + blockSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (total < 4)
            return "<4G";
        if (total < 8)
            return "4G~8G";
        if (total < 16)
            return "8G~16G";
        if (total < 32)
            return "16G~32G";
        return ">=32G";
    }

    /**
     * Free space on the data partition in GB, keeping the fraction. For example, 805306368 bytes
     * gives 0.75, so "0.5G~1G". Failure leaves -1, giving "<0.5G".
     */
    public static String GetSDAvailableSize() {
        double available = -1;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = 0;
            long availableBlocks = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
                // Dividing by 1024.0 first switches to double arithmetic, so the fraction is kept,
                // unlike in GetSDTotalSize.
                available = blockSize * availableBlocks / 1024.0 / 1024 / 1024;
                Log.i(TAG, "GetSDAvailableSize " + availableBlocks + " " + blockSize);
            } else {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
                available = blockSize * availableBlocks / 1024.0 / 1024 / 1024;
                Log.i(TAG, "GetSDAvailableSize " + availableBlocks + " " + blockSize);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (available < 0.5)
            return "<0.5G";
        if (available < 1)
            return "0.5G~1G";
        if (available < 2)
            return "1G~2G";
        if (available < 4)
            return "2G~4G";
        return ">=4G";
    }

    /**
     * Empty body: calling it has no effect.
     */
    public static void HideVirtualSystemMenu(Activity activity) {
    }

    /**
     * Channel exit and the analytics flush share one try, so a failure in the first skips the
     * second. finish runs only when the context is an Activity; the failed cast is caught.
     * System.exit(0) is always reached.
     */
    public static void SystemExit(Context context) {
        Log.e(TAG, "SystemExit");
        try {
            ChannelHelper.getInstance().exit();
            CommonUtil.UMengExit(context);
        } catch (Exception e) {

        }
        try {
            Activity activity = (Activity) context;
            activity.finish();
        } catch (Exception e) {

        }

        System.exit(0);
    }

    /**
     * Reads the AgreePrivacy flag from the "appShare" preferences. It returns false when the flag
     * was never set or when reading fails.
     */
    public static boolean GetPrivacyAgreement(Context context) {
        Log.e(TAG, "GetPrivacyAgree");
        try {
            SharedPreferences sp = context.getSharedPreferences("appShare",
                    Context.MODE_MULTI_PROCESS);
            return sp.getBoolean("AgreePrivacy", false);
        } catch (Exception e) {
            return false;
        }


    }

    /**
     * Can only set the flag to true; the methods shown here never clear it. commit writes
     * synchronously before returning.
     */
    public static void SetPrivacyAgreement(Context context) {
        Log.e(TAG, "SetPrivacyAgreement");
        try {
            SharedPreferences sp = context.getSharedPreferences("appShare",
                    Context.MODE_MULTI_PROCESS);
            sp.edit().putBoolean("AgreePrivacy", true).commit();
        } catch (Exception e) {

        }
    }

    /**
     * Both the app key and the channel come from manifest metadata, so a missing key passes null
     * or "" to the SDK. Failures are logged, not rethrown.
     */
    public static void UMengPreInit(Context context) {
        try {
            String UMENG_APPKEY = GetMetaData(context, "UMENG_APPKEY");
            String UMENG_CHANNEL = GetMetaData(context, "UMENG_CHANNEL");
            UMConfigure.preInit(context, UMENG_APPKEY, UMENG_CHANNEL);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls preInit again with null key and channel, then init. Page collection is set to manual
     * mode after init.
     */
    public static void UMengInit(Context context) {
        UMConfigure.setLogEnabled(true);
        UMConfigure.preInit(context, null, null);
        UMConfigure.init(context, 2, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
    }

    public static void UMengExit(Context context) {
        MobclickAgent.onKillProcess(context.getApplicationContext());
    }

    public static void UMengResume(Activity activity) {
        MobclickAgent.onResume(activity);
    }

    public static void UMengPause(Activity activity) {
        MobclickAgent.onPause(activity);
    }

    /**
     * A value that splits into key-value pairs is sent as an object event; otherwise it goes as a
     * plain label. "level-3-mode-hard" sends {level=3, mode=hard}. "abc" gives one piece, an odd
     * count, so it is sent as the label "abc". Null or empty sends the event alone.
     */
    public static void UMengEvent(Context context, String eventId, String eventValue) {
        if (eventValue != null && !eventValue.isEmpty()) {
            HashMap<String, Object> eventMap = ConvertStringToMap(eventValue);
            if (eventMap == null) {
                MobclickAgent.onEvent(context, eventId, eventValue);
            } else {
                Log.e(TAG, "onEventObject " + eventId + ", " + eventValue + ", " + eventMap);
                MobclickAgent.onEventObject(context, eventId, eventMap);
            }

        } else {
            MobclickAgent.onEvent(context, eventId);
        }
    }

    public static void UMengEventValue(Context context, String eventId, Map<String, String> map, int value) {
        MobclickAgent.onEventValue(context, eventId, map, value);
    }

    public static void UMengEventObject(Context context, String eventId, Map<String, Object> set) {
        MobclickAgent.onEventObject(context, eventId, set);
    }

    public static void MiguSdkInit(Context context) {
        Log.e(TAG, "Do MiguSdkInit");
    }

    /**
     * Splits on '-' and pairs the pieces in order. Values stay strings, and a repeated key keeps
     * its last value. String.split drops trailing empty pieces, so "a-" becomes ["a"], an odd
     * count, and returns null. "-a" gives the key "".
     */
    private static HashMap<String, Object> ConvertStringToMap(String value) {
        try {
            if (value == null || value.isEmpty()) {
                return null;
            }
            String[] args = value.split("-");

            if (args.length % 2 != 0) {
                return null;
            }

            HashMap<String, Object> map = new HashMap<String, Object>();
            for (int i = 0; i < args.length / 2; i++) {
                int index = i * 2;
                map.put(args[index], args[index + 1]);
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts from the intent extras, or an empty Bundle if there are none. URI query parameters
     * are then added, overwriting extras with the same key. Failures are logged and leave the
     * bundle as far as it got.
     */
    public static void CreateTVInfoBundle(Activity activity) {
        try {
            Log.e(TAG, "CreateTVInfoBundle");
            mTVClientInfoBundle = activity.getIntent().getExtras();
            if (mTVClientInfoBundle == null) mTVClientInfoBundle = new Bundle();

            if (activity.getIntent() != null) {
                Uri uri = activity.getIntent().getData();
                if (uri != null) {
                    Log.e(TAG, "CreateTVInfoBundle put URI=" + uri.toString());
                    Set<String> keys = uri.getQueryParameterNames();
                    for (String key : keys) {
                        String value = uri.getQueryParameter(key);
                        Log.e(TAG, "CreateTVInfoBundle key=" + key + " value=" + value);
                        mTVClientInfoBundle.putString(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lines are joined without newlines, which is harmless for JSON but changes multi-line string
     * content. Returns "" if the file cannot be read.
     */
    public static String getJson(String path) {
        BufferedReader reader = null;
        String buffer = "";
        try {
            File file = new File(path);// 此处的file为JSON文件的路径
            reader = new BufferedReader(new FileReader(file));
            String tempString = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ((tempString = reader.readLine()) != null) {
                stringBuilder.append(tempString);
            }
            buffer = stringBuilder.toString();
            Log.d(TAG, "getJson: " + buffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    /**
     * Decides by whether the native library directory path contains "arm64" or "lib64". Any other
     * path, or an error, gives "32".
     */
    public static String getProcessArch(Context context) {
        try {
            String processArch = "32";
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo.nativeLibraryDir.contains("arm64") ||
                    appInfo.nativeLibraryDir.contains("lib64")) {
                processArch = "64";
            }
            return processArch;
        } catch (Exception e) {
            return "32";
        }

    }

    /**
     * Same path test as getProcessArch, returned as a Boolean; errors give false.
     */
    public static Boolean isArch64(Context context) {
        try {
            boolean is64 = false;
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo.nativeLibraryDir.contains("arm64") ||
                    appInfo.nativeLibraryDir.contains("lib64")) {
                is64 = true;
            }
            return is64;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * android.os.SystemProperties is not public API, so it is reached through reflection. Any
     * failure, including an absent class or method, returns "".
     */
    public static String getSystemProp(String strKey) {
        try {
            Class<?> sysPropCls = Class.forName("android.os.SystemProperties");
            Method method = sysPropCls.getMethod("get", new Class<?>[]{String.class});
            String value = (String) method.invoke(null, new Object[]{strKey}); // static 方法，不需要class实例
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * The class object is passed as the receiver, which a static method ignores. Failures, such as
     * a denied write, are only logged.
     */
    public static void setSystemProp(String strKey, String strValue) {
        try {
            Class<?> sysPropCls = Class.forName("android.os.SystemProperties");
            Method method = sysPropCls.getMethod("set", new Class<?>[]{String.class, String.class});
            method.invoke(sysPropCls, new Object[]{strKey, strValue});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deleting the name first and then inserting keeps one row per name in the provider. The
     * result is true whenever neither call throws; the insert result is not checked.
     */
    public static boolean SaveGlobalData(Context context, String key, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put("name", key);
            values.put("value", value);
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse("content://com.gardetia.tiantian.bootloader.host.Provider/launchConfig");
            resolver.delete(uri, "name=?", new String[]{key});
            resolver.insert(uri, values);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the action with no extras. Receivers must be registered for that exact action string.
     */
    public static void BroadcastPluginToExceptionQuit(Context context) {
        Log.i(TAG, "BroadcastPluginToExceptionQuit");
        Intent intent = new Intent();
        intent.setAction(Constants.COM_GARDETIA_V8_EXCEPTION_QUIT_PLUGIN);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the text after the last '/'. "a/b/c.apk" gives "c.apk", and any query string is
     * kept. split drops trailing empty pieces, so "a/b/" gives "b", and "/" gives an empty array
     * and so "".
     */
    public static String getFileNameFromUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        String[] args = url.split("/");
        if (args.length == 0) return "";
        return args[args.length - 1];
    }
}
