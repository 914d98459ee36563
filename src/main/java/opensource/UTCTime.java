/*
 * Formats now as UTC in yyyy-MM-dd HH:mm:ss; Locale.US keeps the digits ASCII, and a new formatter
 * per call shares no state.
 */
package opensource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UTCTime {

	public static String GetUTCdatetimeAsString() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
