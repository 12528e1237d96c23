package com.lantemex;

import android.app.Activity;
import android.content.Context;

/**
 * The SDK's session: the app's context, its device details and the placement settings. The last
 * one built is the instance that the logger reads.
 */
public class AdsConfig {
    private static final String SDK_VERSION = "1.0.0";
    private static final String API_VERSION = "1";

    private static AdsConfig instance = null;

    private Context context;
    private DeviceInfo deviceInfo;
    private String placementName;
    private boolean customParam;
    private String customParamPlacement;
    private boolean placementFlag;
    private String apiKey = null;
    private boolean sandbox = false;

    public AdsConfig(Activity activity) {
        context = activity;
        deviceInfo = new DeviceInfo(activity);
        if (activity != null) {
            DynamicConfig.init(activity);
        }
        instance = this;
    }

    public static AdsConfig getInstance() {
        return instance;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getApiVersion() {
        return API_VERSION;
    }

    public Context getContext() {
        return context;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public void setCustomParam(boolean flag, String placement) {
        this.customParam = flag;
        this.customParamPlacement = placement;
    }

    public void setPlacementFlag(boolean flag) {
        this.placementFlag = flag;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean isSandbox() {
        return sandbox;
    }
}
