/*
 * Adapts one RoDownloadTask to DownloadCallback so that an outside download routine can report its
 * progress, size, path and status straight into the task's package-private fields. The task
 * creates a new adapter each time it hands control to such a routine, and the adapter keeps no
 * state of its own.
 */
package com.galsanix.vividruntime.launcher;

final class DownloadStateAdapter implements DownloadCallback {
    private final RoDownloadTask owner;

    DownloadStateAdapter(RoDownloadTask owner) {
        this.owner = owner;
    }

    @Override
    public final int getStatus() {
        return owner.status;
    }

    @Override
    public final void setError(int error) {
        // Goes through fail rather than writing the fields directly, so any error also sets the
        // task's status to 4.
        owner.fail(error);
    }

    @Override
    public final void setFilePath(String path) {
        owner.localPath = path;
    }

    /**
     * Converts the task's string build number on each call and returns -1 when it is null or not a
     * plain integer, for example "12a".
     */
    @Override
    public final int getBuildNumber() {
        int buildNumber = -1;
        try {
            RoDownloadTask roTask = owner;
            buildNumber = Integer.parseInt(roTask.buildNumber);
        }
        catch (Exception e) {
        }
        return buildNumber;
    }

    @Override
    public final void setSize(int size) {
        owner.bodySize = size;
    }

    @Override
    public final void setDownloaded(int downloaded) {
        owner.downloadedBytes = downloaded;
    }

    @Override
    public final void setStatus(int status) {
        owner.status = status;
    }
}
