/*
 * Runs market downloads. download() registers a Task per app id and queues fetch() on a two-thread
 * pool. fetch() reads the stored Download row for that id, resumes the file with an HTTP Range
 * request, and copies progress into the Task's DownloadStatus, saving it and notifying observers
 * every NOTIFY_STEP bytes and once at the end. The shared state is mTasks and each Task's status,
 * which isDownloading hands to other threads. A download row for the id must exist before
 * download() is called, or the task ends without a report.
 */
package com.caldevex.market.client.download.tasker;

import android.content.Context;
import android.util.Log;

import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.DownloadUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fetches downloads over HTTP on a small pool of worker threads, into the file path of the stored
 * download with the same app id, resuming from its stored offset. Observers get the Task as bytes
 * arrive and when it ends; offset, size and status are kept in the downloads table.
 */
public class Downloader extends Observable {
    public static final String TAG = "Downloader";
    /** 等待下载 */
    public static final int STATUS_PENDING = 1;
    /** 正在下载 */
    public static final int STATUS_RUNNING = 2;
    /** 下载完成 */
    public static final int STATUS_FINISHED = 3;
    /** 下载失败 */
    public static final int STATUS_FAILED = 4;
    /** 已取消 */
    public static final int STATUS_CANCELLED = 5;
    /** Observers and the table hear of progress once per this many bytes. */
    private static final int NOTIFY_STEP = 64 * 1024;

    private Context mContext;
    private ExecutorService mExecutor;
    /** Running and waiting tasks by app id. */
    private ConcurrentHashMap<Long, Task> mTasks = new ConcurrentHashMap<Long, Task>();

    /**
     * One download: id is the app id; status is its live DownloadStatus.
     */
    public static class Task {
        public long id;
        public DownloadStatus status = new DownloadStatus();
        String url;
        /**
         * Set from the caller's thread and read by the worker between reads; volatile makes the
         * change visible without a lock.
         */
        volatile boolean cancelled;

        Task(long id, String url) {
            this.id = id;
            this.url = url;
            status.id = id;
            status.status = STATUS_PENDING;
        }
    }

