/*
 * A Runnable that holds its target weakly: run looks up the target and calls the subclass's run(T)
 * only if the target has not been collected, so a queued task does not keep the target alive.
 */
package com.lanretra.framework;

import java.lang.ref.WeakReference;

public abstract class WeakRunnable<T> implements Runnable {

    private WeakReference<T> mObjectRef;

    public WeakRunnable(T object) {
        mObjectRef = new WeakReference<T>(object);
    }

    @Override
    public final void run() {
        T object = mObjectRef.get();
        if (object == null) {
            return;
        }

        run(object);
    }

    public abstract void run(T object);
}
