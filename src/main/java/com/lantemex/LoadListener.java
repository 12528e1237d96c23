package com.lantemex;

import android.graphics.Bitmap;

/**
 * Callback with a URL on success but only a message on error.
 */
interface LoadListener {
  void onSuccess(String url, Bitmap bitmap);

  void onError(String error);
}
