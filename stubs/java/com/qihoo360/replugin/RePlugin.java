/*
 * Stand-in for the RePlugin plugin framework (no registry serves it, and loading another APK's code
 * is out of reach here). It keeps the plugins installed in this process: a plugin's name is its APK
 * file name less ".apk", its version the APK's own versionCode. Starting a plugin activity hands the
 * intent to the system as it is, and marks the plugin running.
 */
package com.qihoo360.replugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RePlugin {
    private static final String TAG = "RePlugin";

    private static Context sContext;
    private static RePluginConfig sConfig = new RePluginConfig();
    private static RePluginCallbacks sCallbacks;
    private static Map<String, PluginInfo> sInstalled = new LinkedHashMap<>();
    private static Set<String> sRunning = new LinkedHashSet<>();

    /** A new process starts with no plugin installed or running. */
    static synchronized void init(Context context, RePluginConfig config, RePluginCallbacks callbacks) {
        sContext = context;
        sConfig = config;
        sCallbacks = callbacks;
        sInstalled = new LinkedHashMap<>();
        sRunning = new LinkedHashSet<>();
    }

    public static synchronized PluginInfo install(String path) {
        PackageInfo pkg = sContext.getPackageManager().getPackageArchiveInfo(path, 0);
        if (pkg == null) {
            Log.e(TAG, "install: can't read " + path);
            if (sConfig.getEventCallbacks() != null) {
                sConfig.getEventCallbacks().onInstallPluginFailed(path, RePluginEventCallbacks.InstallResult.READ_PKG_INFO_FAIL);
            }
            return null;
        }
        String name = new File(path).getName().replaceFirst("\\.apk$", "");
        PluginInfo info = new PluginInfo(name, pkg.versionCode, path);
        PluginInfo current = sInstalled.get(name);
        if (current != null && sRunning.contains(name)) {
            current.setPendingUpdate(info);
            return info;
        }
        sInstalled.put(name, info);
        return info;
    }

    public static synchronized PluginInfo getPluginInfo(String name) {
        return sInstalled.get(name);
    }

    public static synchronized boolean isPluginInstalled(String name) {
        return sInstalled.containsKey(name);
    }

    public static synchronized List<PluginInfo> getPluginInfoList() {
        return new ArrayList<>(sInstalled.values());
    }

    public static boolean startActivity(Context context, Intent intent) {
        ComponentName component = intent.getComponent();
        String plugin = component.getPackageName();
        if (!isPluginInstalled(plugin)) {
            if (sCallbacks != null) {
                sCallbacks.onPluginNotExistsForActivity(context, plugin, intent, 0);
            }
            return false;
        }
        context.startActivity(intent);
        synchronized (RePlugin.class) {
            sRunning.add(plugin);
        }
        if (sConfig.getEventCallbacks() != null) {
            sConfig.getEventCallbacks().onStartActivityCompleted(plugin, component.getClassName(), true);
        }
        return true;
    }

    public static synchronized boolean isPluginRunning(String name) {
        return sRunning.contains(name);
    }

    public static synchronized String[] getRunningPlugins() {
        return sRunning.toArray(new String[0]);
    }

    public static synchronized String[] getRunningProcessesByPlugin(String name) {
        return sRunning.contains(name) ? new String[]{getHostProcessName()} : new String[0];
    }

    public static String getHostProcessName() {
        return sContext.getPackageName();
    }

    /** This stand-in checks no plugin signatures. */
    public static void addCertSignature(String signature) {
    }
}
