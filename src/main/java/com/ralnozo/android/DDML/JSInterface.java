package com.ralnozo.android.DDML;

import android.webkit.JavascriptInterface;

import com.ralnozo.android.DDML.menuFragment.CustomFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class JSInterface {

	CustomFragment fragment;
	
	public JSInterface(CustomFragment fragment){
		this.fragment = fragment;
	}
	
	/**
	 * Called from page JavaScript, on a thread other than the UI thread. It does nothing when no
	 * fragment was given.
	 */
	@JavascriptInterface
	public void SetShareInfo(String str) {
		HashMap<String,String> map = getQueryMap(str);
		if(fragment != null){
			fragment.setShareInfo(map);
		}		
	}
	
	private HashMap<String,String> getQueryMap(String query){  	  
	      String[] params;
		try {			  
			    // The whole string is decoded before splitting, so "+" becomes a space.
			    params = URLDecoder.decode(query, "UTF-8").split("&");
		  
		  HashMap<String,String> map = new HashMap<String, String>();
		    for (String param : params)  
		    { 
			  String[] aParComps = param.split("=");
			  // Pairs like "a=" or "a=b=c" do not split into exactly two parts and are dropped.
			  if(aParComps.length == 2){
			    String name = aParComps[0];  
			    String value = aParComps[1];
			    map.put(name, value);  
			  }
		    }  	  
		return map;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
    }  	
}
