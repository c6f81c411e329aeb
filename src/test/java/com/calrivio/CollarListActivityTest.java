/*
 * Checks the hole list. The first start copies the database file in, and each hole is listed with
 * its depth range and interval count. The search dialog filters the holes, a row's tick follows
 * its dialog, and deleting a hole removes everything logged under it. openList starts the screen
 * and waits until the adapter and the heading both report the expected number of holes, so later
 * reads see loaded data.
 */
package com.calrivio;

import static com.calrivio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The hole list. */
@RunWith(RobolectricTestRunner.class)
public class CollarListActivityTest {

	@Before
	public void setUp() throws Exception {
		resetHelpers();
	}

	/**
	 * The heading ends in "(n)", so waiting on both the row count and that suffix ensures the
	 * label has caught up as well.
	 */
	private static CollarListActivity openList(final int expectedRows) throws Exception {
		final CollarListActivity activity = start(CollarListActivity.class, new Intent());
		final ListView list = activity.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == expectedRows
				&& text(activity, R.id.textViewHoleListLbl).endsWith("(" + expectedRows + ")"));
		return activity;
	}

	@Test
	public void freshStartCopiesTheDatabaseAndListsTheHoles() throws Exception {
		CollarListActivity activity = openList(0);
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("PersonalGeo.db").exists());
		assertEquals("Logged holes (0)", text(activity, R.id.textViewHoleListLbl));
		assertEquals("PersonalGeo", ((MyApplication) RuntimeEnvironment.getApplication()).getApplication());

		// The second openList starts a new screen, so the two holes seeded here are read from the
		// database.
		interval(hole("DH001"), "DH001", 0, 12.5, "BAS", "fine grained");
		interval(hole("RC002"), "RC002", 0, 4, "GRN", null);
		activity = openList(2);
		ListView list = activity.findViewById(android.R.id.list);
		assertEquals("DH001", ((TextView) row(list, 0).findViewById(R.id.text3)).getText().toString());
		// DH001 has a single interval from 0 to 12.5, which its row shows as "0 - 12.5m (1 logged
		// intervals)".
		assertEquals("0 - 12.5m (1 logged intervals)", ((TextView) row(list, 0).findViewById(R.id.text2)).getText().toString());
		assertEquals("RC002", ((TextView) row(list, 1).findViewById(R.id.text3)).getText().toString());
	}

	@Test
	public void searchNarrowsTheListOrToastsAndClearsTheField() throws Exception {
		interval(hole("DH001"), "DH001", 0, 10, "BAS", null);
		interval(hole("RC002"), "RC002", 0, 10, "BAS", null);
		CollarListActivity activity = openList(2);
		ListView list = activity.findViewById(android.R.id.list);

		shadowOf(activity).clickMenuItem(R.id.find_log);
		Dialog search = latestDialog();
		EditText field = search.findViewById(R.id.srchEditText);
		// "zz" matches no hole, so a toast appears, the field is emptied, the dialog stays open
		// and the list keeps both holes.
		field.setText("zz");
		click(search, R.id.btnSearch);
		assertEquals("No matching holes found", ShadowToast.getTextOfLatestToast());
		assertEquals("", field.getText().toString());
		assertTrue(search.isShowing());
		assertEquals(2, list.getAdapter().getCount());

		// "C00" is part of RC002 but not of DH001, so one row remains, the dialog closes and the
		// heading drops to (1).
		field.setText("C00");
		click(search, R.id.btnSearch);
		assertFalse(search.isShowing());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("RC002", ((TextView) row(list, 0).findViewById(R.id.text3)).getText().toString());
		assertEquals("Logged holes (1)", text(activity, R.id.textViewHoleListLbl));
	}

	/**
	 * Reads the tick state of the checked text view in the row at that position.
	 */
	private static boolean ticked(ListView list, int position) {
		return ((CheckedTextView) row(list, position).findViewById(R.id.text1)).isChecked();
	}

	@Test
	public void aRowTappedWhileTheListReloadsOpensItsHole() throws Exception {
		interval(hole("DH001"), "DH001", 0, 10, "BAS", null);
		CollarListActivity activity = openList(1);
		ListView list = activity.findViewById(android.R.id.list);

		// Marking loader 1's content as changed starts a reload. The loop then waits, up to 300
		// times 10 ms, until the main looper has work queued, which is the reload's result waiting
		// to be delivered.
		activity.getLoaderManager().getLoader(1).onContentChanged();
		for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		// If the looper were idle, the taps below would not exercise a list that is in the middle
		// of a reload.
		assertFalse("the reload has not finished in the background", shadowOf(Looper.getMainLooper()).isIdle());
		tap(list, 0);
		// A tap and a long press each start a screen carrying the hole's name as "drill_name",
		// read from the row while the reload is still pending.
		assertEquals("DH001", shadowOf(activity).getNextStartedActivity().getStringExtra("drill_name"));
		press(list, 0);
		assertEquals("DH001", shadowOf(activity).getNextStartedActivity().getStringExtra("drill_name"));
	}

	@Test
	public void deletingAHoleRemovesItsIntervalsModifiersAndQualifiers() throws Exception {
		long keep = hole("DH001");
		interval(keep, "DH001", 0, 10, "BAS", null);
		long gone = hole("RC002");
		long log = interval(gone, "RC002", 0, 10, "GRN", null);
		long mod = modifier(log, "weathering", "SW", null);
		qualifier(mod, "intensity", "WK", null);
		CollarListActivity activity = openList(2);
		final ListView list = activity.findViewById(android.R.id.list);

		tick(list, 1);
		// A view bound to the ticked row again, as after scrolling it away and back, keeps the tick.
		assertTrue(ticked(list, 1));
		// Cancelling the dialog clears the tick, so the row is ticked again before deleting.
		click(latestDialog(), R.id.btnCancel);
		assertFalse(ticked(list, 1));
		tick(list, 1);
		click(latestDialog(), R.id.btnDelete);
		confirm();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Logged holes (1)", text(activity, R.id.textViewHoleListLbl));
		// The deleted hole loses its collar row, intervals, modifiers and qualifiers, while
		// DH001's interval is left untouched.
		assertEquals(0, count("SELECT * FROM DH_COLLAR WHERE _ID = " + gone));
		assertEquals(0, count("SELECT * FROM DH_INTERVALS WHERE DRILL_ID = " + gone));
		assertEquals(0, count("SELECT * FROM DH_MODIFIERS WHERE _ID = " + mod));
		assertEquals(0, count("SELECT * FROM DH_QUALIFIERS WHERE MODIFIER_ID = " + mod));
		assertEquals(1, count("SELECT * FROM DH_INTERVALS WHERE DRILL_ID = " + keep));
	}
}
