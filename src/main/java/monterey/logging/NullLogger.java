/*
 * Implements Logger as a near-silent sink: error alone reports enabled and prints, using
 * ConsoleLogger's formatting but with no level prefix.
 */
package monterey.logging;

/**
 * Drops everything but errors, which it writes to standard error as the bare message.
 */
public class NullLogger implements Logger {

    @Override
    public String getCategory() {
        // Reports its own class name, so every instance shares one category.
        return getClass().getName();
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public boolean isWarnEnabled() {
        return false;
    }

    @Override
    public boolean isInfoEnabled() {
        return false;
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
        // With no args the message is printed unchanged, so any braces in it stay literal.
        System.err.println(ConsoleLogger.format(message, args));
    }

    @Override
    public void warn(String message, Object... args) {
    }

    @Override
    public void info(String message, Object... args) {
    }

    @Override
    public void debug(String message, Object... args) {
    }

    @Override
    public void trace(String message, Object... args) {
    }
}
