// Stand-in for the platform's logger, over slf4j.
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }
}
