/*
 * Opens the user's memberships page in a web view. It passes the language, user id and token, read
 * from the stored login user, as query parameters.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.object.LoginUser;
import com.google.gson.Gson;

public class MembershipFragment extends CustomFragment {

	public MembershipFragment(){
		this(-1);
	}
	
	public MembershipFragment(int resouceId){
		super(resouceId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState, false);
		((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE);
		
		setupWebView();
		
		// The login user is stored as JSON under loginUser. An empty stored value makes Gson
		// return null, which the parameter line treats as no user.
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Gson gson = new Gson();
		String json = appSharedPrefs.getString("loginUser", "");
		LoginUser user = gson.fromJson(json, LoginUser.class);
		// Example: user id 42 and token abc give "?LCID=" plus the language, then
		// "&UserID=42&eToken=abc"; with no user both are empty.
		String params = "?LCID=" + IMarkerApplication.changeReadableLanguage(getActivity()) + "&UserID=" + (user != null ? user.getUserId() : "") + "&eToken=" + (user != null ? user.getToken() : "");
		
		// The final URL is the membership API base, then the my-memberships path, then the params
		// string.
		webView.loadUrl(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + AsyncTaskAPI.MEMBERSHIP_MY_MEMBERSHIPS + params);
		
		return v;
	}
	
}
