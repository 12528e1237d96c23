package com.lantemex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantemex.stub.AdServer;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

            final String[] outcome = {null};
            NativeAdController controller = new NativeAdController(activity, "Feed", "feed");
            controller.setListener(new AdListener() {
                @Override
                void onAdLoaded() {
                    outcome[0] = "loaded";
                }

                @Override
                void onAdFailed(AdError error) {
                    outcome[0] = "failed with " + error;
                }
            });
            controller.requestAd(2, false);
            TestSupport.waitUntil(() -> outcome[0] != null);
            System.out.println("Request: " + outcome[0]);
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
        } finally {
            server.stop();
        }
    }
}
