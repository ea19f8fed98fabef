/*
 * Wraps an Otto bus as a lazily created singleton that can deliver an event at once, later on the
 * main thread, after a delay, or on a background worker thread. The deferred forms wrap the event
 * in EventRunnable, whose run calls post when its handler runs, so every path reaches subscribers
 * through the overridden post. ThreadEnforcer.ANY lets post be called from both the main and the
 * worker thread.
 */
package com.lanretra.framework;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class LanretraEventBus extends Bus {

    private static LanretraEventBus mLanretraBus;
    private Handler mUIHandler;
    private Handler mBGHandler;

    private LanretraEventBus(ThreadEnforcer enforcer) {
        super(enforcer);

        mUIHandler = new Handler(Looper.getMainLooper());

        // One background-priority thread is started per bus, and its looper backs the handler that
        // postWorker uses.
        HandlerThread worker = new HandlerThread("LanretraEventBus", Process.THREAD_PRIORITY_BACKGROUND);
        worker.start();

        mBGHandler = new Handler(worker.getLooper());
    }

    public static LanretraEventBus getInstance() {
        if (mLanretraBus == null) {
            mLanretraBus = new LanretraEventBus(ThreadEnforcer.ANY);
        }

        return mLanretraBus;
    }

    @Override
    public void post(Object event) {
        // Runtime exceptions thrown while dispatching go to CrashHelper.s instead of reaching the
        // caller.
        try {
            super.post(event);
        } catch (RuntimeException e) {
            CrashHelper.s(e);
        }
    }

    public void postAsync(Object event) {
        mUIHandler.post(new EventRunnable(event));
    }

    public void postDelayed(Object event, long delay) {
        mUIHandler.postDelayed(new EventRunnable(event), delay);
    }

    public void postWorker(Object event) {
        mBGHandler.post(new EventRunnable(event));
    }


    private class EventRunnable implements Runnable {

        private final Object mEvent;

        private EventRunnable(Object event) {
            mEvent = event;
        }

        @Override
        public void run() {
            post(mEvent);
        }
    }

}
