/*
 * Holds requests made while offline in two concurrent queues, one for each target Volley queue.
 * Its constructor starts a PendingProxyThread, which replays these requests through
 * LanretraService once connectivity returns. Each buffered request is stamped with a sequence
 * number from a per-proxy counter that starts at 1. release() only flags the thread, so queued
 * requests are still drained before it exits.
 */
package com.lanretra.application.service;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class LanretraServicePendingProxy implements ILanretraServiceProxy {

    private static final String TAG = LanretraServicePendingProxy.class.getSimpleName();
    private final AtomicInteger mSequenceGenerator = new AtomicInteger();
    private Queue<Request> mRequests;
    private Queue<Request> mRequestsToHomeQueue;
    private PendingProxyThread mLooper;

    public LanretraServicePendingProxy() {
        // Concurrent queues let callers add and cancel while the looper thread polls, without
        // locking.
        mRequests = new ConcurrentLinkedQueue<>();
        mRequestsToHomeQueue = new ConcurrentLinkedQueue<>();
        mLooper = new PendingProxyThread(mRequests, mRequestsToHomeQueue);
        mLooper.start();
    }

    private int getSequenceNumber() {
        return mSequenceGenerator.incrementAndGet();
    }

    @Override
    public void cancelRequest(Object tag) {
        if (tag == null) {
            return;
        }
        // Matches are gathered first and removed afterwards, in one pass per queue.
        List<Request> willRemove = new ArrayList<>();
        for (Request request : mRequests) {
            if (tag.equals(request.getTag())) {
                willRemove.add(request);
            }
        }
        // Removing after the scan avoids changing a queue while iterating it; requests already
        // polled by the thread are no longer here and cannot be cancelled this way.
        mRequests.removeAll(willRemove);
        willRemove.clear();
        for (Request request : mRequestsToHomeQueue) {
            if (tag.equals(request.getTag())) {
                willRemove.add(request);
            }
        }
        mRequestsToHomeQueue.removeAll(willRemove);
    }

    @Override
    public void release() {
        mLooper.release();
    }

    @Override
    public void request(Request request) {
        // Unlike LanretraService, a null request is not ignored here and fails at this call.
        request.setSequence(getSequenceNumber());
        mRequests.add(request);
    }

    @Override
    public void request(Request request, boolean shouldRetry) {
        // The retry wish is stored in shouldCache, with false meaning retry, and
        // PendingProxyThread decodes it that way when replaying.
        request.setShouldCache(!shouldRetry);
        request(request);
    }

    @Override
    public void requestToHomeQueue(Request request) {
        // Home-queue requests draw from the same sequence counter as main-queue requests, so
        // numbers are unique across both queues.
        request.setSequence(getSequenceNumber());
        mRequestsToHomeQueue.add(request);
    }

}
