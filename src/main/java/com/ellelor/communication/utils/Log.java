/*
 * Static logging facade: each of the five level methods passes the tag and message to the
 * registered LogCallback, if one is set, and then to Logger. The p method builds a call-style
 * message from a method name and its arguments and sends it only to Logger, never to the callback.
 * addLogCallback replaces the single static callback, and passing null stops the forwarding.
 */
package com.ellelor.communication.utils;

public class Log {
    private static final String TAG = "Log";
    /**
     * Holds at most one listener; while it is null, messages go only to Logger.
     */
    private static LogCallback mLogCallback;

    /**
     * default contructor
     */
    private Log() {
    }

    public static void v(final String tag, final String argument) {
        // The callback receives the message before Logger does, and d, i, w and e keep the same
        // order.
        if (mLogCallback != null)
            mLogCallback.onLog(Level.VERBOSE, tag, argument);
        Logger.v(tag, argument);
    }

    public static void d(final String tag, final String argument) {
        if (mLogCallback != null)
            mLogCallback.onLog(Level.DEBUG, tag, argument);
        Logger.d(tag, argument);
    }

    public static void i(final String tag, final String argument) {
        if (mLogCallback != null)
            mLogCallback.onLog(Level.INFO, tag, argument);
        Logger.i(tag, argument);
    }

    public static void w(final String tag, final String argument) {
        if (mLogCallback != null)
            mLogCallback.onLog(Level.WARN, tag, argument);
        Logger.w(tag, argument);
    }

    public static void e(final String tag, final String argument) {
        if (mLogCallback != null)
            mLogCallback.onLog(Level.ERROR, tag, argument);
        Logger.e(tag, argument);
    }

    /**
     * Logs a method call as "name(param1, param2, ...)" at the given level.
     * @param classTAG log tag
     * @param level log level
     * @param methodName method name, with or without "()"
     * @param params parameter values to print
     */
    public static void p(final String classTAG, final Level level,
                         String methodName, final Object... params)
    {
        // A null name logs nothing and returns quietly.
        if (null == methodName) {
            return;
        }

        try
        {
            if (methodName.contains("()"))
            {
                // Every "()" is stripped, so a name given as "connect()" does not end up as
                // "connect()()".
                methodName = methodName.replace("()", "");
            }

            String logMessage;

            if (params.length == 0) {
                logMessage = methodName + "()";
            } else {
                StringBuilder sb = new StringBuilder(methodName + "(");

                for (Object paramValue : params) {
                    sb.append(paramValue).append(", ");
                }

                // Drops the ", " left after the last argument: for "connect" with "host" and 80,
                // the builder holds "connect(host, 80, " and ends as "connect(host, 80)".
                sb.delete(sb.length() - 2, sb.length()).append(")");

                logMessage = sb.toString();
            }

            switch (level) {
                case VERBOSE:
                    Logger.v(classTAG, logMessage);
                    break;
                case DEBUG:
                    Logger.d(classTAG, logMessage);
                    break;
                case INFO:
                    Logger.i(classTAG, logMessage);
                    break;
                case WARN:
                    Logger.w(classTAG, logMessage);
                    break;
                case ERROR:
                    Logger.e(classTAG, logMessage);
                    break;
            }
        } catch (Exception e) {
            // An exception thrown while building or dispatching, such as from a null params array
            // or level, becomes a warning under this class's tag and is not rethrown.
            Logger.w(TAG, "printMethodInfo -- Exception:" + e);
        }

    }

    /**
     * Sets the callback that receives every logged message.
     * @param callback log callback
     */
    public static void addLogCallback(LogCallback callback)
    {
        mLogCallback = callback;
    }

    /**
     * Log Level.
     */
    public enum Level {
        /**
         * Each constant stores the matching android.util.Log priority in its level field.
         */
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR);

        int level;

        Level(int level) {
            this.level = level;
        }
    }
}
