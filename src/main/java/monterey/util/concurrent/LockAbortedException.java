package monterey.util.concurrent;

/**
 * Thrown by {@link AbortableReentrantLock#lockUnless} when its abort condition holds.
 */
public class LockAbortedException extends Exception {
    private static final long serialVersionUID = 1L;

    public LockAbortedException(String message) {
        super(message);
    }
}
