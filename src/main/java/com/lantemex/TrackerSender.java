package com.lantemex;

import com.lantemex.logging.Logger;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Requests each tracker url once on its own thread; a failed url is logged and the rest still go.
 */
class TrackerSender extends Thread {
    private final List<String> urls;

    TrackerSender(List<String> urls) {
        this.urls = urls;
    }

    @Override
    public void run() {
        HttpClient client = HttpClientFactory.newClient();
        try {
            for (String url : urls) {
                try {
                    HttpResponse response = client.execute(new HttpGet(url));
                    EntityUtils.consume(response.getEntity());
                } catch (Exception e) {
                    Logger.report(Logger.LogLevel.ERROR, "Tracker URL could not be reached", "TrackerSender", e, "URL", url);
                }
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
