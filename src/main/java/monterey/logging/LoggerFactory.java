/*
 * Hands out JDKLogger instances, named by the given category or by a class's full name.
 */
package monterey.logging;

import monterey.logging.jdk.JDKLogger;

public class LoggerFactory {

    public Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public Logger getLogger(String category) {
        return new JDKLogger(category);
    }
}
