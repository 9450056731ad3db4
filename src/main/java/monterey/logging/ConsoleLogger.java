package monterey.logging;

import java.text.MessageFormat;

/**
 * Writes error, warn and info messages to standard error, one line each with the level in front;
 * debug and trace are off.
 */
public class ConsoleLogger implements Logger {

    @Override
    public String getCategory() {
        return getClass().getName();
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public boolean isTraceEnabled() {
        return false;
    }

    @Override
    public void error(String message, Object... args) {
        System.err.println("ERROR: " + format(message, args));
    }

    @Override
    public void warn(String message, Object... args) {
        System.err.println("WARN: " + format(message, args));
    }

    @Override
    public void info(String message, Object... args) {
        System.err.println("INFO: " + format(message, args));
    }

    @Override
    public void debug(String message, Object... args) {
    }

    @Override
    public void trace(String message, Object... args) {
    }

    /**
     * Fills in the args as java.util.logging does; a message without args is kept as given.
     */
    static String format(String message, Object[] args) {
        return args == null || args.length == 0 ? message : MessageFormat.format(message, args);
    }
}
