/*
 * Manages a drill-hole logging SQLite database through one shared helper: holes (collars), depth
 * intervals per hole, modifier rows per interval and qualifier rows per modifier, together with
 * code lookup tables, code-type metadata and key/value settings. On first run, createDataBase
 * copies the database file from the app's assets. After that, most methods open the shared mDb
 * connection lazily through open(), which also rebuilds the report table and views when the stored
 * schema version is below DATABASE_VERSION. Writes that span several tables, such as splits, hole
 * deletion and modifier replacement, run inside transactions, some of them nesting calls to other
 * methods here. Cursor-returning queries hand back open cursors for the caller to close. Trial and
 * purchase status live as IDAT and BUYS rows in GEN_SETTINGS, and exportData streams a table
 * through the inner Exporter as a CSV file under the directory given to setSdDir.
 */
package com.calrivio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * SQLiteOpenHelper is extended chiefly for getReadableDatabase during the first asset copy; the
 * day-to-day work goes through the separate mDb connection that open() opens by file path.
 */
public class DBHelper extends SQLiteOpenHelper {

	// VERSION
	private static final int DATABASE_VERSION = 5;
	// DATABASE
	private static final String DB_NAME = "PersonalGeo.db";
	private static final int trialPeriod = 30;
	/**
	 * Holds the one helper created by getInstance. Because it is static and reused, mDb, MYSQL,
	 * cursMetadata and _exporter act as state shared by every caller in the process.
	 */
	private static DBHelper mInstance = null;
	public static long selDrillID;
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Table names are spliced straight into SQL text across the class. DH_CODE_TYPE describes each
	 * code type through code_desc, codetype_parent, codetype_child and is_modifier, and is read by
	 * the lookup queries and report views.
	 */
	private final String ctypeTab = "DH_CODE_TYPE";
	/**
	 * REPORT_DETAIL is dropped and recreated empty by createReportViews, and refilled one hole at
	 * a time by exportSingleHoleReport.
	 */
	public final String repTab = "REPORT_DETAIL";
	public final String colTab = "DH_COLLAR";
	public final String intTab = "DH_INTERVALS";
	public final String modTab = "DH_MODIFIERS";
	public final String qualTab = "DH_QUALIFIERS";
	public final String codeTab = "DH_CODE";
	/**
	 * GEN_SETTINGS rows are located by their code column (IDAT, BUYS) and carry the value in
	 * code_val; checkSetting, getSetting and setSetting read and write them.
	 */
	private final String setTab = "GEN_SETTINGS";
	// API fields
	public static final String KEY_ROWID = "_id";
	public static final String KEY_LITHOLOGY = "lithology";
	/**
	 * Base directory for CSV exports, read by exportTableToCSV and set only through setSdDir. The
	 * PersonalGeo subfolder beneath it has to exist already, because only the file itself is
	 * created.
	 */
	private File sdDir;
	// SQL of the query last built by this helper
	private String MYSQL;
	/**
	 * Recomputed from Context.getDatabasePath in open, checkDataBase and copyDataBase, so each of
	 * them points at the same file in the app's databases folder.
	 */
	private String DB_PATH;
	private final Context mCxt;
	/**
	 * Degree sign appended to vein and feature angle values in getIntMods and in the report views.
	 */
	private final char degree = '\u00B0';
	/**
	 * Working connection shared by all methods. It is null until the first open() call, and still
	 * null if openDatabase throws, because open only logs that exception.
	 */
	private SQLiteDatabase mDb;
	private Cursor cursMetadata;
	/**
	 * CSV writer built by exportTableToCSV and closed by exportData once the rows are written.
	 */
	private Exporter _exporter;

	/**
	 * Private, so getInstance is the only way to build the helper; DB_NAME and DATABASE_VERSION
	 * are handed to SQLiteOpenHelper for getReadableDatabase.
	 */
	private DBHelper(final Context ctx) {
		super(ctx, DB_NAME, null, DATABASE_VERSION);
		mCxt = ctx;
	}