    public Downloader(Context context) {
        mContext = context;
        // Two workers, so at most two downloads transfer at once and the rest wait in the
        // executor's queue; daemon threads do not keep the process alive.
        mExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Queues the download of the app with this id; nothing happens while one is already running.
     */
    public void download(long id, String url) {
        final Task task = new Task(id, url);
        // putIfAbsent checks and inserts in one step, so two calls for the same id on different
        // threads still start one fetch. A task still waiting in the queue also blocks a second
        // call, and that call's url is dropped.
        if (mTasks.putIfAbsent(id, task) != null) {
            return;
        }
        mExecutor.execute(new Runnable() {
            public void run() {
                fetch(task);
            }
        });
    }

    /**
     * The live status of the running task for this app id, else null.
     */
    public DownloadStatus isDownloading(Long id, String url) {
        Task task = mTasks.get(id);
        // Returns the same object the worker updates, so a caller sees progress move without
        // asking again.
        return task != null ? task.status : null;
    }

    /**
     * Stops the task and drops its record and file, so a later download starts afresh.
     */
    public boolean cancelDownload(long id, String url) {
        // Removing first lets a new download for this id start at once; fetch's conditional remove
        // drops only its own task, never a newer one.
        Task task = mTasks.remove(id);
        if (task != null) {
            // under the lock of report, so the worker reports nothing after this
            synchronized (this) {
                task.cancelled = true;
            }
        }
        // The row and file are deleted even when no task is live, e.g. for a failed or finished
        // download.
        Download down = DownloadUtil.downloadFromAppId(mContext, id);
        if (down != null) {
            DownloadUtil.delete(mContext, down);
            new File(down.getFilePath()).delete();
        }
        if (task != null) {
            // This report bypasses report(), which now skips the task because cancelled is set.
            task.status.status = STATUS_CANCELLED;
            synchronized (this) {
                setChanged();
                notifyObservers(task);
            }
        }
        // True when there was anything to cancel: a live task, a stored row, or both.
        return task != null || down != null;
    }

    public void shutdown() {
        for (Task task : mTasks.values()) {
            task.cancelled = true;
        }
        mTasks.clear();
        // shutdownNow also interrupts the workers; the flags set above stop their loops at the
        // next check.
        mExecutor.shutdownNow();
    }

    /**
     * Observers run on the calling worker thread while this object's lock is held.
     */
    private synchronized void report(Task task) {
        if (!task.cancelled) {
            setChanged();
            notifyObservers(task);
        }
    }

    /**
     * Runs on a worker thread. A 206 answer appends at the offset, a 200 one starts the file anew.
     */
    private void fetch(Task task) {
        DownloadStatus s = task.status;
        Download down = DownloadUtil.downloadFromAppId(mContext, task.id);
        // With no stored row there is nowhere to write; the task leaves the map only if it is
        // still this task.
        if (down == null || task.cancelled) {
            mTasks.remove(task.id, task);
            return;
        }
        File file = new File(down.getFilePath());
        // the file may hold more than the stored offset, or be gone
        long offset = Math.min(down.getOffset(), file.length());
        s.offset = offset;
        s.filesize = down.getFileSize();
        s.status = STATUS_RUNNING;
        HttpURLConnection conn = null;
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            // A stored offset equal to a known size means the file is complete, so no request is
            // made; e.g. offset 1048576 with size 1048576 finishes at once. A size of -1 never
            // matches.
            if (offset > 0 && offset == s.filesize) {
                s.status = STATUS_FINISHED;
            } else {
                conn = (HttpURLConnection) new URL(task.url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (offset > 0) {
                    // Open-ended range: asks for everything from offset onward.
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int code = conn.getResponseCode();
                // A server that ignores Range answers 200 with the whole file, so writing restarts
                // at 0.
                if (code == HttpURLConnection.HTTP_OK) {
                    offset = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code + " for " + task.url);
                }
                // The length is -1 when the server sends none; for a 206 it counts the remaining
                // bytes, so e.g. offset 300000 plus 700000 gives a size of 1000000.
                long length = conn.getContentLengthLong();
                s.offset = offset;
                s.filesize = length < 0 ? -1 : offset + length;
                in = conn.getInputStream();
                if (task.cancelled) {
                    return;
                }
                out = new RandomAccessFile(file, "rw");
                // Truncating to offset drops any bytes past the resume point (all of them for a
                // 200 answer), so no stale tail remains.
                out.setLength(offset);
                out.seek(offset);
                // The first save and report come before any byte is read, so the row and the
                // observers show the running state and the new size at once.
                save(down, s);
                report(task);
                byte[] buf = new byte[8192];
                long last = offset;
                int n;
                // cancelled is checked before each read, so a cancel stops the transfer after at
                // most one more buffer.
                while (!task.cancelled && (n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    s.offset += n;
                    // last holds the offset at the previous report; e.g. starting from 0, reports
                    // fall at or just past 65536, 131072 and so on, since reads do not line up
                    // with the step.
                    if (s.offset - last >= NOTIFY_STEP) {
                        last = s.offset;
                        save(down, s);
                        report(task);
                    }
                }
                if (task.cancelled) {
                    return;
                }
                // With no length known, whatever arrived counts as the full size, so such a
                // download ends as finished.
                if (s.filesize < 0) {
                    s.filesize = s.offset;
                }
                // A stream that ends short of the announced size is marked failed.
                s.status = s.offset == s.filesize ? STATUS_FINISHED : STATUS_FAILED;
            }
        } catch (IOException e) {
            Log.w(TAG, "download failed: " + task.url, e);
            s.status = STATUS_FAILED;
        } finally {
            close(in);
            close(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
        // A cancelled task returns without saving, because cancelDownload has already deleted its
        // row.
        if (task.cancelled) {
            return;
        }
        // the task leaves the running map before the final report, so listeners see it ended
        mTasks.remove(task.id, task);
        // This also runs after an exception, recording the failed status with the offset reached,
        // so a later download resumes there.
        save(down, s);
        report(task);
    }

    /**
     * 保存下载进度到数据库
     */
    private void save(Download down, DownloadStatus s) {
        // Updates the shared Download object as well, so each update carries the latest progress.
        down.setOffset(s.offset);
        down.setFileSize(s.filesize);
        down.setStatus(s.status);
        DownloadUtil.update(mContext, down);
    }

    /**
     * Close failures are ignored, so they do not replace the download's own result.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
