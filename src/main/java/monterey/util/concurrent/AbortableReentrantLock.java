package monterey.util.concurrent;

import com.google.common.base.Supplier;
import com.google.common.base.Throwables;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A reentrant lock whose waiters in {@link #lockUnless} give up once their abort condition holds.
 * The condition is checked when the call starts and each time the waiter is woken, by
 * {@link #unlock()} or {@link #reevaluateConditions()}.
 */
public class AbortableReentrantLock extends ReentrantLock {
    private static final long serialVersionUID = 1L;

    private final Object waiters = new Object();

    /**
     * Declares no checked exception: an interrupt while waiting restores the interrupt flag and is
     * rethrown unchecked.
     */
    @Override
    public void lockInterruptibly() {
        try {
            super.lockInterruptibly();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw Throwables.propagate(e);
        }
    }

    public void lockUnless(Supplier<Boolean> abortCondition) throws InterruptedException, LockAbortedException {
        synchronized (waiters) {
            while (true) {
                if (abortCondition.get()) {
                    throw new LockAbortedException("Abort condition met while waiting for lock");
                }
                if (tryLock()) {
                    return;
                }
                waiters.wait();
            }
        }
    }

    @Override
    public void unlock() {
        super.unlock();
        reevaluateConditions();
    }

    public void reevaluateConditions() {
        synchronized (waiters) {
            waiters.notifyAll();
        }
    }
}
