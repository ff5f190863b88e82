/*
 * Stand-in for the RePlugin plugin framework's record of an installed plugin.
 */
package com.qihoo360.replugin.model;

public class PluginInfo {
    private final String name;
    private final int version;
    private final String path;
    private PluginInfo pendingUpdate;

    public PluginInfo(String name, int version, String path) {
        this.name = name;
        this.version = version;
        this.path = path;
    }

    public int getVersion() {
        return version;
    }

    /** The newer install made while this version was running, else null. */
    public PluginInfo getPendingUpdate() {
        return pendingUpdate;
    }

    public void setPendingUpdate(PluginInfo pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    @Override
    public String toString() {
        return "PluginInfo < name: " + name + " version: " + version + " path: " + path + " >";
    }
}
