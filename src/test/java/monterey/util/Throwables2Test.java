package monterey.util;

import java.util.concurrent.ExecutionException;

import org.testng.Assert;
import org.testng.annotations.Test;

public class Throwables2Test {
    @Test
    public void testGetFirstThrowableOfTypeSearchesCauseChain() throws Exception {
        IllegalStateException cause = new IllegalStateException("inner");
        RuntimeException wrapper = new RuntimeException(cause);
        Exception e = new ExecutionException(wrapper);
        Assert.assertSame(Throwables2.getFirstThrowableOfType(e, IllegalStateException.class), cause);
        // The wrapper comes first in the chain, so it is found before the cause it wraps.
        Assert.assertSame(Throwables2.getFirstThrowableOfType(e, RuntimeException.class), wrapper);
        Assert.assertNull(Throwables2.getFirstThrowableOfType(e, InterruptedException.class));
    }
}
