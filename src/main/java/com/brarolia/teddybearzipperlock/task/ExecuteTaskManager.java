/*
 * An eagerly built singleton that holds a cached thread pool created on demand. init creates the
 * pool once, and doDestroy shuts it down and drops it. Both are synchronized so the two cannot
 * interleave.
 */
package com.brarolia.teddybearzipperlock.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's single pool of worker threads, readied while the locker is on.
 */
public class ExecuteTaskManager {

    private static final ExecuteTaskManager INSTANCE = new ExecuteTaskManager();

    private ExecutorService executor;

    public static ExecuteTaskManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
    }

    public synchronized void doDestroy() {
        if (executor != null) {
            executor.shutdown();
            // shutdown lets tasks already submitted finish but accepts no new ones. Clearing the
            // field lets a later init build a fresh pool.
            executor = null;
        }
    }
}
