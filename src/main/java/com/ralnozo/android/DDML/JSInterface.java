/*
 * Exposes SetShareInfo to JavaScript running in a WebView: the script passes a query-style string,
 * which is parsed into a name-value map and handed to the CustomFragment given to the constructor,
 * if any.
 */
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
	
	@JavascriptInterface
	public void SetShareInfo(String str) {
		HashMap<String,String> map = getQueryMap(str);
		if(fragment != null){
			fragment.setShareInfo(map);
		}		
	}
	
	/**
	 * query must be non-null; pairs without exactly one "=", such as "a" or "a=b=c", are skipped,
	 * and a repeated name keeps its last value.
	 */
	private HashMap<String,String> getQueryMap(String query){  	  
	      String[] params;
		try {			  
			    // Split first, then each name and value is decoded, so an encoded "&" or "=" stays in
			    // its value; "+" becomes a space.
			    params = query.split("&");
		  
		  HashMap<String,String> map = new HashMap<String, String>();
		    for (String param : params)  
		    { 
			  String[] aParComps = param.split("=");
			  if(aParComps.length == 2){
			    String name = URLDecoder.decode(aParComps[0], "UTF-8");  
			    String value = URLDecoder.decode(aParComps[1], "UTF-8");
			    map.put(name, value);  
			  }
		    }  	  
		return map;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Reached only when UTF-8 decoding is unsupported, so callers can receive null.
		return null;
    }  	
}
