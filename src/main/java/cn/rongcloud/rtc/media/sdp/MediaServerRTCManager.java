/*
 * Serializes media server work. offerTask queues a task, and the one daemon worker started by
 * init() takes tasks in FIFO order. The worker runs each task, then blocks until that task calls
 * taskDone() before it takes the next one. clearTask empties the queue and releases the task the
 * worker is waiting on. Tasks offered before init() stay queued until the worker starts.
 */
package cn.rongcloud.rtc.media.sdp;

import cn.rongcloud.rtc.utils.FinLog;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs media server tasks one at a time, in the order offered, on one worker thread.
 */
public class MediaServerRTCManager {
    private static final String TAG = "MediaServerRTCManager";
    private static final MediaServerRTCManager instance = new MediaServerRTCManager();
    private final LinkedBlockingQueue<Task> tasks = new LinkedBlockingQueue<>();
    /**
     * This field is volatile so that clearTask, called from another thread, sees the task the
     * worker is currently blocked on.
     */
    private volatile Task current;
    private Thread worker;

    public static MediaServerRTCManager getInstance() {
        return instance;
    }

    /**
     * Starts the worker thread once.
     */
    public synchronized void init() {
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Task task = tasks.take();
                        current = task;
                        try {
                            task.run();
                        } catch (RuntimeException e) {
                            // A run() that throws is treated as done, so the worker moves on
                            // instead of waiting forever.
                            FinLog.e(TAG, "task failed: " + e);
                            task.taskDone();
                        }
                        // The worker blocks here until taskDone() is called. A task whose
                        // callbacks never arrive holds back every later task unless clearTask
                        // releases it.
                        task.await();
                        current = null;
                    }
                } catch (InterruptedException e) {
                    // Only an interrupt ends the loop. Because worker stays set afterwards, a
                    // later init() does not start a new thread.
                    FinLog.e(TAG, "worker interrupted");
                }
            }
        }, "RongRTC-MediaServerTask");
        worker.setDaemon(true);
        worker.start();
    }

    public void offerTask(Task task) {
        // offer on this unbounded queue always succeeds and never blocks the caller.
        tasks.offer(task);
    }

    /**
     * Drops the waiting tasks and releases the running one, whose callbacks may never come once
     * the connection is released.
     */
    public void clearTask() {
        tasks.clear();
        Task task = current;
        if (task != null) {
            task.taskDone();
        }
    }
}
