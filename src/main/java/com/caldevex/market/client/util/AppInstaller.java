/*
 * Runs app installs and uninstalls one at a time on a single background thread, taking them from a
 * queue that callers fill through enqueueInstall and enqueueUninstall. When root is granted, each
 * task runs as a pm command in a RootTools root shell, and the worker blocks until the command
 * ends. Without root, or when root is denied, the system install or uninstall flow is started on
 * the main thread through mHandler. The queue and the current task share the mTaskQueue lock,
 * sleeping and waking use mWaitLock, and the stop flag uses the instance lock. init must run
 * before tasks execute, since the worker reads sContext.
 */
package com.caldevex.market.client.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

public final class AppInstaller implements Runnable {
    private static final String LOG_TAG = "installer";

    /**
     * Holds the application context, so the singleton and its worker thread keep no activity
     * alive.
     */
    private static Context sContext;
    private static AppInstaller sInstance;

    public static void init(Context ctx) {
        sContext = ctx.getApplicationContext();
    }
    
    /**
     * Sets the stop flag and wakes the worker, which exits after its current task. A later
     * getInstance starts a new thread, and init must run again before that thread executes tasks.
     */
    public static void unInit() {
    	sInstance.stop();
    	sInstance = null;
    	sContext = null;
    }

    public static AppInstaller getInstance() {
        if (sInstance == null) {
            sInstance = new AppInstaller();
        }

        return sInstance;
    }
    
    private void stop() {
    	synchronized (this) {			
    		mIsThreadStopped = true;
		}
    	awakeTask();
    }

    /**
     * Each construction starts its own worker thread, so only getInstance should create instances.
     */
    private AppInstaller() {
        Thread thread = new Thread(this);
        thread.setName("installer-thread");
        thread.start();
    }

    /**
     * Returns isInstall of the first queued task for the package, ignoring case, so a queued
     * uninstall for that package gives false.
     */
    public boolean isWaitingInstall(String pkgname) {
        synchronized (mTaskQueue) {
            for (Task task : mTaskQueue) {
                if (pkgname.equalsIgnoreCase(task.pkgName)) {
                    return task.isInstall;
                }
            }
            return false;
        }
    }

    /**
     * True only while the worker is running an install for that package; run sets mWorkingTask
     * under this same lock.
     */
    public boolean isInstalling(String pkgname) {
        synchronized (mTaskQueue) {
            return mWorkingTask != null
                    && pkgname.equalsIgnoreCase(mWorkingTask.pkgName) && mWorkingTask.isInstall;
        }
    }

    public void enqueueInstall(String filePath, String pkgname) {
        Task task = new Task();
        task.isInstall = true;
        task.filePath = filePath;
        task.pkgName = pkgname;
        addTask(task);
    }

    public void enqueueUninstall(String pkgname) {
        Task task = new Task();
        task.isInstall = false;
        task.pkgName = pkgname;
        addTask(task);
    }

    /**
     * Task equality uses only pkgName, so a task for a package that is already queued is dropped;
     * for example, an uninstall enqueued while that package's install is still waiting is lost. A
     * package that is being processed right now is no longer in the queue, so it can be added
     * again.
     */
    private void addTask(Task task) {
        synchronized (mTaskQueue) {
            if (!mTaskQueue.contains(task)) {
                mTaskQueue.offer(task);
            }

            mIsWorking = !mTaskQueue.isEmpty();
        }
        if (mIsWorking)
            awakeTask();
    }

    private void awakeTask() {
        synchronized (mWaitLock) {
            mWaitLock.notify();
        }
    }

