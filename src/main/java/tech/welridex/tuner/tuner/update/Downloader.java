/*
 * Downloads one URL into a local file on a background thread and reports the result to a
 * DownloadListener. start spawns a DownloadThread that sends a GET, writes the body from byte 0,
 * adds each chunk to downloadedBytes, and then calls onComplete or onError. onError allows one
 * retry before reporting failure. pause and the error state are flags that the thread checks
 * between chunks, and totalBytes comes from Content-Length.
 */
package tech.welridex.tuner.tuner.update;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import tech.welridex.tuner.tuner.util.FileUtils;

public class Downloader implements DownloadCallback {

    private DownloadListener listener;
    private String path;
    private String url;
    private String name;

    private int state;
    private int retryCount;
    private int totalBytes;
    private int downloadedBytes;

    public Downloader(String name, String url, String path, DownloadListener listener) {
        this.name = name;  //apk文件名
        this.url = url;  //apk下载地址
        this.path = path; //apk下载保存路径
        this.listener = listener; // 下载监听器

        //先删除已有的同名文件
        deleteFile(this.path);

        // If the parent folder is missing and cannot be created, the listener hears of it here,
        // before start is ever called.
        File parentFolder = new File(FileUtils.getParentPath(this.path));
        if (!parentFolder.exists() && !parentFolder.mkdirs()) {
            if (null != listener) {
                listener.onDirectoryError();
            }
            return;
        }
    }

    @Override
    public void onError(int id) {
        // start resets retryCount, so the first error launches one more thread; the second sets
        // the error state and reports the failure.
        retryCount++;
        if (retryCount > 1) {
            state = STATE_DOWNLOAD_ERROR;
            if (null != listener) {
                listener.onDownloadFailed(name);
            }
        } else {
            DownloadThread downloadThread = new DownloadThread(this);
            downloadThread.start();
        }
    }


    @Override
    public void onComplete(int id) {
        if (null != listener) {
            listener.onDownloadComplete(name);
        }
    }

    /**
     * Called from the download thread after every chunk.
     */
    public synchronized void addDownloaded(int delta) {
        this.downloadedBytes += delta;
    }


    /**
     * Returns true only if a regular file existed and was deleted; a directory or a missing path
     * gives false.
     */
    public boolean deleteFile(String path) {
        File file = new File(path);
        boolean result = false;
        if (file.isFile()) {
            if (file.exists()) {
                result = file.delete();
            }
        }
        return result;
    }

    public int getDownloadedBytes() {
        return this.downloadedBytes;
    }

    public int getTotalBytes() {
        return this.totalBytes;
    }

    /**
     * Only a running download can be paused. The thread then stops after its current chunk without
     * calling either callback, leaving a partial file.
     */
    public synchronized void pause() {
        if (this.state == Downloader.STATE_DOWNLOADING) {
            this.state = Downloader.STATE_NEEDPAUSE;
        }
    }

    /**
     * A restart after a pause or an error rewrites the file from byte 0 instead of resuming.
     */
    public synchronized void start() {
        //只有当前未下载时才启动新下载
        if (this.state == Downloader.STATE_DOWNLOADING) {
            return;
        }
        this.state = Downloader.STATE_DOWNLOADING;
        retryCount = 0;
        DownloadThread downloadThread = new DownloadThread(this);
        downloadThread.start();
    }

    private final static int STATE_DOWNLOADING = 2;
    private final static int STATE_NEEDPAUSE = 3;
    private final static int STATE_DOWNLOAD_ERROR = 4;

    public class DownloadThread extends Thread {

        private DownloadCallback callback;
        public DownloadThread(DownloadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Mode rwd writes file content synchronously to storage, and seek(0) makes every
            // attempt overwrite from the start.
            RandomAccessFile raf = null;
            HttpURLConnection conn = null;
            try {
                raf = new RandomAccessFile(path, "rwd");
                raf.seek(0);
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setRequestMethod("GET");
                // 通过状态码来判断响应是否成功
                // 一般以2开头的响应码表示该请求服务器成功响应!!!!!!(200-299)之间
                int code = conn.getResponseCode();
                if (code / 100 != 2) { //code < 200 || code > 299，即非200-299的状态码都失败了
                    deleteFile(path);
                    if (null != callback) {
                        callback.onError(0);
                    }
                    return;
                }
                // 从响应头读取文件总长度
                try {
                    // When the header is missing or not a number, totalBytes keeps its earlier
                    // value, which is 0 on a first attempt.
                    totalBytes = Integer.parseInt(conn.getHeaderField("content-length"));
                } catch (Exception e) {
                    //出异常表示响应头没返回content-length字段，getHeaderField函数里没判断空的情况
                }
                InputStream in = conn.getInputStream();
                int len = 0;
                byte[] buffer = new byte[1024 * 4];
                while ((len = in.read(buffer)) != -1) {
                    raf.write(buffer, 0, len);
                    addDownloaded(len);
                    // The flag is checked after the chunk is written and counted, so a pause keeps
                    // that chunk.
                    if (state == Downloader.STATE_NEEDPAUSE || state == Downloader.STATE_DOWNLOAD_ERROR) {
                        return;
                    }
                }
                // The callback runs on this download thread, so any listener code it reaches runs
                // there too.
                if (null != callback) {
                    callback.onComplete(0);
                }
            } catch (Exception e) {
                if (null != callback) {
                    callback.onError(0);
                }
            } finally {
                try {
                    if (null != conn) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                }
                try {
                    if (null != raf) {
                        raf.close();
                    }
                } catch (Exception e) {
                }
            }
        }

    }

}
