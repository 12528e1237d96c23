/*
 * Parses one ad from server JSON into text fields, a destination URL, a rating, two images, extra
 * content items, and separate lists of impression and click tracker URLs. A null JSON object
 * leaves every field null. isValid accepts the ad only when it has a headline and at least one
 * image URL.
 */
package com.lantemex;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class NativeAd {
    private String headline;
    private String subHeadline;
    private String ctaText;
    private List<String> impressionTrackers;
    private List<String> clickTrackers;
    private String destinationUrl;
    private List extras;
    private ImageInfo image;
    private ImageInfo iconImage;
    private Double rating;

    NativeAd(JSONObject restNative) {
        if (restNative != null) {
            headline = restNative.optString("headline");
            subHeadline = restNative.optString("subHeadline");
            ctaText = restNative.optString("ctaText");
            destinationUrl = restNative.optString("destinationUrl");
            // -1.0 marks a missing rating, for which getRatingImageUrl returns null.
            rating = restNative.optDouble("rating", -1.0);

            impressionTrackers = new ArrayList<String>();
            clickTrackers = new ArrayList<String>();
            JSONArray trackers = restNative.optJSONArray("trackers");
            if (trackers != null) {
                int trackerSize = trackers.length();
                for (int i = 0; i < trackerSize; i++) {
                    JSONObject tracker = trackers.optJSONObject(i);
                    if (tracker != null) {
                        // Entries that are not objects, types other than impression or click
                        // (compared case-insensitively) and empty URLs are skipped. The order and
                        // any duplicates of the remaining URLs are kept.
                        String type = tracker.optString("type", "");
                        if (type.equalsIgnoreCase("impression")) {
                            String url = tracker.optString("url");
                            if (!TextUtils.isEmpty(url))
                                impressionTrackers.add(url);
                        } else if (type.equalsIgnoreCase("click")) {
                            String url = tracker.optString("url");
                            if (!TextUtils.isEmpty(url))
                                clickTrackers.add(url);
                        }
                    }
                }
            }

            // A missing image object still produces an ImageInfo with an empty URL, so image and
            // iconImage are non-null whenever restNative is.
            image = new ImageInfo(restNative.optJSONObject("image"));
            iconImage = new ImageInfo(restNative.optJSONObject("iconImage"));
            extras = ContentItem.parseItems(restNative.optJSONArray("extra"));
        }
    }

    boolean isValid() {
        return !TextUtils.isEmpty(headline)
                && ((image != null && image.hasUrl()) ||
                (iconImage != null && iconImage.hasUrl()));
    }

    public String getHeadline() {
        return headline;
    }

    public String getSubHeadline() {
        return subHeadline;
    }

    public String getCtaText() {
        return ctaText;
    }

    public List<String> getImpressionTrackers() {
        return impressionTrackers;
    }

    public List<String> getClickTrackers() {
        return clickTrackers;
    }

    public String getDestinationUrl() { return destinationUrl; }

    public ImageInfo getImage() {
        return image;
    }

    public ImageInfo getIconImage() {
        return iconImage;
    }

    public Double getRating() {
        return rating;
    }

    public String getRatingImageUrl() {
        String result = null;
        if (getRating() >= 0) {
            String ratingPattern = "##";
            String starIconUrl = "https://ratings.example/media/images/ads/ratings/" + ratingPattern +
                    ".png";
            try {
                // Adds 100 to ten times the rating, truncates, and drops the first digit to get
                // two digits. For example, 4.5 gives 145 and then "45"; 3.0 gives 130 and then
                // "30"; 10.0 gives 200 and then "00".
                String ratingStr = Integer.toString((int) (100 + rating * 10)).substring(1);
                result = starIconUrl.replace(ratingPattern, ratingStr);
            } catch (Exception e) {
                result = starIconUrl.replace(ratingPattern, "00");
            }
        }
        return result;
    }

    public List getExtras() {
        return extras;
    }
}
