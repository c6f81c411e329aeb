/*
 * Drives three of the log editor's modifier tabs through add, view, edit and delete. Each test
 * checks both the on-screen list and the rows stored in DH_MODIFIERS and DH_QUALIFIERS. Every test
 * starts from one hole with one interval from 0 to 10, with the editor open in edit mode. Lists
 * and spinners fill from background loads, so each step waits on the screen before acting or
 * asserting.
 */
package com.calrivio;

import static com.calrivio.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The modifier tabs of the log editor, on its current interval. */
@RunWith(RobolectricTestRunner.class)
public class ModifierTabsTest {

	/**
	 * Row id of the seeded interval; qualifiers uses it to read only this interval's modifiers.
	 */
	private long log;
	private LogMainTabsActivity editor;

	@Before
	public void setUp() throws Exception {
		// Runs before any seeding so the static helpers and cursors left by earlier tests are
		// dropped, and the editor binds to this test's database.
		resetHelpers();
		long drill = hole("DH001");
		log = interval(drill, "DH001", 0, 10, "BAS", null);
		// 1 is the interval count that openEditor waits for; it also starts the appearance tab,
		// which is later read back through appearanceTab.
		editor = openEditor(drill, "DH001", 1);
	}

	private static ListView listOf(final Activity tab, final int heading, final int rows) throws Exception {
		final ListView list = tab.findViewById(android.R.id.list);
		// Requires both the adapter count and the heading suffix, e.g. rows 2 needs a heading
		// ending in "(2)", so a reloaded list whose heading still lags keeps waiting.
		waitFor(() -> list.getAdapter().getCount() == rows && text(tab, heading).endsWith("(" + rows + ")"));
		return list;
	}

	/** The modifier dialog once its spinners have loaded. */
	private static Dialog modifierDialog(final int... spinnerIds) throws Exception {
		final Dialog dialog = latestDialog();
		waitFor(() -> {
			for (int id : spinnerIds) {
				// A spinner with fewer than two rows counts as not yet loaded; waitFor fails with
				// an AssertionError if this never clears.
				if (((Spinner) dialog.findViewById(id)).getCount() < 2) {
					return false;
				}
			}
			return true;
		});
		return dialog;
	}

	private static void choose(Dialog dialog, int id, String code) throws Exception {
		TestSupport.choose((Spinner) dialog.findViewById(id), code);
	}

	/**
	 * Unlike choose, this also redraws every dropdown row and then reports the selection to the
	 * listener again, which leaves the spinner's cursor on its last row.
	 */
	private static void pick(Dialog dialog, int id, String code) throws Exception {
		TestSupport.pick((Spinner) dialog.findViewById(id), code);
	}

	/** Waits until the dialog's spinners show the stored codes, in the given order. */
	private static void shows(final Dialog dialog, final int[] ids, final String... codes) throws Exception {
		waitFor(() -> {
			for (int i = 0; i < ids.length; i++) {
				// codes[i] is matched against ids[i], so codes needs at least as many entries as
				// ids.
				if (!codes[i].equals(selected((Spinner) dialog.findViewById(ids[i])))) {
					return false;
				}
			}
			return true;
		});
	}

	private String qualifiers(String type) throws Exception {
		// Yields code:type=value pairs in qualifier-type order, using the numeric value where the
		// code value is null, e.g. "HW:intensity=MD". It returns null once no modifier of that
		// type is left, which the delete checks rely on.
		return value("SELECT m.MODIFIER_CODE_VAL || ':' || GROUP_CONCAT(q.QUALIFIER_TYPE || '=' || IFNULL(q.QUALIFIER_CODE_VAL,"
				+ " q.QUALIFIER_NUM_VAL), ',') FROM DH_MODIFIERS m LEFT JOIN (SELECT * FROM DH_QUALIFIERS ORDER BY QUALIFIER_TYPE) q"
				+ " ON q.MODIFIER_ID = m._ID WHERE m.LOG_ID = " + log + " AND m.MODIFIER_TYPE = ? GROUP BY m._ID", type);
	}

	private static void deleteRow(ListView list, int position) {
		// Ticking the row's checkbox opens its update/delete menu; Delete then asks for
		// confirmation.
		tick(list, position);
		click(latestDialog(), R.id.btnDelete);
		// confirm idles the main looper, so the delete handler has run before the caller waits on
		// the list.
		confirm();
	}

