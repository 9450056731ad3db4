/*
 * Tests for AbortableReentrantLock, each with a fresh lock and cached thread pool from setUp. Most
 * tests take the lock on the main thread, submit a worker that contends for it, and sleep briefly
 * to check the worker is still blocked. They then release, abort or interrupt that worker and wait
 * a bounded time for its outcome. tearDown shuts the pool down so leftover workers do not outlive
 * the test.
 */
package monterey.util.concurrent;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import monterey.util.Throwables2;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class AbortableReentrantLockTest {
    /**
     * Milliseconds to wait on a worker's future; a worker that never finishes fails with a
     * TimeoutException rather than hanging the run.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Milliseconds the main thread sleeps before asserting a worker has not finished; this catches
     * a worker that returns too early but cannot prove it would block forever.
     */
    private static final int SHORT_WAIT = 50;

    private AbortableReentrantLock lock;

    private ExecutorService executor;

    /**
     * alwaysRun makes TestNG run this setup whatever groups are selected, so every test sees a new
     * lock and pool.
     */
    @BeforeMethod(alwaysRun = true)
    public void setUp() throws Exception {
        lock = new AbortableReentrantLock();
        executor = Executors.newCachedThreadPool();
    }

    @AfterMethod
    public void tearDown() throws Exception {
        if (executor != null) {
            // Interrupts workers still blocked, since the first test never unlocks.
            executor.shutdownNow();
        }
    }

    @Test
    public void testLockAbortsWaitingWhenConditionMet() throws Exception {
        final AtomicBoolean terminated = new AtomicBoolean(false);

        // The lock is held here so the worker in another thread must wait.
        lock.lockInterruptibly();
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    lock.lockUnless(new Supplier<Boolean>() {
                        @Override
                        public Boolean get() {
                            return terminated.get();
                        }
                    });
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                }
            }
        });
        // The sleep gives the worker time to block before asserting it has not finished.
        Thread.sleep(SHORT_WAIT);
        Assert.assertFalse(future.isDone());

        terminated.set(true);
        // Flipping the flag alone is not relied on; reevaluateConditions prompts the waiting
        // thread to check its supplier again.
        lock.reevaluateConditions();

        // Passes if the task returns normally or fails with LockAbortedException anywhere in its
        // cause chain; a timeout or any other failure is rethrown.
        try {
            future.get(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            if (Throwables2.getFirstThrowableOfType(e, LockAbortedException.class) == null) {
                throw e;
            }
        }
    }

    @Test
    public void testLockPreventsOtherFromLocking() throws Exception {
        lock.lockInterruptibly();
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // This call sits in a Runnable with no try block, so it declares no checked
                // exception; the last test shows it reports interruption as an unchecked
                // exception.
                lock.lockInterruptibly();
            }
        });
        Thread.sleep(SHORT_WAIT);
        Assert.assertFalse(future.isDone());

        lock.unlock();
        // The worker can only acquire after this unlock; if it does not finish within TIMEOUT, get
        // throws and the test fails.
        future.get(TIMEOUT, TimeUnit.MILLISECONDS);
    }

    @Test
    public void testLockUnlessTakesLockWhenHolderUnlocks() throws Exception {
        lock.lockInterruptibly();
        Future<Boolean> future = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A supplier that always yields false never aborts, so this returns only once the
                // main thread unlocks, and the returned flag confirms the worker then owns the
                // lock.
                lock.lockUnless(Suppliers.ofInstance(false));
                return lock.isHeldByCurrentThread();
            }
        });
        Thread.sleep(SHORT_WAIT);
        Assert.assertFalse(future.isDone());

        lock.unlock();
        Assert.assertTrue(future.get(TIMEOUT, TimeUnit.MILLISECONDS));
    }

    @Test
    public void testLockUnlessAbortsAtOnceWhenConditionHolds() throws Exception {
        try {
            // The condition already holds while the lock is free, so the call must throw
            // LockAbortedException, and isLocked confirms no hold was left behind.
            lock.lockUnless(Suppliers.ofInstance(true));
            Assert.fail();
        } catch (LockAbortedException e) {
            Assert.assertFalse(lock.isLocked());
        }
    }

    @Test
    public void testInterruptedLockInterruptiblyThrowsUncheckedAndKeepsInterrupt() throws Exception {
        lock.lockInterruptibly();
        Future<Boolean> future = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    lock.lockInterruptibly();
                    return false;
                } catch (RuntimeException e) {
                    // True only when the unchecked exception wraps an InterruptedException and the
                    // thread's interrupt flag is still set afterwards.
                    return e.getCause() instanceof InterruptedException && Thread.currentThread().isInterrupted();
                }
            }
        });
        Thread.sleep(SHORT_WAIT);
        // shutdownNow interrupts the pool's threads, which is what wakes the worker blocked in
        // lockInterruptibly.
        executor.shutdownNow();
        Assert.assertTrue(future.get(TIMEOUT, TimeUnit.MILLISECONDS));
    }
}
