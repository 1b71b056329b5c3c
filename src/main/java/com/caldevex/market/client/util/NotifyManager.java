/*
 * Keeps one DownloadNotification per Download, plus a package-name index to it, so download
 * progress, pm install status and completion all update the same notification. Every method is
 * synchronized on the singleton and posts its notification calls to the main thread through
 * mUiHandler, while the two maps change at once on the calling thread. AppInstaller calls
 * updateInstalling before a root install and cancel(String) when that install fails.
 */
package com.caldevex.market.client.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.tasker.Downloader;
import com.caldevex.market.client.widget.DownloadNotification;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class NotifyManager {
    private static final String LOG_TAG = "NotifyManager"; 
    
    private static NotifyManager sInstance;
    
    /**
     * Synchronized, so concurrent first calls share one instance and one main-thread Handler.
     */
    public static synchronized NotifyManager getInstance() {
        if (sInstance == null)
            sInstance = new NotifyManager();
        return sInstance;
    }
    
    private NotifyManager() {
        mUiHandler = new Handler(Looper.getMainLooper());
    }
    

    public synchronized void updateProgress(Context ctx, final Download download) {
        if (download == null)
            return;

        // failed and cancelled end the download without a notification; finished hides the
        // progress
        DownloadNotification notification = mNotifications.get(download);
        // A notification is created only for a status other than failed or cancelled, so the
        // finished and progress branches below always have a non-null one. The package index is
        // pointed at this download at the same moment.
        if (notification == null && (download.getStatus() != Downloader.STATUS_FAILED
                && download.getStatus() != Downloader.STATUS_CANCELLED) ) {
            notification = new DownloadNotification(ctx);
            mNotifications.put(download, notification);
            mPackageStatusMapping.put(download.getFilePackage(), download );
        }
        
        if(download.getStatus() == Downloader.STATUS_FAILED
                || download.getStatus() == Downloader.STATUS_CANCELLED){
            // cancel removes both map entries, so a later status for this download starts a fresh
            // notification.
            cancel(download);
        }else if(download.getStatus() == Downloader.STATUS_FINISHED){
            // Copied into a final local because the posted Runnable captures it, and the maps may
            // change before the Runnable runs.
            final DownloadNotification notify = notification;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    notify.hideProgress();
                }
            });
        }else{
            final DownloadNotification notify = notification;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    notify.updateProgress(download);    
                }
            });
        }
        
    }
    
    /**
     * Finds the notification through the package index; a package with no tracked download is only
     * logged, so an install that no download started shows nothing.
     */
    public synchronized void updateInstalling(final String pkg) {
        if (pkg == null)
            return;
        
        Download download = mPackageStatusMapping.get(pkg);
        if (null != download) {
            final DownloadNotification notification = mNotifications.get(download);
            
            if (notification != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notification.updateInstalling();
                        Log.w(LOG_TAG, "Notify installing for package: "+pkg);
                    }
                });
            }
        } else {
            Log.w(LOG_TAG, "No match notification for package: "+pkg);
        }
    }
    
    /**
     * Posts the completed state but keeps both map entries, so a later cancel for the package
     * still finds and removes the notification.
     */
    public synchronized void updateFinish(final String pkg) {
        if (pkg == null)
            return;
        
        final Download download = mPackageStatusMapping.get(pkg);
        if (null != download) {
            final DownloadNotification notification = mNotifications.get(download);
            
            if (notification != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notification.updateCompletedNotification(download);
                        Log.w(LOG_TAG, "Notify finish for package: "+pkg);
                    }
                });
            }
        } else {
            Log.w(LOG_TAG, "No match notification for package: "+pkg);
        }
    }
    
    /**
     * Removes both entries even when no notification exists; only the removal of the notification
     * itself is posted to the UI thread.
     */
    public synchronized void cancel(final Download download) {
        if (download == null) 
            return;
        
        final DownloadNotification notification = mNotifications.get(download);
        if (notification != null)
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    notification.cancelNotification();
                }
            });
        mPackageStatusMapping.remove(download.getFilePackage());
        mNotifications.remove(download);
    }
    
    /**
     * An unknown package maps to null, which the Download overload ignores.
     */
    public synchronized void cancel(String pkg) {
        if (pkg == null)
            return;

        cancel(mPackageStatusMapping.get(pkg));
    }
    
    /**
     * Each posted Runnable holds its own notification, so clearing the maps right afterwards does
     * not stop the cancellations.
     */
    public synchronized void clearAll() {
        Collection<DownloadNotification> notifications = mNotifications.values();
        
        for (final DownloadNotification n : notifications) {
            
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        n.cancelNotification();
                    }
                });
        }
        
        mNotifications.clear();
        mPackageStatusMapping.clear();
    }
    
    /**
     * Maps a package name to its latest Download; updateProgress replaces the entry when a new
     * download for the same package appears.
     */
    private Map<String, Download> mPackageStatusMapping = new HashMap<String, Download>();
    private Map<Download, DownloadNotification> mNotifications = new HashMap<Download, DownloadNotification>();
    private Handler mUiHandler;
}