	/**
	 * Lazily creates the singleton on the first call and returns the same object afterwards.
	 * Keeping the application context means the static helper holds no reference to whichever
	 * component called first.
	 */
	public static DBHelper getInstance(final Context ctx) {
		if (mInstance == null) {
			mInstance = new DBHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Opens the database file directly with openDatabase instead of through SQLiteOpenHelper, so
	 * onUpgrade never runs on this path and the version check below takes its place. Does nothing
	 * once mDb is set; on failure mDb stays null and only a log line records why.
	 */
	private void open() throws SQLException {
		if (mDb == null) {
			DB_PATH = mCxt.getDatabasePath(DB_NAME).getPath();
			try {
				mDb = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
				// The file's user_version is compared with DATABASE_VERSION. An asset copy stamped
				// 4 gives 5 > 4, so the report table and views are rebuilt; once stamped 5 the
				// test fails and later opens skip the rebuild.
				if (DATABASE_VERSION > mDb.getVersion()) {
					// create new DB Views if version is less than 5
					if (createReportViews() == 1) {
						// The version is stamped only when createReportViews returns 1, so a
						// rebuild that rolled back is attempted again on the next open.
						mDb.setVersion(DATABASE_VERSION);
					}
				}
			} catch (SQLException e) {
				Log.i("DBHelper.open()", "Could not open database: " + e.getMessage());
			}
		}
	}

	@Override
	public synchronized void close() {
		// Closes the connection from open() and then SQLiteOpenHelper's own; when mDb was never
		// set, neither close runs.
		if (mDb != null) {
			mDb.close();
			super.close();
		}
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		Log.i(TAG, "onCreate called");
		// Creates are actually done in createDataBase() method
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Only logs and delegates to onCreate, which itself only logs, so no table is dropped or
		// altered here; version-driven schema work happens in open().
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		onCreate(db);
	}

	/**
	 * Creates a empty database on the system so it can be
	 * replaced with our own database.
	 */
	public void createDataBase() throws IOException {
		// First-run setup. If checkDataBase finds no usable file, getReadableDatabase makes an
		// empty one, the helper is closed, and copyDataBase overwrites the file with the bundled
		// asset. Copy failures, including the RuntimeException that copyDataBase wraps its errors
		// in, are rethrown as Error.
		final boolean dbExist = checkDataBase();
		if (!dbExist) {
			Log.i("DBHelper.createDataBase", "run this.getReadableDatabase(), creating blank db");
			// Creating the blank database also creates the databases directory, which
			// FileOutputStream in copyDataBase needs before it can open the target path.
			this.getReadableDatabase();
			close();
			try {
				copyDataBase();
			} catch (final IOException e) {
				Log.d(TAG, "createDataBase(), Error copying database");
				throw new Error("Error copying database");
			} catch (final Exception e) {
				Log.d(TAG, "createDataBase(): Error copying DataBase");
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 *
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		// Returns true only when the file exists and SQLite can open it read-only; the handle is
		// closed at once. A file that fails to open raises SQLiteException and yields false, so
		// createDataBase overwrites it with a fresh copy.
		SQLiteDatabase checkDB = null;
		boolean exists = false;

		try {
			final File f = mCxt.getDatabasePath(DB_NAME);
			if (f.exists() == false) {
				Log.i(TAG, "Database Not Found");
				return exists;
			}
			DB_PATH = mCxt.getDatabasePath(DB_NAME).getPath();
			checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
		} catch (final SQLiteException e) {
			Log.i(TAG, "checkDataBase(): database doesn't exist yet");
		}
		if (checkDB != null) {
			checkDB.close();
		}
		exists = (checkDB == null ? false : true);
		return exists;
	}

	/**
	 * Copies your  database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transfering bytestream.
	 */
	private void copyDataBase() throws IOException {
		//Open your local  as the input stream
		InputStream myInput = null;
		// Streams the asset named DB_NAME over the file at the database path, replacing the blank
		// database that getReadableDatabase left there. Any exception is logged and rethrown as
		// RuntimeException after the finally block flushes and closes both streams.
		OutputStream myOutput = null;
		DB_PATH = mCxt.getDatabasePath(DB_NAME).getPath();

		Log.i(TAG, "copyDataBase() Invoked.");

		try {
			final String outFileName = DB_PATH;
			myInput = mCxt.getAssets().open(DB_NAME);

			// transfer bytes from the inputfile to the outputfile
			if (myInput != null) {
				myOutput = new FileOutputStream(outFileName);
				final byte[] buffer = new byte[1024];
				int length;

				// read returns -1 at end of stream, which ends the loop. Each pass writes only the
				// length bytes actually read, so the last partial 1024-byte chunk is copied
				// exactly.
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				Log.d(TAG, "Copy dataBase from Assets complete");
			}
		} catch (final Exception e) {
			Log.d(TAG, "Error copying DataBase");
			throw new RuntimeException(e);
		} finally {
			//Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		}
	}

	/**
	 * Returns whole days since the install date kept under the IDAT setting, creating or filling
	 * that setting on first use. The stored value and the newly written one both use the
	 * dd/MM/yyyy pattern, so printing and parsing agree.
	 */
	private int getDaysUsed() {
		int days = 0;
		final DateTimeFormatter dtformatter = DateTimeFormat.forPattern("dd/MM/yyyy");
		if (mDb == null) {
			open();
		}
		DateTime startDate = DateTime.now();
		final String dt = dtformatter.print(startDate);
		// Three cases. An IDAT row with an empty or NULL value gets today written and 0 is
		// returned. An IDAT row holding a date returns the elapsed days. With no IDAT row, a
		// billing row holding today is inserted and 0 is returned.
		if (checkSetting("IDAT")) {
			if (getSetting("IDAT").equals("")) {
				setSetting(dt, "IDAT");
			} else {
				startDate = dtformatter.parseDateTime(getSetting("IDAT"));
				// The stored date parses to midnight, so a date one calendar day before now gives
				// 1 at any hour of today, and today's own date gives 0.
				final Days d = Days.daysBetween(startDate, DateTime.now());
				days = d.getDays();
				Log.d(TAG, "getDaysUsed() = " + days);
			}
		} else
			try {
				DateTime.now();
				final ContentValues setting_values = new ContentValues();
				setting_values.put("type", "billing");
				setting_values.put("code", "IDAT");
				setting_values.put("name", "Install date");
				setting_values.put("description", "Date app was first installed");
				setting_values.put("code_val", dt);
				mDb.insert(setTab, null, setting_values);
			} catch (final SQLiteException exception) {
				Log.d(TAG, "getDaysUsed() error, " + exception.getLocalizedMessage());
			}
		return days;
	}

	/**
	 * Days remaining of the 30-day trial, or 0 for premium users and once 30 or more days have
	 * passed; for example, 12 days used gives 30 - 12 = 18. Calling it may write IDAT and BUYS
	 * rows through getDaysUsed and isPremium.
	 */
	public int getTrialDaysLeft() {
		final int daysUsed = getDaysUsed();
		return (!isPremium() && daysUsed < trialPeriod) ? trialPeriod - daysUsed : 0;
	}

	/**
	 * True only when the BUYS setting reads exactly "Premium". When getSetting returns "" (no row,
	 * NULL or empty value), a BUYS row with value Trial is inserted and false is returned; any
	 * other value, such as Trial, also gives false.
	 */
	public boolean isPremium() {
		boolean result = false;
		if (mDb == null) {
			open();
		}
		final String buyStat = getSetting("BUYS");
		if (buyStat.equals("")) {
			try {
				final ContentValues setting_values = new ContentValues();
				setting_values.put("type", "billing");
				setting_values.put("code", "BUYS");
				setting_values.put("name", "Buy status");
				setting_values.put("description", "Indicates whether the user has paid for the premium product");
				setting_values.put("code_val", "Trial");
				mDb.insert(setTab, null, setting_values);
				Log.d(TAG, "isPremium(); Inserting 'Trial' record into Settings table");
			} catch (final SQLiteException exception) {
				Log.d(TAG, "isPremium() error, " + exception.getLocalizedMessage());
			}
		} else if (buyStat.equals("Premium")) {
			Log.d(TAG, "isPremium(); Buy Status = " + buyStat);
			result = true;
		}
		return result;
	}

	/**
	 * True while not premium and daysUsed is 0 through 30 inclusive; at 31 days without purchase
	 * it turns false.
	 */
	public boolean isTrialling() {
		final int daysUsed = getDaysUsed();
		return (daysUsed <= trialPeriod && !isPremium()) ? true : false;
	}

	/**
	 * True only when the user is neither premium nor within the trial, for example 31 days used
	 * with BUYS set to Trial; each call reruns both settings lookups.
	 */
	public boolean isCrippled() {
		return !isPremium() && !isTrialling();
	}

	/**
	 * Exports tableName to CSV: exportTableToCSV builds the writer and writes all rows, then the
	 * writer is closed here. The close flushes the 8 KB buffer, without which the tail of the file
	 * would not reach disk. IOExceptions are printed, not rethrown.
	 */
	public void exportData(final String tblName) {
		if (mDb == null) {
			open();
		}
		try {
			exportTableToCSV(tblName);
			_exporter.close();
			Log.i(TAG, "Export of table " + tblName + " to csv complete");
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * * Write the results of EXPORT_VW to the REPORT_DETAIL table, will be
	 * overwritten on every export call
	 */
	public int exportSingleHoleReport(final long id) {
		// Replaces the contents of REPORT_DETAIL with the EXPORT_VW rows of one hole, returning 1
		// on success and 0 on SQLiteException. The DELETE and INSERT run without a transaction, so
		// a failing INSERT leaves the table emptied.
		if (mDb == null) {
			open();
		}
		String delSQL;
		String repSQL;
		int result;
		try {
			// The DELETE runs first so that, after the copy, the table holds only the hole
			// selected by id; DRILL_ID is matched by splicing the numeric id into the SQL.
			delSQL = "DELETE FROM " + repTab;
			mDb.execSQL(delSQL);
			repSQL = "INSERT INTO " + repTab + " (DRILL_ID, HOLE, DEPTH_FROM, DEPTH_TO, LITHOLOGY, DESCRIPTION, " + "APPEARANCE, VEINING, MINERALISATION, ALTERATION, " + "FEATURE) " + "SELECT DRILL_ID, HOLE, DEPTH_FROM, DEPTH_TO, LITHOLOGY, " + "DESCRIPTION, APPEARANCE, VEINING, MINERALISATION, ALTERATION, FEATURE " + "FROM EXPORT_VW WHERE DRILL_ID = " + id;
			mDb.execSQL(repSQL);
			result = 1;
		} catch (final SQLiteException exception) {
			Log.e(TAG, "exportSingleHoleReport INSERT error: " + exception.getLocalizedMessage());
			result = 0;
		}
		return result;
	}

	/**
	 * * Retrieve the column Type for any given column
	 */
	private String getColumnType(final String col) {
		String Column_name = "";
		String Column_type = "";
		cursMetadata.moveToFirst();
		while (cursMetadata.getPosition() < cursMetadata.getCount()) // loop on columns names of cursMetadata
		{
			Column_name = cursMetadata.getString(cursMetadata.getColumnIndex("name"));
			if (Column_name.equalsIgnoreCase(col)) {
				Column_type = cursMetadata.getString(cursMetadata.getColumnIndex("type"));
				break;
			}
			cursMetadata.moveToNext();
		}
		return Column_type;
	}

	/**
	 * Writes tableName to sdDir/PersonalGeo/export_<table>.csv: one quoted header row of column
	 * names, then one line per table row. TEXT columns are sanitised and quoted, other columns are
	 * written raw, and SQL NULLs become empty fields. File errors are reported by toast and the
	 * method carries on.
	 */
	private void exportTableToCSV(final String tableName) throws IOException {
		try {
			final File myFile = new File(sdDir + "/PersonalGeo/export_" + tableName + ".csv");
			// createNewFile makes the file when it is missing and leaves an existing one in place;
			// the FileOutputStream below then truncates it, so each export replaces the previous
			// file for that table.
			myFile.createNewFile();
			final FileOutputStream fOut = new FileOutputStream(myFile);
			final BufferedOutputStream bos = new BufferedOutputStream(fOut, 8 * 1024);
			_exporter = new Exporter(bos);
		} catch (final FileNotFoundException e) {
			Toast.makeText(mCxt, mCxt.getString(R.string.exp_fail_text), Toast.LENGTH_SHORT).show();
		} catch (final IOException e) {
			Toast.makeText(mCxt, mCxt.getString(R.string.exp_fail_text) + ", io error.", Toast.LENGTH_SHORT).show();
		}
		final String sql = "select * from " + tableName;
		final Cursor cur = mDb.rawQuery(sql, new String[] {});

		final int numcols = cur.getColumnCount();
		// The first heading is written without a leading comma and each later one with one, so
		// three columns give "_id","name","type" followed by CRLF.
		for (int idx = 0; idx < numcols; idx++) {
			if (idx == 0) {
				_exporter.addStartColumnHeading(cur.getColumnName(idx));
			} else {
				_exporter.addColumnHeading(cur.getColumnName(idx));
			}
		}
		_exporter.endRow();
		// build query
		final String Query = "PRAGMA table_info(" + tableName + ")";
		// Returns one metadata row per column of the table, with its name and declared type;
		// getColumnType reads these to choose quoted or raw output for each cell.
		cursMetadata = mDb.rawQuery(Query, null);

		cur.moveToFirst();
		// Worked row: with an INTEGER first column holding 5 and a TEXT second column holding Red
		// & "grey", the line written is 5,"Red  and  grey" followed by CRLF.
		while (cur.getPosition() < cur.getCount()) {
			for (int idx = 0; idx < numcols; idx++) {
				String val = cur.getString(idx);
				if (val == null) {
					val = "";
				}
				final String colname = cur.getColumnName(idx);
				// check for any illegal chars in text fields
				if (getColumnType(colname).equals("TEXT")) {
					final String newval = checkForIllegalChars(val);
					if (idx == 0) {
						_exporter.addStartTextRec(newval);
					} else {
						_exporter.addTextRec(newval);
					}
				} else if (idx == 0) {
					_exporter.addStartNumRec(val);
				} else {
					_exporter.addNumRec(val);
				}
			}
			// end of record
			_exporter.endRow();
			cur.moveToNext();
		}
		cur.close();
		cursMetadata.close();
	}

	/**
	 * Adjusts free text before it is wrapped in double quotes. & becomes " and ", double quotes
	 * are dropped so they cannot end the quoted field early, and the left single quotation mark
	 * becomes an ASCII apostrophe. Commas stay, since they sit inside the quotes.
	 */
	private String checkForIllegalChars(final String inval) {
		String newStr = inval;
		// substitute & with 'and'
		if (newStr.contains("&")) {
			newStr = newStr.replaceAll("&", " and ");
		}
		// remove double quotes
		if (newStr.contains("\"")) {
			newStr = newStr.replaceAll("[\"]", "");
		}
		// substitute ‘ with '
		if (newStr.contains("‘")) {
			newStr = newStr.replaceAll("[‘]", "'");
		}

		return newStr;
	}

	/**
	 * Sets only the lithology description of one interval and returns the number of rows changed:
	 * 0 when the id matches nothing or SQLite throws.
	 */
	public int update_byID(final long id, final String v1) {
		if (mDb == null) {
			open();
		}
		final ContentValues values = new ContentValues();
		values.put(KEY_LITHOLOGY, v1);
		Log.d("update_byID", "updated OK, v1 = " + v1 + ", id = " + id);
		int upd = 0;
		try {
			upd = mDb.update(intTab, values, KEY_ROWID + "=" + id, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "DH_INTERVALS 1 variable update error, " + exception.getLocalizedMessage());
		}
		return upd;
	}

	/**
	 * Changes the depth pair of one interval; the row count from update is not passed back.
	 */
	public void update_byID(final int id, final String v1, final String v2) {
		if (mDb == null) {
			open();
		}
		final ContentValues values = new ContentValues();
		values.put("depth_from", v1);
		values.put("depth_to", v2);
		try {
			mDb.update(intTab, values, KEY_ROWID + "=" + id, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "DH_INTERVALS 2 variable update error, " + exception.getLocalizedMessage());
		}
	}

	/**
	 * Updates the depths and lithology code of one interval and returns the row count, 0 on no
	 * match or error.
	 */
	public int update_byID(final int id, final String v1, final String v2, final String v3) {
		if (mDb == null) {
			open();
		}
		final ContentValues values = new ContentValues();
		values.put("depth_from", v1);
		values.put("depth_to", v2);
		values.put("lithology_code", v3);
		int upd = 0;
		try {
			upd = mDb.update(intTab, values, KEY_ROWID + "=" + id, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "DH_INTERVALS 3 variable update error, " + exception.getLocalizedMessage());
		}
		return upd;
	}

	public void update_byID(final int id, final String v1, final String v2, final String v3,
			String v4) {
		if (mDb == null) {
			open();
		}
		// An empty description is stored as NULL, so getIntervals' IFNULL test shows no '>' marker
		// for that interval.
		if (v4 != null && v4.equals("")) {
			v4 = null;
		}
		final ContentValues values = new ContentValues();
		values.put("depth_from", v1);
		values.put("depth_to", v2);
		values.put("lithology_code", v3);
		values.put("lithology", v4);
		try {
			mDb.update(intTab, values, KEY_ROWID + "=" + id, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, exception.getLocalizedMessage() + "DH_INTERVALS 4 variable update error");
		}
	}

	/**
	 * Edits one DH_CODE row by _id, writing NULL instead of an empty description, and returns the
	 * row count.
	 */
	public int updateCodesbyID(final long id, final String ccode, final String cname,
			final String corder, String cdesc) {
		if (mDb == null) {
			open();
		}
		if (cdesc != null && cdesc.equals("")) {
			cdesc = null;
		}
		final ContentValues values = new ContentValues();
		values.put("code", ccode);
		values.put("name", cname);
		values.put("ordering", corder);
		values.put("description", cdesc);
		int upd = 0;
		try {
			upd = mDb.update(codeTab, values, KEY_ROWID + "=" + id, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, exception.getLocalizedMessage() + " codeTab 4 variable update error");
		}
		return upd;
	}

	/**
	 * Renames a hole in both the collar and the interval tables in one transaction, matching on
	 * the old name.
	 */
	public int updateHoleName(final String oldName, final String newName) {
		int update = 0;
		final ContentValues values = new ContentValues();
		values.put("DRILL_NAME", newName);
		if (mDb == null) {
			open();
		}
		mDb.beginTransaction();
		try {
			update = mDb.update(colTab, values, "DRILL_NAME = ?", new String[] { String.valueOf(oldName) });
			// This assignment replaces the collar row count, so commit depends on the interval
			// update alone: a hole with no interval rows is rolled back and 0 is returned.
			update = mDb.update(intTab, values, "DRILL_NAME = ?", new String[] { String.valueOf(oldName) });
			// The current drill name held by LogMainTabsActivity is set before the commit
			// decision, so it changes even when the transaction rolls back.
			LogMainTabsActivity.setDrillName(mCxt, newName);
			if (update > 0) {
				mDb.setTransactionSuccessful();
			}
			return update;
		} catch (final SQLiteException e) {
			Log.e("DH_COLLAR update error", e.getLocalizedMessage());
			return 0;
		} catch (final Exception e) {
		} finally {
			mDb.endTransaction();
		}
		return 0;
	}

	/**
	 * Replaces an appearance modifier by deleting it and its qualifiers, then inserting it again
	 * with the same _id (mod_id) and at most one qualifier, whose code must be non-empty. Returns
	 * 1 whether the transaction commits or rolls back, and 0 only on SQLiteException; the toast
	 * tells the user which happened.
	 */
	public int updateAppearancebyID(final long logid, final String mtype, final String mcodeval,
			String mComment, final long mod_id, final String qtype, final String qcodeval,
			final String qnumval) {
		if (mDb == null) {
			open();
		}
		if (mComment != null && mComment.equals("")) {
			mComment = null;
		}
		final ContentValues qvalues = new ContentValues();
		final ContentValues mvalues = new ContentValues();
		qvalues.put("modifier_id", mod_id);
		qvalues.put("qualifier_type", qtype);
		qvalues.put("qualifier_code_val", qcodeval);
		mvalues.put(KEY_ROWID, mod_id);
		mvalues.put("log_id", logid);
		mvalues.put("modifier_type", mtype);
		mvalues.put("modifier_code_val", mcodeval);
		mvalues.put("modifier_comment", mComment);
		// Qualifiers are deleted before the modifier they point to through modifier_id. None of
		// the deletes or inserts is committed until the modifier insert succeeds.
		mDb.beginTransaction();
		try {
			mDb.delete(qualTab, "modifier_id = " + mod_id, null);
			mDb.delete(modTab, KEY_ROWID + " = " + mod_id, null);
			if (qcodeval != null && !qcodeval.equals("")) {
				mDb.insert(qualTab, null, qvalues);
			}
			// insert returns -1 on failure; only then is the commit skipped, and endTransaction in
			// finally rolls back the deletes as well.
			if (mDb.insert(modTab, null, mvalues) != -1) {
				mDb.setTransactionSuccessful();
				Toast.makeText(mCxt, "Update successful", Toast.LENGTH_SHORT).show();
			} else {
				Log.d("LTV", "Update failed, rollback");
				Toast.makeText(mCxt, "Update failed", Toast.LENGTH_SHORT).show();
			}
			return 1;
		} catch (final SQLiteException e) {
			Log.e("Appearance update error", e.getLocalizedMessage());
			return 0;
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Replaces an alteration, mineralisation or veining modifier in place (same _id) with up to
	 * three qualifiers. Qualifier 1 or 2 is written when its number or code is non-empty; the
	 * third only for veining, and only with a non-empty number. Commit needs the old modifier to
	 * have been deleted and the new modifier insert to succeed; the results of the qualifier
	 * inserts are not checked.
	 */
	public int updateAMVbyID(final long logid, final String mtype, final String mcodeval,
			String mComment, final long mod_id, final String qtype, final String qcodeval,
			final String qnumval, final String qtype2, final String qcodeval2, final String qnumval2,
			final String qtype3, final String qcodeval3, final String qnumval3) {
		if (mDb == null) {
			open();
		}
		final ContentValues qvalues = new ContentValues();
		final ContentValues q2values = new ContentValues();
		final ContentValues q3values = new ContentValues();
		final ContentValues mvalues = new ContentValues();
		qvalues.put("modifier_id", mod_id);
		qvalues.put("qualifier_type", qtype);
		qvalues.put("qualifier_code_val", qcodeval);
		qvalues.put("qualifier_num_val", qnumval);
		q2values.put("modifier_id", mod_id);
		q2values.put("qualifier_type", qtype2);
		q2values.put("qualifier_code_val", qcodeval2);
		q2values.put("qualifier_num_val", qnumval2);
		// mtype must not be null, since equalsIgnoreCase is called on it; for other types q3values
		// stays empty and is never inserted.
		if (mtype.equalsIgnoreCase("veining")) {
			q3values.put("modifier_id", mod_id);
			q3values.put("qualifier_type", qtype3);
			q3values.put("qualifier_code_val", qcodeval3);
			q3values.put("qualifier_num_val", qnumval3);
		}
		if (mComment != null && mComment.equals("")) {
			mComment = null;
		}
		mvalues.put(KEY_ROWID, mod_id);
		mvalues.put("log_id", logid);
		mvalues.put("modifier_type", mtype);
		mvalues.put("modifier_code_val", mcodeval);
		mvalues.put("modifier_comment", mComment);
		mDb.beginTransaction();
		try {
			mDb.delete(qualTab, "modifier_id = " + mod_id, null);
			final long delM = mDb.delete(modTab, KEY_ROWID + " = " + mod_id, null);
			// Example for veining: an intensity code in qualifier 1, width 3 in qualifier 2 and
			// angle 45 in qualifier 3 writes three qualifier rows; with the angle empty, only two
			// are written.
			if (isNotNil(qnumval) || isNotNil(qcodeval)) {
				mDb.insert(qualTab, null, qvalues);
			}
			// When qualifier 2 is empty, qtype2 is compared with alt_text, so qtype2 must not be
			// null in that case.
			if (isNotNil(qnumval2) || isNotNil(qcodeval2)) {
				mDb.insert(qualTab, null, q2values);
			} else if (qtype2.equals("alt_text")) {
				// do nothing
			}
			if (mtype.equalsIgnoreCase("veining") && isNotNil(qnumval3)) {
				final long updQ3 = mDb.insert(qualTab, null, q3values);
				Log.d(TAG, "q3values insert instigated, updQ3 = " + updQ3);
			}
			final long updM = mDb.insert(modTab, null, mvalues);
			// delM is 0 when mod_id did not exist, so editing a modifier that was removed in the
			// meantime rolls back instead of creating it.
			if (delM != 0 && updM != -1) {
				mDb.setTransactionSuccessful();
				Toast.makeText(mCxt, mCxt.getString(R.string.success_edit), Toast.LENGTH_SHORT)
				.show();
			} else {
				Log.d("LTV", "Update failed, rollback");
				Toast.makeText(mCxt, mCxt.getString(R.string.error_edit), Toast.LENGTH_SHORT)
				.show();
			}
			return 1;
		} catch (final SQLiteException e) {
			Log.e("AMV update error", e.getLocalizedMessage());
			return 0;
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Replaces a geological feature modifier in place with up to three qualifiers. The first is
	 * written when qtype is non-empty, the second and third when their number is non-empty. qtype,
	 * qnumval2 and qnumval3 must be non-null, because equals is called on them.
	 */
	public int updateGFbyID(final long logid, final String mtype, final String mcodeval,
			String mComment, final long mod_id, final String qtype, final String qcodeval,
			final String qnumval, final String qtype2, final String qcodeval2, final String qnumval2,
			final String qtype3, final String qcodeval3, final String qnumval3) {
		if (mDb == null) {
			open();
		}
		if (mComment != null && mComment.equals("")) {
			mComment = null;
		}
		final ContentValues qvalues = new ContentValues();
		final ContentValues q2values = new ContentValues();
		final ContentValues q3values = new ContentValues();
		final ContentValues mvalues = new ContentValues();
		qvalues.put("modifier_id", mod_id);
		qvalues.put("qualifier_type", qtype);
		qvalues.put("qualifier_code_val", qcodeval);
		qvalues.put("qualifier_num_val", qnumval);
		q2values.put("modifier_id", mod_id);
		q2values.put("qualifier_type", qtype2);
		q2values.put("qualifier_code_val", qcodeval2);
		q2values.put("qualifier_num_val", qnumval2);
		q3values.put("modifier_id", mod_id);
		q3values.put("qualifier_type", qtype3);
		q3values.put("qualifier_code_val", qcodeval3);
		q3values.put("qualifier_num_val", qnumval3);
		mvalues.put(KEY_ROWID, mod_id);
		mvalues.put("log_id", logid);
		mvalues.put("modifier_type", mtype);
		mvalues.put("modifier_code_val", mcodeval);
		mvalues.put("modifier_comment", mComment);
		mDb.beginTransaction();
		try {
			mDb.delete(qualTab, "modifier_id = " + mod_id, null);
			final long delM = mDb.delete(modTab, KEY_ROWID + " = " + mod_id, null);
			// Starting at 1 means a skipped insert counts as success. Any attempted insert that
			// returns -1, or a missing old modifier (delM 0), rolls the whole replacement back.
			long updQ = 1;
			long updQ2 = 1;
			long updQ3 = 1;
			long updM = 1;
			if (!qtype.equals("")) {
				updQ = mDb.insert(qualTab, null, qvalues);
			}
			if (!qnumval2.equals("")) {
				updQ2 = mDb.insert(qualTab, null, q2values);
			}
			if (!qnumval3.equals("")) {
				updQ3 = mDb.insert(qualTab, null, q3values);
			}
			updM = mDb.insert(modTab, null, mvalues);
			if (delM != 0 && updQ != -1 && updQ2 != -1 && updQ3 != -1 && updM != -1) {
				mDb.setTransactionSuccessful();
				Toast.makeText(mCxt, mCxt.getString(R.string.success_edit), Toast.LENGTH_SHORT)
				.show();
			} else {
				Log.d("LTV", "Update failed, rollback");
				Toast.makeText(mCxt, mCxt.getString(R.string.error_edit), Toast.LENGTH_SHORT)
				.show();
			}
			return 1;
		} catch (final SQLiteException e) {
			Log.e("GF update error", e.getLocalizedMessage());
			return 0;
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Adds a logged interval and returns its new _id, or 0 on SQLiteException. With a non-empty
	 * hole name, a collar row is created first and made the current drill through
	 * LogMainTabsActivity; otherwise the interval joins whichever drill LogMainTabsActivity
	 * already holds.
	 */
	public long insert_into_log(final String hole, final String dfrom, final String dto,
			final String code, String desc) {
		if (desc != null && desc.equals("")) {
			desc = null;
		}
		if (mDb == null) {
			open();
		}
		long l = 0;
		try {
			final ContentValues values = new ContentValues();
			if (isNotNil(hole)) {
				values.put("DRILL_NAME", hole);
				mDb.insert(colTab, null, values);
				// last_insert_rowid() is per connection and ignores the FROM table; selecting it
				// FROM the table just inserted into returns one identical row per table row, and
				// moveToFirst reads the first.
				final Cursor cur = mDb.rawQuery("SELECT last_insert_rowid() FROM " + colTab, null);
				cur.moveToFirst();
				final int ID = cur.getInt(0);
				LogMainTabsActivity.setDrillID(ID);
				LogMainTabsActivity.setDrillName(mCxt, hole);
				cur.close();
			}
			// The same ContentValues is reused, so it is cleared to keep the collar's DRILL_NAME
			// entry out of the interval insert.
			values.clear();
			// drill_id and drill_name come from LogMainTabsActivity's static state, which the
			// block above sets when a hole name is given.
			values.put("drill_id", LogMainTabsActivity.getDrillID());
			values.put("drill_name", LogMainTabsActivity.getDrillName());
			values.put("depth_from", dfrom);
			values.put("depth_to", dto);
			values.put("lithology_code", code);
			values.put("lithology", desc);
			mDb.insert(intTab, null, values);
			final String intQry = "SELECT last_insert_rowid() FROM " + intTab;
			final Cursor cur = mDb.rawQuery(intQry, null);
			cur.moveToFirst();
			final int ID = cur.getInt(0);
			// The new interval id is also published as the current log id through
			// LogMainTabsActivity.setLOG_ID.
			LogMainTabsActivity.setLOG_ID(ID);
			cur.close();
			l = ID;
		} catch (final SQLiteException exception) {
			Log.e(TAG, "insert_into_log(): " + exception.getLocalizedMessage());
		}
		return l;
	}

	/**
	 * Inserts one DH_CODE row, storing NULL for an empty description, and returns its _id from
	 * last_insert_rowid(), or 0 on SQLiteException.
	 */
	public long insert_into_code(final String ctype, final String cval, final String cname,
			String cdesc, final String cord) {
		if (cdesc != null && cdesc.equals("")) {
			cdesc = null;
		}
		if (mDb == null) {
			open();
		}
		long l = 0;
		try {
			final ContentValues code_values = new ContentValues();
			code_values.put("type", ctype);
			code_values.put("code", cval);
			code_values.put("name", cname);
			code_values.put("description", cdesc);
			code_values.put("ordering", cord);
			mDb.insert(codeTab, null, code_values);
			final String intQry = "SELECT last_insert_rowid() FROM " + codeTab;
			final Cursor cur = mDb.rawQuery(intQry, null);
			cur.moveToFirst();
			l = cur.getLong(0);
			cur.close();
		} catch (final SQLiteException exception) {
			Log.e(TAG,
					"insert_into_code(): Database insert DH_CODE error " + exception.getLocalizedMessage());
		}
		return l;
	}

	/**
	 * Inserts a modifier for interval logid, storing an empty comment as NULL, and returns its _id
	 * for use as mod_id in insert_into_qual; returns 0 on SQLiteException.
	 */
	public long insert_into_mod(final long logid, final String mtype, final String mcodeval,
			String mComment) {
		if (mDb == null) {
			open();
		}
		long l = 0;
		try {
			final ContentValues mod_values = new ContentValues();
			if (mComment != null && mComment.equals("")) {
				mComment = null;
			}
			mod_values.put("log_id", logid);
			mod_values.put("modifier_type", mtype);
			mod_values.put("modifier_code_val", mcodeval);
			mod_values.put("modifier_comment", mComment);
			mDb.insert(modTab, null, mod_values);
			final String intQry = "SELECT last_insert_rowid() FROM " + modTab;
			final Cursor cur = mDb.rawQuery(intQry, null);
			cur.moveToFirst();
			l = cur.getLong(0);
			cur.close();
		} catch (final SQLiteException exception) {
			Log.e(TAG, "Database insert " + modTab + " error, " + exception.getLocalizedMessage());
		}
		return l;
	}

	/**
	 * Inserts one qualifier under mod_id and returns the id from last_insert_rowid(). When both
	 * values are null, nothing is written and 0 is returned; a numeric value of "0" is stored as
	 * NULL, and a mod_id of 0 skips the insert.
	 */
	public long insert_into_qual(final long mod_id, final String qtype, final String qcodeval,
			String qnumval) {
		if (mDb == null) {
			open();
		}
		long l = 0;
		if (qcodeval == null && qnumval == null) {
			return l;
		}
		if (qnumval != null && qnumval.equalsIgnoreCase("0")) {
			qnumval = null;
		}
		try {
			final ContentValues qual_values = new ContentValues();
			if (mod_id != 0) {
				qual_values.put("modifier_id", mod_id);
				qual_values.put("qualifier_type", qtype);
				qual_values.put("qualifier_code_val", qcodeval);
				qual_values.put("qualifier_num_val", qnumval);
				mDb.insert(qualTab, null, qual_values);
			}
			final String qQry = "SELECT last_insert_rowid() FROM " + qualTab;
			final Cursor qcur = mDb.rawQuery(qQry, null);
			qcur.moveToFirst();
			l = qcur.getLong(0);
			qcur.close();
		} catch (final SQLiteException exception) {
			Log.e(TAG, "Database insert " + qualTab + " error " + exception.getLocalizedMessage());
		}
		return l;
	}

	/**
	 * Deletes only the interval row and returns the count; its modifiers and qualifiers are not
	 * removed here (delIntModQualByID removes them together).
	 */
	public int delIntByID(final long id) {
		if (mDb == null) {
			open();
		}
		int delete = 0;
		// delete Interval record
		try {
			delete = mDb.delete(intTab, KEY_ROWID + "=" + id, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "Database deletion error " + intTab + exception.getLocalizedMessage());
		}
		return delete;
	}

	/**
	 * Delete a single interval record together with its modifier and qualifier records
	 */
	public int delIntModQualByID(final long id) {
		// Deletes each modifier of interval id through delModByID, then the interval itself, all
		// in one transaction. Each delModByID call opens a nested transaction; under Android's
		// rules, if any nested one ends unmarked, the whole outer transaction rolls back. Returns
		// 1 even when rolled back and 0 only on SQLiteException. doSplit calls this inside its own
		// transaction.
		if (mDb == null) {
			open();
		}
		Cursor c = null;
		// delete modifier record(s)
		mDb.beginTransaction();
		try {
			MYSQL = "SELECT " + KEY_ROWID + " as '_id' from "
					+ modTab + " WHERE log_id = " + id;
			c = mDb.rawQuery(MYSQL, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.getPosition() < c.getCount()) {
					final long modid = c.getLong(c.getColumnIndex(KEY_ROWID));
					delModByID(modid);
					c.moveToNext();
				}
			}
			// delete the interval record itself
			if (delIntByID(id) > 0) {
				// Commit needs the interval delete to remove a row; with an unknown id, nothing is
				// committed.
				mDb.setTransactionSuccessful();
			}
		} catch (final SQLiteException exception) {
			Log.e(TAG, "Database deletion error " + intTab + exception.getLocalizedMessage());
			return 0;
		} finally {
			mDb.endTransaction();
			c.close();
		}
		return 1;
	}

	/**
	 * Delete all modifier records related to a single interval
	 */
	public Cursor delModByIntervalId(final long logid) {
		// Removes the modifiers of interval logid but not their qualifiers. The empty cursor that
		// ran the DELETE is returned for the caller to close, or null on SQLiteException.
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		MYSQL = "DELETE FROM " + modTab + " WHERE log_id = " + logid;
		try {
			cursor = mDb.rawQuery(MYSQL, null);
			cursor.getCount(); // reading the cursor runs the DELETE
		} catch (final SQLiteException exception) {
			Log.e(TAG, "Database deletion error " + modTab + ", " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * delete Collar record by ID
	 */
	public int delColByID(final long id) {
		// Deletes only the collar row; the hole's intervals and modifiers stay, whereas
		// delHoleByDrillId removes all of them.
		if (mDb == null) {
			open();
		}
		int delete = 0;
		try {
			delete = mDb.delete(colTab, KEY_ROWID + "=" + id, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "Database deletion error " + colTab + ", " + exception.getLocalizedMessage());
		}
		return delete;
	}

	/**
	 * Empties the qualifier, modifier, interval and collar tables, children before parents, in one
	 * transaction; the code tables and GEN_SETTINGS are kept. Returns 1 on commit, 0 on
	 * SQLiteException.
	 */
	public int delTableData() {
		if (mDb == null) {
			open();
		}
		mDb.beginTransaction();
		try {
			// A WHERE clause of "1" deletes every row and makes delete report how many, whereas a
			// null clause would report 0.
			mDb.delete(qualTab, "1", null);
			mDb.delete(modTab, "1", null);
			mDb.delete(intTab, "1", null);
			mDb.delete(colTab, "1", null);
			mDb.setTransactionSuccessful();
			return 1;
		} catch (final SQLiteException exception) {
			Log.e(TAG, "Database deletion error " + colTab + ", " + exception.getLocalizedMessage());
			return 0;
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * delete code record by ID
	 */
	public int delCodeByID(final long id) {
		// Deletes one code and tells the user by toast whether a row was removed. It does not
		// check whether intervals or modifiers still use the code; isCodeActive answers that
		// separately.
		if (mDb == null) {
			open();
		}
		int delete = 0;
		try {
			delete = mDb.delete(codeTab, KEY_ROWID + "=" + id, null);
			if (delete > 0) {
				Toast.makeText(mCxt, mCxt.getString(R.string.success_del), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mCxt, mCxt.getString(R.string.error_del), Toast.LENGTH_SHORT).show();
			}
		} catch (final SQLiteException exception) {
			Log.e(TAG, "Database deletion error " + colTab + ", " + exception.getLocalizedMessage());
		}
		return delete;
	}

	/**
	 * delete all Modifier records for a particular drill id
	 */
	public Cursor delModsByID(final long drillid) {
		// Deletes the modifiers of every interval of drillid, leaving their qualifiers. The
		// subquery reads DH_INTERVALS, so this has to run before delIntsByID removes those
		// intervals. Returns the empty cursor that ran the DELETE, or null on error.
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		try {
			MYSQL = "DELETE FROM " + modTab + " WHERE log_id IN (SELECT _id FROM DH_INTERVALS WHERE drill_id = "
					+ drillid + ")";
			cursor = mDb.rawQuery(MYSQL, null);
			cursor.getCount(); // reading the cursor runs the DELETE
		} catch (final SQLiteException exception) {
			Log.e(TAG, "Database deletion error " + colTab + ", " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * delete all Interval records for a particular drill id
	 */
	public Cursor delIntsByID(final long drillid) {
		// Deletes the intervals of one drill through a stepped rawQuery cursor, which is returned
		// for the caller to close. delModsByID must run before this, since its subquery needs
		// these rows.
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		try {
			MYSQL = "DELETE FROM " + intTab + " WHERE drill_id = " + drillid;
			cursor = mDb.rawQuery(MYSQL, null);
			cursor.getCount(); // reading the cursor runs the DELETE
		} catch (final SQLiteException exception) {
			Log.e(TAG, "Database deletion error " + intTab + ", " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * Deletes one modifier and its qualifiers in a transaction and returns the modifier count.
	 * When the modifier does not exist, the transaction is not marked successful, so the qualifier
	 * delete is rolled back too and 0 is returned; inside an outer transaction, that also rolls
	 * back the outer one.
	 */
	public int delModByID(final long id) {
		if (mDb == null) {
			open();
		}
		int delMVal = 0;
		// delete modifier record
		mDb.beginTransaction();
		try {
			mDb.delete(qualTab, "modifier_id = " + id, null);
			delMVal = mDb.delete(modTab, KEY_ROWID + "=" + id, null);
			if (delMVal != 0) {
				mDb.setTransactionSuccessful();
			}
		} catch (final SQLiteException exception) {
			Log.e(TAG, "Database deletion error " + modTab + "/" + qualTab + ", " + exception.getLocalizedMessage());
			return 0;
		} finally {
			mDb.endTransaction();
		}
		return delMVal;
	}

	/**
	 * Deletes a whole hole: qualifiers and modifiers for each row of the join, then the intervals
	 * and the collar, in one transaction. Returns 1 when committed, including when the collar id
	 * is unknown and nothing was deleted, and 0 on SQLiteException.
	 */
	public int delHoleByDrillId(final long id) {
		if (mDb == null) {
			open();
		}
		Cursor c = null;
		// delete qualifier, modifier, interval and collar records of the hole
		mDb.beginTransaction();
		// The LEFT OUTER JOINs give one row per modifier, plus one row with NULL modifier columns
		// for each interval that has none; a hole with two intervals, the first holding three
		// modifiers, yields four rows.
		MYSQL = "SELECT dhm.log_id AS log_id, dhm._id AS modifier_id FROM " + colTab + " dhc LEFT OUTER JOIN " + intTab + " dhi ON  dhc."
				+ KEY_ROWID + " = dhi.DRILL_ID LEFT OUTER JOIN " + modTab + " dhm ON dhm.log_id = dhi." + KEY_ROWID
				+ " WHERE dhc._ID = " + id;
		try {
			c = mDb.rawQuery(MYSQL, null);
			if (c.moveToFirst()) {
				while (c.getPosition() < c.getCount()) {
					final Long mId = c.getLong(c.getColumnIndex("modifier_id"));
					// these deletions have to run before intervals - to avoid errors with logid could not be referenced
					mDb.delete(qualTab, "MODIFIER_ID = " + mId, null);
					mDb.delete(modTab, "_ID = " + mId, null);
					c.moveToNext();
				}
				// delete all interval records for this drill id
				mDb.delete(intTab, "DRILL_ID = " + id, null);
				// The collar goes last, after the intervals that refer to it through DRILL_ID.
				mDb.delete(colTab, "_ID = " + id, null);
			}
			mDb.setTransactionSuccessful();
			return 1;
		} catch (final SQLiteException exception) {
			Log.e(TAG, exception.getLocalizedMessage() + "Database deletion error " + modTab + "/" + qualTab);
			return 0;
		} finally {
			mDb.endTransaction();
			c.close();
		}
	}

	/**
	 * Returns rock_type codes plus one sentinel row with _id -1, an empty code and the
	 * spindef_text string as its name. UNION also removes duplicate rows, and the result is sorted
	 * by name, so the sentinel sits wherever its text falls alphabetically.
	 */
	public Cursor getLithologies() {
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		MYSQL = "SELECT " + codeTab + "." + KEY_ROWID + " AS '_id', "
				+ codeTab + ".code AS 'CODE', " + codeTab + ".name AS 'NAME' "
				+ "FROM " + codeTab + " WHERE " + codeTab
				+ ".type = 'rock_type' "
				+ " UNION " + "SELECT -1 AS '_id', '' AS 'CODE', '"
				+ mCxt.getString(R.string.spindef_text) + "' AS 'NAME'"
				+ " ORDER BY " + codeTab + ".NAME";
		try {
			cursor = mDb.rawQuery(MYSQL, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getLithologies()" + exception.getLocalizedMessage());
		}
		return cursor;
	}

	public boolean isCodeActive(final String codeVal) {
		if (mDb == null) {
			open();
		}
		Cursor c = null;
		// returns true if codeVal is used in the interval, modifier or qualifier tables, or if the lookup fails
		try {
			// Only the code value is matched, not its type, so a code value used under two types
			// counts as active if either appears. The cursor is closed and reopened between the
			// three lookups, and the finally block closes the last one.
			MYSQL = "SELECT * FROM " + intTab + " WHERE lithology_code = ?";
			if (mDb == null) {
				open();
			}
			c = mDb.rawQuery(MYSQL, new String[] { String.valueOf(codeVal) });
			if (c.moveToFirst()) {
				return true;
			}
			MYSQL = "SELECT * FROM " + modTab + " WHERE modifier_code_val = ?";
			c.close();
			c = mDb.rawQuery(MYSQL, new String[] { String.valueOf(codeVal) });
			if (c.moveToFirst()) {
				return true;
			}
			MYSQL = "SELECT * FROM " + qualTab + " WHERE qualifier_code_val = ?";
			c.close();
			c = mDb.rawQuery(MYSQL, new String[] { String.valueOf(codeVal) });
			if (c.moveToFirst()) {
				return true;
			}
		} catch (final SQLiteException exception) {
			Log.e(TAG, "isCodeActive() Database Query error " + exception.getLocalizedMessage());
			return true;
		} finally {
			c.close();
		}
		return false;
	}

	public boolean isCodePresent(final String codeVal) {
		if (mDb == null) {
			open();
		}
		Cursor c = null;
		// returning true if codeVal exists in the DB, or if the lookup fails
		try {
			// As in isCodeActive, the code is matched regardless of type, so the same code value
			// under another type reports as present.
			MYSQL = "SELECT * FROM " + codeTab + " WHERE code = ?";
			if (mDb == null) {
				open();
			}
			c = mDb.rawQuery(MYSQL, new String[] { String.valueOf(codeVal) });
			if (c.moveToFirst()) {
				return true;
			}
		} catch (final SQLiteException exception) {
			Log.e(TAG, exception.getLocalizedMessage() + " isCodePresent() Database Query error");
			return true;
		} finally {
			c.close();
		}
		return false;
	}

	/**
	 * Lists holes with an interval summary; the inner join to the per-drill aggregate drops holes
	 * that have no intervals. DESC reads "0 - 10m (2 logged intervals)" for a hole with intervals
	 * 0-4 and 4-10 stored as integers.
	 */
	public Cursor getAllCollars() {
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		// Select all records from the Collar table ordered by drill_name
		try {
			cursor = mDb.rawQuery("SELECT dhc." + KEY_ROWID + " AS _id, dhc.drill_name AS 'NAME', "
					+ "dhi.start || ' - ' || dhi.end || 'm (' || dhi.intervals || ' logged intervals)' AS 'DESC' FROM "
					+ colTab + " dhc, "
					+ " (SELECT drill_id, MIN(depth_from) AS 'start', "
					+ "MAX(depth_to) AS 'end', COUNT(depth_from) AS 'intervals' FROM " + intTab + " GROUP BY drill_id) dhi "
					+ " WHERE dhc._id = dhi.drill_id ORDER BY drill_name", null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getAllCollars(): " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	public Cursor getCollarsByNameSearch(final String nameVal) {
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		MYSQL = "SELECT dhc." + KEY_ROWID + " AS _id, dhc.drill_name AS 'NAME', "
				+ "dhi.start || ' - ' || dhi.end || 'm (' || dhi.intervals  || ' logged intervals)' AS 'DESC' FROM "
				+ colTab + " dhc, " + " (SELECT drill_id, MIN(depth_from) AS 'start', "
				+ " MAX(depth_to) AS 'end', COUNT(depth_from) AS 'intervals' FROM "
				+ intTab + " GROUP BY drill_id) dhi " + " WHERE dhc._id = dhi.drill_id AND dhc."
				+ "drill_name LIKE ? ORDER BY drill_name";
		try {
			// The same listing as getAllCollars, filtered by a bound LIKE '%nameVal%' pattern; %
			// or _ typed by the user act as wildcards, and SQLite's LIKE ignores case for ASCII
			// letters.
			cursor = mDb.rawQuery(MYSQL, new String[] { "%" + nameVal + "%" });
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getCollarsByNameSearch " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	public Cursor getCodeTypes() {
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		try {
			// One row per distinct code type, with the type text used as both _id and NAME, and
			// the constant 'code' as DESC.
			cursor = mDb.rawQuery("SELECT DISTINCT dhc.type as '_id', dhc.type as NAME, 'code' AS DESC FROM "
					+ codeTab + " dhc ORDER BY dhc.type", null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getCodeTypes(): " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * Returns the codetype_child of code_type when exactly one DH_CODE_TYPE row matches, else
	 * code_type unchanged; a NULL child comes back as null.
	 */
	public String getCodeTypeChild(String code_type) {
		if (mDb == null) {
			open();
		}
		MYSQL = "SELECT " + KEY_ROWID + ", codetype_child FROM " + ctypeTab
				+ " WHERE code_type = ?";
		Cursor c;
		try {
			c = mDb.rawQuery(MYSQL, new String[] { code_type });
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getCodeTypeChild(): " + exception.getLocalizedMessage());
			return code_type;
		}
		if (c.getCount() == 1) {
			c.moveToFirst();
			final String strVal = c.getString(1);
			c.close();
			code_type = strVal;
		}
		return code_type;
	}

	/**
	 * Interval list for one hole, ordered by depth_from. The inner join to rock_type codes drops
	 * intervals whose lithology_code is not a rock_type code. The lithology column is '>' when a
	 * description exists and '' otherwise; interval holds depth_from - depth_to followed by "m :
	 * ".
	 */
	public Cursor getIntervals(final long drillid) {
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		// Select all records from Interval Table ordered by depth_from
		try {
			cursor = mDb.rawQuery("SELECT lith.drill_id AS drill_id, lith.depth_from AS depth_from, "
					+ "lith.depth_to AS depth_to, lith.lithology_code as lcode, "
					+ "CASE IFNULL(lith.lithology, '') "
					+ "WHEN '' THEN '' "
					+ "ELSE '>' "
					+ "END AS 'lithology', "
					+ "lith.lithology AS description, "
					+ "lith.depth_from || ' - ' || lith.depth_to || 'm : ' AS 'interval', "
					+ "rock_lu.name AS 'lith_name', lith." + KEY_ROWID + " AS '_id' FROM "
					+ intTab + " lith, "
					+ " (select " + codeTab + ".code, " + codeTab + ".name from " + codeTab + " where " + codeTab + ".type = 'rock_type') rock_lu"
					+ " WHERE lith.lithology_code = rock_lu.code AND "
					+ "drill_id = " + drillid + " ORDER BY lith.depth_from", null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getIntervals(): " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * Returns the _id of the shallowest interval of the hole. Returns 0 when there are none, or
	 * when two intervals share that smallest depth_from, since exactly one row is required.
	 */
	public long getMinLogId(final long drillid) {
		Cursor c;
		long logid = 0;
		if (mDb == null) {
			open();
		}
		MYSQL = "SELECT m1." + KEY_ROWID + " AS did, m1.drill_id FROM " + intTab
				+ " m1, (SELECT drill_id, min(depth_from) AS df FROM " + intTab + " WHERE drill_id = "
				+ drillid + " GROUP BY drill_id) m2 " + "WHERE m1.drill_id = " + drillid
				+ " AND m1.depth_from = m2.df";
		try {
			c = mDb.rawQuery(MYSQL, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getMinLogId(): " + exception.getLocalizedMessage());
			return logid;
		}
		if (c.getCount() == 1) {
			c.moveToFirst();
			logid = c.getLong(c.getColumnIndex("did"));
			c.close();
		}
		return logid;
	}

	/**
	 * Returns the greatest depth_to of the hole, or 0 when the hole has no intervals; intervals
	 * 0-2 and 2-5.5 give 5.5. Two intervals ending at the same greatest depth also give 0, since
	 * exactly one row is required.
	 */
	public float getNextDepthFrom(final long drillid) {
		Cursor c;
		float nextDepthFrom = 0;
		if (mDb == null) {
			open();
		}
		MYSQL = "SELECT m1.depth_to AS dto FROM " + intTab
				+ " m1, (SELECT drill_id, max(depth_to) AS dt FROM " + intTab + " WHERE drill_id = "
				+ drillid + " GROUP BY drill_id) m2 " + "WHERE m1.drill_id = " + drillid
				+ " AND m1.depth_to = m2.dt";
		try {
			c = mDb.rawQuery(MYSQL, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getNextDepthFrom(): " + exception.getLocalizedMessage());
			return nextDepthFrom;
		}
		if (c.getCount() == 1) {
			c.moveToFirst();
			nextDepthFrom = c.getFloat(c.getColumnIndex("dto"));
			c.close();
		}
		return nextDepthFrom;
	}

	/**
	 * Returns the interval or intervals ending at the hole's greatest depth_to, with code,
	 * description and depths; there is more than one row when several share that depth.
	 */
	public Cursor getIntervalSameAsLast(final long drillid) {
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		MYSQL = "SELECT m1._id, m1.lithology_code AS CODE, m1.lithology AS DESC ,"
				+ "m1.DEPTH_FROM AS DEPTH_FROM, " + "m1.DEPTH_TO AS DEPTH_TO FROM "
				+ intTab + " m1, "
				+ " (SELECT drill_id, max(depth_to) AS dt FROM "
				+ intTab + " WHERE drill_id = " + drillid + " GROUP BY drill_id) m2 "
				+ " WHERE m1.drill_id = " + drillid + " AND m1.depth_to = m2.dt";
		try {
			cursor = mDb.rawQuery(MYSQL, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getIntervalSameAsLast(): " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * True when df or dt falls strictly inside an existing interval of the hole; touching ends do
	 * not count. With 10-20 logged, 20-30 gives false and 15-25 gives true. A query error also
	 * gives true, and a non-numeric df or dt throws NumberFormatException before any query runs.
	 */
	public boolean willOverlap(final Long id, final String df, final String dt) {
		if (mDb == null) {
			open();
		}
		Cursor c = null;
		final Float floatDf = Float.valueOf(df);
		final Float floatDt = Float.valueOf(dt);
		int cnt;
		MYSQL = "SELECT count(*) AS cnt FROM dh_intervals m1 WHERE m1.drill_id = " + id
				+ " AND(" + " (m1.depth_from < " + floatDf + " AND "
				+ "m1.depth_to > " + floatDf + ")" + " OR (" + "m1.depth_from < " + floatDt
				+ " AND m1.depth_to > " + floatDt + "))";
		try {
			c = mDb.rawQuery(MYSQL, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			cnt = c.getInt(c.getColumnIndex("cnt"));
		} catch (final SQLiteException exception) {
			Log.e(TAG, "willOverlap(): " + exception.getLocalizedMessage());
			return true;
		} finally {
			c.close();
		}
		if (cnt > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the interval df - dt can be split out of an existing interval:
	 * Case 1 - it lies strictly inside one existing interval, true
	 * Case 2 - it matches an existing interval exactly, false
	 * Case 3 - it shares exactly one boundary with an existing interval, true
	 */
	public boolean canSplit(final Long id, final String df, final String dt) {
		// Examples with 10-20 logged: 12-15 matches case 1, true; 10-20 matches case 2, false;
		// 10-15 matches case 3, true; 5-15 matches none, false. Each case needs a count of exactly
		// 1, and any query error returns false.
		if (mDb == null) {
			open();
		}
		int cnt;
		final Float floatDf = Float.valueOf(df);
		final Float floatDt = Float.valueOf(dt);
		// Case 1
		MYSQL = "SELECT count(*) AS cnt FROM DH_INTERVALS m1 WHERE m1.drill_id = "
				+ id + " AND m1.depth_from < " + floatDf + " AND m1.depth_to > " + floatDt;
		Cursor c = null;
		try {
			c = mDb.rawQuery(MYSQL, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			cnt = c.getInt(c.getColumnIndex("cnt"));
			Log.d("canSplit cnt = ", String.valueOf(cnt));
		} catch (final SQLiteException exception) {
			Log.e(TAG, "canSplit(): " + exception.getLocalizedMessage());
			return false;
		} finally {
			c.close();
		}
		if (cnt == 1) {
			return true;
		}
		// Case 2
		MYSQL = "SELECT count(*) AS cnt FROM DH_INTERVALS m1 WHERE m1.drill_id = "
				+ id + " AND m1.depth_from = " + floatDf + " AND m1.depth_to = " + floatDt;
		try {
			c = mDb.rawQuery(MYSQL, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			cnt = c.getInt(c.getColumnIndex("cnt"));
		} catch (final SQLiteException exception) {
			Log.e(TAG, "canSplit(): " + exception.getLocalizedMessage());
			return false;
		} finally {
			c.close();
		}
		if (cnt == 1) {
			return false;
		}
		// Case 3
		MYSQL = "SELECT count(*) AS cnt FROM DH_INTERVALS m1 WHERE m1.drill_id = "
				+ id + " AND ((m1.depth_from = " + floatDf + " AND m1.depth_to > " + floatDt + ")"
				+ " OR (m1.depth_from < " + floatDf + " AND m1.depth_to = " + floatDt + "))";
		try {
			c = mDb.rawQuery(MYSQL, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			cnt = c.getInt(c.getColumnIndex("cnt"));
		} catch (final SQLiteException exception) {
			Log.e(TAG, "canSplit(): " + exception.getLocalizedMessage());
			return false;
		} finally {
			c.close();
		}
		if (cnt == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Splits the original interval spanning doubledbDf-doubledbDt of drill id so that the range
	 * df-dt gets lcode and ldesc, all in one transaction. The new pieces are cloned from the
	 * original together with its modifiers, then the original is removed through
	 * delIntModQualByID. Returns 0 when parsing or SQLite throws, with everything rolled back, and
	 * 1 otherwise.
	 */
	public long doSplit(final long id, final String df, final String dt, final double doubledbDf,
			final double doubledbDt, final String lcode, final String ldesc) {
		if (mDb == null) {
			open();
		}
		Cursor c = null;
		long _id = 0;
		double doubleDf;
		double doubleDt;
		mDb.beginTransaction();
		try {
			doubleDf = Double.valueOf(df);
			doubleDt = Double.valueOf(dt);
			// get interval id for delIntModQualByID
			MYSQL = "SELECT " + KEY_ROWID + " AS _id from " + intTab + " WHERE drill_id = "
					+ id + " AND DEPTH_FROM = " + doubledbDf + " AND DEPTH_TO = " + doubledbDt;
			c = mDb.rawQuery(MYSQL, null);
			// _id stays 0 unless exactly one interval has exactly those bounds.
			if (c.getCount() == 1) {
				c.moveToFirst();
				_id = c.getLong(c.getColumnIndex(KEY_ROWID));
			}
			// Exact double comparison picks the case. With original 10-20: 10-15 makes 10-15 (new
			// code) and 15-20; 15-20 makes 15-20 and 10-15; 12-15 makes 12-15, 10-12 and 15-20.
			// Each clone searches afresh for the enclosing interval, and none of the pieces
			// already inserted encloses the next range, so the original stays the single match.
			if (doubleDf == doubledbDf) {
				// new interval starts at the top of the original, intervals A & B
				cloneInterval(id, doubleDf, doubleDt, lcode, ldesc);
				cloneInterval(id, doubleDt, doubledbDt, null, null);
			} else if (doubleDt == doubledbDt) {
				// new interval ends at the bottom of the original, intervals A & B
				cloneInterval(id, doubleDf, doubleDt, lcode, ldesc);
				cloneInterval(id, doubledbDf, doubleDf, null, null);
			} else {
				// new interval lies inside the original, intervals A & B & C
				cloneInterval(id, doubleDf, doubleDt, lcode, ldesc);
				cloneInterval(id, doubledbDf, doubleDf, null, null);
				cloneInterval(id, doubleDt, doubledbDt, null, null);
			}
			// The original and its modifiers are removed last, after the clones have copied them;
			// deleting first would leave cloneInterval nothing to copy from.
			if (delIntModQualByID(_id) == 1) {
				mDb.setTransactionSuccessful();
			}
		} catch (final NumberFormatException | SQLiteException exception) {
			return 0;
		} finally {
			mDb.endTransaction();
			if (c != null) {
				c.close();
			}
		}
		return 1;
	}

	/**
	 * Inserts a new interval df-dt for drillid, copied from the one interval that encloses that
	 * range (ends inclusive); newcode and newdesc replace the code and description when non-null.
	 * Each modifier and its qualifiers are then copied under the new ids. If zero or several
	 * intervals enclose the range, nothing is inserted. SQLite errors are logged, not thrown, so a
	 * calling transaction is not told.
	 */
	private void cloneInterval(final long drillid, final double df, final double dt, final String newcode, String newdesc) {
		if (mDb == null) {
			open();
		}
		Cursor c = null;
		Cursor q = null;
		MYSQL = "SELECT " + KEY_ROWID + " AS 'ID', drill_name, depth_from, depth_to, lithology_code, lithology"
				+ " from " + intTab + " WHERE drill_id = " + drillid + " AND DEPTH_FROM <= " + df
				+ " AND DEPTH_TO >= " + dt;
		Log.d("cloneInterval = ", MYSQL);
		try {
			c = mDb.rawQuery(MYSQL, null);
			if (c.getCount() == 1) {
				c.moveToFirst();
				// get source values and create new ContentValues
				final long id = c.getLong(c.getColumnIndex("ID"));
				final String dname = c.getString(c.getColumnIndex("DRILL_NAME"));
				// check for new code details, else use source code details
				String lcode, desc;
				if (newcode == null) {
					lcode = c.getString(c.getColumnIndex("LITHOLOGY_CODE"));
				} else {
					lcode = newcode;
				}
				if (newdesc == null) {
					desc = c.getString(c.getColumnIndex("LITHOLOGY"));
				} else {
					desc = newdesc;
				}
				final ContentValues ivalues = new ContentValues();
				ivalues.put("drill_id", drillid);
				ivalues.put("drill_name", dname);
				ivalues.put("depth_from", df);
				ivalues.put("depth_to", dt);
				ivalues.put("lithology_code", lcode);
				ivalues.put("lithology", desc);
				// newLogid links the copied modifiers to this new interval.
				final long newLogid = mDb.insert(intTab, null, ivalues);
				final ContentValues mvalues = new ContentValues();
				final ContentValues qvalues = new ContentValues();
				// get all modifiers of the source interval
				MYSQL = "SELECT * from " + modTab + " WHERE log_id = " + id;
				c.close();
				c = mDb.rawQuery(MYSQL, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					// copy modifiers to the new interval
					while (c.getPosition() < c.getCount()) {
						// source modifier id, used to look up its qualifiers
						final long modid = c.getLong(c.getColumnIndex("_ID"));
						String mtype = c.getString(c.getColumnIndex("MODIFIER_TYPE"));
						String mcval = c.getString(c.getColumnIndex("MODIFIER_CODE_VAL"));
						String mcom = c.getString(c.getColumnIndex("MODIFIER_COMMENT"));
						// mvalues and qvalues are reused for every row, but each pass puts every
						// key again, so no value from the previous row carries over.
						mvalues.put("log_id", newLogid);
						mvalues.put("modifier_type", mtype);
						mvalues.put("modifier_code_val", mcval);
						mvalues.put("modifier_comment", mcom);
						// mId, the new modifier's id, becomes the modifier_id of the copied
						// qualifiers, while modid, the source id, is used to find them.
						final long mId = mDb.insert(modTab, null, mvalues);
						// Clone Qualifiers
						MYSQL = "SELECT * from " + qualTab + " WHERE modifier_id = " + modid;
						if (q != null) {
							q.close();
						}
						q = mDb.rawQuery(MYSQL, null);
						// copy qualifiers to the new modifier
						if (q.getCount() > 0) {
							q.moveToFirst();
							while (q.getPosition() < q.getCount()) {
								final String qtype = q.getString(q
										.getColumnIndex("QUALIFIER_TYPE"));
								final String qcval = q.getString(q
										.getColumnIndex("QUALIFIER_CODE_VAL"));
								final String qnval = q.getString(q
										.getColumnIndex("QUALIFIER_NUM_VAL"));
								qvalues.put("modifier_id", mId);
								qvalues.put("qualifier_type", qtype);
								qvalues.put("qualifier_code_val", qcval);
								qvalues.put("qualifier_num_val", qnval);
								mDb.insert(qualTab, null, qvalues);
								q.moveToNext();
							}
						}
						c.moveToNext();
					}
				}
			}
		} catch (final SQLiteException exception) {
			Log.e(TAG, "cloneInterval(): " + exception.getLocalizedMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (q != null) {
				q.close();
			}
		}
	}

	/**
	 * The same copy as cloneInterval, but the source is chosen by interval id and its own drill_id
	 * is reused, with no check that df-dt lies inside it. Returns the new interval _id, or 0 when
	 * logid matches nothing or SQLite throws.
	 */
	public long copyInterval(final long logid, final double df, final double dt, final String newcode, String newdesc) {
		if (mDb == null) {
			open();
		}
		Cursor c = null;
		Cursor q = null;
		long newLogid = 0;
		MYSQL = "SELECT " + KEY_ROWID + " AS 'ID', drill_id, drill_name, depth_from, depth_to, lithology_code, lithology"
				+ " from " + intTab + " WHERE " + KEY_ROWID + " = " + logid;
		Log.d("copyInterval = ", MYSQL);
		try {
			c = mDb.rawQuery(MYSQL, null);
			if (c.getCount() == 1) {
				c.moveToFirst();
				// get source values and create new ContentValues
				final long id = c.getLong(c.getColumnIndex("ID"));
				final String dname = c.getString(c.getColumnIndex("DRILL_NAME"));
				// check for new code details, else use source code details
				String lcode, desc;
				if (newcode == null) {
					lcode = c.getString(c.getColumnIndex("LITHOLOGY_CODE"));
				} else {
					lcode = newcode;
				}
				if (newdesc == null) {
					desc = c.getString(c.getColumnIndex("LITHOLOGY"));
				} else {
					desc = newdesc;
				}
				final ContentValues ivalues = new ContentValues();
				ivalues.put("drill_id", c.getLong(c.getColumnIndex("DRILL_ID")));
				ivalues.put("drill_name", dname);
				ivalues.put("depth_from", df);
				ivalues.put("depth_to", dt);
				ivalues.put("lithology_code", lcode);
				ivalues.put("lithology", desc);
				newLogid = mDb.insert(intTab, null, ivalues);
				final ContentValues mvalues = new ContentValues();
				final ContentValues qvalues = new ContentValues();
				// get all modifiers of the source interval
				MYSQL = "SELECT * from " + modTab + " WHERE log_id = " + id;
				c.close();
				c = mDb.rawQuery(MYSQL, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					// copy modifiers to the new interval
					while (c.getPosition() < c.getCount()) {
						// source modifier id, used to look up its qualifiers
						final long modid = c.getLong(c.getColumnIndex("_ID"));
						final String mtype = c.getString(c.getColumnIndex("MODIFIER_TYPE"));
						final String mcval = c
								.getString(c.getColumnIndex("MODIFIER_CODE_VAL"));
						final String mcom = c.getString(c.getColumnIndex("MODIFIER_COMMENT"));
						mvalues.put("log_id", newLogid);
						mvalues.put("modifier_type", mtype);
						mvalues.put("modifier_code_val", mcval);
						mvalues.put("modifier_comment", mcom);
						final long mId = mDb.insert(modTab, null, mvalues);
						// Clone Qualifiers
						MYSQL = "SELECT * from " + qualTab + " WHERE modifier_id = " + modid;
						if (q != null) {
							q.close();
						}
						q = mDb.rawQuery(MYSQL, null);
						// copy qualifiers to the new modifier
						if (q.getCount() > 0) {
							q.moveToFirst();
							while (q.getPosition() < q.getCount()) {
								final String qtype = q.getString(q.getColumnIndex("QUALIFIER_TYPE"));
								final String qcval = q.getString(q.getColumnIndex("QUALIFIER_CODE_VAL"));
								final String qnval = q.getString(q.getColumnIndex("QUALIFIER_NUM_VAL"));
								qvalues.put("modifier_id", mId);
								qvalues.put("qualifier_type", qtype);
								qvalues.put("qualifier_code_val", qcval);
								qvalues.put("qualifier_num_val", qnval);
								mDb.insert(qualTab, null, qvalues);
								q.moveToNext();
							}
						}
						c.moveToNext();
					}
				}
			}
		} catch (final SQLiteException exception) {
			Log.e(TAG, "copyInterval(): " + exception.getLocalizedMessage());
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
			if (q != null) {
				q.close();
			}
		}
		return newLogid;
	}

	/**
	 * Gets the group headers, the code types whose parent is the given tab
	 **/
	public Cursor getGroupHeaders(final String tabName) {
		if (mDb == null) {
			open();
		}
		Cursor cursor = null;
		// get group Headers
		try {
			// Code types whose codetype_parent equals tabName, with _ID, code_desc and code_type
			// in each row.
			MYSQL = "SELECT " + KEY_ROWID + " AS '_ID', code_desc, code_type" + " FROM "
					+ ctypeTab + " WHERE codetype_parent = ?";
			cursor = mDb.rawQuery(MYSQL, new String[] { tabName });
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getGroupHeaders(): " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * Like getIntervals, but adds drill_name, appends the rock name to the interval label and
	 * omits the '>' marker column; intervals without a matching rock_type code are left out here
	 * too.
	 */
	public Cursor getEditIntervals(final long drillid) {
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		// Select all records from Interval Table ordered by depth_from
		try {
			cursor = mDb.rawQuery("SELECT lith.drill_id AS drill_id, lith.drill_name AS drill_name, "
					+ "lith.depth_from AS depth_from, " + "lith.depth_to AS depth_to, "
					+ "lith.lithology_code as lcode, "
					+ "lith.lithology AS description, "
					+ "lith.depth_from || ' - ' || lith.depth_to || 'm : ' || rock_lu.name AS 'interval',"
					+ " rock_lu.name AS 'lith_name',"
					+ " lith." + KEY_ROWID + " AS '_id' "
					+ "FROM " + intTab + " lith, (select " + codeTab + ".code, "
					+ codeTab + ".name from " + codeTab + " where " + codeTab
					+ ".type = 'rock_type') rock_lu "
					+ "WHERE lith.lithology_code = rock_lu.code AND " + "drill_id = "
					+ drillid + " ORDER BY lith.depth_from", null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getEditIntervals(): " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * gets single interval/drillhole detail
	 */
	public Cursor getIntervalRec(final long logid) {
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		try {
			// Full detail for one interval, joined to its collar and rock name. The column aliased
			// _id carries drill_id, and the interval's own key follows it. An interval whose code
			// is not a rock_type, or whose collar is missing, returns no row.
			MYSQL = "SELECT lith.drill_id AS _id, col.drill_name as 'hole', "
					+ "lith.depth_from AS 'depth_from', " + "lith.depth_to AS 'depth_to', "
					+ "lith.lithology_code AS 'code', rock_lu.name AS 'name', "
					+ "lith.lithology AS 'lithology', " + "lith." + KEY_ROWID + ", "
					+ "lith.depth_from || ' - ' || lith.depth_to || 'm : '  AS 'interval' "
					+ "FROM " + intTab + " lith, " + colTab + " col, "
					+ "(select " + codeTab + ".code, " + codeTab + ".name from " + codeTab + " where " + codeTab + ".type = 'rock_type') rock_lu "
					+ "WHERE col._id = lith.drill_id AND "
					+ "lith.lithology_code = rock_lu.code AND "
					+ "lith." + KEY_ROWID + " = " + logid;
			cursor = mDb.rawQuery(MYSQL, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getIntervalRec(): " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * gets all Distinct modifiers from the code table
	 */
	public Cursor getModifiers() {
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		try {
			// Distinct modifier types that have at least one code in DH_CODE and are flagged
			// is_modifier = 'Y', with the type as _id and TYPE and its description as NAME.
			MYSQL = "SELECT DISTINCT dhc.type as _id, " + "dhc.type as 'TYPE', "
					+ "dct.code_desc as 'NAME' " + "FROM " + codeTab + " dhc, "
					+ "dh_code_type dct " + "WHERE dhc.type = dct.code_type "
					+ "AND dct.is_modifier = 'Y'";
			cursor = mDb.rawQuery(MYSQL, null);
		} catch (final SQLiteException exception) {
			Log.e("Database Modifier query", exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * gets all codes for a particular modifier from the code table
	 * pre-defined values only
	 */
	public Cursor getLOV(final String modifier_type) {
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		try {
			// Codes of one type, matched case-insensitively, plus a placeholder row with _id -1,
			// an empty code, spindef_text as NAME and ordering 0. Sorting by ordering then NAME
			// puts the placeholder before codes with positive ordering.
			MYSQL = "SELECT _ID AS '_id', CODE, NAME,"
					+ " type as DESC, ordering FROM " + codeTab
					+ " WHERE UPPER(TYPE) = ?" + " UNION "
					+ "SELECT -1 AS '_id', '' AS 'CODE', "
					+ "? AS 'NAME', "
					+ "? AS 'DESC', 0 AS ordering " + " ORDER BY ordering, NAME";
			// The three values bind in order: the upper-cased type, the placeholder text, and the
			// type as given, which becomes the placeholder's DESC.
			cursor = mDb.rawQuery(MYSQL, new String[] { modifier_type.toUpperCase(),
					mCxt.getString(R.string.spindef_text), modifier_type });
		} catch (final SQLiteException e) {
			Log.e("Database LOV query", e.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * gets all codes/user values for a particular special/text modifier from the code table
	 * such as Appearance, Veining, Mineralisation, Alteration, Geologic Feature, etc.
	 */
	public Cursor getEditableLOV(final String modifier_type) {
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		try {
			// Codes of one type, matched case-insensitively, without a placeholder row, sorted by
			// ordering and then by lower-cased name so that capitalised names do not sort ahead.
			MYSQL = "SELECT _ID AS '_id', code, name," + " type as DESC," + " ordering FROM " + codeTab
					+ " WHERE UPPER(TYPE) = ?"
					+ " ORDER BY ordering, LOWER(name)";
			Log.d(TAG, "MYSQL = " + MYSQL);
			cursor = mDb.rawQuery(MYSQL, new String[] { modifier_type.toUpperCase() });
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getEditableLOV(): " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * Get details of an existing modifier and qualifier, related to a
	 * particular modifier id
	 */
	public Cursor getModifierDetails(final long selId, final String selQual) {
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		// One row per qualifier of modifier selId, or a single row with NULL qualifier columns
		// when it has none; no row when the modifier does not exist.
		MYSQL = "SELECT dhm." + KEY_ROWID + " AS _id, dhm.modifier_comment AS 'comment', "
				+ "dhm.modifier_type AS mod_type, " + "dhm.modifier_code_val AS mod_code_val, "
				+ "dhq.qualifier_type AS qual_type, "
				+ "dhq.qualifier_code_val AS qual_code_val, "
				+ "dhq.qualifier_num_val AS qual_num_val " + "FROM " + modTab + " dhm "
				+ "LEFT OUTER JOIN " + qualTab
				+ " dhq ON dhm._id = dhq.modifier_id WHERE dhm._id = " + selId;
		try {
			cursor = mDb.rawQuery(MYSQL, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getModifierDetails(): " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * Get details of an existing code, related to a specific _id value
	 */
	public Cursor getCodeDetails(final long idVal) {
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		// One DH_CODE row by _id; the cursor is empty for an unknown id.
		MYSQL = "SELECT _id AS '_id', type, code, name, description, ordering FROM " + codeTab
				+ " WHERE _id = " + idVal;
		try {
			cursor = mDb.rawQuery(MYSQL, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getCodeDetails(): " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * Returns the description of a code type, or the code type itself if none is found
	 */
	public String getCodeTypeDescription(final String codeType) {
		if (mDb == null) {
			open();
		}
		// Case-insensitive lookup that returns code_desc when exactly one row matches, and
		// codeType unchanged otherwise or on a query error.
		MYSQL = "SELECT _id AS '_id', code_desc FROM " + ctypeTab
				+ " WHERE UPPER(code_type) = ?";
		Cursor c;
		try {
			c = mDb.rawQuery(MYSQL, new String[] { codeType.toUpperCase() });
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getCodeTypeDescription(): " + exception.getLocalizedMessage());
			return codeType;
		}
		if (c.getCount() == 1) {
			c.moveToFirst();
			final String strVal = c.getString(1);
			c.close();
			return strVal;
		}
		return codeType;
	}

	// make sure the purchase status setting exists, defaulting to Trial
	public void checkPurchaseSetting() {
		// Three outcomes: a single BUYS row with an empty or NULL value is set to Trial; with no
		// BUYS row, one is inserted with value Trial; any other stored value, Premium included, is
		// left alone.
		if (mDb == null) {
			open();
		}
		if (checkSetting("BUYS")) {
			if (getSetting("BUYS").equals("")) {
				setSetting("Trial", "BUYS");
			}
		} else {
			try {
				final ContentValues setting_values = new ContentValues();
				setting_values.put("type", "billing");
				setting_values.put("code", "BUYS");
				setting_values.put("name", "Purchase status");
				setting_values.put("description", "The current purchase status");
				setting_values.put("code_val", "Trial");
				mDb.insert(setTab, null, setting_values);
			} catch (final SQLiteException exception) {
				Log.d(TAG, "checkPurchaseSetting() error, " + exception.getLocalizedMessage());
			}
		}
	}

	/**
	 * returns true if a specific GEN_SETTINGS code exists in the table.
	 */
	public boolean checkSetting(final String cd) {
		if (mDb == null) {
			open();
		}
		// True only when exactly one row has that code; no row and duplicate rows both give false,
		// as does a query failure.
		MYSQL = "SELECT count(*) AS cnt FROM " + setTab + " WHERE code = ?";
		Cursor c;
		try {
			c = mDb.rawQuery(MYSQL, new String[] { cd });
		} catch (final SQLiteException exception) {
			Log.e(TAG, "checkSetting(): " + exception.getLocalizedMessage());
			return false;
		}
		c.moveToFirst();
		final int counter = c.getInt(0);
		c.close();
		Log.d(TAG, "checkSetting() count = " + counter);
		if (counter == 1) {
			return true;
		}
		return false;
	}

	public String getSetting(final String cd) {
		if (mDb == null) {
			open();
		}
		// IFNULL folds NULL into "", so a missing row, a NULL value and an empty value all read as
		// ""; more than one row with the code also returns "".
		MYSQL = "SELECT IFNULL(code_val, '') AS 'CDVAL' FROM "
				+ setTab + " WHERE code = ?";
		Cursor c;
		try {
			c = mDb.rawQuery(MYSQL, new String[] { cd });
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getSetting(): " + exception.getLocalizedMessage());
			return "";
		}
		if (c.getCount() == 1) {
			c.moveToFirst();
			final String strVal = c.getString(0);
			c.close();
			return strVal;
		}
		return "";
	}

	/**
	 * Writes cdVal (value first, code second) into an existing setting row and returns the number
	 * of rows changed; no row is created when the code is missing, and the result is then 0.
	 */
	public int setSetting(final String cdVal, final String cd) {
		final ContentValues values = new ContentValues();
		values.put("code_val", cdVal);
		if (mDb == null) {
			open();
		}
		int update = 0;
		try {
			update = mDb.update(setTab, values, "CODE = ?", new String[] { cd });
		} catch (final SQLiteException exception) {
			Log.e(TAG, "GEN_SETTINGS update error " + exception.getLocalizedMessage());
		}
		return update;
	}

	/**
	 * Get details of an existing modifier record and its qualifiers, for a given
	 * modifier id and parent tab
	 */
	public Cursor getTabListViewRow(final long logid, final String parentTab) {
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		// logid is matched against the modifier's _id. Rows come from the modifier joined to its
		// qualifiers and code type, limited to types whose codetype_parent equals parentTab; that
		// filter also drops modifiers with no matching code type.
		MYSQL = "SELECT dhm." + KEY_ROWID + " AS _id, dhm.modifier_comment AS 'comment', "
				+ "dhm.modifier_type AS mod_type, "
				+ "dhm.modifier_code_val AS mod_code_val, "
				+ "dhq.qualifier_type AS qual_type, "
				+ "dhq.qualifier_code_val AS qual_code_val, "
				+ "dhq.qualifier_num_val AS qual_num_val "
				+ "FROM " + modTab + " dhm "
				+ "LEFT OUTER JOIN " + qualTab + " dhq ON dhm." + KEY_ROWID + " = dhq.modifier_id "
				+ "LEFT OUTER JOIN " + ctypeTab + " dht ON dhm.modifier_type = dht.code_type "
				+ " WHERE dht.codetype_parent = ? AND dhm." + KEY_ROWID + " = " + logid;
		try {
			cursor = mDb.rawQuery(MYSQL, new String[] { parentTab });
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getTabListViewRow(): " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * returns modifier_type of a modifier id
	 */
	public String getModifierById(final long modId) {
		if (mDb == null) {
			open();
		}
		// Returns the modifier_type of one modifier, or "" when it does not exist or the query
		// fails.
		MYSQL = "SELECT modifier_type FROM "
				+ modTab + " WHERE _ID = " + modId;
		Cursor c;
		try {
			c = mDb.rawQuery(MYSQL, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getModifierById(): " + exception.getLocalizedMessage());
			return "";
		}
		if (c.getCount() == 1) {
			c.moveToFirst();
			final String strModifier = c.getString(0);
			c.close();
			return strModifier;
		}
		return "";
	}

	/**
	 * Prepares modifiers for an interval to be displayed in a listview
	 */
	public Cursor getIntMods(final String modType, final long logId) {
		// Builds one of three display queries for interval logId, chosen by modType: altminvein,
		// appearance or geol_text. Each returns at least _id, NAME as a readable phrase and DESC
		// as the code-type description.
		Cursor cursor = null;
		if (mDb == null) {
			open();
		}
		// alteration and mineralisation records combined with vein records
		if (modType.equals("altminvein")) {
			// Alteration and mineralisation rows, grouped per modifier. NAME joins the qualifier
			// code names, the modifier's code name and any min_pct values with a % sign; a
			// mineralisation modifier named pyrite with a min_pct qualifier of 2 and no qualifier
			// code reads "pyrite 2%" after TRIM.
			final String ALT_MIN_VW_MYSQL = "SELECT _id, log_id,"
					+ " TRIM(IFNULL(GROUP_CONCAT(QUAL, ' '), '') || "
					+ "' ' || IFNULL(GROUP_CONCAT(DISTINCT MOD), '') "
					+ " ||  ' ' || IFNULL(GROUP_CONCAT(PCENT, ' '), '')) AS 'NAME' ,"
					+ " GROUP_CONCAT(DISTINCT c_desc) AS 'DESC'"
					+ " FROM (" + "SELECT dhm.log_id AS log_id, dhm." + KEY_ROWID + " AS _id," + " dht.code_desc AS c_desc,"
					+ " dhq.qualifier_type, "
					+ " IFNULL((SELECT name FROM " + codeTab + " WHERE code = dhq.qualifier_code_val AND type = dhq.qualifier_type), '') AS QUAL ,"
					+ " IFNULL((SELECT name FROM " + codeTab + " WHERE code = dhm.modifier_code_val AND type = dhm.modifier_type), '') AS MOD,"
					+ " IFNULL(dhq.qualifier_num_val, '') AS NUM,"
					+ " IFNULL(CASE dhq.qualifier_type WHEN 'min_pct' THEN dhq.qualifier_num_val || '%' END, '') AS PCENT"
					+ // close case statement
					" FROM " + modTab + " dhm" + " LEFT OUTER JOIN " + qualTab
					+ " dhq ON " + "dhm." + KEY_ROWID + " = dhq.modifier_id"
					+ " LEFT OUTER JOIN " + ctypeTab + " dht ON dhm.modifier_type = dht.code_type" +
					" WHERE dhm.modifier_type IN ('alteration', 'mineralisation') AND dhm.log_id ="
					+ logId + " ORDER BY dhm.log_id, dhm." + KEY_ROWID + ")" +
					" GROUP BY _id, log_id";
			// Veining rows grouped per interval and vein mineral. NAME joins the intensity names,
			// the mineral name from the mineralisation codes, and the width in mm or the angle
			// with the degree sign. Blank parts are filled with ' ', and REPLACE narrows the
			// double spaces they leave.
			final String VEINING_VW = "SELECT _id, log_id,"
					+ " REPLACE(TRIM(IFNULL(group_concat(intensity, ' '), '') || ' ' || IFNULL(veining, '') "
					+ "|| ' ' || IFNULL(GROUP_CONCAT(qualifier_type, ' '), ''))" + ", '  ', ' ')"
					+ " AS 'NAME' , c_desc AS 'DESC' FROM (" +
					"SELECT dhm." + KEY_ROWID + " AS _id, dhm.log_id AS log_id, " +
					"IFNULL(dhtc.name, ' ') AS intensity, IFNULL(dhmc.name, ' ') AS veining, "
					+ "ctyp.code_desc AS c_desc, "
					+ "IFNULL(dhq.qualifier_num_val, ' ') AS qualifier_num_val, "
					+ "IFNULL(CASE dhq.qualifier_type WHEN 'vein_width' THEN qualifier_num_val || ' mm' "
					+ "WHEN 'vein_angle' THEN 'angle: ' || qualifier_num_val || '" + degree + "' ELSE ' ' END, ' ') "
					+ "as qualifier_type"
					+ " FROM " + modTab + " dhm"
					+ " LEFT OUTER JOIN " + qualTab + " dhq"
					+ " ON dhm." + KEY_ROWID + " = dhq.modifier_id"
					+ " LEFT OUTER JOIN (SELECT code, name FROM " + codeTab + " WHERE type = 'intensity') AS dhtc"
					+ " ON dhq.qualifier_code_val = dhtc.code"
					+ " LEFT OUTER JOIN (SELECT code,name FROM " + codeTab
					+ " WHERE type = 'mineralisation') AS dhmc"
					+ " ON dhm.modifier_code_val = dhmc.code"
					+ " LEFT OUTER JOIN (SELECT code_type, code_desc FROM " + ctypeTab + ") AS ctyp"
					+ " ON dhm.modifier_type = ctyp.code_type"
					+ " WHERE dhm.modifier_type = 'veining'"
					+ " AND dhm.log_id = " + logId + " ORDER BY log_id" + ")"
					+ " GROUP BY log_id, veining";
			// UNION merges both sets, whose halves supply the same four columns; its duplicate
			// removal drops only rows identical in all four.
			MYSQL = ALT_MIN_VW_MYSQL + " UNION " + VEINING_VW;
		} else if (modType.equals("appearance")) {
			// Appearance modifiers of the interval, one row per modifier and qualifier pair. NAME
			// is the intensity or shade name followed by the colour or weathering name, limited to
			// code types under the appearance parent.
			MYSQL = "SELECT dhm." + KEY_ROWID + " AS '_id', "
					+ "TRIM(IFNULL(dhtc.name, '') " + "|| ' ' ||dhac.name) "
					+ "AS 'NAME', ctyp.code_desc AS 'DESC',"
					+ " ctyp.code_type AS modtype "
					+ " FROM " + modTab + " dhm"
					+ " LEFT OUTER JOIN " + qualTab + " dhq"
					+ " ON dhm." + KEY_ROWID + " = dhq.modifier_id "
					+ "LEFT OUTER JOIN (SELECT type, code,name FROM " + codeTab +
					" WHERE type IN ('intensity', 'colour_shade')) AS dhtc"
					+ " ON dhq.qualifier_code_val = dhtc.code"
					+ " LEFT OUTER JOIN (SELECT type, code,name FROM " + codeTab +
					" WHERE type IN ('colour', 'weathering')) AS dhac"
					+ " ON dhm.modifier_code_val = dhac.code"
					+ " LEFT OUTER JOIN (SELECT code_type, code_desc, codetype_parent FROM "
					+ ctypeTab + ") AS ctyp"
					+ " ON dhm.modifier_type = ctyp.code_type"
					+ " WHERE ctyp.codetype_parent = 'appearance' "
					+ " AND dhm.log_id = " + logId + " ORDER BY ctyp.code_desc";
		} else if (modType.equals("geol_text")) {
			// Geological features grouped per interval and feature name, built like the veining
			// query but using feature_width and feature_angle qualifiers and geol_text codes.
			MYSQL = "SELECT _id, log_id, " +
					"REPLACE(TRIM(group_concat(intensity, ' ') " +
					"|| ' ' || geol_feat || ' ' || GROUP_CONCAT(qualifier_type, ' ')), '  ', ' ')"
					+ " AS NAME, c_desc AS 'DESC'" +
					"  FROM (SELECT dhm." + KEY_ROWID + " AS _id, dhm.log_id AS log_id, " +
					"IFNULL(dhtc.name, ' ') AS intensity, IFNULL(dhmc.name, ' ') AS geol_feat, "
					+ "ctyp.code_desc AS c_desc, "
					+ "IFNULL(dhq.qualifier_num_val, ' ') AS qualifier_num_val, "
					+ "IFNULL(CASE dhq.qualifier_type WHEN 'feature_width' THEN qualifier_num_val || ' mm' "
					+ "WHEN 'feature_angle' THEN 'angle: ' || qualifier_num_val || '" + degree + "' ELSE ' ' END, ' ') "
					+ "as qualifier_type"
					+ " FROM " + modTab + " dhm"
					+ " LEFT OUTER JOIN " + qualTab + " dhq"
					+ " ON dhm." + KEY_ROWID + " = dhq.modifier_id"
					+ " LEFT OUTER JOIN (SELECT code, name FROM " + codeTab + " WHERE type = 'intensity') AS dhtc"
					+ " ON dhq.qualifier_code_val = dhtc.code"
					+ " LEFT OUTER JOIN (SELECT code,name FROM " + codeTab
					+ " WHERE type = 'geol_text') AS dhmc"
					+ " ON dhm.modifier_code_val = dhmc.code"
					+ " LEFT OUTER JOIN (SELECT code_type, code_desc FROM " + ctypeTab + ") AS ctyp"
					+ " ON dhm.modifier_type = ctyp.code_type"
					+ " WHERE dhm.modifier_type = 'geol_text'"
					+ " AND log_id = " + logId + " ORDER BY log_id" + ")"
					+ " GROUP BY log_id, geol_feat";
		}

		try {
			cursor = mDb.rawQuery(MYSQL, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, exception.getLocalizedMessage() + "Database getIntMods query error");
		}
		return cursor;
	}

	/**
	 * Intervals of the hole that contain df-dt with inclusive ends, the same rule cloneInterval
	 * uses to find its source; with 10-20 logged, both 10-15 and 12-20 return that row.
	 */
	public Cursor getEnclosingInterval(final Long id, final String df, final String dt) {
		if (mDb == null) {
			open();
		}
		Cursor cursor = null;
		final Float floatDf = Float.valueOf(df);
		final Float floatDt = Float.valueOf(dt);
		MYSQL = "SELECT m1.depth_from, m1.depth_to "
				+ "FROM " + intTab + " m1"
				+ " WHERE m1.drill_id = " + id
				+ " AND m1.depth_from <= " + floatDf + " AND "
				+ "m1.depth_to >= " + floatDt;
		try {
			cursor = mDb.rawQuery(MYSQL, null);
		} catch (final SQLiteException exception) {
			Log.e(TAG, "getEnclosingInterval(): " + exception.getLocalizedMessage());
		}
		return cursor;
	}

	/**
	 * Drop DB Views which will then be recreated
	 * Create new DB Views consisting of various incremental building blocks
	 */
	private int createReportViews() {
		// table to hold Report detail records
		final String CREATE_REPORT_DETAIL_SQL = "CREATE TABLE IF NOT EXISTS " + repTab +
				"(_ID INTEGER PRIMARY KEY,  DRILL_ID INTEGER NOT NULL,  HOLE TEXT NOT NULL,  " +
				"DEPTH_FROM NUMERIC NOT NULL,  DEPTH_TO NUMERIC NOT NULL, LITHOLOGY TEXT, " +
				"DESCRIPTION TEXT, APPEARANCE TEXT, VEINING TEXT, MINERALISATION TEXT, " +
				"ALTERATION TEXT, FEATURE TEXT )";
		// combined alteration, mineralisation and veining modifier view
		final String CREATE_ALT_MIN_VEIN_VW_SQL = "CREATE VIEW IF NOT EXISTS ALT_MIN_VEIN_VW AS SELECT ID,"
				+ " DRILL_ID,"
				+ " HOLE,"
				+ " DEPTH_FROM,"
				+ " DEPTH_TO,"
				+ " TRIM(IFNULL(GROUP_CONCAT(QUAL, ' '), '') || "
				+ "' ' || IFNULL(GROUP_CONCAT(DISTINCT MOD), '') "
				+ "  || ' ' || IFNULL(GROUP_CONCAT(DISTINCT COMMENT), '') "
				+ "|| IFNULL(GROUP_CONCAT(PCENT, ' '), '')) AS 'NAME' ,"
				+ " GROUP_CONCAT(DISTINCT c_desc) AS DESC"
				+ " FROM ("
				+ "SELECT dhm.log_id AS log_id, dhm." + KEY_ROWID + " AS _id,"
				+ " IFNULL(dhm.MODIFIER_COMMENT, '') AS COMMENT,"
				+ " dhi." + KEY_ROWID + " AS ID,"
				+ " dhi.drill_id AS DRILL_ID,"
				+ " dhi.drill_name AS HOLE,"
				+ " dhi.depth_from AS DEPTH_FROM,"
				+ " dhi.depth_to AS DEPTH_TO,"
				+ " dht.code_type AS c_desc,"
				+ " dhq.qualifier_type, "
				+ " IFNULL((SELECT name FROM " + codeTab
				+ " WHERE code = dhq.qualifier_code_val AND type = dhq.qualifier_type), ' ') AS QUAL ,"
				+ " IFNULL((SELECT name FROM " + codeTab
				+ " WHERE code = dhm.modifier_code_val AND type = dhm.modifier_type), '') AS MOD,"
				+ " IFNULL(dhq.qualifier_num_val, '') AS NUM,"
				+ " IFNULL(CASE dhq.qualifier_type WHEN 'min_pct' THEN dhq.qualifier_num_val || '%' END, '') AS PCENT"
				+ // close case statement
				" FROM " + intTab + " dhi"
				+ " LEFT OUTER JOIN " + modTab + " dhm"
				+ " ON dhi." + KEY_ROWID + " = dhm.log_id"
				+ " LEFT OUTER JOIN " + qualTab + " dhq"
				+ " ON dhm." + KEY_ROWID + " = dhq.modifier_id"
				+ " LEFT OUTER JOIN " + ctypeTab + " dht"
				+ " ON dhm.modifier_type = dht.code_type"
				+ " WHERE dhm.modifier_type IN ('alteration', 'mineralisation')"
				+ " ORDER BY dhm.log_id, dhm." + KEY_ROWID + ")"
				+ " GROUP BY _id" +
				" UNION "
				+ "SELECT ID,"
				+ " DRILL_ID,"
				+ " HOLE,"
				+ " DEPTH_FROM,"
				+ " DEPTH_TO,"
				+ " REPLACE(TRIM(group_concat(intensity, ' ') || "
				+ "' ' || veining || ' ' || IFNULL(GROUP_CONCAT(qualifier_type, ' '), '')), '  ', ' ')"
				+ " || ' ' || COMMENT AS NAME,"
				+ " c_desc AS DESC FROM " +
				"(SELECT dhm." + KEY_ROWID + " AS _id, IFNULL(dhm.MODIFIER_COMMENT, '') AS COMMENT, dhm.log_id AS log_id,"
				+ " dhi." + KEY_ROWID + " AS ID,"
				+ " dhi.drill_id AS DRILL_ID,"
				+ " dhi.drill_name AS HOLE,"
				+ " dhi.depth_from AS DEPTH_FROM,"
				+ " dhi.depth_to AS DEPTH_TO,"
				+ " IFNULL(dhtc.name, ' ') AS intensity, IFNULL(dhmc.name, ' ') AS veining, "
				+ "ctyp.code_type AS c_desc, "
				+ "IFNULL(dhq.qualifier_num_val, ' ') AS qualifier_num_val, "
				+ "IFNULL(CASE dhq.qualifier_type WHEN 'vein_width' THEN qualifier_num_val || ' mm' "
				+ "WHEN 'vein_angle' THEN 'angle: ' || qualifier_num_val || '" + degree + "' ELSE ' ' END, ' ') "
				+ "as qualifier_type"
				+ " FROM " + intTab + " dhi"
				+ " LEFT OUTER JOIN " + modTab + " dhm"
				+ " ON dhi." + KEY_ROWID + " = dhm.log_id"
				+ " LEFT OUTER JOIN " + qualTab + " dhq"
				+ " ON dhm." + KEY_ROWID + " = dhq.modifier_id"
				+ " LEFT OUTER JOIN (SELECT code, name FROM " + codeTab + " WHERE type = 'intensity') AS dhtc"
				+ " ON dhq.qualifier_code_val = dhtc.code"
				+ " LEFT OUTER JOIN (SELECT code,name FROM " + codeTab
				+ " WHERE type = 'mineralisation') AS dhmc"
				+ " ON dhm.modifier_code_val = dhmc.code"
				+ " LEFT OUTER JOIN (SELECT code_type, code_desc FROM " + ctypeTab + ") AS ctyp"
				+ " ON dhm.modifier_type = ctyp.code_type"
				+ " WHERE dhm.modifier_type = 'veining'"
				+ " ORDER BY log_id)"
				+ " GROUP BY log_id, veining";
		// appearance modifiers grouped per interval
		final String CREATE_APPEARANCE_VW_SQL = "CREATE VIEW IF NOT EXISTS APPEARANCE_VW AS SELECT ID,"
				+ " DRILL_ID,"
				+ " HOLE,"
				+ " DEPTH_FROM,"
				+ " DEPTH_TO,"
				+ " GROUP_CONCAT(NAME, ', ') AS APPEARANCE FROM ("
				+ "SELECT dhi." + KEY_ROWID + " AS ID,"
				+ " dhi.drill_id AS DRILL_ID,"
				+ " dhi.drill_name AS HOLE,"
				+ " dhi.depth_from AS DEPTH_FROM,"
				+ " dhi.depth_to AS DEPTH_TO,"
				+ " TRIM(IFNULL(dhtc.name, '') || ' ' ||dhac.name "
				+ "|| IFNULL(', ' || dhm.modifier_comment, '')) AS NAME,"
				+ " ctyp.code_desc AS DESC"
				+ " FROM " + intTab + " dhi"
				+ " LEFT OUTER JOIN " + modTab + " dhm"
				+ " ON dhi." + KEY_ROWID + " = dhm.log_id"
				+ " LEFT OUTER JOIN " + qualTab + " dhq"
				+ " ON dhm." + KEY_ROWID + " = dhq.modifier_id "
				+ "LEFT OUTER JOIN (SELECT type, code,name FROM " + codeTab
				+ " WHERE type IN ('intensity', 'colour_shade')) AS dhtc"
				+ " ON dhq.qualifier_code_val = dhtc.code"
				+ " LEFT OUTER JOIN (SELECT type, code,name FROM " + codeTab
				+ " WHERE type IN ('colour', 'weathering')) AS dhac"
				+ " ON dhm.modifier_code_val = dhac.code"
				+ " LEFT OUTER JOIN (SELECT code_type, code_desc, codetype_parent FROM " + ctypeTab + ") AS ctyp"
				+ " ON dhm.modifier_type = ctyp.code_type"
				+ " WHERE ctyp.codetype_parent = 'appearance'"
				+ " ORDER BY HOLE, DEPTH_FROM)"
				+ " GROUP BY HOLE, DEPTH_FROM";
		// splits ALT_MIN_VEIN_VW rows into veining, mineralisation and alteration columns
		final String DIVIDED_AMV_VW_SQl = "CREATE VIEW IF NOT EXISTS DIVIDED_AMV_VW AS SELECT ID,"
				+ " DRILL_ID,"
				+ " HOLE,"
				+ " DEPTH_FROM,"
				+ " DEPTH_TO,"
				+ " REPLACE(CASE DESC WHEN 'veining' THEN group_concat(NAME, ', ') END , '   ', ' ') AS VEINING,"
				+ " CASE DESC WHEN 'mineralisation' THEN group_concat(NAME, ', ') END AS MINERALISATION,"
				+ " CASE DESC WHEN 'alteration' THEN group_concat(NAME, ', ') END AS ALTERATION"
				+ " FROM ALT_MIN_VEIN_VW"
				+ " GROUP BY drill_id, HOLE, DEPTH_FROM, DESC ORDER BY HOLE, DEPTH_FROM";
		// one row of veining, mineralisation and alteration per interval for export
		final String EXPORT_AMV_VW_SQL = "CREATE VIEW IF NOT EXISTS EXPORT_AMV_VW AS SELECT ID,"
				+ " DRILL_ID,"
				+ " HOLE,"
				+ " DEPTH_FROM,"
				+ " DEPTH_TO,"
				+ " GROUP_CONCAT(VEINING) AS VEINING,"
				+ " GROUP_CONCAT(MINERALISATION) AS MINERALISATION,"
				+ " GROUP_CONCAT(ALTERATION) AS ALTERATION"
				+ " FROM DIVIDED_AMV_VW"
				+ " GROUP BY ID, DRILL_ID, HOLE, DEPTH_FROM, DEPTH_TO ORDER BY HOLE, DEPTH_FROM";
		// apply replacement of intense with intensely for export report
		final String EXPORT_APP_VW_SQL = "CREATE VIEW IF NOT EXISTS EXPORT_APP_VW AS SELECT ID,"
				+ " DRILL_ID,"
				+ " HOLE,"
				+ " DEPTH_FROM,"
				+ " DEPTH_TO,"
				+ " REPLACE( APPEARANCE, 'intense', 'intensely') AS APPEARANCE"
				+ " FROM APPEARANCE_VW"
				+ " GROUP BY ID, DRILL_ID, HOLE, DEPTH_FROM, DEPTH_TO ORDER BY HOLE, DEPTH_FROM";
		// used with exporting Geol Feat data
		final String EXPORT_GF_VW_SQL = "CREATE VIEW IF NOT EXISTS EXPORT_GF_VW AS SELECT ID,"
				+ " DRILL_ID,"
				+ " HOLE,"
				+ " DEPTH_FROM,"
				+ " DEPTH_TO,"
				+ " GROUP_CONCAT(NAME, ', ') AS FEATURE"
				+ " FROM GEOL_FEAT_VW"
				+ " GROUP BY DRILL_ID, HOLE, DEPTH_FROM, DEPTH_TO";
		// used with exporting Log data
		final String EXPORT_VW_SQL = "CREATE VIEW IF NOT EXISTS EXPORT_VW AS SELECT"
				+ " dhin.DRILL_ID,"
				+ " dhin.DRILL_NAME AS HOLE,"
				+ " dhin.DEPTH_FROM,"
				+ " dhin.DEPTH_TO,"
				+ " dhlc.NAME AS LITHOLOGY, "
				+ "dhin.LITHOLOGY AS DESCRIPTION,"
				+ " eapv.APPEARANCE,"
				+ " eamv.VEINING,"
				+ " eamv.MINERALISATION,"
				+ " eamv.ALTERATION,"
				+ " egfv.FEATURE FROM " + intTab + " dhin"
				+ " LEFT OUTER JOIN (SELECT type, code,name FROM " + codeTab + " WHERE type = 'rock_type') AS dhlc"
				+ " ON dhin.LITHOLOGY_CODE = dhlc.code"
				+ " LEFT OUTER JOIN EXPORT_APP_VW eapv ON dhin." + KEY_ROWID + " = eapv.ID"
				+ " LEFT OUTER JOIN EXPORT_AMV_VW eamv ON dhin." + KEY_ROWID + " = eamv.ID"
				+ " LEFT OUTER JOIN EXPORT_GF_VW egfv ON dhin." + KEY_ROWID + " = egfv.ID";
		// used with modName = geol_text
		final String GEOL_FEAT_VW_SQL = "CREATE VIEW GEOL_FEAT_VW"
				+ " AS SELECT ID, DRILL_ID, HOLE, DEPTH_FROM, DEPTH_TO,"
				+ " TRIM(group_concat(intensity, ' ')"
				+ " || ' ' || geol_feat "
				+ " || ' ' || GROUP_CONCAT(qualifier_type, ' ') || COMMENT) AS NAME"
				+ " FROM (SELECT dhi." + KEY_ROWID + " AS ID, dhi.drill_id AS DRILL_ID, dhi.drill_name AS HOLE, "
				+ "dhi.depth_from AS DEPTH_FROM, dhi.depth_to AS DEPTH_TO, "
				+ "dhm." + KEY_ROWID + " AS _id, IFNULL(dhm.MODIFIER_COMMENT, '') AS COMMENT, dhm.log_id AS log_id,"
				+ " IFNULL(dhtc.name, ' ') AS intensity, IFNULL(dhmc.name, ' ') AS geol_feat,"
				+ " ctyp.code_desc AS c_desc, "
				+ "IFNULL(dhq.qualifier_num_val, ' ') AS qualifier_num_val,"
				+ " IFNULL(CASE dhq.qualifier_type WHEN 'feature_width' THEN qualifier_num_val || ' mm'"
				+ " WHEN 'feature_angle' THEN qualifier_num_val || '" + degree + "' ELSE ' ' END, ' ') as qualifier_type FROM "
				+ intTab + " dhi"
				+ " LEFT OUTER JOIN " + modTab + " dhm ON dhi." + KEY_ROWID + " = dhm.log_id"
				+ " LEFT OUTER JOIN " + qualTab + " dhq ON dhm." + KEY_ROWID + " = dhq.modifier_id"
				+ " LEFT OUTER JOIN (SELECT code, name FROM " + codeTab + " WHERE type = 'intensity') AS dhtc"
				+ " ON dhq.qualifier_code_val = dhtc.code"
				+ " LEFT OUTER JOIN (SELECT code,name FROM " + codeTab
				+ " WHERE type = 'geol_text') AS dhmc"
				+ " ON dhm.modifier_code_val = dhmc.code"
				+ " LEFT OUTER JOIN (SELECT code_type, code_desc FROM " + ctypeTab + ") AS ctyp"
				+ " ON dhm.modifier_type = ctyp.code_type"
				+ " WHERE dhm.modifier_type = 'geol_text')"
				+ " group by log_id, geol_feat ";

		// Rebuilds the reporting layer. ALT_MIN_VEIN_VW, APPEARANCE_VW and GEOL_FEAT_VW read the
		// DH tables; DIVIDED_AMV_VW and the EXPORT_*_VW views build on them; and EXPORT_VW joins
		// the results onto each interval for exportSingleHoleReport. When reached from open(), mDb
		// is already assigned, so the open call here is skipped.
		if (mDb == null) {
			open();
		}
		// SQLite runs CREATE and DROP inside transactions, so a failure anywhere rolls back every
		// drop as well and leaves the previous table and views in place; 0 is then returned and
		// open() does not stamp the new version.
		mDb.beginTransaction();
		try {
			// drop the report table and views, they are recreated below
			// this is still run within a transaction
			mDb.execSQL("DROP TABLE IF EXISTS " + repTab);
			// Each view is dropped before it is recreated, so the IF NOT EXISTS clauses never find
			// an old definition and edits to the SQL above take effect on the next rebuild.
			// Dropping REPORT_DETAIL discards the last exported report rows.
			mDb.execSQL("DROP VIEW IF EXISTS ALT_MIN_VEIN_VW");
			mDb.execSQL("DROP VIEW IF EXISTS APPEARANCE_VW");
			mDb.execSQL("DROP VIEW IF EXISTS DIVIDED_AMV_VW");
			mDb.execSQL("DROP VIEW IF EXISTS EXPORT_AMV_VW");
			mDb.execSQL("DROP VIEW IF EXISTS EXPORT_APP_VW");
			mDb.execSQL("DROP VIEW IF EXISTS EXPORT_GF_VW");
			mDb.execSQL("DROP VIEW IF EXISTS EXPORT_VW");
			mDb.execSQL("DROP VIEW IF EXISTS GEOL_FEAT_VW");
			// recreate table and views
			mDb.execSQL(CREATE_REPORT_DETAIL_SQL);
			// Creation follows the dependencies: each view is created after the ones it selects
			// from, for example GEOL_FEAT_VW before EXPORT_GF_VW, and every EXPORT_*_VW before
			// EXPORT_VW.
			mDb.execSQL(CREATE_ALT_MIN_VEIN_VW_SQL);
			mDb.execSQL(CREATE_APPEARANCE_VW_SQL);
			mDb.execSQL(DIVIDED_AMV_VW_SQl);
			mDb.execSQL(GEOL_FEAT_VW_SQL);
			mDb.execSQL(EXPORT_AMV_VW_SQL);
			mDb.execSQL(EXPORT_APP_VW_SQL);
			mDb.execSQL(EXPORT_GF_VW_SQL);
			mDb.execSQL(EXPORT_VW_SQL);
			Log.i(TAG, "Upgrade of database successful");
			mDb.setTransactionSuccessful();
		} catch (final SQLException e) {
			Log.e(TAG, e.getLocalizedMessage() + " codeTab 4 variable update error");
			return 0;
		} finally {
			mDb.endTransaction();
		}
		return 1;
	}

	/**
	 * True for a string with at least one character; null and "" are both nil, but whitespace is
	 * not.
	 */
	private boolean isNotNil(final String val) {
		return val != null && !val.equals("");
	}

	/**
	 * Minimal CSV writer over a BufferedOutputStream. The Start methods write the first field of a
	 * line without a delimiter and the others prefix a comma; text and headings are wrapped in
	 * double quotes, numbers are written raw, and endRow ends the line with CRLF. Fields are
	 * encoded with the platform default charset by getBytes.
	 */
	class Exporter {

		private static final String CR = "\r\n";
		private static final String DELIMITER = ",";
		private static final String TEXTQUAL = "\"";
		private BufferedOutputStream _bos;

		public Exporter() throws FileNotFoundException {
		}

		public Exporter(final BufferedOutputStream bos) {
			_bos = bos;
		}

		/**
		 * Closing the BufferedOutputStream flushes its buffer and closes the file stream beneath
		 * it.
		 */
		public void close() throws IOException {
			if (_bos != null) {
				_bos.close();
			}
		}

		public void endRow() throws IOException {
			_bos.write(CR.getBytes());
		}

		public void addStartColumnHeading(final String name) throws IOException {
			final String stg = TEXTQUAL + name + TEXTQUAL;
			_bos.write(stg.getBytes());
		}

		public void addColumnHeading(final String name) throws IOException {
			final String stg = DELIMITER + TEXTQUAL + name + TEXTQUAL;
			_bos.write(stg.getBytes());
		}

		public void addStartTextRec(final String val) throws IOException {
			final String stg = TEXTQUAL + val + TEXTQUAL;
			_bos.write(stg.getBytes());
		}

		public void addTextRec(final String val) throws IOException {
			final String stg = DELIMITER + TEXTQUAL + val + TEXTQUAL;
			_bos.write(stg.getBytes());
		}

		/**
		 * Numeric values are written unquoted; a NULL from the database arrives here as "" and
		 * leaves an empty field.
		 */
		public void addStartNumRec(final String val) throws IOException {
			final String stg = val;
			_bos.write(stg.getBytes());
		}

		public void addNumRec(final String val) throws IOException {
			final String stg = DELIMITER + val;
			_bos.write(stg.getBytes());
		}
	}

	public File getSdDir() {
		return sdDir;
	}

	/**
	 * Sets the directory under which exportTableToCSV places its PersonalGeo folder; it is read
	 * only at export time.
	 */
	public void setSdDir(File sdDir) {
		this.sdDir = sdDir;
	}
}
