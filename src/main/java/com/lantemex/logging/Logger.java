package com.lantemex.logging;

import android.text.TextUtils;
import android.util.Log;

import com.lantemex.AdsConfig;
import com.lantemex.DynamicConfig;

import java.util.HashMap;
import java.util.Map;

public class Logger {

    /**
     * Stays null until setLevel is called; logcat output is skipped until then because enabled is
     * also false.
     */
    protected static LogLevel minLevel = null;
    protected static boolean enabled = false;
    protected static SentryReporter reporter = null;

    /**
     * Disables logging throughout the SDK
     */
    public static void disable() {
        // Only logcat output is switched off; Sentry reporting still runs.
        enabled = false;
    }

    /**
     * Log a message to logcat and the Sentry.
     *
     * @param level       Sentry log level.
     * @param message     The error message.
     **/
    public static void log(LogLevel level, String message) {
        report(level, message, null, null);
    }

    /**
     * Log a message to logcat and the Sentry.
     *
     * @param level     Sentry log level.
     * @param message   The error message.
     * @param caller    The name of the caller class that invoked this log call.
     * @param exception The actual throwable exception.
     * @param optional  Optional key-value pairs to be used to fill the Additional Info bundle of Sentry.
     **/
    public static void report(LogLevel level, String message, String caller, Throwable exception, String... optional) {
        dispatch(false, level, message, caller, exception, optional);
    }

    /**
     * Log an Exception to logcat and the Sentry.
     *
     * @param level     Sentry log level.
     * @param message   The error message.
     * @param exception The {@see java.lang.Throwable} of an Exception or an Error.
     **/
    public static void logException(LogLevel level, String message, Throwable exception) {
        // Passing null as the varargs makes optional a null array, which sendToSentry checks for.
        report(level, message, null, exception, null);
    }

    public static void setLevel(String level) {

        // Any unrecognised name falls back to ALL. A null level throws.
        if (level.equals(LogLevel.ERROR.name()) ||
                level.equals(LogLevel.WARN.name()) ||
                level.equals(LogLevel.INFO.name()))
            minLevel = LogLevel.valueOf(level);
        else
            minLevel = LogLevel.ALL;
        // Setting a level also enables logging
        enabled = true;
    }

    /**
     * Declaration order sets severity for compareTo: ALL is lowest, ERROR highest.
     */
    public enum LogLevel {
        ALL("ALL"), // Lowest level that contains all levels.
        INFO("INFO"),
        WARN("WARN"),
        ERROR("ERROR");

        private String label;

        LogLevel(String label) {
            this.label = label;
        }

    }

    /**
     * When forced is true, only the Sentry send happens; empty messages are never logged at all.
     */
    public static void dispatch(boolean forced, LogLevel level, String message, String caller, Throwable exception, String... optional) {

        if (TextUtils.isEmpty(message)) return;
        // Skip the logcat output when forced
        if (!forced) logToLogcat(level, message, exception);
        // Propagate messages to Sentry if activated
        sendToSentry(level, message, caller, exception, optional);
    }

    static void sendToSentry(LogLevel level, String message, String caller, Throwable exception, String... optional) {
        try {

            if (!SentryReporter.isEnabled()) {
                logToLogcat(LogLevel.INFO, "Could not propagate event to remote Sentry endpoint", null);
                return;
            }

            // Check the local logging filter
            String loggingLevel = DynamicConfig.getString("GENERAL", DynamicConfig.ConfigKey.LOGGER);
            if (TextUtils.isEmpty(loggingLevel))
                loggingLevel = DynamicConfig.getDefaultString(DynamicConfig.ConfigKey.LOGGER);

            LogLevel filter = null;
            try {
                filter = LogLevel.valueOf(loggingLevel);
            } catch (Exception e) {
                // Log level was not recognized
            }

            // Send the error if is required
            if (filter != null && level.compareTo(filter) >= 0) {

                // The first frame outside this class is the method that called the logger,
                // whichever entry it used.
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                int index = 1;
                while (index < stack.length - 1 && stack[index].getClassName().equals(Logger.class.getName()))
                    index++;
                StackTraceElement callingElement = stack[index];
                String function = callingElement.getMethodName();


                Map<String, String> tags = new HashMap<String, String>();
                if (AdsConfig.getInstance().getApiKey() != null) {
                    tags.put("API Key", AdsConfig.getInstance().getApiKey());
                }
                tags.put("Sandbox", AdsConfig.getInstance().isSandbox() ? "TRUE" : "FALSE");
                if (AdsConfig.getInstance().getDeviceInfo().getAppVersion() != null) {
                    tags.put("Build version", AdsConfig.getInstance().getDeviceInfo().getAppVersion());
                }
                if (AdsConfig.getSdkVersion() != null) {
                    tags.put("SDK Version", AdsConfig.getSdkVersion());
                }
                if (AdsConfig.getInstance().getDeviceInfo().getModel() != null) {
                    tags.put("Device model", AdsConfig.getInstance().getDeviceInfo().getModel());
                }
                if (AdsConfig.getInstance().getDeviceInfo().getOsVersion() != null) {
                    tags.put("OS version", AdsConfig.getInstance().getDeviceInfo().getOsVersion());
                }
                if (function != null) {
                    // Extend the logging data with the function name
                    tags.put("Function Name", function);
                }
                if (caller != null) {
                    // Extend the logging data with the caller name
                    tags.put("Caller", caller);
                }
                if (optional != null) {
                    // Parse the optional string array into a Logging param map
                    int tail = optional.length;
                    // Optional values are read as key/value pairs; an odd last value is stored
                    // under "extra", e.g. {"a","1","b"} gives a=1, extra=b.
                    for (int i = 0; i < tail; i += 2) {
                        if ((i + 1) < tail)
                            tags.put(optional[i], optional[i + 1]);
                        else
                            tags.put("extra", optional[i]);
                    }
                }

                SentryReporter.send(message, level, tags, exception);
            }
        } catch (Exception e) {
            // Any failure while building or sending the event only reaches logcat and is never
            // thrown to the caller.
            logToLogcat(LogLevel.INFO, "Could not propagate event to remote Sentry endpoint: ", e);
        }

    }

    /**
     * Log a specific message to logcat
     */
    static void logToLogcat(LogLevel level, String message, Throwable exception) {
        if (!enabled) return;
        // Messages below minLevel are dropped; the enabled check must come first because minLevel
        // is null until setLevel is called.
        if (level.compareTo(minLevel) < 0) return;

        String description = "";
        if (exception != null) description = exception.toString();

        switch (level) {
            case ERROR:
                Log.e("AdKit", "[ERROR]: " + message + " : " + description);
                break;
            case WARN:
                Log.w("AdKit", "[WARN]:  " + message + " : " + description);
                break;
            case INFO:
                Log.i("AdKit", "[INFO]:  " + message + " : " + description);
                break;
            case ALL:
            default:
                Log.d("AdKit", "[ALL]:   " + message + " : " + description);
                break;
        }
    }

}
