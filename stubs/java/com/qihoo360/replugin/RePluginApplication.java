/*
 * Stand-in for the RePlugin plugin framework's application base class (no registry serves the
 * framework here): when the app starts it hands the host's own config and callbacks to RePlugin.
 */
package com.qihoo360.replugin;

public class RePluginApplication extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RePlugin.init(this, createConfig(), createCallbacks());
    }

    protected RePluginConfig createConfig() {
        return new RePluginConfig();
    }

    protected RePluginCallbacks createCallbacks() {
        return new RePluginCallbacks(this);
    }
}
