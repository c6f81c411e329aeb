/*
 * Starts screens directly by intent rather than by navigating to them: the help page, the main log
 * screen and the detail dialog activity. The helpers read what those screens show, namely the URL
 * the help WebView loaded and the codes in a cursor-backed spinner.
 */
package com.calrivio;

import static com.calrivio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens the host starts by their intent. */
@RunWith(RobolectricTestRunner.class)
public class HostStartedScreensTest {

	@Before
	public void setUp() throws Exception {
		resetHelpers();
		db().close();
	}

	/**
	 * The WebView is the first child of the content view, and its last loaded URL shows which page
	 * was chosen.
	 */
	private static String helpUrl() {
		Activity help = start(HelpActivity.class, new Intent());
		WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(page).getLastLoadedUrl();
	}

	/** The codes (column 1) of the spinner's rows. */
	private static String codes(Spinner spinner) {
		StringBuilder codes = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++) {
			// Each spinner item is a cursor row, and column 1 holds its code.
			codes.append(((Cursor) spinner.getItemAtPosition(i)).getString(1)).append(' ');
		}
		return codes.toString().trim();
	}

	@Test
	public void helpShowsTheBundledPageUnlessExternalStorageHasOne() throws Exception {
		// With no page on external storage, the page bundled as an asset is shown.
		assertEquals("file:///android_asset/help.html", helpUrl());
		assertTrue(new String(start(HelpActivity.class, new Intent()).getAssets().open("help.html").readAllBytes()).contains("<h1>"));

		File page = new File(Environment.getExternalStorageDirectory(), "PersonalGeo/help/help.html");
		assertTrue(page.getParentFile().mkdirs());
		try (FileWriter out = new FileWriter(page)) {
			out.write("<p>field notes</p>");
		}
		// A help.html under PersonalGeo/help on external storage is loaded instead, by its file
		// URL.
		assertEquals("file:///" + page.getPath(), helpUrl());
	}

	@Test
	public void logMainAddDetailOpensTheDialogWhereAModifierFillsItsValues() throws Exception {
		LogMainActivity screen = start(LogMainActivity.class, new Intent());
		assertEquals("BAS GRN SST SHL", codes((Spinner) screen.findViewById(R.id.spinnerLith)));

		// On this screen btnSave opens the detail dialog, where choosing weathering fills the
		// value spinner with SW and HW.
		click(screen, R.id.btnSave);
		Dialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		choose((Spinner) dialog.findViewById(R.id.spinnerModifier), "weathering");
		assertEquals("SW HW", codes((Spinner) dialog.findViewById(R.id.spinnerLovs)));
		click(dialog, R.id.btnCancel);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void detailDialogModifierFillsTheValuesAndCancelCloses() throws Exception {
		start(LogDetailDialogActivity.class, new Intent());
		Dialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		// Choosing alteration fills the values with CHL and SER, and Cancel closes the dialog.
		choose((Spinner) dialog.findViewById(R.id.spinnerModifier), "alteration");
		assertEquals("CHL SER", codes((Spinner) dialog.findViewById(R.id.spinnerLovs)));
		click(dialog, R.id.btnCancel);
		assertFalse(dialog.isShowing());
	}
}
