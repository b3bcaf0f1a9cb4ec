/*
 * A one-shot completion latch for a serial task. taskDone() counts it down once, and await(),
 * which the worker calls, returns immediately from then on.
 */
package cn.rongcloud.rtc.media.sdp;

import java.util.concurrent.CountDownLatch;

/**
 * A unit of media server work run by {@link MediaServerRTCManager}. The next task starts only
 * after {@link #taskDone()} has been called (from run() or from its callbacks); later calls are
 * no-ops.
 */
public abstract class Task implements Runnable {
    private final CountDownLatch done = new CountDownLatch(1);

    public void taskDone() {
        done.countDown();
    }

    void await() throws InterruptedException {
        done.await();
    }
}
