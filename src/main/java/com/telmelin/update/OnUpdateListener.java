package com.telmelin.update;

/**
 * Implementations receive the outcome of an update check, download progress, completion and
 * errors; the meaning of the result code and version numbers is set by the caller, not by this
 * interface.
 */
public interface OnUpdateListener {
    /**
     * Called with the result of an update check.
     *
     * @param result        update status code
     * @param forceUpdate   if the update is forced
     * @param exists        if an update exists
     * @param minVersion    minimum version
     * @param latestVersion latest version
     */
    void onUpdate(final int result, final boolean forceUpdate, final boolean exists, final int minVersion, final int latestVersion);

    /**
     * Called while the update is downloading
     *
     * @param bytesDownloaded   bytes downloaded
     * @param byteDownloadTotal total bytes to download
     */
    void onUpdateDownloading(final long bytesDownloaded, final long byteDownloadTotal);

    /**
     * Called when the update was downloaded
     */
    void onUpdateDownloaded();

    /**
     * Called when an error happened
     *
     * @param errorMessage error string
     */
    void onFailure(final String errorMessage);

}
