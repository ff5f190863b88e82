/*
 * Holds what is known about one downloadable plugin: where to fetch it, its name, size, version,
 * launcher activity and three flags. Only code in this package can create one, since the
 * constructor is package-private, and it is then filled through setters. Fields never set keep
 * their defaults, notably auto update on and test mode and channel payment off.
 */
package com.gardetia.v8.bootloader.utils;

public class PluginUpdateInfo {
    private String pluginDownloadUrl = "";
    private String pluginName = "";
    private int pluginSize = 0;
    private int pluginVersion = 0;
    /**
     * Unlike the other strings this has no default, so its getter returns null until it is set.
     */
    private String pluginLauncherActivity;
    private boolean useChannelPayment = false;
    private boolean isAutoUpdate = true;
    private boolean isTestMode = false;

    PluginUpdateInfo() {
    }

    public boolean isAutoUpdate() {
        return isAutoUpdate;
    }
    public boolean isTestMode() {
        return isTestMode;
    }

    public boolean isUseChannelPayment() {
        return useChannelPayment;
    }

    public int getPluginSize() {
        return pluginSize;
    }
    public int getPluginVersion() {
        return pluginVersion;
    }

    public String getPluginDownloadUrl() {
        return pluginDownloadUrl;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getPluginLauncherActivity() {
        return pluginLauncherActivity;
    }

    public void setPluginDownloadUrl(String url) {
        pluginDownloadUrl = url;
    }

    public void setPluginName(String name) {
        pluginName = name;
    }

    public void setPluginSize(int size) {
        pluginSize = size;
    }

    public void setPluginVersion(int version) {
        pluginVersion = version;
    }

    public void setPluginLauncherActivity(String activity) {
        pluginLauncherActivity = activity;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        isAutoUpdate = autoUpdate;
    }

    public void setTestMode(boolean testMode) {
        isTestMode = testMode;
    }

    public void setUseChannelPayment(boolean useChannelPayment) {
        this.useChannelPayment = useChannelPayment;
    }
}
