package com.lantemex;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;

/**
 * Posts one ad request to the ad server and hands the parsed response, or the failure, to the
 * listener on the UI thread.
 */
class AdLoader extends AsyncTask<Object, Object, Object> {

    /**
     * System property naming the ad server; the default is used when it is not set.
     */
    static final String SERVER_PROPERTY = "lantemex.server";
    static final String DEFAULT_SERVER = "https://ads.example/v1/ads";

    private AdRequest request;
    private AdLoadListener listener;
    private HttpClient client;

    AdLoader(Context context, AdRequest request, AdLoadListener listener, HttpClient client) {
        this.request = request;
        this.listener = listener;
        this.client = client;
    }

    interface AdLoadListener {
        void onLoadSucceeded(AdRequest request, AdResponse response);

        void onLoadFailed(AdRequest request, AdError error, Exception e);
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            HttpPost post = new HttpPost(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER));
            post.setHeader("Content-Type", "application/json");
            post.setEntity(request.toEntity());
            return new AdResponse(client.execute(post));
        } catch (Exception e) {
            return e;
        } finally {
            // Like ImpressionLoadTask, the task consumes the client it was given.
            ClientConnectionManager connManager = client.getConnectionManager();
            if (connManager != null)
                connManager.shutdown();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof AdResponse)
            listener.onLoadSucceeded(request, (AdResponse) result);
        else
            listener.onLoadFailed(request, AdError.GENERIC, (Exception) result);
    }
}
