/*
 * Runs each submitted Job on one of four fixed worker threads and returns its Future; the Worker
 * that wraps the job also serves as its JobContext, so a job learns of cancellation by checking
 * that same Future.
 */
package com.teltario.ephotoburst.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The application's background workers. A job is told, through its JobContext, whether it has
 * been cancelled.
 */
public class ThreadPool {
    private static final int WORKER_COUNT = 4;

    public interface JobContext {
        boolean isCancelled();
    }

    public interface Job<T> {
        T run(JobContext jc);
    }

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(WORKER_COUNT);

    public <T> Future<T> submit(Job<T> job) {
        Worker<T> worker = new Worker<>(job);
        // The Future is stored only after the executor accepts the worker, so a job that starts
        // before then sees isCancelled as false until it is set; volatile makes the stored value
        // visible to the worker thread.
        worker.mFuture = mExecutor.submit(worker);
        return worker.mFuture;
    }

    private static class Worker<T> implements Callable<T>, JobContext {
        private final Job<T> mJob;
        private volatile Future<T> mFuture;

        Worker(Job<T> job) {
            mJob = job;
        }

        @Override
        public T call() {
            return mJob.run(this);
        }

        @Override
        public boolean isCancelled() {
            return mFuture != null && mFuture.isCancelled();
        }
    }
}
