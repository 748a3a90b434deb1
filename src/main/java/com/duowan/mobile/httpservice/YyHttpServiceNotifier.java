/*
 * Holds a static list of CallbackHandler and calls each one's onEvent in the caller's thread, so
 * results from YyHttpService reach handlers on a pool thread. Handlers can be added or removed
 * while a notification loops over a snapshot of the list.
 */
package com.duowan.mobile.httpservice;

import com.duowan.mobile.service.CallbackHandler;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered handlers about HTTP results (as each request's message) and download
 * progress (as PROGRESS).
 */
public class YyHttpServiceNotifier {
    public static final int PROGRESS = 2;

    private static final CopyOnWriteArrayList<CallbackHandler> sHandlers = new CopyOnWriteArrayList<CallbackHandler>();

    public static void add(CallbackHandler h) {
        // addIfAbsent keeps a handler listed once, so adding it twice still gives one call per
        // event.
        sHandlers.addIfAbsent(h);
    }

    public static void remove(CallbackHandler h) {
        sHandlers.remove(h);
    }

    public static void notifyProgress(HttpProgress progress) {
        notifyResult(PROGRESS, progress);
    }

    static void notifyResult(int msg, Object result) {
        for (CallbackHandler h : sHandlers) {
            h.onEvent(msg, result);
        }
    }
}
