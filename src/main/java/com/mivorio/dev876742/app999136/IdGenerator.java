package com.mivorio.dev876742.app999136;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no other PendingIntent of the app uses.
 */
final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
