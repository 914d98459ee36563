/*
 * Receives an AsyncTaskAPI's JSON reply; LoginActivity implements it and passes itself when
 * starting a task.
 */
package com.ralnozo.android.DDML;

import org.json.JSONObject;

public interface AsyncTaskAPICallback {
	void returnResult(AsyncTaskAPI api, JSONObject result);
}
