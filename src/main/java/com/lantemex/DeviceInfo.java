/*
 * Collects device and app facts for ad requests. The constructor reads location, the connectivity
 * service, package name and version, app label, carrier, language, screen size and orientation
 * once. Each read sits in its own try, so a failure leaves only that field unset. It then starts
 * an AsyncTask that fills in the advertising id and the limit-tracking flag later, so
 * getAdvertisingId returns null until that task finishes. getConnectionType and getOrientation
 * recompute on each call, while screen size and location stay as snapshots.
 */
package com.lantemex;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.lantemex.logging.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class DeviceInfo {
    String packageName = null;
    String appName = null;
    String appVersion = null;
    String carrier = null;
    Location location = null;
    String language = null;
    /**
     * volatile because AdvertisingIdTask writes these fields on a background thread while request
     * building reads them on another.
     */
    volatile boolean limitAdTracking = false;
    volatile String advertisingId = null;
    ConnectivityManager connectivityManager = null;
    /**
     * Held weakly so orientation can be re-read later without keeping the context alive.
     */
    WeakReference<Context> contextRef = null;

    int screenWidth;
    int screenHeight;
    String orientationName;

    public DeviceInfo(Context context) {
        contextRef = new WeakReference<Context>(context);
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Asks for the best enabled provider with empty criteria. A null provider, or a call
            // that throws (for example a SecurityException without location permission), leaves
            // location null.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            if (provider != null) {
                location = locationManager.getLastKnownLocation(provider);
            }
        } catch (Exception e) {
            location = null;
        }

        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
        }

        try {
            packageName = context.getPackageName();
        } catch (Exception e) {
        }

        try {
            appVersion = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        try {
            appName = context.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) {
        }

        try {
            carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Exception e) {
        }

        try {
            language = context.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
        }

        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } catch (Exception e) {
        }

        try {
            orientationName = orientationFor(context);
        } catch (Exception e) {
        }

        // advertisingId is still null at this point, so every instance starts its own fetch task.
        if (advertisingId == null) {
            (new AdvertisingIdTask(context)).execute();
        }
    }

    /**
     * Maps Configuration.orientation to a name. A null context or any other orientation value
     * yields "".
     */
    private String orientationFor(Context context) {
        String orientation = "";
        if (context != null) {
            switch (context.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_UNDEFINED:
                    orientation = "UNDEFINED";
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    orientation = "PORTRAIT";
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    orientation = "LANDSCAPE";
            }
        }

        return orientation;
    }

    public String getUserAgent() {
        // Reads the VM's http.agent system property.
        return System.getProperty("http.agent");
    }

    public Location getLocation() {
        return this.location;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getCarrier() {
        return this.carrier;
    }

    public boolean isLimitAdTracking() {
        return limitAdTracking;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getHashedAdvertisingId() {
        // This is AdUtils.sha1 of the current id, which is still null before the fetch completes.
        return AdUtils.sha1(getAdvertisingId());
    }

    public String getLanguage() {
        return language;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Codes: "0" for not connected, "2" for Wi-Fi, "4" for 2G-class subtypes, "5" for 3G-class
     * subtypes, "6" for LTE and "3" for any other mobile subtype. Connected networks of other
     * types, such as Ethernet, stay "0".
     */
    public String getConnectionType() {
        String connectionType = "0";
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            int type = networkInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                connectionType = "2";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        connectionType = "4";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        connectionType = "5";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        connectionType = "6";
                        break;
                    default:
                        connectionType = "3";
                }
            }

        }
        return connectionType;
    }

    public String getOrientation() {
        String orientation;
        // contextRef is set in the constructor, so in practice the context is re-read on every
        // call and a rotation is reflected. If the weak reference has been cleared, orientationFor
        // gets null and the cached name becomes "".
        if (contextRef == null) {
            orientation = this.orientationName;
        } else {
            Context contextHolder = contextRef.get();
            orientation = this.orientationName = this.orientationFor(contextHolder);
        }

        return orientation;
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    /**
     * Runs the advertising-id lookup in doInBackground, because
     * AdvertisingIdClient.getAdvertisingIdInfo throws IllegalStateException on the main thread.
     */
    public class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {
        Context context;

        AdvertisingIdTask(Context context) {
            this.context = context;
        }

        protected Void fetchAdvertisingId(Void... params) {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // The flag is written first, so a reader that sees the id also sees the flag.
                DeviceInfo.this.limitAdTracking = info.isLimitAdTrackingEnabled();
                DeviceInfo.this.advertisingId = info.getId();
            } catch (IOException ex) {
                // Each failure is only logged; the id and flag then stay at null and false.
                Logger.log(Logger.LogLevel.ERROR, "Failed to initialize Sample SDK - Problem with advertising Info: " + ex.toString());
            } catch (GooglePlayServicesNotAvailableException ex) {
                Logger.log(Logger.LogLevel.ERROR, "Failed to initialize Sample SDK - Problem with Google play Services: " + ex.toString());
            } catch (GooglePlayServicesRepairableException ex) {
                Logger.log(Logger.LogLevel.ERROR, "Failed to initialize Sample SDK - Problem with Google play Services: " + ex.toString());
            } catch (IllegalStateException ex) {
                Logger.log(Logger.LogLevel.ERROR, "Failed to initialize Sample SDK - " + ex.toString());
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "Failed to initialize Sample SDK - " + ex.toString());
            }

            // Drops the context once the lookup is done, so the finished task no longer references
            // it.
            context = null;

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchAdvertisingId(params);
        }
    }
}
