/*
 * Shows a contact screen. Its call and email buttons route clicks back to this fragment, which
 * builds the matching intent and starts it.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.R;

public class InfoFragment extends CustomFragment implements OnClickListener{

	public InfoFragment(){
		this(-1);
	}
	
	public InfoFragment(int resouceId){
		super(resouceId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState, false);
		((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE);
		v.findViewById(R.id.call_button).setOnClickListener(this);
		v.findViewById(R.id.email_button).setOnClickListener(this);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		String targetUrl;
		Intent intent = null;
		
		// Each branch either fills intent or leaves it null. A null intent means nothing is
		// started.
		switch (v.getId())
		{
			case R.id.call_button : 
				// A call is attempted only when the device reports a phone type. Otherwise a toast
				// says there is no phone, and no intent is built.
				if (((TelephonyManager)MainActivity.activity.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
					targetUrl = "tel:+15550100";
		            // ACTION_CALL places the call directly rather than opening the dialer, and
		            // Android requires the call permission for it.
		            intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(targetUrl));
				}
				else { 
					Toast.makeText(MainActivity.activity, getString(R.string.no_phone), Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.email_button : 
				// ACTION_SENDTO with a mailto URI is handled only by email apps.
				intent = new Intent(Intent.ACTION_SENDTO );
				intent.setData(Uri.parse("mailto:enquiry@company.example"));
				break;
		}
		
		if (intent != null) {
			startActivity(intent);
		}
	}
}
