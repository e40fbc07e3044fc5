/*
 * Result hooks that a DownloadThread calls when its transfer ends or fails.
 */
package tech.welridex.tuner.tuner.update;

public interface DownloadCallback {

    /**
     * 下载失败时的回调
     */
    void onError(int id);

    /**
     * 下载完成时的回调
     */
    void onComplete(int cmd);

}
