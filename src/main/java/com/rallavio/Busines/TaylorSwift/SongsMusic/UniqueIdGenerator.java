package com.rallavio.Busines.TaylorSwift.SongsMusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids, such as PendingIntent request codes, that differ on each call.
 */
public final class UniqueIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private UniqueIdGenerator() {
    }

    /**
     * @return a new id
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
