package com.lantemex;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Displays the url passed in the "URL" {@code Intent} extra inside a {@link UrlView}
 * and finishes when the view is dismissed or no url was given.
 */
public class BrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays empty if reading the extra throws, so the activity finishes instead of loading.
        String extra = "";
        try {
            extra = getIntent().getStringExtra("URL");
        } catch (Exception e) {
            // Do nothing
        }
        // A missing or empty url finishes the activity at once, without showing any content.
        if (TextUtils.isEmpty(extra))
            finish();
        else
            this.setContentView(new UrlView(this, extra) {
                // Dismissing the url view ends the activity.
                @Override
                void dismiss() {
                    finish();
                }
            });
    }

}
