/*
 * Parses an HTTP ad-server reply into fields that the controller reads. The body must be non-empty
 * JSON. message and code are read for any status; isFilled and requestId are read only on HTTP
 * 200; placement, dynamicLayout, dynamicConfiguration and ads are read only when that reply is
 * also marked filled. After parsing, the object passes itself to DynamicConfig.applyResponse, so a
 * newer configuration is persisted as a side effect of construction.
 */
package com.lantemex;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdResponse {

    JSONArray ads = null;
    JSONObject placement = null;
    String requestId = null;
    int code = 0;
    boolean statusOk = false;
    boolean filled = false;
    String message = null;
    JSONObject dynamicLayout = null;
    JSONObject dynamicConfiguration = null;

    AdResponse(HttpResponse response) {
        String output = "";

        try{
            output = EntityUtils.toString(response.getEntity(), "UTF-8");
            // An empty body throws, with the response status line as the message.
            if (output.isEmpty()) {
                throw new UnsupportedOperationException(response.getStatusLine().toString());
            }
            JSONObject jsonObject = new JSONObject(output);
            statusOk = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
            message = jsonObject.optString("message");
            // The code is -1 when the body has no numeric "code".
            code = jsonObject.optInt("code", -1);

            if (statusOk) {
                filled = jsonObject.optBoolean("isFilled", false);
                requestId = jsonObject.optString("requestId");

                if (filled) {
                    placement = jsonObject.optJSONObject("placement");
                    if (placement != null && placement.has("dynamicLayout")) {
                        dynamicLayout = placement.optJSONObject("dynamicLayout");
                    }
                    dynamicConfiguration = jsonObject.optJSONObject("dynamicConfiguration");
                    // getJSONArray throws when "ads" is absent or is not an array, so a filled
                    // reply without ads fails the whole construction.
                    ads = jsonObject.getJSONArray("ads");
                }
            }

            DynamicConfig.applyResponse(this);
        } catch (Throwable e){
            // Any failure propagates unchanged to the caller, including JSON parse errors, errors
            // reading the entity and the empty-body exception.
            throw sneakyRethrow(e);
        }

    }

    public boolean isSuccessful() {
        return statusOk;
    }

    public boolean isFilled() {
        return filled;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getMessage() {
        return message;
    }

    public JSONArray getAds() {
        return ads;
    }

    public JSONObject getDynamicLayout() {
        return dynamicLayout;
    }

    public JSONObject getDynamicConfiguration() {
        return dynamicConfiguration;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
