package monterey.logging;

/**
 * A logger for one category. Messages take their args in {@link java.text.MessageFormat}'s
 * {@code {0}} style.
 */
public interface Logger {

    String getCategory();

    boolean isErrorEnabled();

    boolean isWarnEnabled();

    boolean isInfoEnabled();

    boolean isDebugEnabled();

    boolean isTraceEnabled();

    void error(String message, Object... args);

    void warn(String message, Object... args);

    void info(String message, Object... args);

    void debug(String message, Object... args);

    void trace(String message, Object... args);
}
