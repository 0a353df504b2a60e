/*
 * Single-thread executor shared through a holder class. a() returns the one instance, and execute
 * queues each task to run one at a time, in submission order, on a thread named "ResponseTask".
 */
package com.meizu.cloud.pushsdk.k;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class b_2 implements Executor {

    private final String a = getClass().getSimpleName();
    private final ThreadPoolExecutor b;

    private void a(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        // rejected tasks are dropped
    }

    public static b_2 a() {
        return b_3.a();
    }

    private static Thread a(Runnable runnable) {
        return new Thread(runnable, "ResponseTask");
    }

    private b_2() {
        ThreadFactory threadFactory = runnable -> a(runnable);
        RejectedExecutionHandler rejectedExecutionHandler = (runnable, executor1) -> a(runnable, executor1);
        // The queue is unbounded, so tasks are rejected only after shutdown or once
        // Integer.MAX_VALUE tasks are waiting.
        b = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory, rejectedExecutionHandler);
    }

    @Override
    public void execute(Runnable runnable) {
        b.execute(runnable);
    }

    public abstract static class b_3 {
        /**
         * Built when b_3 is first initialized, which happens on the first call to a().
         */
        private static final b_2 a = new b_2();

        public static b_2 a() {
            return a;
        }
    }

}
