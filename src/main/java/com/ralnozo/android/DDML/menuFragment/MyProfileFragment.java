/*
 * Shows the user's profile page in a web view. It inflates the layout without the flip flag,
 * clears the top-bar menu, sets up the shared web view and loads the profile URL from the
 * application config.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.R;
import com.ralnozo.android.DDML.object.CustomWebView;

public class MyProfileFragment extends CustomFragment {
    Dialog dialog;

    public MyProfileFragment() {
        this(-1);
    }

    public MyProfileFragment(int resouceId) {
        super(resouceId);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState, false);
        ((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE);
        webView = (CustomWebView) v.findViewById(R.id.my_profile_web_view);
        setupWebView();

        // Before the config has loaded nothing is requested, and the web view stays blank.
        if (IMarkerApplication.config != null)
            webView.loadUrl(IMarkerApplication.config.getButton_urls().getMenu_my_profile());
        return v;
    }

}
