package com.lantemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    @After
    public void clearAdvertisingId() {
        AdvertisingIdClient.setAdvertisingIdInfo(null);
    }

    @Test
    public void requestJsonCarriesPlacementDeviceAndApp() throws Exception {
        AdvertisingIdClient.setAdvertisingIdInfo(new AdvertisingIdClient.Info("ad-id-1", false));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsConfig config = new AdsConfig(activity);
        TestSupport.waitUntil(() -> config.getDeviceInfo().getAdvertisingId() != null);

        JSONObject json = new AdRequest("feed", 3, true, config.getDeviceInfo()).toJson();

        JSONObject placement = json.getJSONObject("placement");
        assertEquals("feed", placement.getString("name"));
        assertEquals(3, placement.getInt("slots"));
        assertEquals("true", placement.get("dynamicLayout"));
        assertTrue(json.getBoolean("preloading"));
        assertEquals(DynamicConfig.getVersion(), json.getInt("dynamicConfVersion"));
        assertEquals(activity.getPackageName(), json.getJSONObject("app").getString("bundle"));
        JSONObject device = json.getJSONObject("device");
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, device.getString("make"));
        assertFalse(device.has("geo"));
        assertFalse(json.getJSONObject("user").has("geo"));
        assertEquals("ad-id-1", json.getJSONObject("user").getString("uuid"));
        assertEquals(AdUtils.sha1("ad-id-1"), device.getString("didsha1"));
        assertEquals(40, device.getString("didsha1").length());

        assertEquals("false", new AdRequest("", 1, false, config.getDeviceInfo()).toJson()
                .getJSONObject("placement").get("dynamicLayout"));

        config.getDeviceInfo().carrier = "Мегафон";
        JSONObject sent = new JSONObject(EntityUtils.toString(new AdRequest("feed", 1, false, config.getDeviceInfo()).toEntity(), "UTF-8"));
        assertEquals("Мегафон", sent.getJSONObject("device").getString("carrier"));
    }

    @Test
    public void connectionTypeFollowsTheActiveNetwork() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo info = new DeviceInfo(activity);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("2", info.getConnectionType());

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("6", info.getConnectionType());

        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("0", info.getConnectionType());
    }
}
