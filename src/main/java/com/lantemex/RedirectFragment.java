package com.lantemex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantemex.logging.Logger;

/**
 * RedirectFragment2 on the support library's Fragment, for a FragmentActivity.
 */
public class RedirectFragment extends Fragment {

    public static RedirectFragment newInstance(String url) {
        RedirectFragment fragment = new RedirectFragment();
        Bundle args = new Bundle();
        args.putString("ArgumentUrl", url);
        fragment.setArguments(args);
        return fragment;
    }

    void dismiss() {
        try {
            this.getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            Logger.report(Logger.LogLevel.ERROR, "Could not remove RedirectFragment", "RedirectFragment", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String url = "";
        try {
            url = getArguments().getString("ArgumentUrl");
        } catch (Exception e) {
            // Do nothing
        }
        return new UrlView(inflater.getContext(), url) {
            @Override
            void dismiss() {
                RedirectFragment.this.dismiss();
            }
        };
    }

}
