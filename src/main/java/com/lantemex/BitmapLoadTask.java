/*
 * Downloads an image from a URL on a background thread, decodes it under a size cap and hands the
 * outcome to a callback. doInBackground passes the first parameter to decodeBitmap, which returns
 * a Bitmap on success and a String message on most failures. onPostExecute then picks the callback
 * by the result's runtime type. The url field is set during the background step and read later on
 * the UI thread when the listener is called.
 */
package com.lantemex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class BitmapLoadTask extends AsyncTask {
  /**
   * Smaller of the screen's width and height in pixels, so the cap is the same in portrait and
   * landscape.
   */
  protected static final int maxDimension;

  static {
    DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
    int height = dm.heightPixels;
    int width = dm.widthPixels;
    maxDimension = Math.min(width, height);
  }

  protected LoadCallback listener = null;
  protected String url = null;

  public BitmapLoadTask(LoadCallback listener) {
    this.listener = listener;
  }

  /**
   * Returns a power of two, or 1 when max already fits. For example, max 3000 and limit 1080 give
   * v = 1500; 1500/1 >= 1080 doubles to 2, then 750 stops the loop, so the decoded width is 1500
   * and is scaled down later.
   */
  protected int calculateSampleSize(int max, int dimensionLimit)  {
    int sampleSize = 1;
    if (max > dimensionLimit) {
      int v = max / 2;
      while ((v / sampleSize) >= dimensionLimit) {
        sampleSize *= 2;
      }
    }
    return sampleSize;
  }

  protected long getBitmapSize(BitmapFactory.Options options) {
    // Estimates decoded bytes at 4 per pixel after sampling; 4000x3000 at sample 2 gives
    // 48,000,000/2/2 = 12,000,000.
    return (4L * options.outWidth * options.outHeight) / options.inSampleSize / options.inSampleSize;
  }

  protected Object decodeBitmap(String... params) {
    url = params[0];
    if (TextUtils.isEmpty(url)) {
      // Failures are returned as Strings, which onPostExecute passes to onError.
      return "Could not load empty url.";
    }

    DefaultHttpClient httpClient = new DefaultHttpClient();
    try {
      HttpGet httpGet = new HttpGet();
      URI uri = new URI(url);
      httpGet.setURI(uri);
      HttpResponse response = httpClient.execute(httpGet);
      HttpEntity entity = response.getEntity();
      // Only a length of exactly zero is rejected, because an unknown length is reported as -1;
      // the exception is caught below and returned as text.
      if (entity.getContentLength() == 0) {
        throw new UnsupportedOperationException(response.getStatusLine()
            .getReasonPhrase());
      }

      BufferedInputStream is = null;

      try {
        is = new BufferedInputStream(entity.getContent());
        // The whole body is held in memory because it is decoded twice: once for bounds, once for
        // pixels.
        byte[] image = AdUtils.readFully(is);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);

        options.inSampleSize = calculateSampleSize(options.outWidth,
            maxDimension);

        // Keeps doubling the sample size until the estimate is at most 2 MiB (2,097,152 bytes).
        while (getBitmapSize(options) > 2 * 1024 * 1024) {
          options.inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length,
            options);

        // A null result makes onPostExecute report "Could not decode bitmap".
        if (bitmap == null) {
          return null;
        }

        // Scales to maxDimension width with the same aspect ratio; 1500x1000 with a cap of 1080
        // gives h = 720. The original is then recycled.
        if (bitmap.getWidth() > maxDimension) {
          double height = bitmap.getHeight();
          int h = (int) (height * maxDimension / bitmap.getWidth());
          Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxDimension, h,
              true);
          bitmap.recycle();
          bitmap = scaled;
        }

        return bitmap;
      } finally {
        AdUtils.closeQuietly(is);
      }
    } catch (Exception e) {
      return e.toString();
    } catch (Error e) {
      return e.toString();
    } finally {
      // Runs on every path, so the connection manager is shut down whether decoding succeeds or
      // fails.
      httpClient.getConnectionManager().shutdown();
    }
  }

  @Override
  protected Object doInBackground(Object... params) {
    return decodeBitmap((String) params[0]);
  }

  @Override
  protected void onPostExecute(Object result) {
    // Without a listener the result is dropped.
    if (listener != null) {
      if (result instanceof Bitmap) {
        listener.onSuccess(url, (Bitmap) result);
      } else if (result instanceof String) {
        listener.onError(url, (String) result);
      } else {
        listener.onError(url, "Could not decode bitmap");
      }
    }
  }

  public interface LoadCallback {
    void onSuccess(String url, Bitmap bitmap);

    void onError(String url, String error);
  }
}
