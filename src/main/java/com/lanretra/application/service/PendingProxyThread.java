/*
 * Runs a background loop that replays buffered requests once the device is online. On each pass it
 * checks connectivity; when offline it sleeps for LOOP_DELAY ms. When online it fetches the
 * current service and drains the main queue through request(request, shouldRetry) and the home
 * queue through requestToHomeQueue. It then posts HideErrorDialogEvent. The loop ends only after
 * release() has been called and both queues are empty.
 */
package com.lanretra.application.service;

import android.os.SystemClock;

import com.android.volley.Request;
import com.lanretra.application.common.network.NetworkConnectionChecker;
import com.lanretra.application.events.activity_events.HideErrorDialogEvent;
import com.lanretra.framework.LanretraEventBus;

import java.util.Queue;

public class PendingProxyThread extends Thread {

    private static final String TAG = PendingProxyThread.class.getSimpleName();
    private Queue<Request> mRequests;
    private Queue<Request> mRequestsToHomeQueue;
    private boolean mRelease = false;
    private static final long LOOP_DELAY = 500;

    public PendingProxyThread(Queue<Request> requests, Queue<Request> requestsToHomeQueue) {
        mRequests = requests;
        mRequestsToHomeQueue = requestsToHomeQueue;
    }

    /**
     * Drains the requests present at the start of the pass; requests added while draining are
     * picked up in the next pass.
     */
    private void requestFromQueue(Queue<Request> requsetQueue, ILanretraService service) {
        // Bounding the drain by the starting size also keeps it finite when the fetched service is
        // a proxy again, possibly the one feeding this thread, which would re-add each polled
        // request.
        for (int remaining = requsetQueue.size(); remaining > 0; remaining--) {
            Request nextRequest = requsetQueue.poll();
            if (nextRequest == null) {
                break;
            }
            // A false shouldCache is how the proxy marks a request that should be retried.
            boolean shouldRetry = nextRequest.shouldCache() == false;
            service.request(nextRequest, shouldRetry);
        }
    }

    private void tryRequest(ILanretraService service) {
        requestFromQueue(mRequests, service);
    }

    private void tryRequestToHomeQueue(ILanretraService service) {
        for (int remaining = mRequestsToHomeQueue.size(); remaining > 0; remaining--) {
            Request nextRequest = mRequestsToHomeQueue.poll();
            if (nextRequest == null) {
                break;
            }
            service.requestToHomeQueue(nextRequest);
        }
    }

    public void release() {
        mRelease = true;
    }

    @Override
    public void run() {
        while (true) {
            boolean isConnected = NetworkConnectionChecker.getInstance().isConnected();
            if (!isConnected) {
                SystemClock.sleep(LOOP_DELAY);
                continue;
            }
            // Connectivity can drop between the check and this call, in which case a proxy comes
            // back and requests are buffered again.
            ILanretraService lanretraService = LanretraService.getLanretraService();
            tryRequest(lanretraService);
            tryRequestToHomeQueue(lanretraService);
            // Posted after every online pass, even when both queues were already empty.
            LanretraEventBus.getInstance().postAsync(new HideErrorDialogEvent("network error"));
            // The release flag is checked only after a drain, so a released thread still empties
            // its queues before stopping.
            if (mRelease && mRequests.isEmpty() && mRequestsToHomeQueue.isEmpty()) {
                break;
            }
            SystemClock.sleep(LOOP_DELAY);
        }
    }

}
