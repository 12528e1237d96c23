package com.lantemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClickTest extends TestSupport {

    static String loadedUrl(View urlView) {
        return shadowOf(((UrlView) urlView).webView).getLastLoadedUrl();
    }

    static void close(View urlView) {
        ((UrlView) urlView).getChildAt(0).performClick();
    }

    /**
     * A controller on the activity whose ad counts as tracked, with BrowserActivity unresolvable.
     */
    static NativeAd trackedAdWithoutBrowser(NativeAdController controller, Activity activity) throws Exception {
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, BrowserActivity.class));
        NativeAd ad = new NativeAd(new JSONObject("{\"headline\":\"h\",\"destinationUrl\":\"http://127.0.0.1:9/landing\","
                + "\"image\":{\"url\":\"http://i\"}}"));
        controller.visibilityTracker.trackedAds.add(ad);
        return ad;
    }

    @Test
    public void clickAfterImpressionOpensBrowserAndSendsTracker() throws Exception {
        NativeAdController controller = loadWithMinTime(100);
        NativeAd ad = controller.getAds().get(0);
        controller.bindView(layout, ad, viewIds);
        waitUntil(() -> events.list.contains("impression"));

        layout.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(server.getUrl() + "/landing/boots", started.getStringExtra("URL"));
        waitUntil(() -> server.getCount("/track/click/boots") == 1);
        assertEquals(Arrays.asList("loaded", "impression", "clicked"), events.list);
    }

    @Test
    public void clickBeforeImpressionOrWithoutUrlStartsNothing() throws Exception {
        NativeAdController controller = load("feed", 1);
        controller.bindView(layout, controller.getAds().get(0), viewIds);
        layout.performClick();

        NativeAd noUrl = new NativeAd(new JSONObject("{\"headline\":\"h\",\"image\":{\"url\":\"http://i\"}}"));
        controller.visibilityTracker.trackedAds.add(noUrl);
        controller.handleClick(noUrl, layout);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("loaded"), events.list);
    }

    @Test
    public void withoutBrowserFragmentActivityGetsRedirectFragment() throws Exception {
        FragmentActivity fragmentActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NativeAdController controller = new NativeAdController(fragmentActivity, "feed", "feed");
        controller.handleClick(trackedAdWithoutBrowser(controller, fragmentActivity), layout);
        waitUntil(() -> fragmentActivity.getSupportFragmentManager().findFragmentByTag("AVOCARROT_REDIRECT_FRAGMENT") != null);

        RedirectFragment fragment = (RedirectFragment) fragmentActivity.getSupportFragmentManager()
                .findFragmentByTag("AVOCARROT_REDIRECT_FRAGMENT");
        // The support library wraps the fragment's view in a layout of its own.
        View urlView = ((ViewGroup) fragment.getView()).getChildAt(0);
        assertEquals("http://127.0.0.1:9/landing", loadedUrl(urlView));
        close(urlView);
        waitUntil(() -> fragmentActivity.getSupportFragmentManager().findFragmentByTag("AVOCARROT_REDIRECT_FRAGMENT") == null);
    }

    @Test
    public void withoutBrowserPlainActivityGetsRedirectFragment2() throws Exception {
        NativeAdController controller = new NativeAdController(activity, "feed", "feed");
        controller.handleClick(trackedAdWithoutBrowser(controller, activity), layout);
        waitUntil(() -> activity.getFragmentManager().findFragmentByTag("AVOCARROT_REDIRECT_FRAGMENT") != null);

        RedirectFragment2 fragment = (RedirectFragment2) activity.getFragmentManager()
                .findFragmentByTag("AVOCARROT_REDIRECT_FRAGMENT");
        assertEquals("http://127.0.0.1:9/landing", loadedUrl(fragment.getView()));
        close(fragment.getView());
        waitUntil(() -> activity.getFragmentManager().findFragmentByTag("AVOCARROT_REDIRECT_FRAGMENT") == null);
    }

    @Test
    public void browserActivityShowsUrlAndCloses() {
        Intent intent = new Intent(activity, BrowserActivity.class).putExtra("URL", "http://127.0.0.1:9/page");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        View content = ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:9/page", loadedUrl(content));
        close(content);
        assertTrue(browser.isFinishing());

        assertTrue(Robolectric.buildActivity(BrowserActivity.class).setup().get().isFinishing());
    }

    @Test
    public void viewFragmentShowsItsView() throws Exception {
        TextView view = new TextView(activity);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, ViewFragment.create(view)).commit();
        waitUntil(() -> view.getParent() != null);
        assertSame(view, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1));
    }
}
