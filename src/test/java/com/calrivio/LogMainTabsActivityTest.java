/*
 * Drives the log editor, which holds one hole's intervals and edits them through an interval
 * dialog and menu actions. A new log starts from the hole list's menu, and an existing hole opens
 * by long press or through openEditor. Each test saves through the dialogs and checks DH_COLLAR,
 * DH_INTERVALS, DH_MODIFIERS, DH_QUALIFIERS or REPORT_DETAIL with SQL. On depths, To must be
 * deeper than From, an overlap must be split and a gap only warns. Modifiers and qualifiers follow
 * their interval when it is copied, split or deleted.
 */
package com.calrivio;

import static com.calrivio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The log editor. */
@RunWith(RobolectricTestRunner.class)
public class LogMainTabsActivityTest {

	@Before
	public void setUp() throws Exception {
		resetHelpers();
	}

	/** The interval dialog, once its lithology spinner has loaded. */
	private static Dialog intervalDialog() throws Exception {
		// Waiting for the lithology spinner's 5 entries keeps the later picks from running against
		// a spinner still being filled.
		final Dialog dialog = latestDialog();
		final Spinner lithology = dialog.findViewById(R.id.spinnerLith);
		waitFor(() -> lithology.getCount() == 5);
		return dialog;
	}

	/**
	 * Fills the depths, lithology and description in that order and leaves the hole name to the
	 * caller.
	 */
	private static void fill(Dialog dialog, String from, String to, String code, String desc) throws Exception {
		type(dialog, R.id.editTextDFrom, from);
		type(dialog, R.id.editTextDTo, to);
		pick((Spinner) dialog.findViewById(R.id.spinnerLith), code);
		type(dialog, R.id.editTextDescription, desc);
	}

	@Test
	public void newLogSavesTheHoleAndItsFirstIntervalAndSwitchesToEditing() throws Exception {
		CollarListActivity list = start(CollarListActivity.class, new Intent());
		shadowOf(list).clickMenuItem(R.id.new_log);
		final LogMainTabsActivity editor = startEditor(shadowOf(list).getNextStartedActivity());
		// The hole list starts the editor with mode "new".
		assertEquals("new", editor.getIntent().getStringExtra("mode"));
		// The interval dialog, with its hole name field, opens with the new editor before any
		// button is pressed.
		Dialog dialog = intervalDialog();

		fill(dialog, "0", "10", "BAS", "grey basalt");
		// Without a hole name the save is refused with an error on that field, and no collar row
		// is written.
		click(dialog, R.id.btnSave);
		assertEquals("Enter a hole name", ((EditText) dialog.findViewById(R.id.editTextHole)).getError().toString());
		assertEquals(0, count("SELECT * FROM DH_COLLAR"));

		type(dialog, R.id.editTextHole, "DH009");
		// With a name, one save writes both the collar and its first interval. The editor then
		// switches to editing that hole, shows Interval 1 of 1 and enables delete.
		click(dialog, R.id.btnSave);
		assertFalse(dialog.isShowing());
		assertEquals("DH009", value("SELECT DRILL_NAME FROM DH_COLLAR"));
		assertEquals("0|10|BAS|grey basalt|DH009", value("SELECT DEPTH_FROM || '|' || DEPTH_TO || '|' || LITHOLOGY_CODE"
				+ " || '|' || LITHOLOGY || '|' || DRILL_NAME FROM DH_INTERVALS"));
		waitFor(() -> text(editor, R.id.textViewIntNo).equals("Interval 1 of 1"));
		assertEquals("Editing hole DH009", text(editor, R.id.textViewHoleName));
		assertEquals("grey basalt", text(editor, R.id.textViewDesc));
		assertTrue(editor.findViewById(R.id.btnDelInterval).isEnabled());
	}

	@Test
	public void cancelClosesTheNewLogScreen() throws Exception {
		CollarListActivity list = start(CollarListActivity.class, new Intent());
		shadowOf(list).clickMenuItem(R.id.new_log);
		LogMainTabsActivity editor = startEditor(shadowOf(list).getNextStartedActivity());
		// Cancelling the first dialog of a new log finishes the editor and leaves no hole behind.
		click(intervalDialog(), R.id.btnCancel);
		assertTrue(editor.isFinishing());
		assertEquals(0, count("SELECT * FROM DH_COLLAR"));
	}

