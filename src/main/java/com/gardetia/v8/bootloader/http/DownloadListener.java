/*
 * Callbacks through which DownloadUtil reports download progress, results, plugin installs and
 * server maintenance messages.
 */
package com.gardetia.v8.bootloader.http;

import java.util.ArrayList;

public interface DownloadListener {
    void onDownloadSuccess(String appKeyName, String APKFullPath);
    void onDownloading(int progress);
    void onDownloadFail(String errmsg);
    void onInstallSuccess(String appKeyName);
    void onInstallFail(String appKeyName);
    void onServerMaintain(ArrayList<String> maintainMessageList);
}
