/*
 * Exercises ad loading against the local HTTP server. It checks the ads returned per placement and
 * slot count, and the GENERIC failure for an unknown placement or a stopped server. It also checks
 * that overlapping or empty requests send no extra POST, and that dynamic configuration is kept
 * only when its version is newer.
 */
package com.lantemex;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest extends TestSupport {

    @Test
    public void loadsAdsOfThePlacement() throws Exception {
        NativeAdController controller = load("feed", 2);

        // One loaded event covers the whole batch, not one per ad.
        assertEquals(Arrays.asList("loaded"), events.list);
        assertEquals(2, controller.getAds().size());
        // Ads keep the inventory's order, since the server returns the first slots entries.
        assertEquals("Mountain Boots", controller.getAds().get(0).getHeadline());
        assertEquals("Trail Tent", controller.getAds().get(1).getHeadline());
    }

    @Test
    public void unknownPlacementOrStoppedServerFails() throws Exception {
        // The server answers an unknown placement with isFilled false, which reaches the listener
        // as failed GENERIC.
        load("nowhere", 1);
        assertEquals(Arrays.asList("failed GENERIC"), events.list);

        server.stop();
        events.list.clear();
        load("feed", 1);
        assertEquals(Arrays.asList("failed GENERIC"), events.list);
    }

    @Test
    public void requestWhileLoadingOrWithoutSlotsSendsNothing() throws Exception {
        NativeAdController controller = new NativeAdController(activity, "feed", "feed");
        controller.setListener(events);
        // A request with zero slots sends nothing; the second 1-slot request arrives while the
        // first is loading and is dropped, so /ads sees one POST.
        controller.requestAd(0, false);
        controller.requestAd(1, false);
        controller.requestAd(1, false);
        waitUntil(() -> !events.list.isEmpty());

        assertEquals(Arrays.asList("loaded"), events.list);
        assertEquals(1, server.getCount("/ads"));
    }

    @Test
    public void newerDynamicConfigurationIsStoredAndOlderIgnored() throws Exception {
        NativeAdController controller = load("feed", 1);

        // 500 comes from the server's dynamic configuration, whose version the next request
        // reports as 2.
        assertEquals(500, DynamicConfig.getInt("feed", DynamicConfig.ConfigKey.VISIBILITY_MIN_TIME));
        assertEquals(2, new AdRequest("feed", 1, false, controller.adsConfig.getDeviceInfo())
                .toJson().getInt("dynamicConfVersion"));
        // The stored configuration survives a reload.
        DynamicConfig.reload();
        assertEquals(500, DynamicConfig.getInt("feed", DynamicConfig.ConfigKey.VISIBILITY_MIN_TIME));

        // Version 1 is older than the stored 2, so its value of 9 is ignored.
        new AdResponse(AdResponseTest.response(200, "{\"isFilled\":true,\"ads\":[],"
                + "\"dynamicConfiguration\":{\"VERSION\":1,\"FEED\":{\"VISIBILITY_MIN_TIME\":\"9\"}}}"));
        assertEquals(500, DynamicConfig.getInt("feed", DynamicConfig.ConfigKey.VISIBILITY_MIN_TIME));
        assertEquals(2, DynamicConfig.getVersion());
    }
}
