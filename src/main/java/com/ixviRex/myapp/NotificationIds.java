/*
 * Counts up from 1 in one atomic counter shared by the process, so concurrent calls get distinct
 * values.
 */
package com.ixviRex.myapp;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, a new one on every call. */
public class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
