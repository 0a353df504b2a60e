/*
 * Runs a task repeatedly on a Handler. postTask wraps the task in a self-reposting Runnable kept
 * in pendingTasks and keyed by the task, and each run of the wrapper schedules the next one after
 * delayed ms. Posting the same task again removes its queued wrapper before reposting, so only one
 * copy stays queued; removeTask stops the cycle.
 */
package com.bridarex.baselib.util;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * 延迟任务调度器
 * 保证同一挂起任务在重复投递时会覆盖旧任务。
 *
 */
public class DelayedTaskScheduler {
    public Map<Runnable, Runnable> pendingTasks;
    public Handler handler;
    private Runnable runningTask;
    /**
     * removeTask sets this while the task is running, so the wrapper skips its repost once run
     * returns; without it, removing from inside the task would not stop the loop.
     */
    private boolean runningTaskRemoved;

    public DelayedTaskScheduler(Handler handler) {
        this.pendingTasks = new HashMap<>();
        this.handler = handler;
    }

    public static void restartTask(DelayedTaskScheduler scheduler, Runnable task, long delayed) {
        scheduler.restartTaskStatic(task, delayed);
    }

    public void removeTask(Runnable task) {
        if (task == runningTask) {
            runningTaskRemoved = true;
        }
        if (pendingTasks.containsKey(task)) {
            handler.removeCallbacks(pendingTasks.get(task));
        }
    }

    /**
     * 移除已投递的包装任务后，按 delayed 时间重新投递。
     */
    public final void restartTaskStatic(Runnable task, long delayed) {
        // Needs a wrapper registered by postTaskInternal; removing before posting keeps exactly
        // one queued copy.
        Runnable target = pendingTasks.get(task);
        handler.removeCallbacks(target);
        handler.postDelayed(target, delayed);
    }

    public void postTask(Runnable task, long delayed) {
        postTaskInternal(task,  delayed, false);
    }


    /**
     * 核心调度逻辑。immediatePost 为 true 时先立刻执行一遍，随后按 delayed 循环调度。
     */
    public void postTaskInternal(final Runnable task, final long delayed, boolean immediatePost) {
        if(immediatePost) {
            task.run();//immediatePost则先执行一遍
        }
        // 如果原始Runnable没有对应Runnable，则新建一个并保存引用
        if (pendingTasks.get(task) == null) {
            Runnable command = new Runnable() {
                @Override
                public void run() {
                    runningTask = task;
                    runningTaskRemoved = false;
                    task.run();
                    runningTask = null;
                    if (!runningTaskRemoved) {
                        restartTask(DelayedTaskScheduler.this, task, delayed); // 执行后再延迟调度
                    }
                }
            };
            pendingTasks.put(task, command); // 缓存，映射
        }

        restartTaskStatic(task, delayed);
    }
}
