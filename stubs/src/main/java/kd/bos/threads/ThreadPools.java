// Stand-in for the host platform: thread pools that run the work at once on the caller's thread.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {
    private static final SameThread POOL = new SameThread();

    private ThreadPools() {
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return POOL;
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return POOL;
    }

    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        return POOL;
    }

    public static void executeOnce(String name, Runnable task) {
        POOL.execute(task);
    }

    /** Like a pool thread, a failing task only logs its error and does not reach the caller. */
    private static final class SameThread extends AbstractExecutorService implements ThreadPool {
        private static final Log LOGGER = LogFactory.getLog(ThreadPools.class);

        @Override
        public void execute(Runnable task) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("task failed", e);
            }
        }

        @Override
        public void execute(Runnable task, RequestContext context) {
            RequestContext caller = RequestContext.get();
            RequestContext.set(context == null ? caller : context);
            try {
                execute(task);
            } finally {
                RequestContext.set(caller);
            }
        }

        /**
         * Has no effect: isShutdown stays false and later tasks still run, unlike an
         * ExecutorService, which accepts no new tasks once shut down.
         */
        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return List.of();
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        /**
         * True at once while isTerminated stays false; an ExecutorService gives true only once it
         * has terminated.
         */
        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return true;
        }
    }
}
