package com.lantemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantemex.stub.AdServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Starts the ad-server stand-in and an activity showing a small layout, runs the main looper until
 * a condition holds while background tasks finish on their threads, and records what a controller
 * tells its listener.
 */
abstract class TestSupport {
    AdServer server;
    Activity activity;
    LinearLayout layout;
    TextView title;
    ImageView picture;
    HashMap<String, Integer> viewIds = new HashMap<String, Integer>();
    Events events = new Events();

    @Before
    public void startServer() throws Exception {
        server = new AdServer();
        // AdLoader posts to the url in this property; it is cleared after each test.
        System.setProperty(AdLoader.SERVER_PROPERTY, server.getAdUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        title = new TextView(activity);
        // Ids 1 and 2 are the ones viewIds maps "title" and "picture" to.
        title.setId(1);
        picture = new ImageView(activity);
        picture.setId(2);
        layout.addView(title);
        // A fixed size gives the picture an area on screen.
        layout.addView(picture, new LinearLayout.LayoutParams(200, 120));
        layout.addView(new TextView(activity));
        // Puts the layout in the activity's window.
        activity.setContentView(layout);
        viewIds.put("title", 1);
        viewIds.put("picture", 2);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(AdLoader.SERVER_PROPERTY);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Ten seconds of real time before giving up.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Robolectric's clock moves only with the looper: keep it in step with the real one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep gives background threads time to finish their work between looper
            // steps.
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper for the given real time.
     */
    static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Runs the looper in 10 ms steps until the real time has passed.
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    /**
     * A url on a port of 127.0.0.1 that nothing listens on.
     */
    static String unreachableUrl(String path) throws Exception {
        // Port 0 takes a free port; once the socket is closed nothing listens there.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    /**
     * Requests ads for the placement and waits until they are loaded or have failed.
     */
    NativeAdController load(String placement, int slots) throws Exception {
        NativeAdController controller = new NativeAdController(activity, placement, placement);
        controller.setListener(events);
        controller.requestAd(slots, false);
        // Any event ends the wait, whether loaded or failed.
        waitUntil(() -> !events.list.isEmpty());
        return controller;
    }

    /**
     * Loads the feed placement, then sets its minimum visible time through a newer dynamic
     * configuration.
     */
    NativeAdController loadWithMinTime(int millis) throws Exception {
        NativeAdController controller = load("feed", 1);
        // Building an AdResponse stores its dynamic configuration; version 3 is newer than the
        // server's 2, so the minimum time is replaced.
        new AdResponse(AdResponseTest.response(200, "{\"isFilled\":true,\"ads\":[],\"dynamicConfiguration\":"
                + "{\"VERSION\":3,\"FEED\":{\"VISIBILITY_MIN_TIME\":\"" + millis + "\"}}}"));
        return controller;
    }

    /**
     * Records each callback as a string; a failure adds its AdError, as in "failed GENERIC".
     */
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
