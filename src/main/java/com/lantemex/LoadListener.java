package com.lantemex;

import android.graphics.Bitmap;

/**
 * Callback with the loaded url, and the bitmap on success.
 */
interface LoadListener {
  void onSuccess(String url, Bitmap bitmap);

  void onError(String url);
}
