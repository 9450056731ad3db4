/*
 * Soak-tests executors from a PooledPrioritisedSingleThreadedExecutorFactory. Each test gets
 * executors per category from a factory that setUp builds over a cached thread pool. It submits
 * runnables that append values to synchronized per-category lists, wrapping each one with that
 * category's shared AtomicInteger. It then calls shutdownAll and awaitTermination and compares the
 * recorded lists with the expected order: lower priority numbers first, and submission order
 * within a priority. tearDown forcibly stops the factory and then the raw pool after every test.
 */
package monterey.util.concurrent;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.testng.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import monterey.util.concurrent.RunnablesUtil.AddingRunnable;
import monterey.util.concurrent.RunnablesUtil.BlockingRunnable;
import monterey.util.concurrent.RunnablesUtil.CompoundRunnable;
import monterey.util.concurrent.RunnablesUtil.SingleEntryRunnable;
import monterey.util.concurrent.RunnablesUtil.SleepyRunnable;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class PooledPrioritisedSingleThreadedExecutorFactorySoakTest {

    /**
     * Bound for awaitTermination, whose result is ignored, so on timeout the assertions compare
     * whatever has been recorded by then.
     */
    private static final long TIMEOUT_MS = 10000;

    private ExecutorService rawExecutor;
    private PrioritisedExecutorFactory<Integer> executorFactory;

    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        rawExecutor = Executors.newCachedThreadPool();
        int defaultPriority = 10;
        // Every category executor created by the tests comes from this factory and runs its tasks
        // on rawExecutor's threads.
        executorFactory = new PooledPrioritisedSingleThreadedExecutorFactory<Integer>(rawExecutor, defaultPriority);
    }

    @AfterMethod(alwaysRun = true)
    public void tearDown() throws Exception {
        // Null checks cover a setUp that failed before assigning these fields.
        if (executorFactory != null) {
            // The factory's executors are stopped before the pool whose threads they run on.
            executorFactory.shutdownAllNow();
        }
        if (rawExecutor != null) {
            rawExecutor.shutdownNow();
        }
    }

    /**
     * Disabled; with MAX_NUM_PRIORITIES = 1, nextInt(1) is always 0, so every task has priority 0
     * and the expected order per category is plain submission order.
     */
    @Test(enabled=false, groups="Acceptance")
    public void testRandomExecutionsAndDelaysWithManyCategoriesAndPriorities() throws Exception {
        int NUM_MSGS = 1000;
        int MAX_TASK_SLEEP = 5;
        int MAX_SLEEP_BETWEEN_SUBMISSIONS = 3;
        int MAX_NUM_CATEGORIES = 10;
        int MAX_NUM_PRIORITIES = 1;
        
        Random random = new Random();
        Map<String, List<Object>> results = new LinkedHashMap<String, List<Object>>();
        Map<String, PriorityOrderedList<Object, Integer>> expecteds = new LinkedHashMap<String, PriorityOrderedList<Object, Integer>>();
        Map<String, PrioritisedExecutorService<Integer>> executors = new LinkedHashMap<String, PrioritisedExecutorService<Integer>>();
        Map<String, AtomicInteger> categoryActiveInvocationCounts = new LinkedHashMap<String, AtomicInteger>();

        // Categories and executors are created lazily, the first time a random category is drawn.
        for (int i = 0; i < NUM_MSGS; i++) {
            String category = "cat"+random.nextInt(MAX_NUM_CATEGORIES);
            int priority = random.nextInt(MAX_NUM_PRIORITIES);
            int taskSleepTime = random.nextInt(MAX_TASK_SLEEP);
            int betweenSubmissionsSleepTime = random.nextInt(MAX_SLEEP_BETWEEN_SUBMISSIONS);
            int msg = i;
            
            PrioritisedExecutorService<Integer> executor = executors.get(category);
            AtomicInteger activeInvocationCount =  categoryActiveInvocationCounts.get(category);
            if (executor == null) {
                executor = executorFactory.newExecutor(category);
                activeInvocationCount = new AtomicInteger(0);
                executors.put(category, executor);
                categoryActiveInvocationCounts.put(category, activeInvocationCount);
                // Synchronized because tasks append from pool threads while the test thread may
                // read.
                results.put(category, Collections.<Object>synchronizedList(new ArrayList<Object>()));
                expecteds.put(category, new PriorityOrderedList<Object, Integer>());
            }
            // Each task sleeps 0 to 4 ms before appending msg, so a task can still be running when
            // later ones for the same category arrive.
            executor.submit(new SingleEntryRunnable(activeInvocationCount, new CompoundRunnable(new SleepyRunnable(taskSleepTime), new AddingRunnable<Object>(results.get(category), msg))), priority);
            // Expected order is recorded per priority as submitted, matching the stable ordering
            // the executor is expected to keep.
            expecteds.get(category).add(msg, priority);
            
            // A 0 to 2 ms gap between submissions means some tasks queue behind running ones while
            // others find their executor idle.
            if (betweenSubmissionsSleepTime > 0) Thread.sleep(betweenSubmissionsSleepTime);
        }
        executorFactory.shutdownAll();
        executorFactory.awaitTermination(TIMEOUT_MS, MILLISECONDS);

        // The expected side is flattened into a HashMap; Map.equals compares entries only, so it
        // can equal the LinkedHashMap of results.
        assertEquals(results, mapOfOrderedListsToMapOfLists(expecteds));
    }

    @Test
    public void testWithInterleavedCategoriesAndPrioritiesSmall() throws Exception {
        runWithInterleavedCategoriesAndPriorities(2, 2, 2);
    }

    @Test(groups="Acceptance")
    public void testWithInterleavedCategoriesAndPrioritiesLarge() throws Exception {
        runWithInterleavedCategoriesAndPriorities(100, 10, 100);
    }

    private void runWithInterleavedCategoriesAndPriorities(int numCategories, int numPriorites, int numTasks) throws Exception {
        // One latch shared by all categories holds every executor's first task until countDown.
        CountDownLatch latch = new CountDownLatch(1);
        Map<String, List<String>> results = new LinkedHashMap<String, List<String>>();
        Map<String, List<String>> expecteds = new LinkedHashMap<String, List<String>>();
        // Maps each category to an empty list so the check before release proves no queued task
        // has run yet.
        Map<String, List<String>> emptyExpecteds = new LinkedHashMap<String, List<String>>();
        Map<String, PrioritisedExecutorService<Integer>> executors = new LinkedHashMap<String, PrioritisedExecutorService<Integer>>();
        Map<String, AtomicInteger> categoryActiveInvocationCounts = new LinkedHashMap<String, AtomicInteger>();

        // Create executor per category, and a blocking runnable that prevents the tasks from executing till allow by the latch.
        for (int i = 0; i < numCategories; i++) {
            String category = "cat-" + i;
            PrioritisedExecutorService<Integer> categoryExecutor = executorFactory.newExecutor(category);
            executors.put(category, categoryExecutor);
            categoryActiveInvocationCounts.put(category, new AtomicInteger(0));
            results.put(category, Collections.<String>synchronizedList(new ArrayList<String>()));
            expecteds.put(category, Collections.<String>synchronizedList(new ArrayList<String>()));
            emptyExpecteds.put(category, new ArrayList<String>(0));
        }
        for (Entry<String, PrioritisedExecutorService<Integer>> entry : executors.entrySet()) {
            String category = entry.getKey();
            PrioritisedExecutorService<Integer> executor = entry.getValue();
            AtomicInteger activeInvocationCount = categoryActiveInvocationCounts.get(category);
            // Submitted first, so every later task for this category queues behind a task blocked
            // on the latch, and ordering is decided only after everything has been queued.
            executor.submit(new SingleEntryRunnable(activeInvocationCount, new BlockingRunnable(latch)));
        }

        // Queue up tasks to execute, ordered by priority.
        // Expect that the tasks for each category will be in priority order, with a stable sort based on insertion order within priority.
        for(int t = 0; t < numTasks; t++) {
            for(int p = 0; p < numPriorites; p++) {
                for (Entry<String, PrioritisedExecutorService<Integer>> entry : executors.entrySet()) {
                    String category = entry.getKey();
                    PrioritisedExecutorService<Integer> categoryExecutor = entry.getValue();
                    AtomicInteger activeInvocationCount = categoryActiveInvocationCounts.get(category);
                    List<String> result = results.get(category);
                    // The value encodes category, priority and task index, e.g.
                    // "cat-0-priority-1-0".
                    String val = category+"-"+"priority-"+p+"-"+t;
                    // Submission interleaves priorities: for 2 categories, 2 priorities and 2
                    // tasks, cat-0 receives p0-t0, p1-t0, p0-t1, p1-t1.
                    categoryExecutor.submit(new SingleEntryRunnable(activeInvocationCount, new AddingRunnable<String>(result, val)), p);
                }
            }
        }
        // Priority is the outer loop here, so cat-0 expects p0-t0, p0-t1, p1-t0, p1-t1:
        // numerically lower priorities run first, in insertion order within each priority.
        for(int p = 0; p < numPriorites; p++) {
            for(int t = 0; t < numTasks; t++) {
                for (Entry<String, PrioritisedExecutorService<Integer>> entry : executors.entrySet()) {
                    String category = entry.getKey();
                    String val = category+"-"+"priority-"+p+"-"+t;
                    expecteds.get(category).add(val);
                }
            }
        }

        // Verify that the tasks are queued up but have not started to execute.
        assertEquals(results, emptyExpecteds);

        // Allow tasks to execute, and wait for all to terminate.
        latch.countDown();
        // shutdownAll comes before awaitTermination so the executors terminate once their queues
        // drain rather than waiting out the timeout.
        executorFactory.shutdownAll();
        executorFactory.awaitTermination(TIMEOUT_MS, MILLISECONDS);

        // Verify the order of execution.
        assertEquals(results, expecteds);
    }

    
    /*** Helper methods ***/

    private static class PriorityOrderedList<T, P extends Comparable<? extends P>> {
        /**
         * Items are grouped by priority, and each list keeps its insertion order.
         */
        private final Map<P, List<T>> vals = new HashMap<P,List<T>>();
        
        void add(T item, P priority) {
            List<T> list = vals.get(priority);
            if (list == null) {
                list = new ArrayList<T>();
                vals.put(priority, list);
            }
            list.add(item);
        }
        
        List<T> toList() {
            List<T> result = new ArrayList<T>();
            // The TreeSet sorts priorities in natural ascending order; e.g. keys {3, 0} yield all
            // priority-0 items, then all priority-3 items.
            for (P priority : new TreeSet<P>(vals.keySet())) {
                result.addAll(vals.get(priority));
            }
            return result;
        }
    }

    /**
     * Converts each category's PriorityOrderedList to its flattened list so it can be compared
     * directly with recorded results.
     */
    static <K, T, P extends Comparable<? extends P>> Map<K, List<T>> mapOfOrderedListsToMapOfLists(Map<K, PriorityOrderedList<T, P>> map) {
        Map<K, List<T>> result = new HashMap<K,List<T>>();
        for (Entry<K, PriorityOrderedList<T, P>> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toList());
        }
        return result;
    }
}
