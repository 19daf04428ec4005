/*
 * Callback through which a body-download routine reads and updates the state of one download task.
 */
package com.galsanix.vividruntime.launcher;

public interface DownloadCallback {
    int getStatus();
    void setError(int error);
    void setFilePath(String path);
    int getBuildNumber();
    void setSize(int bodySize);
    void setDownloaded(int downloaded);
    void setStatus(int status);
}
