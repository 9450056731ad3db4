/*
 * Checks that a DelayedSubmissionFuture, created empty and given a delegate later through
 * setDelegate, reports the delegate's value or exception from get and fires listeners, whatever
 * the order of setting the delegate, completing it and adding listeners. setUp gives every test a
 * fresh SettableFuture delegate, wrapper and RecordingRunnable. Concurrent tests start a thread
 * that sleeps SHORT_WAIT_MS before acting, so get is most likely already waiting, and tearDown
 * interrupts that thread.
 */
package monterey.util.concurrent;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.fail;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import monterey.util.concurrent.RunnablesUtil.RecordingRunnable;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class DelayedSubmissionFutureTest {

    private static final long TIMEOUT_MS = 10*1000;
    private static final long SHORT_WAIT_MS = 10;
    
    private SettableFuture<String> delegate;
    private DelayedSubmissionFuture<String> future;
    
    private String val = "a";
    private Exception exception = new Exception("for testing");
    /**
     * Listeners run on whichever thread triggers them, so a listener fires inside addListener,
     * setDelegate or set, depending on which call finishes the future.
     */
    private Executor sameThreadExecutor = MoreExecutors.sameThreadExecutor();
    private RecordingRunnable recordingListener;
    private Thread thread;
    
    @BeforeMethod
    public void setUp() throws Exception {
        delegate = SettableFuture.<String>create();
        future = new DelayedSubmissionFuture<String>();
        recordingListener = new RecordingRunnable();
    }
    
    @AfterMethod(alwaysRun=true)
    public void tearDown() throws Exception {
        if (thread != null) thread.interrupt();
    }

    @Test
    public void testSetFailedDelegateWillCallGet() throws Exception {
        delegate.setException(exception);
        future.setDelegate(delegate);
        try {
            future.get();
            fail();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // The cause must be the very exception set on the delegate, not a wrapper around it.
            assertSame(cause, exception);
        }
    }

    @Test
    public void testSetCompletedDelegateWillCallGet() throws Exception {
        delegate.set(val);
        future.setDelegate(delegate);
        assertEquals(future.get(), val);
    }

    @Test
    public void testSetDelegateThenCompleteWillCallGet() throws Exception {
        future.setDelegate(delegate);
        delegate.set(val);
        assertEquals(future.get(), val);
    }

    @Test
    public void testCallGetThenSetDelegateThenComplete() throws Exception {
        // get runs on the test thread before any delegate exists, so it must block until
        // setDelegate and set happen 10 ms later, not fail or return early.
        thread = new Thread(new Runnable() { public void run() {
            RunnablesUtil.sleep(SHORT_WAIT_MS);
            future.setDelegate(delegate);
            delegate.set(val);
        }});
        thread.start();
        assertEquals(future.get(), val);
    }

    @Test
    public void testCallGetThenSetCompletedDelegate() throws Exception {
        // In this variant the delegate is already complete when it is handed over, so setDelegate
        // alone must wake the waiting get.
        thread = new Thread(new Runnable() { public void run() {
            RunnablesUtil.sleep(SHORT_WAIT_MS);
            delegate.set(val);           
            future.setDelegate(delegate);
        }});
        thread.start();

        assertEquals(future.get(), val);
    }

    @Test
    public void testSetDelegateThenCompleteThenAddListenerWillCallListener() throws Exception {
        future.setDelegate(delegate);
        delegate.set(val);
        future.addListener(recordingListener, sameThreadExecutor);
        // assertCalledEventually waits up to TIMEOUT_MS for the listener to run.
        recordingListener.assertCalledEventually(TIMEOUT_MS);
    }

    @Test
    public void testSetDelegateThenAddListenerThenCompleteWillCallListener() throws Exception {
        future.setDelegate(delegate);
        future.addListener(recordingListener, sameThreadExecutor);
        delegate.set(val);
        recordingListener.assertCalledEventually(TIMEOUT_MS);
    }

    @Test
    public void testSetCompletedDelegateThenAddListenerWillCallListener() throws Exception {
        delegate.set(val);
        future.setDelegate(delegate);
        future.addListener(recordingListener, sameThreadExecutor);
        recordingListener.assertCalledEventually(TIMEOUT_MS);
    }

    @Test
    public void testAddListenerThenSetCompletedDelegateWillCallListener() throws Exception {
        // A listener added before any delegate exists must be held and fired once the delegate
        // arrives already complete.
        future.addListener(recordingListener, sameThreadExecutor);
        delegate.set(val);
        future.setDelegate(delegate);
        recordingListener.assertCalledEventually(TIMEOUT_MS);
    }

    @Test
    public void testAddListenerThenSetDelegateThenCompleteWillCallListener() throws Exception {
        future.addListener(recordingListener, sameThreadExecutor);
        future.setDelegate(delegate);
        delegate.set(val);
        recordingListener.assertCalledEventually(TIMEOUT_MS);
    }

}
