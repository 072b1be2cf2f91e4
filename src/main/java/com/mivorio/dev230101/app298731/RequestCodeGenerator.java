/*
 * Hands out request codes from one atomic counter per process, so concurrent callers get distinct
 * codes.
 */
package com.mivorio.dev230101.app298731;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so intents that differ only in extras do not share one.
 */
public final class RequestCodeGenerator {

    /**
     * Starts at 0, so the first code is 1.
     */
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    /**
     * A code higher than every code handed out before in this process.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
