// Stand-in for Google Tag Manager v3's com.google.tagmanager.ContainerOpener (not served by any registry).
package com.google.tagmanager;

import android.os.Handler;
import android.os.Looper;

/**
 * Opens a container and hands it to a notifier on the main thread. Only the bundled default
 * container exists here, so it is handed over at once whatever the open type and timeout.
 */
public class ContainerOpener {

    public enum OpenType {
        PREFER_NON_DEFAULT
    }

    public interface Notifier {
        void containerAvailable(Container container);
    }

    private ContainerOpener() {
    }

    /**
     * Returns nothing; the library's method returns a ContainerFuture.
     */
    public static void openContainer(TagManager tagManager, String containerId, OpenType openType,
            Long timeoutMillis, final Notifier notifier) {
        final Container container = new Container(tagManager.getContext(), containerId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifier.containerAvailable(container);
            }
        });
    }
}
