/*
 * Wraps a delegate future so that one optional callback, set after construction, sees each outcome
 * before this future exposes it. A cancelled delegate shows up here as a cancellation, and any
 * other failure as the same exception.
 */
package monterey.util.concurrent;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

/**
 * Completes as its delegate does, but only after the pre-complete callback has run on the thread
 * that completed the delegate: neither get() nor this future's listeners see the outcome before.
 * A callback that throws is logged and changes nothing.
 */
public class FastCallbackFuture<T> extends AbstractFuture<T> {
    private static final Logger LOG = new LoggerFactory().getLogger(FastCallbackFuture.class);

    /**
     * Volatile, so a callback set on another thread is seen by the completing thread; one set
     * after completion never runs.
     */
    private volatile FutureCallback<? super T> preCompleteCallback;

    public FastCallbackFuture(final ListenableFuture<T> delegate) {
        // Callbacks added this way run on the thread that completes the delegate, or at once in
        // this constructor if the delegate is already done.
        Futures.addCallback(delegate, new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                // Read once, so the null check, the call and the log all use the same callback.
                FutureCallback<? super T> callback = preCompleteCallback;
                if (callback != null) {
                    try {
                        callback.onSuccess(result);
                    } catch (RuntimeException e) {
                        LOG.error("Pre-complete callback {0} failed on success: {1}", callback, e);
                    }
                }
                set(result);
            }

            @Override
            public void onFailure(Throwable t) {
                FutureCallback<? super T> callback = preCompleteCallback;
                if (callback != null) {
                    try {
                        callback.onFailure(t);
                    } catch (RuntimeException e) {
                        LOG.error("Pre-complete callback {0} failed on failure: {1}", callback, e);
                    }
                }
                // Keeps a cancelled delegate reported as cancelled here rather than as a failure.
                if (delegate.isCancelled()) {
                    cancel(false);
                } else {
                    setException(t);
                }
            }
        });
    }

    public void setPreCompleteCallback(FutureCallback<? super T> preCompleteCallback) {
        this.preCompleteCallback = preCompleteCallback;
    }
}
