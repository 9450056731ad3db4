/*
 * Checks the logging facade: LoggerFactory hands out JDKLogger instances whose category is the
 * requested name, ConsoleLogger and NullLogger report fixed enabled flags and write to System.err,
 * and {0}-style message arguments are filled in. JDK-backed checks attach a Handler to the
 * java.util.logging logger of the same category, and that handler counts down the shared latch, so
 * awaiting the latch shows whether a call reached java.util.logging. Tests that read System.err
 * swap in a byte buffer and restore the original stream in finally.
 */
package monterey.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import monterey.logging.jdk.JDKLogger;

import org.testng.Assert;
import org.testng.annotations.Test;

public class LoggerTest {

    /**
     * Shared by MyHandler and checkItLogs with a count of one. A CountDownLatch cannot be reset,
     * so checkItLogs replaces it after every logging call, and each call is observed on its own.
     */
    CountDownLatch latch = new CountDownLatch(1);

    @Test()
    public void testLoggerFactoryForClassReturnsJDKLogger() {
        Logger LOG = new LoggerFactory().getLogger(LoggerTest.class);
        Assert.assertTrue(LOG instanceof JDKLogger);
    }
    @Test()
    public void testLoggerFactoryForNameReturnsJDKLogger() {
        Logger LOG = new LoggerFactory().getLogger(LoggerTest.class.getName());
        Assert.assertTrue(LOG instanceof JDKLogger);
    }

    @Test()
    public void testJDKLoggerReturnsCorrectCategory() {
        Logger LOG = new LoggerFactory().getLogger(LoggerTest.class.getName());
        Assert.assertTrue(LOG instanceof JDKLogger);
        Assert.assertEquals(LOG.getCategory(),LoggerTest.class.getName());
    }

    @Test()
    public void testLoggerOutputs() throws Exception {
        // The handler goes on the JDK logger named after this class, so the latch is only reached
        // if the facade logger built from the class uses that same category.
        java.util.logging.Logger.getLogger(LoggerTest.class.getName()).addHandler(new MyHandler());
        Logger LOG = new LoggerFactory().getLogger(LoggerTest.class);

        // Leave sufficient time between logging something and checking if it logged!
        checkItLogs(Level.INFO,LOG,true,true,true,false,false);
        // The five flags are, in order, error, warn, info, debug, trace: at INFO the first three
        // are on, and at FINEST all five are on.
        checkItLogs(Level.FINEST,LOG,true,true,true,true,true);
        // SEVERE leaves only error enabled.
        checkItLogs(Level.SEVERE,LOG,true,false,false,false,false);
        // Here and at FINE, debug is on but trace is off, so trace must map to a level below
        // FINER.
        checkItLogs(Level.FINER,LOG,true,true,true,true,false);
        checkItLogs(Level.WARNING,LOG,true,true,false,false,false);
        checkItLogs(Level.FINE,LOG,true,true,true,true,false);
    }

    @Test
    public void testConsoleLoggerFlags() {
        // With no configuration, ConsoleLogger reports error, warn and info as on, and debug and
        // trace as off.
        Logger LOG = new ConsoleLogger();
        Assert.assertTrue(LOG.isErrorEnabled());
        Assert.assertTrue(LOG.isWarnEnabled());
        Assert.assertTrue(LOG.isInfoEnabled());
        Assert.assertFalse(LOG.isDebugEnabled());
        Assert.assertFalse(LOG.isTraceEnabled());

    }

    @Test
    public void testConsoleLogger() throws Exception {
        PrintStream oldErr = System.err;
        try {
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            System.setErr(new PrintStream(stderr));
            Logger LOG = new ConsoleLogger();

            // Each reset empties the buffer so it holds only the next call's output, and trim
            // drops the line terminator before comparing.
            stderr.reset();
            LOG.error("ERROR MESSAGE");
            // Output is "LEVEL: message", and warn uses the prefix "WARN", not "WARNING".
            Assert.assertEquals(stderr.toString().trim(),"ERROR: ERROR MESSAGE");
            stderr.reset();
            LOG.info("INFO MESSAGE");
            Assert.assertEquals(stderr.toString().trim(),"INFO: INFO MESSAGE");
            stderr.reset();
            LOG.warn("WARNING MESSAGE");
            Assert.assertEquals(stderr.toString().trim(),"WARN: WARNING MESSAGE");

        }finally {
            System.setErr(oldErr);
        }
    }

    @Test
    public void testNullLoggerFlags() {
        // NullLogger enables only error.
        Logger LOG = new NullLogger();
        Assert.assertTrue(LOG.isErrorEnabled());
        Assert.assertFalse(LOG.isWarnEnabled());
        Assert.assertFalse(LOG.isInfoEnabled());
        Assert.assertFalse(LOG.isDebugEnabled());
        Assert.assertFalse(LOG.isTraceEnabled());

    }

