package monterey.util.concurrent;

import java.util.concurrent.TimeUnit;

public interface PrioritisedExecutorFactory<P extends Comparable<? super P>> {

    PrioritisedExecutorService<P> newExecutor(String category);

    void shutdownAll();

    void shutdownAllNow();

    /**
     * Waits, within one timeout overall, until every executor this factory made has terminated.
     */
    boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;
}
