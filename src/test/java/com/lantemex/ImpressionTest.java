/*
 * Checks that a bound native ad registers its impression only after it has stayed visible for the
 * minimum time set by dynamic configuration. Each test loads the feed placement with a chosen
 * minimum time and binds the layout or a hand-built ad. It then checks the listener events, the
 * server's count for the impression tracker path and the visibility tracker's state. Every test
 * must assign controller, because the After method reads it to stop the tracker's scheduler.
 */
package com.lantemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpressionTest extends TestSupport {
    NativeAdController controller;

    @After
    public void stopScheduler() {
        controller.visibilityTracker.scheduler.stop();
    }

    /**
     * The trackers text is spliced raw into a JSON array, so "" gives an ad with no trackers and
     * one object gives exactly one.
     */
    static NativeAd adWithTrackers(String trackers) throws Exception {
        return new NativeAd(new JSONObject("{\"headline\":\"h\",\"image\":{\"url\":\"http://i\"},"
                + "\"trackers\":[" + trackers + "]}"));
    }

    @Test
    public void visibleAdRegistersItsImpressionAfterTheMinimumTime() throws Exception {
        controller = loadWithMinTime(700);
        NativeAd ad = controller.getAds().get(0);
        long bound = SystemClock.uptimeMillis();
        controller.bindView(layout, ad, viewIds);
        waitUntil(() -> events.list.contains("impression"));

        // Elapsed time is read on Robolectric's uptime clock, which waitUntil advances in 10 ms
        // steps, so this shows the impression waited the full 700 ms.
        assertTrue(SystemClock.uptimeMillis() - bound >= 700);
        assertEquals(Arrays.asList("loaded", "impression"), events.list);
        assertEquals(1, server.getCount("/track/impression/boots"));
        assertTrue(controller.visibilityTracker.isTracked(ad));
    }

    @Test
    public void hiddenViewGetsNoImpression() throws Exception {
        controller = loadWithMinTime(100);
        NativeAd ad = controller.getAds().get(0);
        // Hidden before binding, so the layout never counts as visible; 1200 ms is far past the
        // 100 ms minimum.
        layout.setVisibility(View.GONE);
        controller.bindView(layout, ad, viewIds);
        idleFor(1200);

        assertEquals(Arrays.asList("loaded"), events.list);
        assertEquals(0, server.getCount("/track/impression/boots"));
        assertFalse(controller.visibilityTracker.isTracked(ad));
    }

    @Test
    public void viewHiddenBeforeTheMinimumTimeGetsNoImpression() throws Exception {
        controller = loadWithMinTime(1500);
        NativeAd ad = controller.getAds().get(0);
        controller.bindView(layout, ad, viewIds);
        // Visible for 700 of the required 1500 ms, then hidden; the further 2000 ms would pass
        // 1500 if the visible time kept counting after hiding.
        idleFor(700);
        layout.setVisibility(View.GONE);
        idleFor(2000);

        assertEquals(Arrays.asList("loaded"), events.list);
        assertEquals(0, server.getCount("/track/impression/boots"));
    }

    @Test
    public void unreachableTrackerIsTriedThreeTimesAndImpressionStillRegisters() throws Exception {
        String url = unreachableUrl("/impression");
        controller = loadWithMinTime(100);
        NativeAd ad = adWithTrackers("{\"type\":\"impression\",\"url\":\"" + url + "\"}");
        controller.bindView(layout, ad, new HashMap());
        // Taken right after binding, while the impression is still pending, so its tracker
        // statuses can be read after it completes.
        ImpressionManager.NativeImpression impression = controller.visibilityTracker.pendingImpressions.get(ad);
        waitUntil(() -> events.list.contains("impression"));

        // The port refuses connections, so each attempt fails, and the count stops at three.
        assertEquals(3, impression.statuses.get(url).count);
        // Retries must not add the ad to trackedAds more than once.
        assertEquals(1, Collections.frequency(controller.visibilityTracker.trackedAds, ad));
    }

    @Test
    public void adWithoutTrackersRegisters() throws Exception {
        controller = loadWithMinTime(100);
        NativeAd ad = adWithTrackers("");
        controller.bindView(layout, ad, new HashMap());
        waitUntil(() -> events.list.contains("impression"));

        assertTrue(controller.visibilityTracker.isTracked(ad));
        // Once registered, no impression is left pending.
        assertTrue(controller.visibilityTracker.pendingImpressions.isEmpty());
    }
}
