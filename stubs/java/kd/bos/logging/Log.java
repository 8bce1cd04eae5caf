package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stand-in for the platform's logger, which is not served: hands each call on to slf4j.
 */
public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void error(Throwable throwable) {
        logger.error(throwable.toString(), throwable);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }
}
