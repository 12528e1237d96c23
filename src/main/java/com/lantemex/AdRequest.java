/*
 * Builds the JSON body of an ad request from a placement, a slot count, a preloading flag and
 * device data, and wraps it as a UTF-8 HTTP string entity. toJson assembles nested user, device,
 * meta, placement and app objects, plus the stored dynamic-config version. Each builder reads
 * DeviceInfo, Demographics or AdsConfig when it is called, so the body reflects current values
 * such as orientation and the advertising id. Failures are rethrown unchanged through
 * sneakyRethrow rather than wrapped.
 */
package com.lantemex;

import android.location.Location;
import android.text.TextUtils;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

class AdRequest {
    int slots;
    String placementName;
    boolean preloading;
    boolean dynamicLayout;
    DeviceInfo deviceInfo;

    AdRequest(String placementName, int slots, boolean preloading, DeviceInfo deviceInfo) {
        this.placementName = placementName;
        this.slots = slots;
        this.preloading = preloading;
        // A non-empty placement name marks the request as using a dynamic layout; null or "" sets
        // the flag to false.
        this.dynamicLayout = !TextUtils.isEmpty(placementName);
        this.deviceInfo = deviceInfo;
    }

    StringEntity toEntity() {
        try {
            return new StringEntity(toJson().toString(), "UTF-8");
        } catch (Throwable e) {
            // sneakyRethrow never returns. The throw keyword here only gives the catch block an
            // exit without a return value.
            throw sneakyRethrow(e);
        }
    }

    JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", buildUserJson());
            jsonObject.put("device", buildDeviceJson());
            jsonObject.put("meta", buildMetaJson());
            jsonObject.put("placement", buildPlacementJson());
            jsonObject.put("preloading", preloading);
            jsonObject.put("app", buildAppJson());
            // Sends the version of the loaded dynamic configuration, which is 0 when none is
            // loaded. AdResponse passes every reply to DynamicConfig.applyResponse, which keeps a
            // configuration only when its version is newer.
            jsonObject.put("dynamicConfVersion", DynamicConfig.getVersion());
            return jsonObject;
        } catch (Throwable e) {
            throw sneakyRethrow(e);
        }
    }

    JSONObject buildUserJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // This is null until DeviceInfo's background advertising-id fetch has finished.
        jsonObject.put("uuid", deviceInfo.getAdvertisingId());
        jsonObject.put("geo", buildGeoJson());
        jsonObject.put("yob", Demographics.getYearOfBirth());
        jsonObject.put("gender", Demographics.getGender());
        return jsonObject;
    }

    JSONObject buildGeoJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        Location location = deviceInfo.getLocation();
        // With no last known location this returns null. JSONObject.put with a null value removes
        // the key, so "geo" is then omitted from both the user and device objects.
        if (location == null) return null;
        jsonObject.put("lng", location.getLongitude());
        jsonObject.put("lat", location.getLatitude());
        return jsonObject;
    }

    JSONObject buildDeviceJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("dnt", deviceInfo.isLimitAdTracking());
        jsonObject.put("ua", deviceInfo.getUserAgent());
        jsonObject.put("geo", buildGeoJson());
        jsonObject.put("carrier", deviceInfo.getCarrier());
        jsonObject.put("language", deviceInfo.getLanguage());
        jsonObject.put("didsha1", deviceInfo.getHashedAdvertisingId());
        // Putting null removes the key, so "dpidsha1" never appears in the output.
        jsonObject.put("dpidsha1", null);
        // Manufacturer and model are joined with a space into one string.
        jsonObject.put("make", deviceInfo.getManufacturer() + " " + deviceInfo.getModel());
        jsonObject.put("model", "Android");
        jsonObject.put("os", "Android");
        jsonObject.put("osv", deviceInfo.getOsVersion());
        jsonObject.put("connectiontype", deviceInfo.getConnectionType());
        jsonObject.put("devicetype", 1);
        jsonObject.put("width", deviceInfo.getScreenWidth());
        jsonObject.put("height", deviceInfo.getScreenHeight());
        jsonObject.put("orientation", deviceInfo.getOrientation());
        return jsonObject;
    }

    JSONObject buildMetaJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sdkVersion", AdsConfig.getSdkVersion());
        jsonObject.put("apiVersion", AdsConfig.getApiVersion());
        jsonObject.put("sandbox", AdsConfig.getInstance().isSandbox());
        return jsonObject;
    }

    JSONObject buildPlacementJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", placementName);
        jsonObject.put("slots", slots);
        // Sent as the strings "true" or "false", not as a JSON boolean.
        jsonObject.put("dynamicLayout", dynamicLayout ? "true" : "false");
        return jsonObject;
    }

    JSONObject buildAppJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("bundle", deviceInfo.getPackageName());
        jsonObject.put("version", deviceInfo.getAppVersion());
        return jsonObject;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so thrown propagates as itself, checked or not,
        // with no wrapping.
        throw (T) thrown;
    }
}
