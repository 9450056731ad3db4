/*
 * Measures add-plus-remove throughput of PriorityFifoQueue with Integer items and priorities. It
 * fails if fewer than one million items per second are processed, if the measured adds do not
 * total NUM_ITEMS, or if the queue is not left empty.
 */
package monterey.util.concurrent;

import com.google.common.base.Stopwatch;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class PriorityFifoQueuePerformanceTest {

    private PriorityFifoQueue<Integer, Integer> queue;

    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        queue = new PriorityFifoQueue<Integer, Integer>();
    }

    @Test(groups="Acceptance")
    public void testAddAndRemove() {
        int NUM_ITEMS = 10000000;
        int BATCH_SIZE = 10000;
        int NUM_PRIORITIES = 10;
        int MIN_ACCEPTABLE_PER_SEC = 1000000;
        
        int count = 0;
        Stopwatch stopwatch = new Stopwatch();
        
        // Seed into steady state
        for (int i = 0; i < BATCH_SIZE/NUM_PRIORITIES; i++) {
            for (int p = 0; p < NUM_PRIORITIES; p++) {
                // Warm-up adds 1,000 items at each of 10 priorities, then removes all 10,000, so
                // timing starts from an empty queue that has already been used.
                queue.add(0, p);
            }
        }
        for (int i = 0; i < BATCH_SIZE; i++) {
            queue.remove();
        }

        // Measure steady state
        stopwatch.start();
        // 1,000 batches, each adding 10,000 items spread evenly over 10 priorities and then
        // removing them all.
        for (int i = 0; i < NUM_ITEMS/BATCH_SIZE; i++) {
            for (int j = 0; j < BATCH_SIZE/NUM_PRIORITIES; j++) {
                for (int p = 0; p < NUM_PRIORITIES; p++) {
                    queue.add(count++, p);
                }
            }
            for (int j = 0; j < BATCH_SIZE; j++) {
                queue.remove();
            }
        }
        stopwatch.stop();
        
        // NUM_ITEMS / elapsedMillis is integer division before scaling, e.g. 10,000,000 / 3,000 ms
        // = 3,333, times 1,000 = 3,333,000.
        double perSec = NUM_ITEMS/stopwatch.elapsedMillis()*1000;
        Assert.assertTrue(perSec >= MIN_ACCEPTABLE_PER_SEC, "perSec="+perSec+"; time="+stopwatch.elapsedMillis()+"ms; items="+count);
        // Only the measured adds increment count, so this confirms that all 10,000,000 timed adds
        // ran.
        Assert.assertEquals(count, NUM_ITEMS);
        Assert.assertTrue(queue.isEmpty());
        System.out.println("PriorityOrderedQueue.add+remove per sec="+perSec);
    }
}
