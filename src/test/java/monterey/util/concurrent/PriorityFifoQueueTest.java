/*
 * Exercises a PriorityFifoQueue whose remove returns the element with the smallest priority value
 * first and, among equal priorities, the one added earliest. Size, isEmpty and clear are checked
 * against a sequence of adds and removes, and removing from an empty queue must throw
 * NoSuchElementException.
 */
package monterey.util.concurrent;

import java.util.NoSuchElementException;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class PriorityFifoQueueTest {
    private PriorityFifoQueue<String, Integer> queue;

    @BeforeMethod
    public void setUp() throws Exception {
        // A fresh queue is built before each test, so elements left by one test never reach the
        // next.
        queue = new PriorityFifoQueue<>();
    }

    @Test
    public void testHighPriorityOvertakesLowerPriority() {
        // "b" arrives first with priority 1, yet "a" with priority 0 must leave first, so a
        // smaller number ranks ahead regardless of arrival order.
        queue.add("b", 1);
        queue.add("a", 0);
        Assert.assertEquals(queue.remove(), "a");
        Assert.assertEquals(queue.remove(), "b");
    }

    @Test
    public void testLowPriorityFollowsHighPriority() {
        queue.add("a", 0);
        queue.add("b", 1);
        Assert.assertEquals(queue.remove(), "a");
        Assert.assertEquals(queue.remove(), "b");
    }

    @Test
    public void testSamePriorityFollowsInsertionOrder() {
        // All four share priority 0, so the only ordering left to check is insertion order.
        queue.add("a", 0);
        queue.add("b", 0);
        queue.add("c", 0);
        queue.add("d", 0);

        Assert.assertEquals(queue.remove(), "a");
        Assert.assertEquals(queue.remove(), "b");
        Assert.assertEquals(queue.remove(), "c");
        Assert.assertEquals(queue.remove(), "d");
    }

    @Test
    public void testIsEmpty() {
        Assert.assertTrue(queue.isEmpty());
        queue.add("a", 0);
        Assert.assertFalse(queue.isEmpty());
        queue.remove();
        Assert.assertTrue(queue.isEmpty());
    }

    @Test
    public void testClear() {
        Assert.assertTrue(queue.isEmpty());
        queue.add("a", 0);
        queue.clear();
        Assert.assertTrue(queue.isEmpty());
    }

    @Test
    public void testSize() {
        Assert.assertEquals(queue.size(), 0);
        queue.add("a", 0);
        Assert.assertEquals(queue.size(), 1);
        queue.add("b", 1);
        Assert.assertEquals(queue.size(), 2);
        queue.remove();
        Assert.assertEquals(queue.size(), 1);
        queue.remove();
        Assert.assertEquals(queue.size(), 0);
    }

    @Test(expectedExceptions = NoSuchElementException.class)
    public void testRemoveFromEmpty() {
        queue.remove();
    }
}
