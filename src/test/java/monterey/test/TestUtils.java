package monterey.test;

import com.google.common.base.Objects;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.TimeUnit;

import org.testng.Assert;

/**
 * Assertions for state that other threads reach: each checks again and again until the condition
 * holds, and once the time is up fails through TestNG's own assertion.
 */
public class TestUtils {
    private static final long RETRY_INTERVAL_MS = 10;

    public static void assertEqualsEventually(final Object actual, final Object expected, long timeoutMs) {
        waitUntil(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return Objects.equal(actual, expected);
            }
        }, timeoutMs);
        Assert.assertEquals(actual, expected);
    }

    public static void assertEventually(Supplier<Boolean> condition, long timeoutMs) {
        waitUntil(condition, timeoutMs);
        Assert.assertTrue(condition.get());
    }

    private static void waitUntil(Supplier<Boolean> condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.get() && System.currentTimeMillis() < deadline) {
            Uninterruptibles.sleepUninterruptibly(RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }
}
