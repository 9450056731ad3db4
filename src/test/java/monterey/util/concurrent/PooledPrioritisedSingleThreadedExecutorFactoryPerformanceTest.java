/*
 * Acceptance throughput test for PooledPrioritisedSingleThreadedExecutorFactory over a cached
 * thread pool with default priority 10. It creates ten category executors, warms up by submitting
 * no-op tasks at every priority and waiting for all of them, then submits one million counting
 * tasks to random categories and priorities. It then shuts all the executors down and waits, and
 * requires every task to have run at a rate of at least 100000 per second. tearDown stops the
 * factory's executors first and then the raw pool.
 */
package monterey.util.concurrent;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import monterey.util.concurrent.RunnablesUtil.IncrementingRunnable;
import monterey.util.concurrent.RunnablesUtil.NoopRunnable;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class PooledPrioritisedSingleThreadedExecutorFactoryPerformanceTest {

    private static final long TIMEOUT_MS = 10 * 1000;

    private ExecutorService rawExecutor;
    private PrioritisedExecutorFactory<Integer> executorFactory;

    @BeforeMethod(alwaysRun = true)
    public void setUp() throws Exception {
        rawExecutor = Executors.newCachedThreadPool();
        int defaultPriority = 10;
        executorFactory = new PooledPrioritisedSingleThreadedExecutorFactory<Integer>(rawExecutor, defaultPriority);
    }

    @AfterMethod(alwaysRun = true)
    public void tearDown() throws Exception {
        if (executorFactory != null)
            executorFactory.shutdownAllNow();
        if (rawExecutor != null)
            rawExecutor.shutdownNow();
    }

    @Test(groups = "Acceptance")
    public void testManyExecutionsWithManyCategoriesAndPriorities() throws Exception {
        final int NUM_MSGS = 1000000;
        final int NUM_WARMUP_MSGS = 1000;
        final int MAX_NUM_CATEGORIES = 10;
        final int MAX_NUM_PRIORITIES = 10;
        final int MIN_ACCEPTABLE_MSGS_PER_SEC = 100000;
        Random random = new Random();
        Map<String, PrioritisedExecutorService<Integer>> executors = new LinkedHashMap<String, PrioritisedExecutorService<Integer>>();
        AtomicInteger count = new AtomicInteger();
        Stopwatch stopwatch = new Stopwatch();

        // Warm up JIT etc
        Collection<ListenableFuture<?>> futures = new ArrayList<ListenableFuture<?>>();
        for (int c = 0; c < MAX_NUM_CATEGORIES; c++) {
            String category = "cat" + c;
            PrioritisedExecutorService<Integer> executor = executorFactory.newExecutor(category);
            executors.put(category, executor);
            // 1000 / 10 = 100 rounds per category, each submitting at 10 priorities, gives 1000
            // warm-up tasks per category and 10000 in all.
            for (int i = 0; i < (NUM_WARMUP_MSGS / MAX_NUM_CATEGORIES); i++) {
                for (int p = 0; p < MAX_NUM_PRIORITIES; p++) {
                    Future<?> future = executor.submit(new NoopRunnable(), p);
                    // submit returns a plain Future. listenInPoolThread adapts it into a
                    // ListenableFuture so that allAsList can wait on the whole batch.
                    futures.add(JdkFutureAdapters.listenInPoolThread(future));
                }
            }
        }
        Futures.allAsList(futures).get();
        futures.clear();

        // Only requests collection, to lower the chance of a pause inside the timed section.
        for (int i = 0; i < 10; i++) {
            System.gc();
        }
        // The timed span covers both submitting and draining, since it stops only after
        // awaitTermination.
        stopwatch.start();
        for (int i = 0; i < NUM_MSGS; i++) {
            String category = "cat" + random.nextInt(MAX_NUM_CATEGORIES);
            int priority = random.nextInt(MAX_NUM_PRIORITIES);
            executors.get(category).submit(new IncrementingRunnable(count), priority);
        }
        executorFactory.shutdownAll();
        executorFactory.awaitTermination(TIMEOUT_MS, MILLISECONDS);
        stopwatch.stop();

        // NUM_MSGS / elapsedMillis is long division done before the ×1000, so the fraction is
        // lost: 1000000 over 3000 ms gives 333 × 1000 = 333000.
        double msgsPerSec = NUM_MSGS / stopwatch.elapsedMillis() * 1000;
        // The return value of awaitTermination is not checked, so this count is what proves every
        // submitted task ran.
        assertEquals(count.get(), NUM_MSGS);
        assertTrue(msgsPerSec >= MIN_ACCEPTABLE_MSGS_PER_SEC, "msgsPerSec=" + msgsPerSec + "; time=" + stopwatch.elapsedMillis() + "; msgs=" + NUM_MSGS);
        System.out.println("executors msgsPerSec=" + msgsPerSec);
    }

}
