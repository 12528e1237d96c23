/*
 * Wraps an already built View in a fragment whose onCreateView returns that same instance
 * unchanged.
 */
package com.lantemex;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ViewFragment extends Fragment {

    private View view;

    public ViewFragment() {}

    public ViewFragment(View view) {
        this.view = view;
    }

    public static ViewFragment create(View view) {
        return new ViewFragment(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After the no-argument constructor, view is null, so null is returned here and the
        // fragment shows no view.
        return view;
    }
}