    private void waitTask() {
        synchronized (mWaitLock) {
            // An interrupt only ends the wait early; run then checks the queue and the stop flag
            // again.
            try {
                // A task or a stop that came after the queue was found empty has notified
                // already; waiting then would sleep past it.
                if (!mIsWorking && !mIsThreadStopped) {
                    mWaitLock.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void run() {
        // Each round takes one task under the queue lock and runs it outside the lock, so enqueue
        // and status calls are not blocked during a long pm command. The stop flag is checked at
        // the end of the round, so a stop takes effect only after the current task finishes.
        while (true) {
            synchronized (mTaskQueue) {
                if (mTaskQueue.isEmpty()) {
                    mIsWorking = false;
                } else {
                    mWorkingTask = mTaskQueue.poll();
                }
            }

            if (!mIsWorking) {
                waitTask();
            } else if (mWorkingTask != null) {
                if (mWorkingTask.isInstall) {
                    doInstall(mWorkingTask);
                } else {
                    doUninstall(mWorkingTask);
                }
                mWorkingTask = null;
            }
            synchronized (this) {
                if(mIsThreadStopped){
                	break;
                }
			}
        }
    }

    /**
     * Asks RootTools once and caches the answer. A later refusal still surfaces as
     * RootDeniedException, which both callers handle by falling back to the system flow.
     */
    private boolean isRootAvaiable() {
        if (!hasCheckRoot) {
            isRootAvaiable = RootTools.isAccessGiven();
            hasCheckRoot = true;
        }
        return isRootAvaiable;
    }

    /**
     * Skips packages that Util.isInstalled reports as missing. Errors other than root denial are
     * only printed, with no fallback.
     */
    private void doUninstall(final Task task) {
        if (!Util.isInstalled(sContext.getPackageManager(), task.pkgName)) {
            Log.d(LOG_TAG, "doUninstall: Can't find package '" + task.pkgName + "'");
            return;
        }

        if (!isRootAvaiable()) {
            Log.d(LOG_TAG, "Root is unavailable and uninstall via system");
            doUninstallViaSystem(task);
            return;
        }

        // The trailing newline ends the command in the shell.
        String cmd = "pm uninstall " + shellQuote(task.pkgName) + "\n";
        CommandCapture command = new CommandCapture(0, cmd) {

            @Override
            public void output(int id, String line) {
            }
        };

        try {
            // waitForFinish blocks the worker, which keeps tasks strictly one after another.
            RootTools.getShell(true).add(command).waitForFinish();
            Log.i(LOG_TAG, "cmd uninstall done");
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (RootDeniedException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "Root is denied and uninstall via system");
            doUninstallViaSystem(task);
        }
    }

    /**
     * Wraps arg in single quotes and turns each embedded ' into '\'' (close the quote, add an
     * escaped quote, reopen), so it's becomes 'it'\''s' and reaches pm as one argument.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Posted to the main thread; the worker does not wait for it, so the next task may start while
     * the system flow is still open.
     */
    private void doUninstallViaSystem(final Task task) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Util.startUninstall(sContext, task.pkgName);
            }
        });
    }

    private void doInstall(final Task task) {
        // This app's own package always goes to the system installer, even when root is available.
        if (sContext.getPackageName().equals(task.pkgName)) {
            getInstance().doInstallViaSystem(task.filePath);
            return;
        }
        
        if (!isRootAvaiable()) {
            Log.d(LOG_TAG, "Root is unavailable and install via system");
            UMengUtil.installByRoot(task.filePath,task.pkgName,false);
            doInstallViaSystem(task);
            return;
        }

        UMengUtil.installByRoot(task.filePath,task.pkgName,true);
        // pm install
        String cmd = "pm install -r " + shellQuote(task.filePath) + "\n";

        CommandCapture command = new CommandCapture(0, cmd) {

            @Override
            public void output(int id, String line) {
            }
        };

        // Shown before the command starts, so the notification reads as installing while pm runs;
        // every failure branch below cancels it.
        NotifyManager.getInstance().updateInstalling(task.pkgName);

        try {
            RootTools.getShell(true).add(command).waitForFinish();
            Log.i(LOG_TAG, "cmd install done");
        } catch (InterruptedException e) {
            NotifyManager.getInstance().cancel(task.pkgName);
            e.printStackTrace();
        } catch (IOException e) {
            NotifyManager.getInstance().cancel(task.pkgName);
            e.printStackTrace();
        } catch (TimeoutException e) {
            NotifyManager.getInstance().cancel(task.pkgName);
            e.printStackTrace();
        } catch (RootDeniedException e) {
            NotifyManager.getInstance().cancel(task.pkgName);
            doInstallViaSystem(task);
            Log.d(LOG_TAG, "Root is denied and install via system");
        }
    }

    private void doInstallViaSystem(final Task task) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Util.startInstall(sContext, task.filePath);
            }
        });
    }

    /**
     * Public overload for callers that have only a file path.
     */
    public void doInstallViaSystem(final String filepath) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Util.startInstall(sContext, filepath);
            }
        });
    }

    /**
     * equals and hashCode use only pkgName and ignore isInstall and filePath, which is what lets
     * addTask treat any two tasks for the same package as duplicates.
     */
    static class Task {
        boolean isInstall;
        String filePath;
        String pkgName;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((pkgName == null) ? 0 : pkgName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Task other = (Task) obj;
            if (pkgName == null) {
                if (other.pkgName != null)
                    return false;
            } else if (!pkgName.equals(other.pkgName))
                return false;
            return true;
        }
    }

    /**
     * Set true by addTask and false by run when the queue empties; waitTask reads it so that it
     * skips a wait a new task has already made pointless.
     */
    private boolean mIsWorking;
    /**
     * The task being executed, or null; isInstalling reads it.
     */
    private Task mWorkingTask;
    private Queue<Task> mTaskQueue = new LinkedList<Task>();

    private boolean mIsThreadStopped;
    private Object mWaitLock = new Object();

    /**
     * Main-looper handler used to start the system install and uninstall flows.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean isRootAvaiable;
    private boolean hasCheckRoot;
}
