package com.valdanix.device.util.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's thread factory: threads are named after the pool, numbered from 1.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String poolName;
    private final AtomicInteger number = new AtomicInteger();

    public NamedThreadFactory(String poolName) {
        this.poolName = poolName;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, poolName + "-" + number.incrementAndGet());
    }
}
