/*
 * Holds one task's progress as reported by the Downloader: byte offset, total size and a status
 * code.
 */
package com.caldevex.market.client.download.tasker;

/**
 * downloader status.
 */
public class DownloadStatus {
    public long id;
    public long offset;
    public long filesize;
    public int status = 0;

    @Override
    public String toString() {
        return "DownloadStatus [id=" + id + ", offset=" + offset + ", filesize="
                + filesize + ", status=" + status + "]";
    }

    public int getProgress() {
        // Integer percent; a zero size gives 0, and offset 512 of 2048 gives 51200 / 2048 = 25.
        return filesize == 0 ? 0 : (int) (offset * 100 / filesize);
    }
}
