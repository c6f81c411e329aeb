/*
 * Calls DBHelper directly, without a screen. It covers CSV export of a table, the trial period
 * derived from a stored install date, the delete calls keyed by hole or interval, settings, and
 * the write-permission check. Each test gets its helper in setUp, seeds rows and checks results
 * with SQL counts or the values the calls return.
 */
package com.calrivio;

import static com.calrivio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The public calls that a caller outside the screens makes. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperCallsTest {

	private DBHelper helper;

	@Before
	public void setUp() throws Exception {
		resetHelpers();
		db().close();
		helper = helper();
	}

	@Test
	public void exportWritesTheTableAsCsv() throws Exception {
		// The name mixes an ampersand and double quotes to show how export rewrites them.
		long id = helper.insert_into_code("min_text", "QP", "Qtz & \"py\"", "in veins", "9");
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sd");
		assertTrue(new File(dir, "PersonalGeo").mkdirs());

		helper.setSdDir(dir);
		helper.exportData("DH_CODE");
		String csv = new String(Files.readAllBytes(new File(dir, "PersonalGeo/export_DH_CODE.csv").toPath()));
		// Rows end in CRLF, and the -1 limit keeps the empty string that follows the last one.
		String[] rows = csv.split("\r\n", -1);
		// The 27 parts are the header, the 24 seeded codes plus the one inserted, and the empty
		// string after the final CRLF.
		assertEquals(27, rows.length);
		assertEquals("", rows[26]);
		assertEquals("\"_ID\",\"TYPE\",\"CODE\",\"NAME\",\"DESCRIPTION\",\"ORDERING\"", rows[0]);
		// Text columns are quoted and numbers are not, and the empty description exports as "".
		assertEquals("1,\"rock_type\",\"BAS\",\"basalt\",\"\",1", rows[1]);
		// The ampersand became " and " with the spaces on both sides kept, and the quotes were
		// dropped, giving "Qtz  and  py".
		assertEquals(id + ",\"min_text\",\"QP\",\"Qtz  and  py\",\"in veins\",9", rows[25]);
		assertFalse(csv.replace("\r\n", "").contains("\n"));
	}

	/**
	 * Formats the date that many days back in the dd/MM/yyyy form that the IDAT setting holds.
	 */
	private static String daysAgo(int days) {
		return LocalDate.now().minusDays(days).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	}

	@Test
	public void theTrialRunsThirtyDaysFromTheStoredInstallDate() throws Exception {
		// The first call stores today as IDAT and reports the full 30 days.
		assertEquals(30, helper.getTrialDaysLeft());
		assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), helper.getSetting("IDAT"));
		assertFalse(helper.isPremium());
		assertTrue(helper.isTrialling());
		assertFalse(helper.isCrippled());

		// An install date exactly 30 days back leaves 0 days yet still counts as trialling, while
		// at 31 days the helper reports itself crippled.
		helper.setSetting(daysAgo(30), "IDAT");
		assertEquals(0, helper.getTrialDaysLeft());
		assertTrue(helper.isTrialling());
		assertFalse(helper.isCrippled());

		helper.setSetting(daysAgo(31), "IDAT");
		assertEquals(0, helper.getTrialDaysLeft());
		assertFalse(helper.isTrialling());
		assertTrue(helper.isCrippled());

		// This stores "Trial" under BUYS, and writing "premium" there afterwards does not by
		// itself make isPremium true.
		helper.checkPurchaseSetting();
		assertEquals("Trial", helper.getSetting("BUYS"));
		helper.setSetting("premium", "BUYS");
		assertFalse(helper.isPremium());
		assertTrue(helper.isCrippled());
	}

	@Test
	public void housekeepingCallsDeleteWhatTheirNamesSay() throws Exception {
		long a = hole("DH001");
		long a1 = interval(a, "DH001", 0, 10, "BAS", null);
		long a2 = interval(a, "DH001", 10, 20, "GRN", null);
		qualifier(modifier(a1, "colour", "RED", null), "colour_shade", "LT", null);
		modifier(a2, "weathering", "SW", null);
		long b = hole("DH002");
		modifier(interval(b, "DH002", 0, 5, "SST", null), "colour", "GRY", null);

		// delModByIntervalId removes one interval's modifiers, while delModsByID, delIntsByID and
		// delColByID take the hole id. The rows of hole b survive all four calls.
		helper.delModByIntervalId(a1);
		assertEquals(0, count("SELECT * FROM DH_MODIFIERS WHERE LOG_ID = " + a1));
		assertEquals(1, count("SELECT * FROM DH_MODIFIERS WHERE LOG_ID = " + a2));
		helper.delModsByID(a);
		assertEquals(0, count("SELECT * FROM DH_MODIFIERS WHERE LOG_ID = " + a2));
		helper.delIntsByID(a);
		assertEquals(0, count("SELECT * FROM DH_INTERVALS WHERE DRILL_ID = " + a));
		assertEquals(1, helper.delColByID(a));
		assertEquals(0, count("SELECT * FROM DH_COLLAR WHERE _ID = " + a));
		assertEquals(1, count("SELECT * FROM DH_INTERVALS WHERE DRILL_ID = " + b));
		assertEquals(1, count("SELECT * FROM DH_MODIFIERS"));

		// delTableData empties the collar, interval, modifier and qualifier tables but leaves the
		// 24 codes.
		assertEquals(1, helper.delTableData());
		assertEquals(0, count("SELECT _ID FROM DH_COLLAR UNION ALL SELECT _ID FROM DH_INTERVALS"
				+ " UNION ALL SELECT _ID FROM DH_MODIFIERS UNION ALL SELECT _ID FROM DH_QUALIFIERS"));
		assertEquals(24, count("SELECT * FROM DH_CODE"));

		// The headers of the appearance group come back as colour, then weathering.
		Cursor headers = helper.getGroupHeaders("appearance");
		assertEquals(2, headers.getCount());
		headers.moveToFirst();
		assertEquals("colour", headers.getString(headers.getColumnIndex("CODE_TYPE")));
		headers.moveToNext();
		assertEquals("weathering", headers.getString(headers.getColumnIndex("CODE_TYPE")));
	}

	@Test
	public void settingsAreChangedButNeverAddedBySetSetting() throws Exception {
		assertFalse(helper.checkSetting("IDAT"));
		// setSetting only updates. On a missing IDAT it changes 0 rows, and once getTrialDaysLeft
		// has stored IDAT it changes 1.
		assertEquals(0, helper.setSetting("01/02/2026", "IDAT"));
		helper.getTrialDaysLeft();
		assertTrue(helper.checkSetting("IDAT"));
		assertEquals(1, helper.setSetting("01/02/2026", "IDAT"));
		assertEquals("01/02/2026", helper.getSetting("IDAT"));
		// An unknown setting reads as an empty string.
		assertEquals("", helper.getSetting("NONE"));
	}

	@Test
	public void writePermissionIsAnsweredAsGranted() {
		Application app = RuntimeEnvironment.getApplication();
		// Without the granted permission the check answers false, and after the grant it answers
		// true.
		assertFalse(MyApplication.checkWriteExternalPermission(app));
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		assertTrue(MyApplication.checkWriteExternalPermission(app));
	}
}
