/*
 * Asks the membership API to start a password reset for the entered email and, on success, hands
 * the user to the PIN web screen. submitButtonClick checks the field, builds the request
 * parameters and runs AsyncTaskAPI with this activity as its callback, so the reply comes back
 * through returnResult. onStart sends the user to LoadingActivity whenever
 * IMarkerApplication.config is null.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import opensource.DeviceUniqueID;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity implements AsyncTaskAPICallback
{
	EditText email;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		IMarkerApplication.checkConfig(this);
		
		setContentView(R.layout.forgot_password);
		
		email = (EditText) findViewById(R.id.forgot_email);
		((TextView) findViewById(R.id.nav_menu_title)).setText(R.string.forgot_password);
	}
	
	public void submitButtonClick(View v){
		// Only the length is checked, so a whitespace-only entry is still sent; an empty field
		// shows the same not-found alert as a FAIL reply.
		if(email.getText().length() > 0) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("APIVersion", IMarkerApplication.API_VERSION);
			params.put("Username", email.getText().toString());
			params.put("DeviceID", DeviceUniqueID.getDeviceUniqueID(this));
			params.put("LCID", IMarkerApplication.changeReadableLanguage(this));
			
			// The activity fills both leading arguments; as the AsyncTaskAPICallback it receives
			// the parsed JSON reply in returnResult.
			new AsyncTaskAPI(this, this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, AsyncTaskAPI.MEMBERSHIP_REQUEST_RESET_PASSWORD, params).execute();
		} else {
			IMarkerApplication.alert(this, null, getResources().getString(R.string.cannot_find_email), 
					getResources().getString(R.string.ok), null, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
						}
						
					}, null).show();
		}
	}
	
	public void backButtonClick(View v){
		finish();
	}
	
	public void verPinButtonClick(View v){
		// Finishing first keeps this screen off the back stack, so leaving the PIN screen does not
		// return here.
		finish();
		Intent intentForgotPass = new Intent(this, ForgotPasswordVerifyPinActivity.class);
		startActivity(intentForgotPass);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Without loaded config the screen cannot work, so it closes and restarts the app through
		// LoadingActivity.
		if(IMarkerApplication.config == null){
			finish();
			Intent intentLoading = new Intent(this, LoadingActivity.class);
			startActivity(intentLoading);
		}
	}
	
	@Override
	public void returnResult(AsyncTaskAPI api, JSONObject result) {
		try {
			// A reply without "Result" throws JSONException, which is only printed, so the screen
			// stays as it was and shows no message.
			String rs = result.getString("Result");

			// Compared case-insensitively; any value other than SUCCESS or FAIL is ignored.
			if (rs.equalsIgnoreCase("SUCCESS")){
				this.finish();
				
				Intent intentForgotPassProcess = new Intent(ForgotPasswordActivity.this, ForgotPasswordVerifyPinProcessActivity.class);
				// The email is read from the field again at reply time; the process screen puts
				// this Username extra into its page URL.
				intentForgotPassProcess.putExtra("Username", email.getText().toString());
				startActivity(intentForgotPassProcess);
				
			} else if(rs.equalsIgnoreCase("FAIL")) {
				
				IMarkerApplication.alert(this, null, getResources().getString(R.string.cannot_find_email), 
						getResources().getString(R.string.ok), null, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int item) {
								dialog.dismiss();
							}
							
						}, null).show();
				
		    }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
