/*
 * Supplies small Runnable building blocks for concurrency tests, each acting on state the caller
 * passes in. Latches let a test hold a worker busy, release it, or learn that a task ran. Counters
 * record how many times tasks ran and whether runs overlapped. Other tasks fail, sleep or add
 * values to a collection. CompoundRunnable chains several of these into one task.
 */
package monterey.util.concurrent;

import com.google.common.base.Throwables;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.testng.Assert;

public class RunnablesUtil {
    public static class BlockingRunnable implements Runnable {
        private final CountDownLatch latch;
        public BlockingRunnable(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            try {
                // Waits until the test counts the latch down, keeping one worker occupied; on
                // interrupt it restores the flag and returns normally.
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static class SignallingRunnable implements Runnable {
        private final CountDownLatch latch;
        public SignallingRunnable(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            latch.countDown();
        }
    }

    public static class FailingRunnable implements Runnable {
        private final CountDownLatch latch;

        public FailingRunnable(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            // With a null latch the task fails at once; otherwise the test decides when the
            // failure happens by counting the latch down.
            if (latch != null) {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // The interrupt flag is restored first, then the exception is rethrown
                    // unchecked because run cannot declare InterruptedException.
                    throw Throwables.propagate(e);
                }
            }
            throw new RuntimeException("Simulating failure in FailingRunnable");
        }
    }

    public static class SingleEntryRunnable implements Runnable {
        private final AtomicInteger activeInvocationCount;
        private final Runnable delegate;

        /**
         * Wrappers whose runs must never overlap have to share one counter; a counter starting
         * above 0 fails the first run.
         */
        public SingleEntryRunnable(AtomicInteger activeInvocationCount, Runnable delegate) {
            this.activeInvocationCount = activeInvocationCount;
            this.delegate = delegate;
        }

        @Override
        public void run() {
            // Fails if another invocation is running concurrently
            Assert.assertEquals(activeInvocationCount.getAndIncrement(), 0);
            try {
                delegate.run();
            } finally {
                // Runs in finally so the counter is restored even when the delegate throws; if
                // another invocation entered meanwhile, this returns 1 and the assertion fails.
                Assert.assertEquals(activeInvocationCount.decrementAndGet(), 0);
            }
        }
    }

    public static class AddingRunnable<T> implements Runnable {
        private final Collection<T> col;
        private final T val;

        public AddingRunnable(Collection<T> col, T val) {
            this.col = col;
            this.val = val;
        }

        @Override
        public void run() {
            // Adds straight to the caller's collection, so when tasks run on several threads that
            // collection must accept concurrent adds.
            col.add(val);
        }
    }

    public static class SleepyRunnable implements Runnable {
        private final int sleepTime;

        public SleepyRunnable(int sleepTime) {
            this.sleepTime = sleepTime;
        }

        @Override
        public void run() {
            try {
                // A zero or negative time skips sleeping entirely.
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw Throwables.propagate(e);
            }
        }
    }

    public static class NoopRunnable implements Runnable {
        @Override
        public void run() {
        }
    }

    public static class IncrementingRunnable implements Runnable {
        private final AtomicInteger count;

        public IncrementingRunnable(AtomicInteger count) {
            this.count = count;
        }

        @Override
        public void run() {
            count.incrementAndGet();
        }
    }

    public static class CompoundRunnable implements Runnable {
        private final Runnable[] tasks;

        public CompoundRunnable(Runnable... tasks) {
            this.tasks = tasks;
        }

        @Override
        public void run() {
            // Tasks run in array order on the calling thread; if one throws, the tasks after it do
            // not run.
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }

    public static class RecordingRunnable implements Runnable {
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * The flag is volatile so the test thread sees the write even when the latch wait times
         * out before countDown.
         */
        volatile boolean run;

        @Override
        public void run() {
            run = true;
            latch.countDown();
        }

        public void assertCalledEventually(long timeoutMs) throws Exception {
            // On timeout await returns false instead of throwing, and that result is ignored, so
            // the assertion on run is what fails a late or missing call.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            Assert.assertTrue(run);
        }
    }

    /**
     * An interrupt ends the sleep early, restores the flag and returns without throwing, unlike
     * SleepyRunnable.
     */
    public static void sleep(long sleepTime) {
        try {
            if (sleepTime > 0) {
                Thread.sleep(sleepTime);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
