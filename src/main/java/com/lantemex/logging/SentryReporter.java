package com.lantemex.logging;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

import java.util.Map;

/**
 * Sends the logger's events to Sentry, once the app has started the Sentry client.
 */
public class SentryReporter {

    public static boolean isEnabled() {
        return Sentry.isEnabled();
    }

    public static void send(String message, Logger.LogLevel level, Map<String, String> tags, Throwable exception) {
        SentryEvent event = new SentryEvent(exception);
        Message sentryMessage = new Message();
        sentryMessage.setMessage(message);
        event.setMessage(sentryMessage);
        event.setLevel(toSentryLevel(level));
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            event.setTag(tag.getKey(), tag.getValue());
        }
        Sentry.captureEvent(event);
    }

    static SentryLevel toSentryLevel(Logger.LogLevel level) {
        switch (level) {
            case ERROR:
                return SentryLevel.ERROR;
            case WARN:
                return SentryLevel.WARNING;
            case INFO:
                return SentryLevel.INFO;
            default:
                return SentryLevel.DEBUG;
        }
    }
}
