/*
 * Wraps a fixed executor of four threads, named from the given name plus a running count, e.g.
 * task_scheduler-1, task_scheduler-2.
 */
package com.mellatec.common.lib.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

    private static final int POOL_SIZE = 4;

    private final ExecutorService mExecutor;

    public ThreadPool(final String name) {
        mExecutor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + "-" + mCount.incrementAndGet());
                // Daemon threads do not keep the JVM alive when only they remain.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void addTask(Runnable task) {
        // Tasks beyond four wait in the executor's queue until a thread is free.
        mExecutor.execute(task);
    }
}
