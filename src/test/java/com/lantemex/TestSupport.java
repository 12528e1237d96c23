package com.lantemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the main looper until a condition holds, while background tasks finish on their threads,
 * and records what a controller tells its listener.
 */
class TestSupport {
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Requests ads for the placement and waits until they are loaded or have failed.
     */
    static NativeAdController load(Activity activity, String placement, int slots, Events events) throws Exception {
        NativeAdController controller = new NativeAdController(activity, placement, placement);
        controller.setListener(events);
        controller.requestAd(slots, false);
        waitUntil(() -> !events.list.isEmpty());
        return controller;
    }

    static class Events extends AdListener {
        final List<String> list = new ArrayList<String>();

        @Override
        void onAdLoaded() {
            list.add("loaded");
        }

        @Override
        void onAdFailed(AdError error) {
            list.add("failed " + error);
        }

        @Override
        void onAdClicked() {
            list.add("clicked");
        }

        @Override
        void onAdImpression() {
            list.add("impression");
        }
    }
}
