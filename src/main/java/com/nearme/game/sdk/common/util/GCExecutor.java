/*
 * Runs submitted tasks one at a time, in submission order, on a single daemon thread named
 * GCExecutor. Because the thread is a daemon, it does not keep the process alive.
 */
package com.nearme.game.sdk.common.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 单线程执行器，保证提交的任务按顺序执行
 */
public class GCExecutor implements Executor {
    /**
     * Each instance owns its own thread, so ordering holds only among tasks given to the same
     * instance.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GCExecutor");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void execute(Runnable command) {
        mExecutor.execute(command);
    }
}
