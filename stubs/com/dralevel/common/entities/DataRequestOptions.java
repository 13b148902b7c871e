package com.dralevel.common.entities;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the maker's entities module, which no registry serves: hands out ids, a new one on each call.
 */
public class DataRequestOptions {
    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis());

    private DataRequestOptions() {
    }

    public static long generateID() {
        return LAST_ID.incrementAndGet();
    }
}
