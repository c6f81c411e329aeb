/*
 * Checks the read-only interval summary of a hole and the detailed description screen it opens.
 * setUp seeds hole DH001 with two intervals, of which only the first has a description. It then
 * taps the hole in the hole list and waits for the summary's two rows. The fields keep the
 * summary, its list and the first interval's id for the tests.
 */
package com.calrivio;

import static com.calrivio.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The interval summary and the detailed description. */
@RunWith(RobolectricTestRunner.class)
public class IntervalScreensTest {

	private long first;
	private IntervalActivity summary;
	private ListView intervals;

	@Before
	public void setUp() throws Exception {
		resetHelpers();
		long drill = hole("DH001");
		first = interval(drill, "DH001", 0, 10, "BAS", "grey basalt");
		interval(drill, "DH001", 10, 20, "GRN", null);
		CollarListActivity list = start(CollarListActivity.class, new Intent());
		final ListView holes = list.findViewById(android.R.id.list);
		waitFor(() -> holes.getAdapter().getCount() == 1);
		tap(holes, 0);
		summary = startNext(list, IntervalActivity.class);
		intervals = summary.findViewById(R.id.intListView);
		waitFor(() -> intervals.getAdapter().getCount() == 2);
	}

	/**
	 * Reads a text view of a summary row, chosen by position and view id.
	 */
	private String cell(int position, int id) {
		return ((TextView) row(intervals, position).findViewById(id)).getText().toString();
	}

	@Test
	public void summaryListsTheIntervalsAndItsEditDialogUpdatesOne() throws Exception {
		assertEquals("Intervals of hole DH001", text(summary, R.id.heading));
		assertEquals("0 - 10m : ", cell(0, R.id.interval));
		assertEquals("basalt", cell(0, R.id.name));
		assertEquals("granite", cell(1, R.id.name));
		// The ">" mark shows only on the interval that has a description.
		assertEquals(">", cell(0, R.id.detail));
		assertEquals("", cell(1, R.id.detail));

		press(intervals, 0);
		Dialog dialog = latestDialog();
		final Spinner lithology = dialog.findViewById(R.id.lithology_spinner);
		// The test waits for the edit dialog's spinner to hold 5 entries with BAS selected before
		// changing it.
		waitFor(() -> lithology.getCount() == 5 && "BAS".equals(selected(lithology)));
		// Depths are shown here with one decimal, as "0.0" and "10.0".
		assertEquals("0.0", text(dialog, R.id.eTxtDFrom));
		assertEquals("10.0", text(dialog, R.id.eTxtDTo));
		type(dialog, R.id.eTxtDTo, "12");
		choose(lithology, "SST");
		click(dialog, R.id.btnUpdate);
		assertEquals("Changes saved", ShadowToast.getTextOfLatestToast());
		// The saved row reads 0|12|SST, and the summary row later shows sandstone as its name.
		assertEquals("0|12|SST", value("SELECT DEPTH_FROM || '|' || DEPTH_TO || '|' || LITHOLOGY_CODE FROM DH_INTERVALS WHERE _ID = " + first));
		waitFor(() -> cell(0, R.id.name).equals("sandstone"));
	}

	@Test
	public void detailShowsAndSavesTheDescriptionOrClosesWithoutOne() throws Exception {
		tap(intervals, 0);
		final DetailDescriptionActivity detail = startNext(summary, DetailDescriptionActivity.class);
		assertEquals("Hole DH001, interval 0 - 10m : ", text(detail, R.id.heading));
		assertEquals("grey basalt", text(detail, R.id.DetailedLithTextView));

		// A long click on the description opens an editor prefilled with it, and saving updates
		// both the database and the text on screen.
		detail.findViewById(R.id.DetailedLithTextView).performLongClick();
		Dialog dialog = latestDialog();
		assertEquals("grey basalt", text(dialog, R.id.eTxtDDesc));
		type(dialog, R.id.eTxtDDesc, "weathered basalt");
		click(dialog, R.id.btnSave);
		assertEquals("Changes saved", ShadowToast.getTextOfLatestToast());
		assertEquals("weathered basalt", value("SELECT LITHOLOGY FROM DH_INTERVALS WHERE _ID = " + first));
		assertEquals("weathered basalt", text(detail, R.id.DetailedLithTextView));

		// The second interval has no description, so its detail screen finishes at once with a
		// toast.
		tap(intervals, 1);
		DetailDescriptionActivity empty = startNext(summary, DetailDescriptionActivity.class);
		assertTrue(empty.isFinishing());
		assertEquals("This interval has no description", ShadowToast.getTextOfLatestToast());
	}
}
