// Stand-in for the platform's log factory: a logger that prints to standard error, never to standard output.
package kd.bos.logging;

import java.time.LocalTime;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        // Prints every level, INFO included, straight to standard error with no level setting,
        // whereas the platform's factory gives loggers whose output and level come from its
        // logging configuration.
        return new StdErrLog(clazz.getSimpleName());
    }

    private static class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void print(String level, String msg, Throwable t) {
            System.err.println(LocalTime.now() + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + msg);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }

        /** Fills "{}" placeholders in order, as the platform's logger does. */
        private static String format(String format, Object... args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(format, from, at).append(arg);
                from = at + 2;
            }
            return sb.append(format.substring(from)).toString();
        }

        public void info(String msg) {
            print("INFO", msg, null);
        }

        public void info(String format, Object... args) {
            print("INFO", format(format, args), null);
        }

        public void info(String msg, Throwable t) {
            print("INFO", msg, t);
        }

        public void warn(String msg) {
            print("WARN", msg, null);
        }

        public void warn(String msg, Throwable t) {
            print("WARN", msg, t);
        }

        public void error(String msg) {
            print("ERROR", msg, null);
        }

        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }

        public void error(String format, Object... args) {
            print("ERROR", format(format, args), null);
        }

        public void error(Throwable t) {
            print("ERROR", String.valueOf(t), t);
        }
    }
}