	@Test
	public void longPressOnAHoleOpensItForEditing() throws Exception {
		long drill = hole("DH001");
		interval(drill, "DH001", 0, 10, "BAS", "grey basalt");
		interval(drill, "DH001", 10, 20, "GRN", "pink granite");
		final CollarListActivity list = start(CollarListActivity.class, new Intent());
		final ListView holes = list.findViewById(android.R.id.list);
		waitFor(() -> holes.getAdapter().getCount() == 1);

		// A long press opens the hole for editing at its first interval, and getDrillID reports
		// the hole's id.
		press(holes, 0);
		final LogMainTabsActivity editor = startEditor(shadowOf(list).getNextStartedActivity());
		waitFor(() -> text(editor, R.id.textViewIntNo).equals("Interval 1 of 2"));
		assertEquals("Editing hole DH001", text(editor, R.id.textViewHoleName));
		assertEquals("grey basalt", text(editor, R.id.textViewDesc));
		assertEquals(drill, LogMainTabsActivity.getDrillID());
	}

	@Test
	public void addPresetsFromRefusesABadDepthDittoCopiesAndAGapWarns() throws Exception {
		long drill = hole("DH001");
		interval(drill, "DH001", 0, 10, "BAS", "grey basalt");
		long last = interval(drill, "DH001", 10, 20, "GRN", "pink granite");
		qualifier(modifier(last, "alteration", "CHL", "along joints"), "intensity", "INT", null);
		final LogMainTabsActivity editor = openEditor(drill, "DH001", 2);

		click(editor, R.id.btnAddInterval);
		Dialog dialog = intervalDialog();
		// From is preset to 10, the To of the selected first interval. Setting To to 10 as well is
		// refused, because To must be deeper.
		assertEquals("10", text(dialog, R.id.editTextDFrom));
		choose((Spinner) dialog.findViewById(R.id.spinnerLith), "SST");
		type(dialog, R.id.editTextDTo, "10");
		click(dialog, R.id.btnSave);
		assertEquals("To must be deeper than From", ((EditText) dialog.findViewById(R.id.editTextDTo)).getError().toString());
		assertEquals(2, count("SELECT * FROM DH_INTERVALS"));

		// Ditto copies the hole's last interval, not the selected first one.
		type(dialog, R.id.editTextDFrom, "20");
		type(dialog, R.id.editTextDTo, "30");
		// Ditto fills the dialog from 10–20 pink granite. Saving also gives the new 20–30 interval
		// that interval's CHL modifier, with its comment and INT qualifier.
		click(dialog, R.id.btnDitto);
		assertEquals("pink granite", text(dialog, R.id.editTextDescription));
		click(dialog, R.id.btnSave);
		assertFalse(dialog.isShowing());
		assertEquals("GRN|pink granite", value("SELECT LITHOLOGY_CODE || '|' || LITHOLOGY FROM DH_INTERVALS WHERE DEPTH_FROM = 20"));
		assertEquals("CHL|along joints|INT", value("SELECT MODIFIER_CODE_VAL || '|' || MODIFIER_COMMENT || '|' || QUALIFIER_CODE_VAL"
				+ " FROM DH_INTERVALS i JOIN DH_MODIFIERS m ON m.LOG_ID = i._ID JOIN DH_QUALIFIERS q ON q.MODIFIER_ID = m._ID"
				+ " WHERE i.DEPTH_FROM = 20 AND q.QUALIFIER_NUM_VAL IS NULL"));
		waitFor(() -> text(editor, R.id.textViewIntNo).equals("Interval 2 of 3"));

		click(editor, R.id.btnAddInterval);
		dialog = intervalDialog();
		// 35–40 leaves a gap from 30 to 35, so a warning appears, yet the interval is still saved
		// and the count grows to 4.
		fill(dialog, "35", "40", "SST", "sandstone");
		click(dialog, R.id.btnSave);
		assertEquals("There is a gap above this interval", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("SST|sandstone", value("SELECT LITHOLOGY_CODE || '|' || LITHOLOGY FROM DH_INTERVALS WHERE DEPTH_FROM = 35 AND DEPTH_TO = 40"));
		waitFor(() -> text(editor, R.id.textViewIntNo).equals("Interval 3 of 4"));
	}

	@Test
	public void anOverlapIsRefusedAndSplitKeepsTheModifiersOfEachPiece() throws Exception {
		long drill = hole("DH001");
		long log = interval(drill, "DH001", 0, 10, "BAS", "grey basalt");
		long mod = modifier(log, "alteration", "CHL", null);
		qualifier(mod, "intensity", "INT", null);
		qualifier(mod, "alt_text", "PER", null);
		qualifier(modifier(log, "mineralisation", "PY", null), "min_pct", null, 5);
		final LogMainTabsActivity editor = openEditor(drill, "DH001", 1);

		click(editor, R.id.btnAddInterval);
		Dialog dialog = intervalDialog();
		// 3–6 lies inside 0–10, so the save is refused and the dialog stays open while an alert
		// offers to split 0.0 - 10.0m.
		fill(dialog, "3", "6", "GRN", "dyke");
		click(dialog, R.id.btnSave);
		assertTrue(dialog.isShowing());
		assertEquals(1, count("SELECT * FROM DH_INTERVALS"));
		AlertDialog overlap = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The interval overlaps an existing interval. Split the interval 0.0 - 10.0m",
				shadowOf(overlap).getMessage().toString());

		// Confirming replaces the original with three pieces: 0–3 and 6–10 keep BAS grey basalt,
		// with 3–6 GRN dyke between them. The original row is deleted along with its modifiers and
		// qualifiers.
		confirm();
		assertEquals("Interval split", ShadowToast.getTextOfLatestToast());
		assertEquals("0-3 BAS grey basalt,3-6 GRN dyke,6-10 BAS grey basalt", value("SELECT GROUP_CONCAT(DEPTH_FROM || '-' || DEPTH_TO"
				+ " || ' ' || LITHOLOGY_CODE || ' ' || LITHOLOGY) FROM (SELECT * FROM DH_INTERVALS ORDER BY DEPTH_FROM)"));
		assertEquals(0, count("SELECT * FROM DH_INTERVALS WHERE _ID = " + log));
		assertEquals(0, count("SELECT * FROM DH_MODIFIERS WHERE LOG_ID = " + log));
		assertEquals(0, count("SELECT * FROM DH_QUALIFIERS WHERE MODIFIER_ID = " + mod));
		// Every piece, the new one included, gets both modifiers with all three qualifiers: the
		// two coded ones and min_pct with its number 5.
		for (String piece : new String[] { "0", "3", "6" }) {
			String sql = " FROM DH_INTERVALS i JOIN DH_MODIFIERS m ON m.LOG_ID = i._ID JOIN DH_QUALIFIERS q ON q.MODIFIER_ID = m._ID"
					+ " WHERE i.DEPTH_FROM = " + piece;
			assertEquals(3, count("SELECT *" + sql));
			assertEquals("INT", value("SELECT QUALIFIER_CODE_VAL" + sql + " AND QUALIFIER_TYPE = 'intensity' AND QUALIFIER_NUM_VAL IS NULL"));
			assertEquals("PER", value("SELECT QUALIFIER_CODE_VAL" + sql + " AND QUALIFIER_TYPE = 'alt_text' AND QUALIFIER_NUM_VAL IS NULL"));
			assertEquals("5", value("SELECT QUALIFIER_NUM_VAL" + sql + " AND QUALIFIER_TYPE = 'min_pct'"));
		}
		// The editor then selects the middle piece, Interval 2 of 3, which shows dyke.
		waitFor(() -> text(editor, R.id.textViewIntNo).endsWith("of 3"));
		assertEquals("Interval 2 of 3", text(editor, R.id.textViewIntNo));
		assertEquals("dyke", text(editor, R.id.textViewDesc));
	}

