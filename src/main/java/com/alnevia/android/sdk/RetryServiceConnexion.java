/*
 * Repeats listener.retry() on the main thread with a growing delay. start posts a self-reposting
 * Runnable that runs at once, and each run picks the next delay from the retry count. stop calls
 * stopRetry and removes every pending callback. retryCount survives stop, so a restart resumes at
 * the tier it reached.
 */
package com.alnevia.android.sdk;

import android.os.Handler;
import android.os.Looper;

class RetryServiceConnexion {
    private static final String TAG = "RetryServiceConnexion";

    private int retryCount = 0;
    private int retryInterval = 30000; //default egal to the first time interval
    private Handler handler;
    private boolean isHandlerRunning = false;
    private RetryListener listener = null;

    RetryServiceConnexion(RetryListener listener) {

        // Bound to the main looper, so retry() runs on the main thread whatever thread calls
        // start.
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
    }

    /**
     * Counts 0 to 2 give 30000 ms, 3 to 5 give 60000 ms, and 6 or more give 300000 ms. With the
     * first run at once, runs fall at 0, 30, 60, 90, 150, 210 and 270 seconds, then every 300
     * seconds.
     */
    private int getIntervalTimer(int retryCount) {
        if (retryCount >= 6) {
            retryInterval = 300000; // 5m after every 5m
        } else
        if (retryCount >= 3) {
            retryInterval = 60000; // 1m after every 1m for 3 times
        } else
        if (retryCount >= 0) {
            retryInterval = 30000; // 30s after every 30s for 3 times
        }
        return retryInterval;
    }

    void start() {
        // retryCount is checked only when start is called, so once more than ten retries have been
        // counted, a new start stops instead of posting.
        if (retryCount > 10) {
            this.stop();
            return;
        }

        if (!isHandlerRunning) {
            isHandlerRunning = true;
            handler.postDelayed(new Runnable() {
                public void run() {

                    retryInterval = getIntervalTimer(retryCount);
                    retryCount++;

                    listener.retry();
                    handler.postDelayed(this, retryInterval);
                }
            }, 0);
        }
    }

    void stop() {
        // Does nothing if no loop is running, so stopRetry fires once per started loop.
        if (!isRunning()) {
            return;
        }

        listener.stopRetry();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            isHandlerRunning = false;
        }
    }

    private boolean isRunning() {
        return isHandlerRunning;
    }
}