	@Test
	public void appearanceAddsViewsEditsAndDeletesColourAndWeathering() throws Exception {
		AppearanceActivity tab = appearanceTab;
		ListView list = listOf(tab, R.id.appearance_heading, 0);
		int[] spinners = { R.id.spinnerLovs, R.id.spinnerQualifier };

		click(tab, R.id.btnAddAppearance);
		click(latestDialog(), R.id.btnAddColour);
		Dialog dialog = modifierDialog(spinners);
		// Saving with no value picked is refused with a toast, and the dialog stays open.
		click(dialog, R.id.btnSave);
		assertEquals("Choose a value first", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		pick(dialog, R.id.spinnerLovs, "RED");
		pick(dialog, R.id.spinnerQualifier, "LT");
		type(dialog, R.id.eTxtAppComment, "iron stained");
		click(dialog, R.id.btnSave);
		assertFalse(dialog.isShowing());

		click(tab, R.id.btnAddAppearance);
		click(latestDialog(), R.id.btnAddWeathering);
		dialog = modifierDialog(spinners);
		choose(dialog, R.id.spinnerLovs, "HW");
		choose(dialog, R.id.spinnerQualifier, "MD");
		click(dialog, R.id.btnSave);
		list = listOf(tab, R.id.appearance_heading, 2);
		assertEquals("RED:colour_shade=LT", qualifiers("colour"));
		assertEquals("iron stained", value("SELECT MODIFIER_COMMENT FROM DH_MODIFIERS WHERE MODIFIER_TYPE = 'colour'"));
		assertEquals("HW:intensity=MD", qualifiers("weathering"));
		int colour = find(list, "DESC", "colour");
		// Column 1 of the list cursor holds the display text, so RED with shade LT reads as "light
		// red".
		assertEquals("light red", ((Cursor) list.getAdapter().getItem(colour)).getString(1));

		// A tap opens the dialog read-only, with Save hidden and the value spinner disabled, while
		// a long press opens it for editing.
		tap(list, colour);
		dialog = modifierDialog(spinners);
		shows(dialog, spinners, "RED", "LT");
		assertEquals(View.GONE, dialog.findViewById(R.id.btnSave).getVisibility());
		assertFalse(dialog.findViewById(R.id.spinnerLovs).isEnabled());
		assertEquals("iron stained", text(dialog, R.id.eTxtAppComment));
		click(dialog, R.id.btnCancel);

		press(list, find(list, "DESC", "weathering"));
		dialog = modifierDialog(spinners);
		shows(dialog, spinners, "HW", "MD");
		choose(dialog, R.id.spinnerLovs, "SW");
		choose(dialog, R.id.spinnerQualifier, "INT");
		click(dialog, R.id.btnSave);
		assertEquals("SW:intensity=INT", qualifiers("weathering"));

		deleteRow(list, find(list, "DESC", "colour"));
		listOf(tab, R.id.appearance_heading, 1);
		// Deleting the modifier also removes its qualifier rows.
		assertNull(qualifiers("colour"));
		assertEquals(0, count("SELECT * FROM DH_QUALIFIERS WHERE QUALIFIER_TYPE = 'colour_shade'"));
	}

	@Test
	public void altMinAddsAlterationMineralisationAndVeiningThenEditsAndDeletes() throws Exception {
		AltMinActivity tab = startTab(editor, R.string.tab1Label, AltMinActivity.class);
		ListView list = listOf(tab, R.id.alt_min_heading, 0);

		click(tab, R.id.btnAddAltMin);
		click(latestDialog(), R.id.btnAddAlteration);
		// The alteration dialog has a third spinner, which is stored as the alt_text qualifier.
		Dialog dialog = modifierDialog(R.id.spinnerLovs, R.id.spinnerQualifier, R.id.spinnerQualifier2);
		pick(dialog, R.id.spinnerLovs, "CHL");
		choose(dialog, R.id.spinnerQualifier, "INT");
		pick(dialog, R.id.spinnerQualifier2, "PER");
		click(dialog, R.id.btnSave);

		click(tab, R.id.btnAddAltMin);
		click(latestDialog(), R.id.btnAddMineralisation);
		dialog = modifierDialog(R.id.spinnerLovs, R.id.spinnerQualifier);
		choose(dialog, R.id.spinnerLovs, "PY");
		choose(dialog, R.id.spinnerQualifier, "DIS");
		// The number is stored as the min_pct qualifier, and the qualifier spinner as min_text.
		type(dialog, R.id.eTxtNVal, "5");
		click(dialog, R.id.btnSave);

		click(tab, R.id.btnAddAltMin);
		click(latestDialog(), R.id.btnAddVeining);
		dialog = modifierDialog(R.id.spinnerLovs, R.id.spinnerQualifier);
		choose(dialog, R.id.spinnerLovs, "CPY");
		choose(dialog, R.id.spinnerQualifier, "WK");
		type(dialog, R.id.eTxtNVal, "2");
		// eTxtNVal becomes vein_width and eTxtNValExtra becomes vein_angle.
		type(dialog, R.id.eTxtNValExtra, "45");
		click(dialog, R.id.btnSave);

		list = listOf(tab, R.id.alt_min_heading, 3);
		// Qualifiers are listed alphabetically by type, so alt_text comes before intensity.
		assertEquals("CHL:alt_text=PER,intensity=INT", qualifiers("alteration"));
		assertEquals("PY:min_pct=5,min_text=DIS", qualifiers("mineralisation"));
		assertEquals("CPY:intensity=WK,vein_angle=45,vein_width=2", qualifiers("veining"));

		press(list, find(list, "DESC", "alteration"));
		int[] spinners = { R.id.spinnerLovs, R.id.spinnerQualifier, R.id.spinnerQualifier2 };
		dialog = modifierDialog(spinners);
		shows(dialog, spinners, "CHL", "INT", "PER");
		pick(dialog, R.id.spinnerQualifier, "MD");
		click(dialog, R.id.btnSave);
		assertEquals("CHL:alt_text=PER,intensity=MD", qualifiers("alteration"));

		deleteRow(list, find(list, "DESC", "veining"));
		listOf(tab, R.id.alt_min_heading, 2);
		assertNull(qualifiers("veining"));
		// LIKE 'vein%' covers both vein_angle and vein_width.
		assertEquals(0, count("SELECT * FROM DH_QUALIFIERS WHERE QUALIFIER_TYPE LIKE 'vein%'"));
	}

	@Test
	public void geologicalFeaturesAddViewEditAndDelete() throws Exception {
		GeolFeaturesActivity tab = startTab(editor, R.string.tab2Label, GeolFeaturesActivity.class);
		ListView list = listOf(tab, R.id.geolf_heading, 0);
		int[] spinners = { R.id.spinnerLovs, R.id.spinnerQualifier };

		click(tab, R.id.btnAddGeolFeat);
		// The add button opens the modifier dialog directly, with no type menu first.
		Dialog dialog = modifierDialog(spinners);
		pick(dialog, R.id.spinnerLovs, "FLT");
		pick(dialog, R.id.spinnerQualifier, "MD");
		type(dialog, R.id.eTxtFeatWidth, "3");
		type(dialog, R.id.eTxtFeatAngle, "60");
		type(dialog, R.id.eTxtGFComment, "clay gouge");
		click(dialog, R.id.btnSave);
		assertEquals("Record added", ShadowToast.getTextOfLatestToast());
		list = listOf(tab, R.id.geolf_heading, 1);
		// Width and angle are stored as numeric qualifiers under the geol_text modifier.
		assertEquals("FLT:feature_angle=60,feature_width=3,intensity=MD", qualifiers("geol_text"));

		tap(list, 0);
		dialog = modifierDialog(spinners);
		shows(dialog, spinners, "FLT", "MD");
		assertEquals(View.GONE, dialog.findViewById(R.id.btnSave).getVisibility());
		assertEquals("3", text(dialog, R.id.eTxtFeatWidth));
		assertEquals("60", text(dialog, R.id.eTxtFeatAngle));
		assertEquals("clay gouge", text(dialog, R.id.eTxtGFComment));
		click(dialog, R.id.btnCancel);

		press(list, 0);
		dialog = modifierDialog(spinners);
		shows(dialog, spinners, "FLT", "MD");
		choose(dialog, R.id.spinnerQualifier, "INT");
		type(dialog, R.id.eTxtFeatAngle, "70");
		click(dialog, R.id.btnSave);
		assertEquals("FLT:feature_angle=70,feature_width=3,intensity=INT", qualifiers("geol_text"));

		deleteRow(list, 0);
		listOf(tab, R.id.geolf_heading, 0);
		// The feature was this interval's only modifier, so no qualifier row should remain at all.
		assertEquals(0, count("SELECT * FROM DH_QUALIFIERS"));
	}
}