	@Test
	public void editSavesTheDepthsLithologyAndDescription() throws Exception {
		long drill = hole("DH001");
		long log = interval(drill, "DH001", 0, 10, "BAS", "grey basalt");
		final LogMainTabsActivity editor = openEditor(drill, "DH001", 1);

		click(editor, R.id.btnEditInterval);
		Dialog dialog = intervalDialog();
		// The test waits for a lithology selection past position 0 before reading the dialog.
		waitFor(() -> ((Spinner) dialog.findViewById(R.id.spinnerLith)).getSelectedItemPosition() > 0);
		// Depths are shown here without a decimal, as 0 and 10.
		assertEquals("0", text(dialog, R.id.editTextDFrom));
		assertEquals("10", text(dialog, R.id.editTextDTo));
		assertEquals("grey basalt", text(dialog, R.id.editTextDescription));
		fill(dialog, "0", "12", "GRN", "pink granite");
		click(dialog, R.id.btnSave);
		assertFalse(dialog.isShowing());
		assertEquals("0|12|GRN|pink granite", value("SELECT DEPTH_FROM || '|' || DEPTH_TO || '|' || LITHOLOGY_CODE || '|' || LITHOLOGY"
				+ " FROM DH_INTERVALS WHERE _ID = " + log));
		assertEquals("pink granite", text(editor, R.id.textViewDesc));
	}

