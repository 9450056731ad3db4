/*
 * Checks FastCallbackFuture, which wraps a delegate future and runs a pre-complete FutureCallback
 * when the delegate finishes. The callback must receive the success value or the failure, must
 * finish before the wrapper's get returns and before the wrapper's listeners run, and any
 * exception it throws must not stop the wrapper completing with the delegate's own outcome. setUp
 * gives each test a fresh SettableFuture and wrapper. RecordingFutureCallback can sleep before
 * recording, which widens the window in which a wrong ordering would show.
 */
package monterey.util.concurrent;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class FastCallbackFutureTest {
    private static final long SHORT_WAIT_MS = 5;
    private static final long TIMEOUT_MS = 2000;

    private SettableFuture<String> delegate;
    private FastCallbackFuture<String> future;
    private Exception exception = new Exception("for testing");

    @BeforeMethod
    public void setUp() throws Exception {
        delegate = SettableFuture.<String>create();
        future = new FastCallbackFuture<String>(delegate);
    }

    @Test
    public void testFutureCompletesIfCallbackThrowsExceptionOnSuccess() throws Exception {
        ThrowingFutureCallback<String> callback = new ThrowingFutureCallback<String>();
        future.setPreCompleteCallback(callback);
        delegate.set("a");

        // A zero timeout makes get throw TimeoutException unless the future is already done, so
        // the wrapper must be complete by the time delegate.set returns, even though the callback
        // threw.
        assertEquals(delegate.get(0, MILLISECONDS), "a");
        assertEquals(future.get(0, MILLISECONDS), "a");
    }

    @Test
    public void testFutureCompletesIfCallbackThrowsExceptionOnFailure() throws Exception {
        ThrowingFutureCallback<String> callback = new ThrowingFutureCallback<String>();
        future.setPreCompleteCallback(callback);
        delegate.setException(new RuntimeException("simulated failure of delegate-task"));

        assertTrue(delegate.isDone());
        assertTrue(future.isDone());
        try {
            delegate.get();
            fail();
        } catch (ExecutionException e) {
            assertEquals(e.getCause().getMessage(), "simulated failure of delegate-task");
        }
        try {
            future.get();
            fail();
        } catch (ExecutionException e) {
            // The cause is the delegate's exception, not the RuntimeException thrown by the
            // callback.
            assertEquals(e.getCause().getMessage(), "simulated failure of delegate-task");
        }
    }

    @Test
    public void testCallbackIsCalledOnSuccess() throws Exception {
        RecordingFutureCallback<String> callback = new RecordingFutureCallback<String>(0);
        future.setPreCompleteCallback(callback);
        delegate.set("a");

        // This is read straight after set with no wait, so onSuccess must have run before set
        // returned.
        assertEquals(callback.result, "a");
        assertNull(callback.throwable);
    }

    @Test
    public void testCallbackIsCalledOnFailure() throws Exception {
        RecordingFutureCallback<String> callback = new RecordingFutureCallback<String>(0);
        future.setPreCompleteCallback(callback);
        delegate.setException(exception);

        assertNull(callback.result);
        assertEquals(callback.throwable, exception);
    }

    @Test
    public void testCallbackIsCalledBeforeGetReturns() throws Exception {
        // The callback sleeps 5 ms before storing the value, so if get returned as soon as the
        // delegate completed, callback.result could still be null at the next check.
        RecordingFutureCallback<String> callback = new RecordingFutureCallback<String>(SHORT_WAIT_MS);
        future.setPreCompleteCallback(callback);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                sleep(SHORT_WAIT_MS);
                delegate.set("a");
            }});
        thread.start();

        try {
            assertEquals(future.get(), "a");
            assertEquals(callback.result, "a");
            
            // join bounds the cleanup wait, and the finally block interrupts the thread in case an
            // assertion failed first.
            thread.join(TIMEOUT_MS);
        } finally {
            thread.interrupt();
        }
    }

    @Test
    public void testCallbackIsCalledBeforeListeners() throws Exception {
        final AtomicReference<String> callbackValueInListener = new AtomicReference<String>();
        final RecordingFutureCallback<String> callback = new RecordingFutureCallback<String>(SHORT_WAIT_MS);
        final CountDownLatch latch = new CountDownLatch(1);
        // The listener is registered before the callback and reads callback.result when it runs,
        // so a null there means it ran before the 5 ms callback finished. A latch timeout also
        // leaves null, and the assertion catches that case too.
        future.addListener(new Runnable() {
            public void run() {
                callbackValueInListener.set(callback.result);
                latch.countDown();
            }}, MoreExecutors.sameThreadExecutor());

        future.setPreCompleteCallback(callback);
        delegate.set("a");

        latch.await(TIMEOUT_MS, MILLISECONDS);
        assertEquals(callbackValueInListener.get(), "a");
    }

    private static class RecordingFutureCallback<T> implements FutureCallback<T> {
        /**
         * volatile, because the completing thread writes these fields and the test thread reads
         * them.
         */
        private volatile T result;
        private volatile Throwable throwable;
        private final long delayMs;

        RecordingFutureCallback(long delayMs) {
            this.delayMs = delayMs;
        }
        public void onSuccess(T result) {
            sleep(delayMs);
            this.result = result;
        }
        public void onFailure(Throwable t) {
            sleep(delayMs);
            this.throwable = t;
        }
    }

    private static class ThrowingFutureCallback<T> implements FutureCallback<T> {
        ThrowingFutureCallback() { }
        public void onSuccess(T result) {
            throw new RuntimeException("simulating failure ThrowingFutureCallback.onSuccess");
        }
        public void onFailure(Throwable t) {
            throw new RuntimeException("simulating failure ThrowingFutureCallback.onFailure");
        }
    }

    /**
     * A delay of zero or less skips sleeping. On interrupt, the thread's interrupt flag is
     * restored and the exception is rethrown wrapped in a RuntimeException, since the callbacks
     * and Runnables calling this cannot throw checked exceptions.
     */
    static private void sleep(long sleepTime) {
        try {
            if (sleepTime > 0) Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw Throwables.propagate(e);
        }
    }
}
