/*
 * Drives the codes screen, opened from the hole list's menu, and checks that codes of a chosen
 * type are added, viewed, edited and deleted through its dialogs and written to DH_CODE. Each test
 * seeds the database and opens the screen with openCodes. It then clicks buttons and list rows and
 * reads toasts, field errors and SQL results to confirm what was stored. A code used by a logged
 * interval must stay unchanged and cannot be deleted.
 */
package com.calrivio;

import static com.calrivio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The codes manager. */
@RunWith(RobolectricTestRunner.class)
public class CodesActivityTest {

	@Before
	public void setUp() throws Exception {
		resetHelpers();
	}

	/** The codes screen, from the hole list's menu, once its first type has loaded. */
	private static CodesActivity openCodes() throws Exception {
		CollarListActivity holes = start(CollarListActivity.class, new Intent());
		shadowOf(holes).clickMenuItem(R.id.manage_codes);
		final CodesActivity codes = startNext(holes, CodesActivity.class);
		final Spinner types = codes.findViewById(R.id.spinnerCodeTypes);
		final ListView list = codes.findViewById(android.R.id.list);
		// The type spinner and the code list fill separately, so both counts are awaited: 10
		// types, and 2 codes for the first type, is the seeded state.
		waitFor(() -> types.getCount() == 10 && list.getAdapter().getCount() == 2);
		return codes;
	}

	private static Dialog addCode(CodesActivity codes, String code, String name) {
		click(codes, R.id.btnAddCode);
		Dialog dialog = latestDialog();
		type(dialog, R.id.eTxtCode, code);
		type(dialog, R.id.eTxtCodeName, name);
		// Every code added through this helper gets ordering 5, which the stored
		// "rock_type|dolomite|5" row shows.
		type(dialog, R.id.eTxtCodeOrder, "5");
		click(dialog, R.id.btnSave);
		return dialog;
	}

	@Test
	public void codesAreAddedViewedEditedAndDeletedButNotWhileInUse() throws Exception {
		interval(hole("DH001"), "DH001", 0, 10, "BAS", null);
		final CodesActivity codes = openCodes();
		final ListView list = codes.findViewById(android.R.id.list);
		choose((Spinner) codes.findViewById(R.id.spinnerCodeTypes), "rock_type");
		// The seeded rock_type list holds 4 codes, and the heading counts them too.
		waitFor(() -> list.getAdapter().getCount() == 4 && text(codes, R.id.dh_code_cnt_heading).equals("lithology codes (4)"));

		Dialog dialog = addCode(codes, "DOL", "dolomite");
		assertEquals("Record added", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("rock_type|dolomite|5", value("SELECT TYPE || '|' || NAME || '|' || ORDERING FROM DH_CODE WHERE CODE = 'DOL'"));

		// A second DOL is refused even under another name: the toast appears and the dialog stays
		// open so the entry can be corrected.
		dialog = addCode(codes, "DOL", "dolerite");
		assertEquals("This code already exists", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		click(dialog, R.id.btnCancel);
		// An empty name sets an error on the name field and writes nothing, so no LST row exists
		// afterwards.
		dialog = addCode(codes, "LST", "");
		assertEquals("Enter a name", ((EditText) dialog.findViewById(R.id.eTxtCodeName)).getError().toString());
		assertEquals(0, count("SELECT * FROM DH_CODE WHERE CODE = 'LST'"));
		click(dialog, R.id.btnCancel);

		// A plain tap opens the code read-only with Save hidden, while a long press opens it for
		// editing.
		tap(list, find(list, "CODE", "DOL"));
		dialog = latestDialog();
		assertEquals("DOL", text(dialog, R.id.eTxtCode));
		assertEquals(View.GONE, dialog.findViewById(R.id.btnSave).getVisibility());
		click(dialog, R.id.btnCancel);

		press(list, find(list, "CODE", "DOL"));
		dialog = latestDialog();
		assertEquals("dolomite", text(dialog, R.id.eTxtCodeName));
		type(dialog, R.id.eTxtCodeName, "dolostone");
		click(dialog, R.id.btnSave);
		assertEquals("Changes saved", ShadowToast.getTextOfLatestToast());
		assertEquals("dolostone", value("SELECT NAME FROM DH_CODE WHERE CODE = 'DOL'"));

		// Ticking a row opens the dialog holding the delete button, and the row goes only after
		// the confirm step.
		tick(list, find(list, "CODE", "DOL"));
		click(latestDialog(), R.id.btnDelete);
		confirm();
		assertEquals(0, count("SELECT * FROM DH_CODE WHERE CODE = 'DOL'"));
		assertEquals(4, list.getAdapter().getCount());

		// BAS is the lithology of the seeded interval, so both renaming it to BSL and deleting it
		// are refused and its row remains.
		press(list, find(list, "CODE", "BAS"));
		dialog = latestDialog();
		type(dialog, R.id.eTxtCode, "BSL");
		click(dialog, R.id.btnSave);
		assertEquals("This code is in use and cannot be changed or deleted", ShadowToast.getTextOfLatestToast());
		click(dialog, R.id.btnCancel);
		tick(list, find(list, "CODE", "BAS"));
		click(latestDialog(), R.id.btnDelete);
		assertEquals("This code is in use and cannot be changed or deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("SELECT * FROM DH_CODE WHERE CODE = 'BAS'"));
	}

	/**
	 * The added code must land under the type now chosen in the spinner, colour, and not under the
	 * type of the row opened before. The list grows from 3 to 4 and shows BLK.
	 */
	@Test
	public void anAddedCodeReloadsTheTypeOnScreenAfterARowOfAnotherWasOpened() throws Exception {
		final CodesActivity codes = openCodes();
		final ListView list = codes.findViewById(android.R.id.list);
		tap(list, 0);
		click(latestDialog(), R.id.btnCancel);
		choose((Spinner) codes.findViewById(R.id.spinnerCodeTypes), "colour");
		waitFor(() -> list.getAdapter().getCount() == 3);

		addCode(codes, "BLK", "black");
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("colour", value("SELECT TYPE FROM DH_CODE WHERE CODE = 'BLK'"));
		find(list, "CODE", "BLK");
	}
}
