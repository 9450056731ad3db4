package monterey.util.concurrent;

import com.google.common.util.concurrent.AbstractListeningExecutorService;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Makes executors that each run their tasks one at a time, lowest priority value first, on a pool
 * that belongs to the caller and that this factory never shuts down.
 */
public class PooledPrioritisedSingleThreadedExecutorFactory<P extends Comparable<? super P>> implements PrioritisedExecutorFactory<P> {
    private final ExecutorService pool;
    private final P defaultPriority;
    private final Queue<PooledExecutor> executors = new ConcurrentLinkedQueue<PooledExecutor>();

    public PooledPrioritisedSingleThreadedExecutorFactory(ExecutorService pool, P defaultPriority) {
        this.pool = pool;
        this.defaultPriority = defaultPriority;
    }

    @Override
    public PrioritisedExecutorService<P> newExecutor(String category) {
        PooledExecutor executor = new PooledExecutor(category);
        executors.add(executor);
        return executor;
    }

    @Override
    public void shutdownAll() {
        for (PooledExecutor executor : executors) {
            executor.shutdown();
        }
    }

    @Override
    public void shutdownAllNow() {
        for (PooledExecutor executor : executors) {
            executor.shutdownNow();
        }
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        for (PooledExecutor executor : executors) {
            if (!executor.awaitTermination(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) {
                return false;
            }
        }
        return true;
    }

    private static class QueuedTask {
        final Runnable task;
        /**
         * Handed to the caller at once; it gets its delegate when the task goes to the pool.
         */
        final DelayedSubmissionFuture<Object> future = new DelayedSubmissionFuture<Object>();

        QueuedTask(Runnable task) {
            this.task = task;
        }
    }

    /**
     * Hands its tasks to the pool one at a time. The running task's pre-complete callback hands on
     * the next one (or marks the executor terminated), so that is done before a caller sees the
     * task's future complete.
     */
    private class PooledExecutor extends AbstractListeningExecutorService implements PrioritisedExecutorService<P> {
        private final String category;
        private final Object lock = new Object();
        private final PriorityFifoQueue<QueuedTask, P> queue = new PriorityFifoQueue<QueuedTask, P>();
        /**
         * The task handed to the pool, or null when none is; guarded by lock, like queue and
         * shutdown.
         */
        private Future<?> running;
        private boolean shutdown;

        private final FutureCallback<Object> taskDone = new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                runNext();
            }

            @Override
            public void onFailure(Throwable t) {
                runNext();
            }
        };

        PooledExecutor(String category) {
            this.category = category;
        }

        @Override
        public ListenableFuture<?> submit(Runnable task) {
            return submit(task, defaultPriority);
        }

        @Override
        public void execute(Runnable command) {
            submit(command, defaultPriority);
        }

        @Override
        public ListenableFuture<?> submit(Runnable task, P priority) {
            QueuedTask queued = new QueuedTask(task);
            Runnable next = null;
            synchronized (lock) {
                if (shutdown) {
                    throw new RejectedExecutionException("Executor " + category + " has been shut down");
                }
                queue.add(queued, priority);
                if (running == null) {
                    next = startNext();
                }
            }
            if (next != null) {
                pool.execute(next);
            }
            return queued.future;
        }

        private void runNext() {
            Runnable next = null;
            synchronized (lock) {
                running = null;
                if (!queue.isEmpty()) {
                    next = startNext();
                } else if (shutdown) {
                    lock.notifyAll();
                }
            }
            if (next != null) {
                pool.execute(next);
            }
        }

        /**
         * Takes the next task from the queue and makes it the running one; the caller hands it to
         * the pool once it has let go of the lock.
         */
        private Runnable startNext() {
            QueuedTask queued = queue.remove();
            ListenableFutureTask<Object> next = ListenableFutureTask.create(queued.task, null);
            FastCallbackFuture<Object> completion = new FastCallbackFuture<Object>(next);
            completion.setPreCompleteCallback(taskDone);
            queued.future.setDelegate(completion);
            running = next;
            return next;
        }

        @Override
        public void shutdown() {
            synchronized (lock) {
                shutdown = true;
                lock.notifyAll();
            }
        }

        /**
         * Drops the queued tasks, returning them, and cancels the running one with an interrupt;
         * its pre-complete callback then marks the executor terminated.
         */
        @Override
        public List<Runnable> shutdownNow() {
            List<Runnable> dropped = new ArrayList<Runnable>();
            Future<?> current;
            synchronized (lock) {
                shutdown = true;
                while (!queue.isEmpty()) {
                    dropped.add(queue.remove().task);
                }
                current = running;
                lock.notifyAll();
            }
            if (current != null) {
                current.cancel(true);
            }
            return dropped;
        }

        @Override
        public boolean isShutdown() {
            synchronized (lock) {
                return shutdown;
            }
        }

        @Override
        public boolean isTerminated() {
            synchronized (lock) {
                return shutdown && running == null && queue.isEmpty();
            }
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            long deadline = System.nanoTime() + unit.toNanos(timeout);
            synchronized (lock) {
                while (!isTerminated()) {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0) {
                        return false;
                    }
                    TimeUnit.NANOSECONDS.timedWait(lock, remaining);
                }
                return true;
            }
        }
    }
}
