package monterey.util.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

/**
 * An executor whose tasks run lowest priority value first; tasks submitted without a priority
 * take the executor's default.
 */
public interface PrioritisedExecutorService<P extends Comparable<? super P>> extends ListeningExecutorService {

    ListenableFuture<?> submit(Runnable task, P priority);
}
