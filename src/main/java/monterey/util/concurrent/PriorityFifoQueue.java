package monterey.util.concurrent;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.TreeMap;

/**
 * A queue in which a lower priority value leaves first, and equal values leave in the order they
 * were added. Not thread-safe: its callers guard it.
 */
public class PriorityFifoQueue<T, P extends Comparable<? super P>> {
    private final NavigableMap<P, Queue<T>> queues = new TreeMap<P, Queue<T>>();
    private int size;

    public void add(T item, P priority) {
        Queue<T> queue = queues.get(priority);
        if (queue == null) {
            queue = new ArrayDeque<T>();
            queues.put(priority, queue);
        }
        queue.add(item);
        size++;
    }

    public T remove() {
        Map.Entry<P, Queue<T>> first = queues.firstEntry();
        if (first == null) {
            throw new NoSuchElementException();
        }
        T item = first.getValue().remove();
        if (first.getValue().isEmpty()) {
            queues.remove(first.getKey());
        }
        size--;
        return item;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    public void clear() {
        queues.clear();
        size = 0;
    }
}
