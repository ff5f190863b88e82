/*
 * Stand-in for the RePlugin plugin framework's configuration: the settings that the host sets.
 */
package com.qihoo360.replugin;

public class RePluginConfig {
    private RePluginEventCallbacks eventCallbacks;

    /** This stand-in loads no plugin classes, so there is nothing to fall back from. */
    public RePluginConfig setUseHostClassIfNotFound(boolean useHostClassIfNotFound) {
        return this;
    }

    public RePluginConfig setEventCallbacks(RePluginEventCallbacks eventCallbacks) {
        this.eventCallbacks = eventCallbacks;
        return this;
    }

    RePluginEventCallbacks getEventCallbacks() {
        return eventCallbacks;
    }
}
