/*
 * Both entry points share one main-thread Handler. Main-thread work is posted to it directly;
 * background work is first posted to it with its delay and then handed to a pool of two daemon
 * threads. Because every run passes through the Handler, cancel can drop any run that has not yet
 * left its queue, while a run already handed to the pool goes ahead.
 */
package com.peldafen.passenger.base;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

/**
 * Runs work on the main thread or on background threads, now or after a delay. cancel drops the
 * pending runs of a Runnable on both.
 */
public final class BackgroundExecutor {

    /**
     * Daemon threads do not keep the process alive; at most two background runs execute at once,
     * and further runs wait in the pool's queue.
     */
    private static final ExecutorService sBackground = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "BackgroundExecutor");
        thread.setDaemon(true);
        return thread;
    });
    private static Handler sMainHandler;

    private BackgroundExecutor() {
    }

    private static synchronized Handler mainHandler() {
        // made again when the main looper changes (a new test host)
        if (sMainHandler == null || sMainHandler.getLooper() != Looper.getMainLooper()) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    public static void executeOnMainThread(Runnable runnable) {
        mainHandler().post(runnable);
    }

    public static void executeOnMainThread(Runnable runnable, long delayMs) {
        mainHandler().postDelayed(runnable, delayMs);
    }

    public static void executeOnBackground(Runnable runnable) {
        executeOnBackground(runnable, 0);
    }

    /**
     * The run waits its turn (and its delay) on the main looper, on Android's clock (SystemClock), and
     * then goes to a background thread; until then cancel can drop it.
     */
    public static void executeOnBackground(final Runnable runnable, long delayMs) {
        // The Runnable itself is the token of the posted message, which is what
        // removeCallbacksAndMessages in cancel matches.
        HandlerCompat.postDelayed(mainHandler(), () -> sBackground.execute(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                // an executor keeps the exception to itself, so show it here
                e.printStackTrace();
                throw e;
            }
        }), runnable, delayMs);
    }

    /**
     * Removes the pending (not yet started) runs of this Runnable from both queues.
     */
    public static void cancel(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // The two removals match different posts: removeCallbacks drops executeOnMainThread posts
        // of this Runnable, while removeCallbacksAndMessages drops the background posts, whose
        // token is this Runnable.
        mainHandler().removeCallbacks(runnable);
        mainHandler().removeCallbacksAndMessages(runnable);
    }
}
