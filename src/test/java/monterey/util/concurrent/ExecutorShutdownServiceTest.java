/*
 * Checks ExecutorShutdownService, which wraps an ExecutorService. shutdown and shutdownNow are
 * passed on once each, and awaitTermination returns a ListenableFuture<Boolean> that becomes true
 * when the executor terminates and false if the timeout passes first. setUp builds a Mockito mock
 * executor for the forwarding tests. The blocking tests use a real cached pool, which tearDown
 * stops with shutdownNow so that a held task does not keep a thread alive.
 */
package monterey.util.concurrent;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import monterey.util.concurrent.RunnablesUtil.BlockingRunnable;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ExecutorShutdownServiceTest {

    private static final long SHORT_WAIT_MS = 10;
    private static final long TIMEOUT_MS = 5*1000;
    private ExecutorService executor;
    
    private ExecutorService mockExecutor;
    private ExecutorShutdownService mockExecutorShutdownService;

    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        mockExecutor = mock(ExecutorService.class);
        mockExecutorShutdownService = new ExecutorShutdownService(mockExecutor);
    }
    
    @AfterMethod(alwaysRun=true)
    public void tearDown() throws Exception {
        if (executor != null) executor.shutdownNow();
    }

    @Test
    public void testShutdownWillShutdownUnderlyingExecutor() throws Exception {
        mockExecutorShutdownService.shutdown();
        verify(mockExecutor, times(1)).shutdown();
    }

    @Test
    public void testShutdownNowWillShutdownNowUnderlyingExecutor() throws Exception {
        mockExecutorShutdownService.shutdownNow();
        verify(mockExecutor, times(1)).shutdownNow();
    }
    
    @Test
    public void testAwaitTerminationWillAskUnderlyingExecutor() throws Exception {
        // The stub answers true only for awaitTermination(0, MILLISECONDS), and verify demands
        // exactly one such call. So the service must query the executor with a zero wait, not the
        // caller's timeout, and stop once it sees true.
        when(mockExecutor.awaitTermination(0, MILLISECONDS)).thenReturn(true);
        
        ListenableFuture<Boolean> future = mockExecutorShutdownService.awaitTermination(TIMEOUT_MS, MILLISECONDS);
        assertTrue(future.get(TIMEOUT_MS, MILLISECONDS));
        
        verify(mockExecutor, times(1)).awaitTermination(0, MILLISECONDS);
    }
    
    @Test
    public void testAwaitTerminationIsFalseAfterTimeout() throws Exception {
        // The mock never reports termination.
        ListenableFuture<Boolean> future = mockExecutorShutdownService.awaitTermination(SHORT_WAIT_MS, MILLISECONDS);
        assertFalse(future.get(TIMEOUT_MS, MILLISECONDS));
    }

    @Test
    public void testAwaitShutdownWillAwaitUnderlyingExecutor() throws Exception {
        executor = Executors.newCachedThreadPool();
        ExecutorShutdownService executorShutdownService = new ExecutorShutdownService(executor);
        CountDownLatch latch = new CountDownLatch(1);
        // The submitted task keeps the pool from terminating until the latch is counted down.
        executor.submit(new BlockingRunnable(latch));
        executorShutdownService.shutdown();

        ListenableFuture<Boolean> future = executorShutdownService.awaitTermination(TIMEOUT_MS, MILLISECONDS);
        try {
            // After shutdown, termination still waits for the running task, so the future must be
            // pending after 10 ms, and the TimeoutException is the passing path.
            future.get(SHORT_WAIT_MS, MILLISECONDS);
            fail();
        } catch (TimeoutException e) {
            // expected because of BlockingRunnable
        }
        // Releasing the task lets the pool terminate, and the pending future must then turn true.
        latch.countDown();
        assertTrue(future.get(TIMEOUT_MS, MILLISECONDS));
    }
    
    @Test(groups="Acceptance")
    public void testAwaitShutdownForManyExecutors() throws Exception {
        final int NUM_EXECUTORS = 10000;
        CountDownLatch latch = new CountDownLatch(1);
        executor = Executors.newCachedThreadPool();
        executor.submit(new BlockingRunnable(latch));
        
        List<ExecutorShutdownService> executorShutdownServices = new ArrayList<ExecutorShutdownService>();
        for (int i = 0; i < NUM_EXECUTORS; i++) {
            executorShutdownServices.add(new ExecutorShutdownService(executor));
        }
        
        List<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
        for (ExecutorShutdownService executorShutdownService : executorShutdownServices) {
            executorShutdownService.shutdown();
            futures.add(executorShutdownService.awaitTermination(TIMEOUT_MS, MILLISECONDS));
        }

        latch.countDown();
        for (Future<Boolean> future : futures) {
            assertTrue(future.get(TIMEOUT_MS, MILLISECONDS));
        }
    }
}