    @Test
    public void testNullLogger() throws Exception {
        PrintStream oldErr = System.err;
        try {
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            System.setErr(new PrintStream(stderr));
            Logger LOG = new NullLogger();

            stderr.reset();
            LOG.error("ERROR MESSAGE");
            // NullLogger writes an error as the bare message with no prefix, while info and warn
            // leave the buffer empty.
            Assert.assertEquals(stderr.toString().trim(),"ERROR MESSAGE");
            stderr.reset();
            LOG.info("INFO MESSAGE");
            Assert.assertEquals(stderr.toString().trim(),"");
            stderr.reset();
            LOG.warn("WARNING MESSAGE");
            Assert.assertEquals(stderr.toString().trim(),"");

        }finally {
            System.setErr(oldErr);
        }

    }

    @Test
    public void testMessageArgsAreFilledIn() throws Exception {
        PrintStream oldErr = System.err;
        try {
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            System.setErr(new PrintStream(stderr));
            // "{0}" becomes "cat1" and "{1}" becomes 3, giving "WARN: queue cat1 holds 3 tasks".
            new ConsoleLogger().warn("queue {0} holds {1} tasks", "cat1", 3);
            Assert.assertEquals(stderr.toString().trim(),"WARN: queue cat1 holds 3 tasks");
            stderr.reset();
            new NullLogger().error("queue {0} failed", "cat1");
            Assert.assertEquals(stderr.toString().trim(),"queue cat1 failed");
        } finally {
            System.setErr(oldErr);
        }

        final List<LogRecord> records = new ArrayList<LogRecord>();
        // A separate category keeps the shared-latch handler out of this check, and turning off
        // parent handlers stops the record from also reaching the root logger's handlers.
        java.util.logging.Logger jdkLogger = java.util.logging.Logger.getLogger("monterey.logging.args");
        jdkLogger.setUseParentHandlers(false);
        // Overriding publish collects the records instead of counting down the shared latch.
        jdkLogger.addHandler(new MyHandler() {
            @Override
            public void publish(LogRecord logRecord) {
                records.add(logRecord);
            }
        });
        new LoggerFactory().getLogger("monterey.logging.args").warn("queue {0} holds {1} tasks", "cat1", 3);
        Assert.assertEquals(records.size(), 1);
        Assert.assertEquals(records.get(0).getLevel(), Level.WARNING);
        // formatMessage fills in the record's parameters when there are any, so the check holds
        // whether the facade formats the text itself or passes the arguments on.
        Assert.assertEquals(new SimpleFormatter().formatMessage(records.get(0)),"queue cat1 holds 3 tasks");
    }


    /**
     * Sets the JDK level for LOG's category, then, for each method name, compares isXEnabled with
     * the expected flag and calls x(String, Object[]) through reflection, for example
     * "isWarnEnabled" and "warn". A call counts as logged if the latch fires within 200 ms, so
     * every expected false costs the full wait. Exactly five flags are required.
     */
    private void checkItLogs(Level level, Logger LOG, boolean... expected) throws Exception {
        String[] methodNames = {"Error","Warn","Info","Debug","Trace"};
        java.util.logging.Logger.getLogger(LOG.getCategory()).setLevel(level);
        Assert.assertEquals(methodNames.length,expected.length,"Bad call!");
        int i = 0;
        for (String method:methodNames) {
            //call the "is" Method:
            boolean actual = (Boolean)Logger.class.getMethod("is" + method + "Enabled").invoke(LOG);
            Assert.assertEquals(actual,expected[i],
                    "Logging is" + method + "Enabled() mis-behaved at level " + level);

            //call the logging method
            Logger.class.getMethod(method.toLowerCase(),String.class,Object[].class)
                    .invoke(LOG, "MESSAGE for " + method.toUpperCase(), new Object[0]);
            //wait for the handler to handle

            actual = latch.await(200, TimeUnit.MILLISECONDS);

            // Incrementing here moves to the next flag only after both the enabled check and the
            // output check have used the current one.
            Assert.assertEquals(actual, expected[i++], "Logging " + method + "() mis-behaved at level " + level);
            //reset the latch
            latch = new CountDownLatch(1);

        }
    }

    /**
     * An inner class, so publish reads the latch field anew each time and always counts down
     * whichever latch checkItLogs installed last, for any record at any level.
     */
    protected class MyHandler extends Handler {
        @Override
        public void publish(LogRecord logRecord) {
            latch.countDown();
        }

        @Override
        public void flush() {

        }

        @Override
        public void close() throws SecurityException {

        }
    }

}
