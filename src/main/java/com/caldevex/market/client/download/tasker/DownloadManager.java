/*
 * Keeps the app's download records and starts, cancels and tracks downloads through a single
 * Downloader. initDM must run first, because getInstance returns null before then. The constructor
 * posts a load of the stored records to the application's handler thread, so getDownloads is empty
 * until that load runs. addDownload builds and stores a record, registers a listener under the app
 * id and hands the url to the Downloader. The Downloader reports each task change to the inner
 * observer, which copies status, size and offset into the record, refreshes the notification,
 * queues the install on finish and forwards the status to listeners for that app id.
 */
package com.caldevex.market.client.download.tasker;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.caldevex.market.client.PlayApplication;
import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.DownloadUtil;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.util.AppInstaller;
import com.caldevex.market.client.util.NotifyManager;
import com.caldevex.market.client.util.UMengUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {

    public static final String TAG = "DownloadManager";

    public static DownloadManager sDM = null;

    /** Empty until the loader puts the stored downloads in its place. */
    private List<Download> mDownloads = new ArrayList<Download>();

    private Context mContext;

    private DownloaderObserver mObserver;

    private Downloader mDownloader;

    /**
     * Maps each listener to the app id it watches; several listeners may watch one id, but a
     * listener watches only one id at a time because put replaces its value.
     */
    private ConcurrentHashMap<DownloadListener, Long> mListeners = new ConcurrentHashMap<DownloadListener, Long>();
    // filled on the handler thread, read on the UI thread and the downloader's threads
    private ConcurrentHashMap<Long, Download> mDownloadMap = new ConcurrentHashMap<Long, Download>();

    public static interface DownloadListener {
        public void update(DownloadStatus status);
    }

    public static void initDM(Context context) {
        sDM = new DownloadManager(context);
    }

    public static DownloadManager getInstance() {
        return sDM;
    }

    private DownloadManager(Context context) {
        mContext = context;
        mDownloader = new Downloader(context);
        mObserver = new DownloaderObserver();
        mDownloader.addObserver(mObserver);

        // Load the stored downloads on the application's handler thread
        PlayApplication app = (PlayApplication) context.getApplicationContext();
        Handler handler = new Handler(
                app.getMainHandlerThread().getLooper());
        handler.post(new LoadDownloadThread());

    }

    public void shutdown() {
        mDownloader.shutdown();
    }

    public boolean addDownload(AppInfo appinfo, DownloadListener listener) {

        // A non-null result is reused as is: no new row is stored and no statistics are sent, and
        // only the listener registration and start below apply.
        Download down = DownloadUtil.downloadFromUrl(mContext, appinfo.app_url);
        if (down == null) {
            // A file name that would leave the cache directory makes the whole add return false
            // before anything is stored.
            if (!isPlainFileName(appinfo.app_filename)) {
                return false;
            }
            down = new Download();
            down.setAppId(appinfo.getAppId());
            down.setFilePackage(appinfo.app_package);
            down.setFilePath(getDownloadCachePath() + "/" + appinfo.app_filename);
            down.setTitle(appinfo.app_name);
            down.setIcon(appinfo.app_icon);
            down.setUrl(appinfo.app_url);
            down.setFileVCode(appinfo.app_vcode);
            down.setFileVersion(appinfo.app_version);
            // The stored row and the list change together, so the loader's list has this one too.
            synchronized (this) {
                DownloadUtil.insert(mContext, down);
                mDownloads.add(down);
                mDownloadMap.put(down.getAppId(), down);
            }
            // Statistics
            UMengUtil.downloadSoft(mContext, appinfo.app_name, appinfo.app_package, appinfo.app_url, appinfo.app_version);
        }
        if (listener != null) {
            mListeners.put(listener, down.getAppId());
        }
        // A record whose id is not positive is not started, yet the method still returns true.
        if (down.getId() > 0) {
			mDownloader.download(down.getAppId(), down.getUrl());
        }
        return true;
    }

    /**
     * Accepts a name only if it has no directory part and is not . or ..; for example, sub/a.apk
     * gives getName a.apk, which differs, so it is rejected. Null is accepted.
     */
    private static boolean isPlainFileName(String fileName) {
        if (fileName == null) {
            return true;
        }
        return new File(fileName).getName().equals(fileName)
                && !".".equals(fileName) && !"..".equals(fileName);
    }

    public boolean retryDownload(Download down, DownloadListener listener) {
        if (listener != null) {
			mListeners.put(listener, down.getAppId());
        }
        if (down.getId() > 0) {
			mDownloader.download(down.getAppId(), down.getUrl());
        }
        return true;
    }

    public void addListener(long appId, DownloadListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
			mListeners.put(listener, appId);
        }
    }

    public void removeListener(DownloadListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    private class DownloaderObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            Downloader.Task task = (Downloader.Task) data;
            // Read once so that the install step and the listener cleanup act on the same status.
            int lastStatus = task.status.status;
            Download down = mDownloadMap.get(task.id);
            if (down != null) {
                down.setStatus(task.status.status);
                down.setFileSize(task.status.filesize);
                down.setOffset(task.status.offset);
                NotifyManager.getInstance().updateProgress(mContext, down);
                // Install when the download has finished
                if (lastStatus == Downloader.STATUS_FINISHED) {
                    UMengUtil.installSoft(mContext, down.getTitle(), down.getFilePackage(), down.getFileVersion());
                    AppInstaller.getInstance().enqueueInstall(down.getFilePath(), down.getFilePackage());
                }
            }
            // The enumeration of a ConcurrentHashMap tolerates the removals below, so listeners
            // can be dropped while the keys are walked.
            Enumeration<DownloadListener> keys = mListeners.keys();
            while (keys.hasMoreElements()) {
                final DownloadListener k = keys.nextElement();
                Long sid = mListeners.get(k);
				if (sid.longValue() == task.id) {
                    // Failed or finished: the listener is no longer needed
                    if (lastStatus == Downloader.STATUS_FAILED
                            || lastStatus == Downloader.STATUS_FINISHED) {
                        // Removed before the call, so a listener receives a failed or finished
                        // status once and then no further updates.
                        mListeners.remove(k);
                    }
                    k.update(task.status);
                }
            }
        }
    }

    public DownloadStatus isTaskDownload(Long id, String url) {
        return mDownloader.isDownloading(id, url);
    }

    /**
     * Marks the record cancelled and drops it from the list and the map before asking the
     * Downloader to stop, so later observer updates for this id no longer touch the record or the
     * notification.
     */
    public boolean cancelDownload(long id, String url) {
        Download down = mDownloadMap.get(id);
        if (down != null) {
            down.setStatus(Downloader.STATUS_CANCELLED);
            NotifyManager.getInstance().updateProgress(mContext, down);
			mDownloads.remove(down);
			mDownloadMap.remove(down.getAppId());
        }
        return mDownloader.cancelDownload(id, url);
    }

    public boolean isTaskDownloadFinish(Long id) {
        // Both status checks read the value last copied in by the observer, so they return false
        // for an id that was never added, was cancelled or is not yet loaded.
        if (mDownloadMap != null && mDownloadMap.containsKey(id)) {
            Download down = mDownloadMap.get(id);
            if (down.getStatus() == Downloader.STATUS_FINISHED) {
                return true;
            }
        }
        return false;
    }

    public boolean isTaskFailure(Long id) {
        if (mDownloadMap != null && mDownloadMap.containsKey(id)) {
            Download down = mDownloadMap.get(id);
            if (down.getStatus() == Downloader.STATUS_FAILED) {
                return true;
            }
        }
        return false;
    }

    public static String getDownloadCachePath() {
        String download_path = "caldevex/downloads/";
        String dirPath = "";
        try {
            File root = new File(Environment.getExternalStorageDirectory(), download_path);
            // Creates the directory when it is missing; if mkdirs fails, or an exception is
            // caught, the result is an empty string, which addDownload then prefixes to the file
            // name.
            if (!root.exists() && !root.isDirectory()) {
                boolean isOk = root.mkdirs();
                if (!isOk) {
                    return "";
                }
            }
            // The returned path always ends with a slash.
            dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + download_path;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dirPath;

    }

    /**
     * Returns the live list, not a copy; the reference changes once, when the loader replaces it.
     */
    public synchronized List<Download> getDownloads() {
        return mDownloads;
    }

    /**
     * Posted to a Handler as a Runnable, so run executes on the handler's looper thread and no
     * separate thread is started.
     */
    private class LoadDownloadThread extends Thread {
        @Override
        public void run() {
            synchronized (DownloadManager.this) {
                // DownloadUtil.getDownloads is given mDownloadMap as well as returning the list;
                // holding the lock keeps an addDownload from landing in the list that is about to
                // be replaced.
                mDownloads = DownloadUtil.getDownloads(mContext, mDownloadMap);
            }
        }
    }
}
