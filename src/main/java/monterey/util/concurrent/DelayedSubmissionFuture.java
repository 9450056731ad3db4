package monterey.util.concurrent;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * A future handed out before the task it stands for has a future of its own; once
 * {@link #setDelegate} gives it that future, it completes as the delegate does.
 */
public class DelayedSubmissionFuture<T> extends AbstractFuture<T> {

    public void setDelegate(final ListenableFuture<T> delegate) {
        Futures.addCallback(delegate, new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                set(result);
            }

            @Override
            public void onFailure(Throwable t) {
                if (delegate.isCancelled()) {
                    cancel(false);
                } else {
                    setException(t);
                }
            }
        });
    }
}
