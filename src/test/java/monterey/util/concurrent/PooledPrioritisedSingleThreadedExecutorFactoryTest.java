/*
 * Exercises executors created by a PooledPrioritisedSingleThreadedExecutorFactory whose threads
 * come from a cached thread pool. setUp builds a fresh pool and factory before every test method,
 * and tearDown stops both afterwards, so no test sees another's executors or tasks. The tests
 * check priority ordering, continued execution while busy or after a failing task, futures and
 * their listeners, and the shutdown, shutdownNow and awaitTermination rules for one executor and
 * for the whole factory. The last test races a factory-wide shutdown against per-executor
 * shutdownNow calls to check that neither call hangs.
 */
package monterey.util.concurrent;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static monterey.test.TestUtils.assertEqualsEventually;
import static monterey.test.TestUtils.assertEventually;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import monterey.util.concurrent.RunnablesUtil.AddingRunnable;
import monterey.util.concurrent.RunnablesUtil.BlockingRunnable;
import monterey.util.concurrent.RunnablesUtil.CompoundRunnable;
import monterey.util.concurrent.RunnablesUtil.FailingRunnable;
import monterey.util.concurrent.RunnablesUtil.NoopRunnable;
import monterey.util.concurrent.RunnablesUtil.SignallingRunnable;
import monterey.util.concurrent.RunnablesUtil.SingleEntryRunnable;
import monterey.util.concurrent.RunnablesUtil.SleepyRunnable;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Behavioural tests for executors from one pooled factory. A lower priority value runs first, and
 * tasks that are not given a priority use defaultPriority.
 */
public class PooledPrioritisedSingleThreadedExecutorFactoryTest {

    /**
     * Upper bound for any wait that is expected to succeed; ten seconds is generous so that a slow
     * machine does not cause false failures, while a real hang still ends the test.
     */
    private static final long TIMEOUT_MS = 10000;
    /**
     * Used both to show that something has not finished yet and as a grace period for work on
     * other threads.
     */
    private static final long SHORT_WAIT_MS = 10;

    /**
     * Shared pool that the factory draws threads from; tearDown shuts it down after the factory.
     */
    private ExecutorService rawExecutor;
    /**
     * Recreated for each test, so executors named "cat1" in different tests never share a queue.
     */
    private PrioritisedExecutorFactory<Integer> executorFactory;
    /**
     * Priority given to tasks submitted without one; the ordering test builds its priorities as
     * this value plus or minus one.
     */
    private int defaultPriority;
    
    @BeforeMethod()
    public void setUp() throws Exception {
        rawExecutor = Executors.newCachedThreadPool();
        defaultPriority = 10;
        // Each executor this factory hands out runs one task at a time on threads borrowed from
        // rawExecutor.
        executorFactory = new PooledPrioritisedSingleThreadedExecutorFactory<Integer>(rawExecutor, defaultPriority);
    }

    @AfterMethod(alwaysRun = true)
    public void tearDown() throws Exception {
        // The null checks let tearDown, which runs even after a failure, cope with a setUp that
        // failed before assigning these fields.
        if (executorFactory != null) {
            // The factory is stopped first, so its executors stop handing work to the pool before
            // the pool's threads are interrupted.
            executorFactory.shutdownAllNow();
        }
        if (rawExecutor != null) {
            rawExecutor.shutdownNow();
        }
    }

    @Test
    public void testSubmittedTasksAreExecuted() throws Exception {
        // Tasks append from pool threads while the test thread reads, so a copy-on-write list is
        // used for safe concurrent access.
        List<Integer> results = new CopyOnWriteArrayList<Integer>();
        AtomicInteger activeInvocationCount = new AtomicInteger(0);
        PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
        // Both wrappers share one counter, so the two tasks are counted together.
        executor.submit(new SingleEntryRunnable(activeInvocationCount, new AddingRunnable<Integer>(results, 1)));
        executor.submit(new SingleEntryRunnable(activeInvocationCount, new AddingRunnable<Integer>(results, 2)));
        // Expecting [1, 2] and not [2, 1] checks that two tasks with the same default priority run
        // in submission order.
        assertEqualsEventually(results, ImmutableList.of(1, 2), TIMEOUT_MS);
    }

