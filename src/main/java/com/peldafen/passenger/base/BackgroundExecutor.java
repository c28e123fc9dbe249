package com.peldafen.passenger.base;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work on the main thread or on background threads, now or after a delay. cancel drops the
 * pending runs of a Runnable on both.
 */
public final class BackgroundExecutor {

    private static final ScheduledExecutorService sBackground = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "BackgroundExecutor");
        thread.setDaemon(true);
        return thread;
    });
    /** pending background runs per Runnable, so cancel can find them */
    private static final Map<Runnable, List<Future<?>>> sPending = new HashMap<>();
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

    public static void executeOnBackground(final Runnable runnable, long delayMs) {
        synchronized (sPending) {
            final Future<?>[] future = new Future<?>[1];
            future[0] = sBackground.schedule(() -> {
                synchronized (sPending) {
                    List<Future<?>> list = sPending.get(runnable);
                    if (list != null) {
                        list.remove(future[0]);
                        if (list.isEmpty()) {
                            sPending.remove(runnable);
                        }
                    }
                }
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    // a Future keeps the exception to itself, so show it here
                    e.printStackTrace();
                    throw e;
                }
            }, delayMs, TimeUnit.MILLISECONDS);
            List<Future<?>> list = sPending.get(runnable);
            if (list == null) {
                list = new ArrayList<>();
                sPending.put(runnable, list);
            }
            list.add(future[0]);
        }
    }

    /**
     * Removes the pending (not yet started) runs of this Runnable from both queues.
     */
    public static void cancel(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        mainHandler().removeCallbacks(runnable);
        synchronized (sPending) {
            List<Future<?>> list = sPending.remove(runnable);
            if (list != null) {
                for (Future<?> future : list) {
                    future.cancel(false);
                }
            }
        }
    }
}
