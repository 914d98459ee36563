/*
 * Lets the user pick one of three languages. It marks the stored choice as selected when the view
 * is built, and when a button is pressed it saves the new locale through the application and
 * restarts MainActivity with the setting screen as its landing extra.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.R;

public class SettingFragment extends CustomFragment implements View.OnClickListener {

    public SettingFragment() {
        this(-1);
    }

    public SettingFragment(int resouceId) {
        super(resouceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState, false);
        ((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE);

        // All three buttons share this fragment as their listener, and onClick tells them apart by
        // view id.
        v.findViewById(R.id.en_lang_button).setOnClickListener(this);
        v.findViewById(R.id.sc_lang_button).setOnClickListener(this);
        v.findViewById(R.id.tc_lang_button).setOnClickListener(this);

        // A missing "language" key reads as "EN".
        SharedPreferences sp = getActivity().getSharedPreferences("IMarker", Context.MODE_PRIVATE);

        String language = sp.getString("language", "EN");

        // The codes are compared ignoring case, and any stored value other than the two Chinese
        // codes marks the English button.
        if (language.equalsIgnoreCase("zh-rCN")) {
            v.findViewById(R.id.sc_lang_button).setSelected(true);
        } else if (language.equalsIgnoreCase("zh-rTW")) {
            v.findViewById(R.id.tc_lang_button).setSelected(true);
        } else {
            v.findViewById(R.id.en_lang_button).setSelected(true);
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // lang stays null for any other id, and then the click does nothing.
        String lang = null;
        switch (v.getId()) {
            case R.id.en_lang_button:
                lang = "EN";

                break;

            case R.id.sc_lang_button:
                lang = "zh-rCN";

                break;

            case R.id.tc_lang_button:
                lang = "zh-rTW";

                break;

            default:

                break;
        }

        if (lang != null) {
            // The activity is finished first, then the locale is changed with that same activity
            // as context, then a new MainActivity is started carrying "landing" = "setting".
            getActivity().finish();
            IMarkerApplication.changeLocale(getActivity(), lang);

            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("landing", "setting");
            startActivity(intent);
        }
    }
}
