/*
 * Shows the terms page in a web view. It inflates without the flip flag, clears the top-bar menu,
 * sets up the inherited web view and loads the terms URL from the application config.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.R;
import com.ralnozo.android.DDML.object.CustomWebView;

public class TNCFragment extends CustomFragment {
    public TNCFragment() {
        this(-1);
    }

    public TNCFragment(int resouceId) {
        super(resouceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState, false);
        ((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE);


        webView = (CustomWebView) v.findViewById(R.id.data_protection_web_view);
        setupWebView();


        // Without a loaded config no URL is requested, so the page stays empty.
        if (IMarkerApplication.config != null)
            webView.loadUrl(IMarkerApplication.config.getTerms());
        return v;
    }
}