	@Test
	public void deleteConfirmedRemovesTheIntervalWithItsModifiersAndWarnsOfTheGap() throws Exception {
		long drill = hole("DH001");
		long log = interval(drill, "DH001", 0, 10, "BAS", null);
		long mod = modifier(log, "colour", "RED", null);
		qualifier(mod, "colour_shade", "LT", null);
		interval(drill, "DH001", 10, 20, "GRN", null);
		final LogMainTabsActivity editor = openEditor(drill, "DH001", 2);

		click(editor, R.id.btnDelInterval);
		// Deleting the upper of the two intervals leaves 10–20 below it, so the confirm message
		// warns of a gap.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("This leaves a gap in the log."));
		confirm();
		assertEquals(0, count("SELECT * FROM DH_INTERVALS WHERE _ID = " + log));
		assertEquals(0, count("SELECT * FROM DH_MODIFIERS WHERE _ID = " + mod));
		assertEquals(0, count("SELECT * FROM DH_QUALIFIERS WHERE MODIFIER_ID = " + mod));
		// The interval selector drops to 1 entry once the deletion shows.
		final Spinner intervals = editor.findViewById(R.id.spinnerSelInterval);
		waitFor(() -> intervals.getCount() == 1);

		// With the last interval gone there is nothing to delete or edit.
		click(editor, R.id.btnDelInterval);
		confirm();
		waitFor(() -> intervals.getCount() == 0);
		// The dialog now latest is kept so the test can check that the two clicks below open no
		// new one.
		Dialog confirmation = latestDialog();
		click(editor, R.id.btnDelInterval);
		click(editor, R.id.btnEditInterval);
		assertSame(confirmation, latestDialog());
		assertEquals(0, count("SELECT * FROM DH_INTERVALS"));
	}

	@Test
	public void renameChangesTheHoleAndItsIntervals() throws Exception {
		long drill = hole("DH001");
		interval(drill, "DH001", 0, 10, "BAS", null);
		interval(drill, "DH001", 10, 20, "GRN", null);
		LogMainTabsActivity editor = openEditor(drill, "DH001", 2);

		shadowOf(editor).clickMenuItem(R.id.edit_holename);
		Dialog dialog = latestDialog();
		assertEquals("DH001", text(dialog, R.id.holeEditText));
		type(dialog, R.id.holeEditText, "DH001A");
		// Renaming updates the collar and every interval of the hole, and the toast counts the 2
		// intervals changed.
		click(dialog, R.id.btnSave);
		assertEquals("Hole renamed on 2 intervals", ShadowToast.getTextOfLatestToast());
		assertEquals("DH001A", value("SELECT DRILL_NAME FROM DH_COLLAR"));
		assertEquals(2, count("SELECT * FROM DH_INTERVALS WHERE DRILL_NAME = 'DH001A'"));
		assertEquals("Editing hole DH001A", text(editor, R.id.textViewHoleName));
	}

	@Test
	public void holeReportFillsOneRowPerInterval() throws Exception {
		long drill = hole("DH001");
		long log = interval(drill, "DH001", 0, 10, "BAS", "grey basalt");
		qualifier(modifier(log, "alteration", "CHL", null), "intensity", "INT", null);
		qualifier(modifier(log, "colour", "RED", null), "colour_shade", "LT", null);
		interval(drill, "DH001", 10, 20, "GRN", null);
		interval(hole("DH002"), "DH002", 0, 5, "SST", null);
		LogMainTabsActivity editor = openEditor(drill, "DH001", 2);

		// The report writes one REPORT_DETAIL row per interval of this hole only, so DH002's
		// interval adds no row.
		shadowOf(editor).clickMenuItem(R.id.export_holedata);
		assertEquals("Hole report written", ShadowToast.getTextOfLatestToast());
		assertEquals(2, count("SELECT * FROM REPORT_DETAIL WHERE DRILL_ID = " + drill));
		assertEquals(2, count("SELECT * FROM REPORT_DETAIL"));
		// The row for 0 m holds code names rather than codes. The colour modifier with its shade
		// reads light red, and the alteration with its intensity reads intense chlorite.
		assertEquals("basalt|grey basalt|light red|intense chlorite", value("SELECT LITHOLOGY || '|' || DESCRIPTION || '|'"
				+ " || APPEARANCE || '|' || ALTERATION FROM REPORT_DETAIL WHERE DEPTH_FROM = 0"));
	}
}
