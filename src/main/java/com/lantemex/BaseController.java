/*
 * Drives one ad placement. It issues asynchronous ad requests through AdLoader, receives the load
 * callbacks, binds ad content into views, registers views with the ImpressionManager and handles
 * clicks. The state field guards against overlapping requests: it becomes LOADING before the
 * loader runs and returns to IDLE in either callback. A successful load is kept in lastResult and,
 * unless the request was a preload, passed to onResponseHandled, which subclasses override along
 * with onViewBound.
 */
package com.lantemex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantemex.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class BaseController implements AdLoader.AdLoadListener {

    ImageManager imageManager;
    AdsConfig adsConfig;
    LoadState state;
    ImpressionManager visibilityTracker;
    String placementId;
    /**
     * Holds the request/response pair of the last successful load; it is cleared whenever a new
     * request starts.
     */
    Pair lastResult = null;
    /**
     * Held weakly so the controller does not keep the activity alive; handleClick checks it before
     * redirecting.
     */
    WeakReference<Activity> activityRef = null;

    protected AdListener listener;

    BaseController(Activity activity, String placementName, String placementId) {
        adsConfig = new AdsConfig(activity);
        adsConfig.setPlacementName(placementName);
        visibilityTracker = new ImpressionManager();
        this.placementId = placementId;
        state = LoadState.IDLE;
        if (activity != null) {
            attachActivity(activity);
        }
    }

    void requestAd(int slots, boolean isCached) {
        try {
            // Calls made while a load is in flight, or with fewer than 1 slot, are dropped without
            // notifying the listener.
            if (state == LoadState.LOADING) return;
            if (slots < 1) return;
            lastResult = null;
            // AdRequest receives placementId, not the placement name, so its dynamicLayout flag
            // follows whether placementId is non-empty. isCached becomes the request's preloading
            // flag.
            AdLoader adLoader = new AdLoader(adsConfig.getContext(), new AdRequest(placementId, slots, isCached, adsConfig.getDeviceInfo()), this, HttpClientFactory.newClient());
            // Set before execute, so a second call made before the loader calls back is ignored.
            state = LoadState.LOADING;
            adLoader.execute();
        } catch (Exception e) {
            Logger.report(Logger.LogLevel.ERROR, "Could not load Ad for placement: " + placementId, "BaseController", e,
                    "Placement", placementId);
        }
    }

    void attachActivity(Activity activity) {
        // Each attach replaces the image manager with one bound to the new activity.
        imageManager = new ImageManager(activity);
        activityRef = new WeakReference<Activity>(activity);
    }

    void onViewBound(View view, NativeAd model) {
    }

    void bindViews(View targetView, HashMap iconMap, List contentItems) {
        if (targetView != null && contentItems != null && iconMap != null) {
            Iterator iterator = contentItems.iterator();

            while (iterator.hasNext()) {
                ContentItem item = (ContentItem) iterator.next();

                try {
                    // Looks up the view id mapped to the item's id. A missing mapping makes
                    // intValue throw NullPointerException; the empty catch swallows it, so only
                    // that item is skipped.
                    View child = targetView.findViewById(((Integer) iconMap.get(item.getItemId())).intValue());
                    if (child != null) {
                        switch (item.getType()) {
                            // An item whose view is not of the matching widget type is left
                            // unbound. IMAGE values are handed to ImageManager together with the
                            // target ImageView.
                            case TEXT:
                                if (child instanceof TextView) {
                                    ((TextView) child).setText(item.getValue());
                                }
                                break;
                            case IMAGE:
                                if (child instanceof ImageView) {
                                    imageManager.display(item.getValue(), (ImageView) child);
                                }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public final void onLoadFailed(AdRequest request, AdError error, Exception e) {
        // State is reset before the listener is notified, so the listener may start a new request
        // from inside the callback.
        state = LoadState.IDLE;
        notifyLoadFailed(request, error, e);
    }

    @Override
    public final void onLoadSucceeded(AdRequest request, AdResponse response) {
        state = LoadState.IDLE;
        // A null response, null ads or an empty ads array is reported as a GENERIC failure rather
        // than as a success.
        if (response == null || response.getAds() == null || response.getAds().length() == 0) {
            notifyLoadFailed(request, AdError.GENERIC, new Exception("Null Response OR Response without a slot"));
            Logger.report(Logger.LogLevel.WARN, "Loaded Ads are empty for placement: " + placementId, "BaseController", null, "Placement", placementId);
        } else {
            storeResult(request, response);
            // A preloaded result is only stored; onResponseHandled runs only for requests that
            // were not preloads.
            if (!request.preloading) {
                onResponseHandled(request, response);
            }
        }
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    void handleClick(NativeAd nativeModel, View view) {
        if (nativeModel == null) {
            Logger.log(Logger.LogLevel.ERROR, "Could not click empty model");
        } else if (view != null && visibilityTracker.isTracked(nativeModel)) {
            String url = nativeModel.getDestinationUrl();
            if (TextUtils.isEmpty(url)) {
                Logger.log(Logger.LogLevel.ERROR, "Could not redirect to URL because: URL is empty");
            } else if (this.activityRef == null || this.activityRef.get() == null) {
                Logger.log(Logger.LogLevel.WARN, "Could not redirect to URL because Activity is not available");
            } else {
                Activity context = this.activityRef.get();

                try {
                    Intent intent = new Intent(context, BrowserActivity.class);
                    intent.putExtra("URL", url);
                    boolean started = false;
                    // Tries the in-app BrowserActivity first. started stays false when the intent
                    // cannot be resolved or the launch throws ActivityNotFoundException.
                    if (AdUtils.canResolveIntent(context, intent)) {
                        try {
                            context.startActivity(intent);
                            started = true;
                        } catch (ActivityNotFoundException e) {
                            started = false;
                        }
                    }

                    if (!started) {
                        boolean isSupportFragment = false;

                        try {
                            isSupportFragment = context instanceof FragmentActivity;
                        } catch (Exception e) {
                        }

                        // Fallback order: a support FragmentActivity gets RedirectFragment; below
                        // Honeycomb the URL opens through ACTION_VIEW; otherwise the framework
                        // fragment manager, available from API 11, adds RedirectFragment2.
                        if (isSupportFragment) {
                            RedirectFragment fragment = RedirectFragment.newInstance(url);
                            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                                    fragment, "AVOCARROT_REDIRECT_FRAGMENT").commit();
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } else {
                            RedirectFragment2 fragment = RedirectFragment2.newInstance(url);
                            context.getFragmentManager().beginTransaction().add(android.R.id.content,
                                    fragment, "AVOCARROT_REDIRECT_FRAGMENT").commit();
                        }
                    }
                } catch (Exception e) {
                    Logger.report(Logger.LogLevel.ERROR, "Could not redirect to URL", "BaseController.handleClick", e, "URL", url);
                }

                // Click trackers and the listener callback still run when the redirect failed and
                // was only logged.
                if (nativeModel.getClickTrackers() != null && nativeModel.getClickTrackers().size() > 0) {
                    TrackerSender sender = new TrackerSender(nativeModel.getClickTrackers());
                    sender.start();
                }

                if (this.listener != null) {
                    this.listener.onAdClicked();
                }
            }
        } else {
            // The log carries the current visibility rule, or "null" when no view was given.
            Logger.report(Logger.LogLevel.WARN, "Could not click view that without fulfill visibility conditions",
                    "BaseController.handleClick", null,
                    "visibilityCondition", view == null ? "null" : this.buildVisibilityConfig().toString());
        }
    }

    public void setCustomParam(Boolean flag, String placement) {
        adsConfig.setCustomParam(flag, placement);
    }

    public void setPlacementFlag(boolean flag) {
        adsConfig.setPlacementFlag(flag);
    }

    /**
     * Percentage and minimum time come from the dynamic config for this placement. When nothing is
     * stored, they fall back to the enum defaults of 100 and 1000.
     */
    ViewabilityRule buildVisibilityConfig() {
        return new ViewabilityRule(DynamicConfig.getIntOrDefault(this.placementId,
                DynamicConfig.ConfigKey.VISIBILITY_PERCENTAGE, DynamicConfig.getDefaultInt(DynamicConfig.ConfigKey.VISIBILITY_PERCENTAGE)),
                DynamicConfig.getIntOrDefault(this.placementId, DynamicConfig.ConfigKey.VISIBILITY_MIN_TIME,
                        DynamicConfig.getDefaultInt(DynamicConfig.ConfigKey.VISIBILITY_MIN_TIME)));
    }

    void observeView(View targetView, NativeAd nativeModel) {
        try {
            // Registers the view so that visibilityTracker can later report the ad as tracked,
            // which handleClick requires.
            this.visibilityTracker.addImpression(this, nativeModel, targetView, this.buildVisibilityConfig());
        } catch (Exception e) {
            Logger.dispatch(true, Logger.LogLevel.ERROR, "Fail to observe View", "BaseController", e);
        }
    }

    /**
     * A null code skips logging, but the listener still receives onAdFailed(null). The request
     * JSON is logged best-effort and stays "" if it cannot be built.
     */
    void notifyLoadFailed(AdRequest request, AdError code, Exception e) {
        if (code != null) {
            String requestLog = "";

            try {
                requestLog = request.toJson().toString();
            } catch (Exception ignored) {
            }

            Logger.report(Logger.LogLevel.ERROR, "onLoadAdFail", "BaseController", e, "Request", requestLog, "AdError", code.toString());
        }

        if (this.listener != null) {
            this.listener.onAdFailed(code);
        }

    }

    void storeResult(AdRequest request, AdResponse response) {
        this.lastResult = new Pair(request, response);
    }

    void onResponseHandled(AdRequest request, AdResponse response) {
    }

    enum LoadState {
        LOADING,
        IDLE
    }
}
