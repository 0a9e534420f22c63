/*
 * Keeps one camera's BLE and Wi-Fi settings as a single SQLite row, always keyed by the same fixed
 * primary-key value. The constructor creates the helper only when StoragePaths reports the
 * database folder as writable. Callers must then call open. Until open succeeds, every getter and
 * updater returns null, false or -1. saveAirInfo reads the stored SSID to choose between inserting
 * and updating, and the getters return an empty string when no row exists.
 */
package app.cysarex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CysaRexDatabase {
	/**
	 * Opens the database at the given path with schema version 1 and creates the table on first
	 * use.
	 */
	private static class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context, String name) {
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// The first column is the primary key and always holds the fixed key value, which
				// limits the table to one row.
				db.execSQL("CREATE TABLE oly_air_info (olympus_air TEXT PRIMARY KEY,ble_device_neme TEXT,ble_passcode TEXT,ble_address TEXT,wifi_ssid TEXT,wifi_password TEXT,wifi_change_password TEXT);");
			} catch( SQLException ex ) {
				ex.printStackTrace();
			}
		}

		/**
		 * Empty; with the version fixed at 1, this runs only if that number is raised.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	protected final Context context;
	protected DbHelper dbHelper = null;
	protected SQLiteDatabase database = null;

	public CysaRexDatabase(Context context) {
		this.context = context;
		String rootDirectory = StoragePaths.getDatabasePath();
		// If the folder cannot be created or written, dbHelper stays null and open returns null.
		if (!StoragePaths.isWritableDirectory(rootDirectory)) {
			return;
		}
		String databaseName = rootDirectory + "/CysaRexInfo.db";
		dbHelper = new DbHelper(context, databaseName);
	}

	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	public CysaRexDatabase open() {
		if (dbHelper == null) {
			return null;
		}
		// May create the file and run onCreate on the first call.
		this.database = dbHelper.getWritableDatabase();
		return this;
	}

	public boolean deleteAirInfo() {
		if (database == null) {
			return false;
		}
		// Literal filter on the fixed key; returns true only when a row was removed.
		String whereClause = "olympus_air = 'olympus_air'";
		int count = database.delete(
				"oly_air_info",
				whereClause,
				null
		);
		return 0 < count;
	}
	public boolean saveAirInfo(String bleDeviceName, String blePasscode, String bleAddress,
							   String wifiSsid, String wifiPassword, boolean wifiChangePassword ) {
		if (database == null) {
			return false;
		}
		// bleAddress is not checked, so it may be stored as NULL.
		if( bleDeviceName==null || blePasscode==null
				|| wifiSsid==null || wifiPassword==null ) {
			return false;
		}
		// An empty SSID (no row yet, or a row saved with an empty SSID) takes the insert path; any
		// other SSID takes the update path.
		if (getWifiSsid().isEmpty()) {
			ContentValues cv = new ContentValues();
			cv.put("olympus_air", "olympus_air");
			cv.put("ble_device_neme", bleDeviceName);
			cv.put("ble_passcode", blePasscode);
			cv.put("ble_address", bleAddress);
			cv.put("wifi_ssid", wifiSsid);
			cv.put("wifi_password", wifiPassword);
			// Booleans are stored as the text "true" or "false" and read back with
			// Boolean.valueOf.
			cv.put("wifi_change_password", String.valueOf(wifiChangePassword));
			try {
				// Replace first removes any row with the same primary key, so the table keeps a
				// single row.
				database.replaceOrThrow("oly_air_info", null, cv);
			} catch (SQLException ex) {
				return false;
			}
		} else {
			int count = updateAirInfo(bleDeviceName, blePasscode, bleAddress,
					wifiSsid, wifiPassword, wifiChangePassword);
			// Only -1 counts as failure; an update that matched 0 rows still returns true.
			if (-1 == count) {
				return false;
			}
		}
		return true;
	}

	public String getBleDeviceName() {
		if (database == null) {
			return null;
		}
		String selection = "olympus_air = ?";
		String selectionArgs[] = {"olympus_air"};
		Cursor cursor = database.query(
				"oly_air_info",    // The table to query
				null,    // The array of columns to return (pass null to get all)
				selection,    // The columns for the WHERE clause
				selectionArgs,    // The values for the WHERE clause
				null,    // don't group the rows
				null,    // don't filter by row groups
				null    // The sort order
		);
		String bleDeviceName;
		bleDeviceName = "";
		// With no matching row the empty default remains, so callers get "" rather than null once
		// the database is open.
		if( cursor.moveToFirst() ) {
			bleDeviceName = cursor.getString(
					cursor.getColumnIndex("ble_device_neme")
			);
		}
		cursor.close();
		return bleDeviceName;
	}

	public int updateBleDeviceName(String bleDeviceName) {
		if( database==null || bleDeviceName==null ) {return -1;}
		ContentValues cv = new ContentValues();
		cv.put("ble_device_neme", bleDeviceName);
		String where = "olympus_air = ?";
		String[] selectionArgs = {"olympus_air"};
		// Returns the number of rows changed: 1 when the row exists, 0 when it does not, and -1
		// for a null database or argument.
		return database.update(
				"oly_air_info",
				cv,
				where,
				selectionArgs
		);
	}

	public String getWifiSsid() {
		if (database == null) {
			return null;
		}
		String selection = "olympus_air = ?";
		String selectionArgs[] = {"olympus_air"};
		Cursor cursor = database.query(
				"oly_air_info",    // The table to query
				null,    // The array of columns to return (pass null to get all)
				selection,    // The columns for the WHERE clause
				selectionArgs,    // The values for the WHERE clause
				null,    // don't group the rows
				null,    // don't filter by row groups
				null    // The sort order
		);
		String wifiSsid;
		wifiSsid = "";
		if( cursor.moveToFirst() ) {
			wifiSsid = cursor.getString(
					cursor.getColumnIndex("wifi_ssid")
			);
		}
		cursor.close();
		return wifiSsid;
	}

	public int updateWifiSsid(String wifiSsid) {
		if( database==null || wifiSsid==null ) {return -1;}
		ContentValues cv = new ContentValues();
		cv.put("wifi_ssid", wifiSsid);
		String where = "olympus_air = ?";
		String[] selectionArgs = {"olympus_air"};
		return database.update(
				"oly_air_info",
				cv,
				where,
				selectionArgs
		);
	}

	public String getBleAddress() {
		if( database == null ) {
			return null;
		}
		String selection = "olympus_air = ?";
		String selectionArgs[] = {"olympus_air"};
		Cursor cursor = database.query(
				"oly_air_info",
				null,
				selection,
				selectionArgs,
				null,
				null,
				null
		);
		String bleMacAddress = "";
		// A NULL ble_address, which saveAirInfo allows, comes back from getString as null rather
		// than "".
		if( cursor.moveToFirst()) {
			bleMacAddress = cursor.getString(
					cursor.getColumnIndex("ble_address")
			);
		}
		cursor.close();
		return bleMacAddress;
	}

	public String getBlePasscode() {
		if (database == null) {
			return null;
		}
		String selection = "olympus_air = ?";
		String selectionArgs[] = {"olympus_air"};
		Cursor cursor = database.query(
				"oly_air_info",    // The table to query
				null,    // The array of columns to return (pass null to get all)
				selection,    // The columns for the WHERE clause
				selectionArgs,    // The values for the WHERE clause
				null,    // don't group the rows
				null,    // don't filter by row groups
				null    // The sort order
		);
		String blePass;
		blePass = "";
		if( cursor.moveToFirst() ) {
			blePass = cursor.getString(
					cursor.getColumnIndex("ble_passcode")
			);
		}
		cursor.close();
		return blePass;
	}

	public int updateBlePasscode(String blePasscode) {
		if( database==null || blePasscode==null ) {return -1;}
		ContentValues cv = new ContentValues();
		cv.put("ble_passcode", blePasscode);
		String where = "olympus_air = ?";
		String[] selectionArgs = {"olympus_air"};
		return database.update(
				"oly_air_info",
				cv,
				where,
				selectionArgs
		);
	}

	public String getWifiPassword() {
		if( database == null ) {
			return null;
		}
		String selection = "olympus_air = ?";
		String selectionArgs[] = {"olympus_air"};
		Cursor cursor = database.query(
				"oly_air_info",
				null,
				selection,
				selectionArgs,
				null,
				null,
				null
		);
		String wifiPassword = "";
		if( cursor.moveToFirst()) {
			wifiPassword = cursor.getString(
					cursor.getColumnIndex("wifi_password")
			);
		}
		cursor.close();
		return wifiPassword;
	}

	public int updateWifiPassword(String wifiPassword) {
		if( database==null || wifiPassword==null ) {return -1;}
		ContentValues cv = new ContentValues();
		cv.put("wifi_password", wifiPassword);
		String where = "olympus_air = ?";
		String[] selectionArgs = {"olympus_air"};
		return database.update(
				"oly_air_info",
				cv,
				where,
				selectionArgs
		);
	}


	public boolean getWifiChangePassword() {
		if (database ==null) {
			return false;
		}
		String selection = "olympus_air = ?";
		String selectionArgs[] = {"olympus_air"};
		Cursor cursor = database.query(
				"oly_air_info",    // The table to query
				null,    // The array of columns to return (pass null to get all)
				selection,    // The columns for the WHERE clause
				selectionArgs,    // The values for the WHERE clause
				null,    // don't group the rows
				null,    // don't filter by row groups
				null    // The sort order
		);
		boolean wifiChangePassword;
		wifiChangePassword = false;
		if( cursor.moveToFirst() ) {
			String cv = cursor.getString(
					cursor.getColumnIndex("wifi_change_password")
			);
			// Boolean.valueOf yields true only for "true" in any letter case; NULL or other text
			// gives false, the same as when no row exists.
			wifiChangePassword = Boolean.valueOf(cv);
		}
		cursor.close();
		return wifiChangePassword;
	}

	public int updateWifiChangePassword(boolean wifiChangePassword) {
		if( database==null ) {return -1;}
		ContentValues cv = new ContentValues();
		cv.put("wifi_change_password", String.valueOf(wifiChangePassword));
		String where = "olympus_air = ?";
		String[] selectionArgs = {"olympus_air"};
		return database.update(
				"oly_air_info",
				cv,
				where,
				selectionArgs
		);
	}

	public int updateAirInfo(String bleDeviceName, String blePasscode, String bleAddress,
							 String wifiSsid, String wifiPassword, boolean wifiChangePassword) {
		// All columns except bleAddress must be non-null; the update rewrites every column of the
		// existing row, including the key with its own value.
		if( database==null || bleDeviceName==null || blePasscode==null
				|| wifiSsid==null || wifiPassword==null ) {return -1;}
		ContentValues cv = new ContentValues();
		cv.put("olympus_air", "olympus_air");
		cv.put("ble_device_neme", bleDeviceName);
		cv.put("ble_passcode", blePasscode);
		cv.put("ble_address", bleAddress);
		cv.put("wifi_ssid", wifiSsid);
		cv.put("wifi_password", wifiPassword);
		cv.put("wifi_change_password", String.valueOf(wifiChangePassword));
		String where = "olympus_air = ?";
		String[] selectionArgs = {"olympus_air"};
		return database.update(
				"oly_air_info",
				cv,
				where,
				selectionArgs
		);
	}

}
