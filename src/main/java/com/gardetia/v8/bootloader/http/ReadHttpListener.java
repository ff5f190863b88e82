package com.gardetia.v8.bootloader.http;

/**
 * Callbacks for DownloadUtil.ReadHttpFile; each receives the requested URL.
 */
public interface ReadHttpListener {
    void onReadHttpSuccess(String url, String content);
    void onReadHttpFail(String url, String errmsg);
}
