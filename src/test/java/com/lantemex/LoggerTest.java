/*
 * Tests that Logger sends events to Sentry with its tags and writes to logcat under the tag AdKit
 * according to its level settings. Before each test, an AdsConfig is built for a fresh activity
 * and Sentry is started with a beforeSend hook that records each event into sent. After each test,
 * Sentry is closed, so every test starts without a live client.
 */
package com.lantemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lantemex.logging.Logger;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    final List<SentryEvent> sent = new ArrayList<SentryEvent>();

    @Before
    public void startSentry() {
        new AdsConfig(Robolectric.buildActivity(Activity.class).setup().get());
        // beforeSend keeps each event and drops it, so nothing leaves the machine.
        Sentry.init(options -> {
            options.setDsn("http://key@localhost:9/1");
            options.setSendClientReports(false);
            options.setBeforeSend((event, hint) -> {
                sent.add(event);
                return null;
            });
        });
    }

    @After
    public void closeSentry() {
        Sentry.close();
    }

    /**
     * The Function Name tag comes from the method that calls Logger, so the call sits in this
     * named helper.
     */
    void reportFromKnownMethod() {
        // The trailing strings are read as tag pairs: "Placement" and "feed" form one tag, and the
        // unpaired "odd" ends up under extra.
        Logger.report(Logger.LogLevel.ERROR, "it broke", "LoggerTest", new IllegalStateException("x"), "Placement", "feed", "odd");
    }

    @Test
    public void errorReachesSentryWithItsTags() {
        reportFromKnownMethod();

        assertEquals(1, sent.size());
        SentryEvent event = sent.get(0);
        assertEquals("it broke", event.getMessage().getMessage());
        assertEquals(SentryLevel.ERROR, event.getLevel());
        assertEquals("LoggerTest", event.getTag("Caller"));
        assertEquals("reportFromKnownMethod", event.getTag("Function Name"));
        assertEquals("feed", event.getTag("Placement"));
        assertEquals("odd", event.getTag("extra"));
        assertEquals("FALSE", event.getTag("Sandbox"));
        assertTrue(event.getThrowable() instanceof IllegalStateException);

        Logger.logException(Logger.LogLevel.ERROR, "again", new IllegalStateException("y"));
        // logException called straight from the test names the test method itself.
        assertEquals("errorReachesSentryWithItsTags", sent.get(1).getTag("Function Name"));
    }

    @Test
    public void warnIsSentOnlyOnceTheDynamicFilterAllowsIt() throws Exception {
        // WARN is not sent under the default filter.
        Logger.log(Logger.LogLevel.WARN, "careful");
        assertEquals(0, sent.size());

        // Version 5 with GENERAL LOGGER set to WARN lowers the Sentry filter, so the same WARN is
        // sent next time.
        new AdResponse(AdResponseTest.response(200, "{\"isFilled\":true,\"ads\":[],\"dynamicConfiguration\":"
                + "{\"VERSION\":5,\"GENERAL\":{\"LOGGER\":\"WARN\"}}}"));
        Logger.log(Logger.LogLevel.WARN, "careful");
        assertEquals(1, sent.size());
        // Logger's WARN becomes Sentry's WARNING level.
        assertEquals(SentryLevel.WARNING, sent.get(0).getLevel());
    }

    @Test
    public void withoutSentryNothingIsSent() {
        // Once Sentry is closed, a report is dropped without throwing.
        Sentry.close();
        reportFromKnownMethod();
        assertEquals(0, sent.size());
    }

    @Test
    public void logcatFollowsSetLevelAndDisable() {
        // Logcat output is off by default, so even ERROR writes nothing until setLevel is called.
        Logger.log(Logger.LogLevel.ERROR, "before");
        assertEquals(0, ShadowLog.getLogsForTag("AdKit").size());

        Logger.setLevel("WARN");
        // INFO is below the WARN level, so only the second message is written.
        Logger.log(Logger.LogLevel.INFO, "quiet");
        Logger.log(Logger.LogLevel.WARN, "loud");
        assertEquals(1, ShadowLog.getLogsForTag("AdKit").size());
        assertTrue(ShadowLog.getLogsForTag("AdKit").get(0).msg.contains("loud"));

        // After disable, even ERROR stays out of logcat.
        Logger.disable();
        Logger.log(Logger.LogLevel.ERROR, "after");
        assertEquals(1, ShadowLog.getLogsForTag("AdKit").size());
    }
}
