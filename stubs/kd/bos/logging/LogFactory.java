// Host stand-in: loggers on java.util.logging; "{}" in a message is filled from the arguments.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> c) {
        return getLog(c.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            private String fill(String msg, Object... args) {
                StringBuilder sb = new StringBuilder(String.valueOf(msg));
                for (Object a : args) {
                    int i = sb.indexOf("{}");
                    if (i < 0) {
                        break;
                    }
                    sb.replace(i, i + 2, String.valueOf(a));
                }
                return sb.toString();
            }

            public void info(String msg) {
                // Unlike what its name suggests, info writes at java.util.logging's FINE level,
                // which the default setup does not print; isInfoEnabled tests FINE to match.
                logger.fine(msg);
            }

            public void info(String msg, Object... args) {
                logger.fine(fill(msg, args));
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void warn(String msg, Object... args) {
                logger.warning(fill(msg, args));
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(String msg, Object... args) {
                logger.severe(fill(msg, args));
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.FINE);
            }
        };
    }
}
