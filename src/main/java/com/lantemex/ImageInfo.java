/*
 * Holds an image URL and size read from a JSON object. A null object or missing fields leave an
 * empty URL and zero dimensions, and hasUrl reports whether the URL is non-empty.
 */
package com.lantemex;

import android.text.TextUtils;

import org.json.JSONObject;

class ImageInfo {
    private String url = "";
    private int width = 0;
    private int height = 0;

    ImageInfo(JSONObject imageInfo) {
        if (imageInfo != null) {
            url = imageInfo.optString("url");
            width = imageInfo.optInt("width");
            height = imageInfo.optInt("height");
        }
    }

    public String getUrl() {
        return url;
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }
}
