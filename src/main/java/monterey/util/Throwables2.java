package monterey.util;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

public class Throwables2 {

    /**
     * The first of t and its chain of causes that is an instance of type, or null when none is.
     */
    public static <T extends Throwable> T getFirstThrowableOfType(Throwable t, Class<T> type) {
        return Iterables.getFirst(Iterables.filter(Throwables.getCausalChain(t), type), null);
    }
}