    @Test
    public void testExecutorServiceAwaitTeminationAfterShutdownWhenTaskBlocking() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // The executor is created through the factory, so the factory-level shutdownAll and
        // awaitTermination cover it.
        PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
        executor.execute(new BlockingRunnable(latch));
        executorFactory.shutdownAll();
        // Must be false because the blocking task still holds its thread, which shows that
        // shutdownAll waits for running tasks.
        assertFalse(executorFactory.awaitTermination(SHORT_WAIT_MS, MILLISECONDS));
        latch.countDown();
        // Once the latch opens the only task finishes, and termination must follow within the
        // timeout.
        assertTrue(executorFactory.awaitTermination(TIMEOUT_MS, MILLISECONDS));
    }

    @Test
    public void testSubmittedTasksUseDefaultPriority() throws Exception {
        List<Integer> results = new CopyOnWriteArrayList<Integer>();
        CountDownLatch latch = new CountDownLatch(1);
        PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
        // The blocking task occupies the category's thread, so the next three tasks queue. They
        // then run as priority 9 (value 1), the default of 10 (value 2) and 11 (value 3), giving
        // 1, 2, 3.
        executor.submit(new BlockingRunnable(latch));
        // No priority is given, so this task takes defaultPriority, which is 10.
        executor.submit(new AddingRunnable<Integer>(results, 2));
        executor.submit(new AddingRunnable<Integer>(results, 1), defaultPriority-1);
        executor.submit(new AddingRunnable<Integer>(results, 3), defaultPriority+1);
        latch.countDown();
        // Each value is added exactly once, so a wrong order or a lost task both fail the
        // equality.
        assertEqualsEventually(results, ImmutableList.of(1, 2, 3), TIMEOUT_MS);
    }

    @Test
    public void testSubmittedTasksAreExecutedWhenBusy() throws Exception {
        CountDownLatch isExecutingLatch = new CountDownLatch(1);
        CountDownLatch completeTaskLatch = new CountDownLatch(1);
        List<Integer> results = new CopyOnWriteArrayList<Integer>();
        AtomicInteger activeInvocationCount = new AtomicInteger(0);
        PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
        // The compound task first opens isExecutingLatch and then holds the thread until
        // completeTaskLatch opens.
        executor.submit(new SingleEntryRunnable(activeInvocationCount, new CompoundRunnable(new SignallingRunnable(isExecutingLatch), new BlockingRunnable(completeTaskLatch))));
        // Waits until the first task is really running, so the next submission arrives while the
        // executor is busy.
        isExecutingLatch.await();
        executor.submit(new SingleEntryRunnable(activeInvocationCount, new AddingRunnable<Integer>(results, 1)));
        completeTaskLatch.countDown();
        // Only the queued task adds to results, so a single 1 shows it ran after the busy task
        // ended.
        assertEqualsEventually(results, ImmutableList.of(1), TIMEOUT_MS);
    }

    @Test
    public void testSubmittedTasksAreExecutedWhenBusyAndCurrentFails() throws Exception {
        CountDownLatch isExecutingLatch = new CountDownLatch(1);
        CountDownLatch completeTaskLatch = new CountDownLatch(1);
        List<Integer> results = new CopyOnWriteArrayList<Integer>();
        AtomicInteger activeInvocationCount = new AtomicInteger(0);
        PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
        // The first task ends through FailingRunnable once the latch opens. The queued task must
        // still run afterwards.
        executor.submit(new SingleEntryRunnable(activeInvocationCount, new CompoundRunnable(new SignallingRunnable(isExecutingLatch), new FailingRunnable(completeTaskLatch))));
        isExecutingLatch.await();
        executor.submit(new SingleEntryRunnable(activeInvocationCount, new AddingRunnable<Integer>(results, 1)));
        completeTaskLatch.countDown();
        // The list holds only the queued task's 1, so this passes only if the earlier failure did
        // not stop the executor.
        assertEqualsEventually(results, ImmutableList.of(1), TIMEOUT_MS);
    }

    @Test
    public void testFailingTaskFailsItsOwnFuture() throws Exception {
        PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
        // The null argument gives the runnable no latch; the test expects it to fail at once.
        Future<?> future = executor.submit(new FailingRunnable(null));
        try {
            future.get(TIMEOUT_MS, MILLISECONDS);
            // Reached only if get returns normally; a TimeoutException is not caught and also
            // fails the test.
            fail();
        } catch (ExecutionException e) {
            // The task's exception comes back as the cause of ExecutionException, and its message
            // identifies the runnable that threw it.
            assertEquals(e.getCause().getMessage(), "Simulating failure in FailingRunnable");
        }
    }

    @Test
    public void testListenToFutureWhileTaskExecuting() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean listenerCalled = new AtomicBoolean();
        PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
        ListenableFuture<?> future = executor.submit(new BlockingRunnable(latch));
        // The listener is added while the task is still blocked, so it must be called on
        // completion rather than at registration.
        future.addListener(new Runnable() {
            public void run() {
                listenerCalled.set(true);
            }
        }, MoreExecutors.sameThreadExecutor());
        latch.countDown();
        Thread.sleep(SHORT_WAIT_MS); //allow listener to be notified in separate thread
        assertTrue(listenerCalled.get());
    }

    @Test
    public void testListenToCompletedTaskFuture() throws Exception {
        final AtomicBoolean listenerCalled = new AtomicBoolean();
        PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
        ListenableFuture<?> future = executor.submit(new NoopRunnable());
        // The future is complete before the listener is added, and the listener must still be
        // called.
        future.get(TIMEOUT_MS, MILLISECONDS);
        future.addListener(new Runnable() {
            public void run() {
                listenerCalled.set(true);
            }
        }, MoreExecutors.sameThreadExecutor());
        // Polls until the flag is set, so a listener that runs a little later on another thread
        // still passes.
        assertEventually(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return listenerCalled.get();
            }
        }, TIMEOUT_MS);
    }

    /**
     * The test passes only if the submit below throws RejectedExecutionException.
     */
    @Test(expectedExceptions={RejectedExecutionException.class})
    public void testShutdownExecutorPreventsMoreSubmissions() throws Exception {
        PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
        executor.shutdown();
        // Submitting to an executor that is already shut down must be rejected rather than
        // silently dropped.
        executor.submit(new NoopRunnable());
    }

    @Test
    public void testShutdownNowInterruptsTasks() throws Exception {
        PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
        CountDownLatch latch = new CountDownLatch(1);
        Future<?> future = executor.submit(new BlockingRunnable(latch));
        // Gives the blocking task time to start, so shutdownNow hits a running task and not just a
        // queued one.
        Thread.sleep(SHORT_WAIT_MS);
        executor.shutdownNow();
        try {
            // The running task's future must end cancelled; a normal result reaches fail(), and a
            // timeout propagates out of the test.
            future.get(TIMEOUT_MS, MILLISECONDS);
            fail();
        } catch (CancellationException e) {
            //success
        }
        // A zero wait means termination must already hold once the cancelled future has been
        // observed.
        assertTrue(executor.awaitTermination(0, MILLISECONDS));
    }

    @Test
    public void testShutdownNowDiscardsQueuedTasks() throws Exception {
        PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
        CountDownLatch latch = new CountDownLatch(1);
        List<Integer> results = new CopyOnWriteArrayList<Integer>();
        // The blocking task holds the thread, so the AddingRunnable below stays queued.
        executor.submit(new BlockingRunnable(latch));
        executor.submit(new AddingRunnable<Integer>(results, 1));
        // The latch is never opened, so shutdownNow has to end the blocking task for termination
        // to happen.
        Thread.sleep(SHORT_WAIT_MS);
        executor.shutdownNow();
        // Termination proves the running task was ended and the queue emptied.
        assertTrue(executor.awaitTermination(TIMEOUT_MS, MILLISECONDS));
        // The queued AddingRunnable never ran, because shutdownNow dropped it.
        assertEquals(results, Collections.emptyList());
    }

    @Test
    public void testShutdownNowReturnsQueuedTasks() throws Exception {
        PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
        Runnable queued = new NoopRunnable();
        // Its latch is never counted down, so this task is still running when shutdownNow is
        // called and is not part of the returned list.
        executor.submit(new BlockingRunnable(new CountDownLatch(1)));
        executor.submit(queued);
        // The returned list is compared with equals against the very instance submitted, so the
        // executor must hand back the caller's Runnable and not a wrapper.
        assertEquals(executor.shutdownNow(), ImmutableList.of(queued));
    }

    @Test
    public void testWaitForTerminationWaitsForCurrentTask() throws Exception {
        PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
        CountDownLatch latch = new CountDownLatch(1);
        executor.submit(new BlockingRunnable(latch));
        executor.shutdown();
        // False because the running task still holds the thread after shutdown.
        assertFalse(executor.awaitTermination(SHORT_WAIT_MS, MILLISECONDS));
        latch.countDown();
        // The latch opens, the only task finishes, and termination must follow.
        assertTrue(executor.awaitTermination(TIMEOUT_MS, MILLISECONDS));
    }

    @Test
    public void testWaitForTerminationWaitsForQueuedTasks() throws Exception {
        PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
        CountDownLatch latch = new CountDownLatch(1);
        List<Integer> results = new CopyOnWriteArrayList<Integer>();
        executor.submit(new BlockingRunnable(latch));
        executor.submit(new AddingRunnable<Integer>(results, 1));
        // Shutdown comes before the latch opens, and the queued task must still run afterwards.
        executor.shutdown();
        latch.countDown();
        assertTrue(executor.awaitTermination(TIMEOUT_MS, MILLISECONDS));
        // Exactly one 1 shows the queued task ran once after shutdown.
        assertEquals(results, ImmutableList.of(1));
    }
    
    @Test
    public void testShutdownNowToReproduceDeadlock() throws Exception {
        // 1000 executors in the same category, each busy for 0 to 29 ms. shutdownAll and the
        // per-executor shutdownNow calls are released together from two threads to race.
        Random random = new Random();
        final List<PrioritisedExecutorService<Integer>> executors = new ArrayList<PrioritisedExecutorService<Integer>>();
        final CountDownLatch latch = new CountDownLatch(1);
        
        // All 1000 executors share the category "cat1" and the same underlying pool.
        for (int i = 0; i < 1000; i++) {
            PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor("cat1");
            executors.add(executor);
            // nextInt(30) gives a sleep of 0 to 29 ms, so some tasks have finished and others are
            // still running when the shutdowns start.
            executor.submit(new SleepyRunnable(random.nextInt(30)));
        }

        // t1 shuts down every executor through the factory.
        Thread t1 = new Thread(new Runnable() {
            public void run() {
                try {
                    latch.await();
                    executorFactory.shutdownAll();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the thread still exits promptly.
                    Thread.currentThread().interrupt();
                }
            }});
        // t2 calls shutdownNow on each executor in turn, on the same executors t1 is shutting
        // down.
        Thread t2 = new Thread(new Runnable() {
            public void run() {
                try {
                    latch.await();
                    for (PrioritisedExecutorService<Integer> executor : executors) {
                        executor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }});
        t1.start();
        t2.start();
        // Both threads wait on this one latch, so a single countDown releases them together and
        // maximises their overlap.
        latch.countDown();
        // The joins are bounded, and the isAlive checks turn a hang into a test failure rather
        // than a stuck build.
        t1.join(TIMEOUT_MS);
        t2.join(TIMEOUT_MS);
        // Either thread still alive after its join timeout means the two shutdown paths blocked
        // each other.
        assertFalse(t1.isAlive());
        assertFalse(t2.isAlive());
    }
}
