package com.quaroro.acisionsdk.impl;

import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * A scheduled executor with one named thread that logs, under the given tag, every exception a
 * task ends with, since a submitted or scheduled task otherwise keeps its failure in its Future.
 */
public class LoggingSingleThreadedScheduledExecutor extends ScheduledThreadPoolExecutor {

    private final String logTag;

    public LoggingSingleThreadedScheduledExecutor(String logTag, final String threadName) {
        super(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, threadName);
            }
        });
        this.logTag = logTag;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // A periodic task that is still running has no result yet.
        if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
            try {
                ((Future<?>) r).get();
            } catch (ExecutionException e) {
                t = e.getCause();
            } catch (Exception e) {
                // Cancelled or interrupted: not a task failure.
            }
        }
        if (t != null) {
            Log.e(logTag, "Task failed", t);
        }
    }
}
