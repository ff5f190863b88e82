/*
 * Stand-in for the RePlugin plugin framework's event callbacks: RePlugin calls them on install
 * failures and started activities; the defaults do nothing.
 */
package com.qihoo360.replugin;

import android.app.Activity;
import android.content.Context;

public class RePluginEventCallbacks {

    public enum InstallResult {
        READ_PKG_INFO_FAIL
    }

    public RePluginEventCallbacks(Context context) {
    }

    public void onInstallPluginFailed(String path, InstallResult code) {
    }

    public void onStartActivityCompleted(String plugin, String activity, boolean result) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
