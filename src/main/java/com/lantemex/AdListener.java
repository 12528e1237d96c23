/*
 * Callback base whose empty hooks let subclasses override only the ad events they need.
 */
package com.lantemex;

public class AdListener {
    AdListener() {
    }

    void onAdLoaded() {
    }

    void onAdFailed(AdError error) {
    }

    void onAdClicked() {
    }

    void onAdImpression() {
    }

    void onAdDismissed() {
    }
}
