/*
 * Wraps SQLiteOpenHelper for a database file named imarker.db at version 1, shared as one instance
 * per application context. onCreate and onUpgrade do nothing, so opening the database creates an
 * empty file.
 */
package opensource;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/** The app's local database; no table is read yet. */
public class DBAdapter extends SQLiteOpenHelper {
	private static DBAdapter instance;
	private final Context context;
	private SQLiteDatabase database;

	private DBAdapter(Context context) {
		super(context, "imarker.db", null, 1);
		this.context = context;
	}

	/** One adapter per application context. */
	public static synchronized DBAdapter getDBAdapterInstance(Context context) {
		// Keyed on the application context, so an activity context is never held; a different
		// application context replaces the instance.
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new DBAdapter(context.getApplicationContext());
		return instance;
	}

	public void createDataBase() throws IOException {
		try {
			getWritableDatabase();
		} catch (SQLException e) {
			// SQLException is unchecked; wrapping it lets callers handle an open failure as an
			// IOException.
			throw new IOException(e);
		}
	}

	public void openDataBase() throws SQLException {
		database = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
