package com.bridarex.baselib.util;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool wrapper that builds its ThreadPoolExecutor on first use and rebuilds it after
 * shutdown. execute and submit both call ensurePool first. keepAliveTime is in milliseconds.
 * Because the work queue is an unbounded LinkedBlockingQueue, the pool never grows past
 * corePoolSize, so maxPoolSize has no effect.
 */
public class TaskExecutor {

    public ThreadPoolExecutor pool;
    public int corePoolSize;
    public int maxPoolSize;
    public long keepAliveTime;

    public TaskExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveTime = keepAliveTime;
    }

    public void execute(Runnable task) {
        ensurePool();
        pool.execute(task);
    }

    public Future<?> submit(Runnable task) {
        ensurePool();
        return pool.submit(task);
    }

    /**
     * Only a task still waiting in the queue can be removed; a task that is already running is
     * unaffected.
     */
    public void remove(Runnable task) {
        if (pool != null) {
            pool.remove(task);
        }
    }

    public void shutdown() {
        if (pool != null) {
            // shutdownNow interrupts running tasks and drops queued ones. The next execute or
            // submit builds a fresh pool.
            pool.shutdownNow();
        }
    }

    public final void ensurePool() {
        if (pool == null || pool.isShutdown() || pool.isTerminated()) {
            // The lock is on the class, so it is shared by every TaskExecutor instance. The
            // re-check inside stops two threads from each building a pool.
            synchronized (TaskExecutor.class) {
                if (pool == null || pool.isShutdown() || pool.isTerminated()) {
                    ThreadFactory factory = Executors.defaultThreadFactory();
                    // DiscardPolicy drops rejected tasks without any error. With an unbounded
                    // queue, rejection only happens while this pool is shutting down.
                    pool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>(), factory, new ThreadPoolExecutor.DiscardPolicy());
                }
            }
        }
    }
}
