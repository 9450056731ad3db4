/*
 * Wraps an ExecutorService so that waiting for it to terminate returns a future at once. The
 * shutdown calls pass straight through, and each awaitTermination call adds its own periodic check
 * to one poller thread that all instances share.
 */
package monterey.util.concurrent;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Shuts an executor down, and waits for its termination without blocking the caller: one shared
 * daemon thread polls every executor that is awaited.
 */
public class ExecutorShutdownService {
    private static final long POLL_PERIOD_MS = 10;

    /**
     * A daemon thread, so a pending poll never keeps the JVM running.
     */
    private static final ScheduledExecutorService POLLER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("executor-shutdown-poller-%d").setDaemon(true).build());

    private final ExecutorService executor;

    public ExecutorShutdownService(ExecutorService executor) {
        this.executor = executor;
    }

    public void shutdown() {
        executor.shutdown();
    }

    public List<Runnable> shutdownNow() {
        return executor.shutdownNow();
    }

    /**
     * Returns at once a future that becomes true when the executor has terminated, or false once
     * the timeout has passed.
     */
    public ListenableFuture<Boolean> awaitTermination(long timeout, TimeUnit unit) {
        final SettableFuture<Boolean> result = SettableFuture.create();
        // A nanoTime deadline, compared by subtraction below so it stays right across wraparound.
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        final ScheduledFuture<?> poll = POLLER.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // The result may already be done, set by an earlier run or cancelled by the
                // caller, before the poll's cancellation takes effect.
                if (result.isDone()) {
                    return;
                }
                try {
                    // A zero wait makes this a check that never blocks the shared thread.
                    if (executor.awaitTermination(0, MILLISECONDS)) {
                        result.set(true);
                    } else if (System.nanoTime() - deadline >= 0) {
                        result.set(false);
                    }
                } catch (Exception e) {
                    // A failed check, such as an interrupt, fails the future, and that stops the
                    // polling.
                    result.setException(e);
                }
            }
        }, 0, POLL_PERIOD_MS, MILLISECONDS);
        // Stops the periodic task on any completion, cancellation included; without this the poll
        // would keep running forever.
        result.addListener(new Runnable() {
            @Override
            public void run() {
                poll.cancel(false);
            }
        }, MoreExecutors.sameThreadExecutor());
        return result;
    }
}
