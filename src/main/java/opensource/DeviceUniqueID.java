/*
 * Returns a per-install id that is created on the first call and read back from private
 * preferences after that.
 */
package opensource;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUniqueID {

	/** An id made once per install and kept in the app's preferences. */
	public static synchronized String getDeviceUniqueID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("DeviceUniqueID", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			// 36 characters with hyphens; used as an AES key it is cut to its first 32.
			id = UUID.randomUUID().toString().toUpperCase();
			prefs.edit().putString("id", id).commit();
		}
		return id;
	}
}
