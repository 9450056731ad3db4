/*
 * Maps the five levels onto java.util.logging: error to SEVERE, warn to WARNING, info to INFO,
 * debug to FINE and trace to FINEST, with each enabled check and its log call using the same
 * level.
 */
package monterey.logging.jdk;

import java.util.logging.Level;

import monterey.logging.Logger;

/**
 * Logs through the java.util.logging logger of the same name, so the level set on that logger
 * decides what is enabled.
 */
public class JDKLogger implements Logger {
    private final java.util.logging.Logger logger;

    public JDKLogger(String category) {
        // Loggers come from the LogManager by name, so JDKLoggers built for one category share one
        // underlying logger, its level and its handlers.
        logger = java.util.logging.Logger.getLogger(category);
    }

    @Override
    public String getCategory() {
        return logger.getName();
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isLoggable(Level.SEVERE);
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isLoggable(Level.WARNING);
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    @Override
    public boolean isTraceEnabled() {
        // FINER is mapped to nothing, so a logger set to FINER enables debug but not trace.
        return logger.isLoggable(Level.FINEST);
    }

    @Override
    public void error(String message, Object... args) {
        // The args become the record's parameters and are filled into the placeholders by the
        // handler's formatter, not here.
        logger.log(Level.SEVERE, message, args);
    }

    @Override
    public void warn(String message, Object... args) {
        logger.log(Level.WARNING, message, args);
    }

    @Override
    public void info(String message, Object... args) {
        logger.log(Level.INFO, message, args);
    }

    @Override
    public void debug(String message, Object... args) {
        logger.log(Level.FINE, message, args);
    }

    @Override
    public void trace(String message, Object... args) {
        logger.log(Level.FINEST, message, args);
    }
}
