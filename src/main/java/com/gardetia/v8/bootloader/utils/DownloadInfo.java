/*
 * Holds one download's details. The URL is fixed at construction, while the file name, save path,
 * size and status are filled in later through setters, and toString gives a one-line summary.
 */
package com.gardetia.v8.bootloader.utils;

public class DownloadInfo {
    private String url;
    private String fileName = "";
    private String savaPath = "";
    /**
     * These defaults stand until a setter runs: empty strings, zero size and false status.
     */
    private long fileSize = 0;
    private boolean downloadStatus = false;

    public DownloadInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSavaPath() {
        return savaPath;
    }

    public void setSavaPath(String savaPath) {
        this.savaPath = savaPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * The status has no getter, so it shows only in toString.
     */
    public void setDownloadStatus(boolean downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    @Override
    public String toString() {
        return "DownloadInfo < url: " + url + " fileName: " + fileName + " savaPath: " + savaPath
                + " fileSize: " + fileSize + " downloadStatus: " + downloadStatus + " >";
    }
}
