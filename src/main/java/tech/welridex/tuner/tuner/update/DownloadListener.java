/*
 * Outcomes that Downloader reports to its owner, identified by file name.
 */
package tech.welridex.tuner.tuner.update;

public interface DownloadListener {

    void onDownloadFailed(String name);

    void onDirectoryError();

    void onDownloadComplete(String name);

}
