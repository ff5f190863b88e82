/*
 * Stand-in for the RePlugin plugin framework's process helper: plugins run in the host's process.
 */
package com.qihoo360.replugin.base;

import android.os.Process;

import com.qihoo360.replugin.RePlugin;

public class IPC {

    public static int getPidByProcessName(String processName) {
        return RePlugin.getHostProcessName().equals(processName) ? Process.myPid() : -1;
    }
}
