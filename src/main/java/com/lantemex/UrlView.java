package com.lantemex;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Shows a url in a WebView that keeps its links inside, under a Close button that calls dismiss.
 */
class UrlView extends LinearLayout {
    final WebView webView;

    UrlView(Context context, String url) {
        super(context);
        setOrientation(VERTICAL);

        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        addView(close, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * What closing means is up to the screen that shows the view.
     */
    void dismiss() {
    }
}
