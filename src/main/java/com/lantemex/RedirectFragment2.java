/*
 * Shows a url inside a UrlView as a fragment. newInstance stores the url in the fragment's
 * arguments, onCreateView reads it back, and the view's dismiss removes the fragment in a new
 * transaction.
 */
package com.lantemex;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantemex.logging.Logger;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RedirectFragment2 extends Fragment {

    public static RedirectFragment2 newInstance(String url) {
        RedirectFragment2 fragment = new RedirectFragment2();
        Bundle args = new Bundle();
        args.putString("ArgumentUrl", url);
        fragment.setArguments(args);
        return fragment;
    }

    void dismiss() {
        try {
            // getActivity() returns null once the fragment is detached; the catch logs that or any
            // commit failure instead of crashing.
            this.getActivity().getFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            Logger.report(Logger.LogLevel.ERROR, "Could not remove RedirectFragment", "RedirectFragment", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String url = "";
        try {
            // If no arguments were set, the exception is swallowed and an empty url is passed to
            // UrlView.
            url = getArguments().getString("ArgumentUrl");
        } catch (Exception e) {
            // Do nothing
        }
        return new UrlView(inflater.getContext(), url) {
            @Override
            void dismiss() {
                RedirectFragment2.this.dismiss();
            }
        };
    }

}
