/*
 * Hands out increasing integers from one process-wide atomic counter, so concurrent callers never
 * receive the same code.
 */
package com.Dravenix.AishwaNahlaBunda;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes, so PendingIntents made for different tracks don't replace each other.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // The first code is 1 because the counter starts at 0, and the sequence starts over in
        // each new process.
        return lastCode.incrementAndGet();
    }
}
