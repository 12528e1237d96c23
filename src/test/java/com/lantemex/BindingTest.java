package com.lantemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindingTest extends TestSupport {

    static Bitmap bitmapOf(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void bindsTextAndImageOfTheFirstAd() throws Exception {
        NativeAdController controller = load("feed", 2);
        controller.bindView(layout, controller.getAds().get(0), viewIds);

        assertEquals("Mountain Boots", title.getText().toString());
        assertSame(layout, picture.getParent().getParent());
        waitUntil(() -> bitmapOf(picture) != null);
        assertEquals(64, bitmapOf(picture).getWidth());
        assertEquals(40, bitmapOf(picture).getHeight());
        assertSame(layout, picture.getParent());
        assertEquals(1, layout.indexOfChild(picture));
        assertEquals(3, layout.getChildCount());
        assertEquals(200, picture.getLayoutParams().width);
    }

    @Test
    public void imagesComeFromTheCacheAndLoadOncePerUrl() throws Exception {
        ImageManager manager = new ImageManager(activity);
        ImageView second = new ImageView(activity);
        layout.addView(second);
        String url = server.getUrl() + "/images/boots.png";

        manager.display(url, picture);
        manager.display(url, second);
        waitUntil(() -> bitmapOf(picture) != null && bitmapOf(second) != null);
        assertEquals(1, server.getCount("/images/boots.png"));

        ImageView third = new ImageView(activity);
        manager.display(url, third);
        assertNotNull(bitmapOf(third));
        assertEquals(1, server.getCount("/images/boots.png"));
    }

    @Test
    public void failedUrlShowsPlaceholderAndTellsListener() throws Exception {
        String url = unreachableUrl("/gone.png");
        final List<String> errors = new ArrayList<String>();
        ImageManager manager = new ImageManager(activity);
        LoadListener retry = new LoadListener() {
            @Override
            public void onSuccess(String url, Bitmap bitmap) {
            }

            @Override
            public void onError(String failedUrl) {
                errors.add("retried " + failedUrl);
            }
        };

        manager.display(url, picture, new LoadListener() {
            @Override
            public void onSuccess(String url, Bitmap bitmap) {
            }

            @Override
            public void onError(String failedUrl) {
                errors.add(failedUrl);
                manager.load(url, retry);
            }
        });
        waitUntil(() -> errors.size() == 2);

        assertSame(manager.getPlaceholder(), bitmapOf(picture));
        assertSame(layout, picture.getParent());
    }

    @Test
    public void cachedUrlReplacesAPendingLoadOfTheSameView() throws Exception {
        ImageManager manager = new ImageManager(activity);
        Bitmap cached = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        manager.cache.putBitmap("cached", cached);

        manager.display(unreachableUrl("/slow.png"), picture);
        manager.display("cached", picture);
        waitUntil(() -> manager.viewsByUrl.isEmpty());

        assertSame(cached, bitmapOf(picture));
        assertSame(layout, picture.getParent());
    }

    @Test
    public void sampleSizeHalvesUntilUnderTheLimit() {
        BitmapLoadTask task = new BitmapLoadTask(null);
        assertEquals(4, task.calculateSampleSize(4000, 1000));
        assertEquals(1, task.calculateSampleSize(1000, 1000));
        assertEquals(1, task.calculateSampleSize(600, 1000));
    }

    @Test
    public void unmappedAndInvalidItemsAreSkipped() throws Exception {
        NativeAd ad = new NativeAd(new JSONObject("{\"extra\":["
                + "{\"id\":\"unmapped\",\"type\":\"text\",\"value\":\"x\"},"
                + "{\"id\":\"title\",\"type\":\"video\",\"value\":\"y\"},"
                + "{\"id\":\"title\",\"type\":\"TEXT\",\"value\":\"shown\"}]}"));
        assertEquals(2, ad.getExtras().size());

        new NativeAdController(activity, "feed", "feed").bindViews(layout, viewIds, ad.getExtras());
        assertEquals("shown", title.getText().toString());

        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(1, ContentItem.parseItems(new JSONArray("[{\"id\":\"picture\",\"type\":\"image\"}]")).size());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void nativeAdRules() throws Exception {
        NativeAd ad = new NativeAd(new JSONObject("{\"headline\":\"h\",\"rating\":4.5,"
                + "\"iconImage\":{\"url\":\"http://i\"},\"trackers\":["
                + "{\"type\":\"IMPRESSION\",\"url\":\"http://a\"},{\"type\":\"Click\",\"url\":\"http://b\"},"
                + "{\"type\":\"click\",\"url\":\"\"},{\"type\":\"view\",\"url\":\"http://c\"}]}"));
        assertEquals(Arrays.asList("http://a"), ad.getImpressionTrackers());
        assertEquals(Arrays.asList("http://b"), ad.getClickTrackers());
        assertTrue(ad.isValid());
        assertEquals("https://ratings.example/media/images/ads/ratings/45.png", ad.getRatingImageUrl());

        NativeAd plain = new NativeAd(new JSONObject("{\"headline\":\"h\"}"));
        assertFalse(plain.isValid());
        assertNull(plain.getRatingImageUrl());
        assertFalse(new NativeAd(new JSONObject("{\"image\":{\"url\":\"http://i\"}}")).isValid());
    }
}
