package com.lantemex;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The placement controller an app starts from: requestAd loads native ads, getAds hands out the
 * valid ones, and bindView shows one in the app's views and tracks its impression and clicks.
 */
class NativeAdController extends BaseController {

    private List<NativeAd> ads = new ArrayList<NativeAd>();

    NativeAdController(Activity activity, String placementName, String placementId) {
        super(activity, placementName, placementId);
    }

    @Override
    void onResponseHandled(AdRequest request, AdResponse response) {
        List<NativeAd> loaded = new ArrayList<NativeAd>();
        JSONArray array = response.getAds();
        for (int i = 0; i < array.length(); i++) {
            NativeAd ad = new NativeAd(array.optJSONObject(i));
            if (ad.isValid()) {
                loaded.add(ad);
            }
        }
        ads = loaded;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    List<NativeAd> getAds() {
        return ads;
    }

    /**
     * Fills the views mapped in viewIds (content item id to view id) and watches the view for an
     * impression; a click on the view is handled as a click on the ad.
     */
    void bindView(View view, final NativeAd ad, HashMap viewIds) {
        bindViews(view, viewIds, ad.getExtras());
        observeView(view, ad);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(ad, v);
            }
        });
    }

    /**
     * Called from the impression service's thread once the impression is registered.
     */
    @Override
    void onViewBound(View view, NativeAd model) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdImpression();
                }
            }
        });
    }
}
