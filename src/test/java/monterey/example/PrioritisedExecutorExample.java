/*
 * Runs a demo: one pooled single-threaded executor with default priority 5, a first task that
 * blocks until three more are queued, then an orderly shutdown.
 */
package monterey.example;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import monterey.logging.ConsoleLogger;
import monterey.logging.Logger;
import monterey.util.concurrent.PooledPrioritisedSingleThreadedExecutorFactory;
import monterey.util.concurrent.PrioritisedExecutorService;

/**
 * The README's example: tasks queued behind a busy one run one at a time, lowest priority value
 * first.
 */
public class PrioritisedExecutorExample {
    private static final Logger LOG = new ConsoleLogger();

    public static void main(String[] args) throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool();
        PooledPrioritisedSingleThreadedExecutorFactory<Integer> factory =
                new PooledPrioritisedSingleThreadedExecutorFactory<Integer>(pool, 5);
        PrioritisedExecutorService<Integer> executor = factory.newExecutor("example");

        final CountDownLatch queued = new CountDownLatch(1);
        // Nothing is running yet, so this task goes straight to the pool and the next three wait
        // in the queue.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                LOG.info("first task runs while the others queue");
                Uninterruptibles.awaitUninterruptibly(queued);
            }
        });
        executor.submit(task("priority 9"), 9);
        executor.submit(task("default priority 5"));
        // Queued as 9, 5, 1, they print in the order 1, 5, 9.
        executor.submit(task("priority 1"), 1);
        queued.countDown();

        // Queued tasks still run; the wait lets them finish before the pool, which the factory
        // does not own, is shut down.
        factory.shutdownAll();
        factory.awaitTermination(10, TimeUnit.SECONDS);
        pool.shutdown();
    }

    private static Runnable task(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                // ConsoleLogger fills {0} with the name and prints the line to standard error.
                LOG.info("task with {0} runs", name);
            }
        };
    }
}
