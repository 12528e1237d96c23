package com.lantemex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantemex.stub.AdServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Loads ads from the ad-server stand-in, the way an app does, and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer();
        System.setProperty(AdLoader.SERVER_PROPERTY, server.getAdUrl());
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            final LinearLayout layout = new LinearLayout(activity);
            final TextView title = new TextView(activity);
            title.setId(1);
            final ImageView picture = new ImageView(activity);
            picture.setId(2);
            layout.addView(title);
            layout.addView(picture, new LinearLayout.LayoutParams(200, 120));
            activity.setContentView(layout);

            final List<String> happened = new ArrayList<String>();
            NativeAdController controller = new NativeAdController(activity, "Feed", "feed");
            controller.setListener(new AdListener() {
                @Override
                void onAdLoaded() {
                    happened.add("loaded");
                }

                @Override
                void onAdFailed(AdError error) {
                    happened.add("failed with " + error);
                }

                @Override
                void onAdImpression() {
                    happened.add("impression");
                }
            });
            controller.requestAd(2, false);
            TestSupport.waitUntil(() -> !happened.isEmpty());
            System.out.println("Request: " + happened.get(0));
            for (NativeAd ad : controller.getAds()) {
                System.out.println("Ad: " + ad.getHeadline());
            }

            HashMap<String, Integer> viewIds = new HashMap<String, Integer>();
            viewIds.put("title", title.getId());
            viewIds.put("picture", picture.getId());
            NativeAd first = controller.getAds().get(0);
            controller.bindView(layout, first, viewIds);
            System.out.println("TextView shows: " + title.getText());

            // The image loads in the background; the view is unwrapped from its progress bar once
            // the load has ended either way.
            TestSupport.waitUntil(() -> picture.getParent() == layout);
            Bitmap bitmap = picture.getDrawable() instanceof BitmapDrawable
                    ? ((BitmapDrawable) picture.getDrawable()).getBitmap() : null;
            System.out.println("ImageView bitmap: " + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight()));

            // The ad stays on screen until its impression registers.
            TestSupport.waitUntil(() -> happened.contains("impression"));
            String tracker = Uri.parse(first.getImpressionTrackers().get(0)).getPath();
            System.out.println("Impression: registered, " + tracker + " requested " + server.getCount(tracker) + " time(s)");

            // A click after the impression opens the in-app browser and sends the click tracker.
            layout.performClick();
            Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
            System.out.println("Click: started " + (started == null ? "nothing"
                    : started.getComponent().getShortClassName() + " for " + started.getStringExtra("URL")));
            final String clickTracker = Uri.parse(first.getClickTrackers().get(0)).getPath();
            TestSupport.waitUntil(() -> server.getCount(clickTracker) > 0);
            System.out.println("Click tracker: " + clickTracker + " requested " + server.getCount(clickTracker) + " time(s)");
        } finally {
            server.stop();
        }
    }
}
