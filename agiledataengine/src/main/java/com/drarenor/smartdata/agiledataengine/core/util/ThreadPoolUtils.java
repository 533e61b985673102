package com.drarenor.smartdata.agiledataengine.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The engine's shared pool for parallel queries: one thread per processor kept, twice that at
 * most, idle extra threads end after 60 s. When the queue is full the submitting thread runs the
 * task itself.
 */
public final class ThreadPoolUtils {

    private static final int CORE_SIZE = Runtime.getRuntime().availableProcessors();

    private static final ExecutorService EXECUTOR_SERVICE = new ThreadPoolExecutor(CORE_SIZE, CORE_SIZE * 2,
            60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(1000), new DaemonThreadFactory(),
            new ThreadPoolExecutor.CallerRunsPolicy());

    private ThreadPoolUtils() {
    }

    public static ExecutorService getExecutorService() {
        return EXECUTOR_SERVICE;
    }

    private static final class DaemonThreadFactory implements java.util.concurrent.ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ade-pool-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
