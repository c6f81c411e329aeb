/*
 * Lists the alteration, mineralisation and veining records of the current log interval and opens
 * dialogs to add, view, edit or delete them. Four cursor loaders feed the screen: loader A fills
 * the checkable list, and loaders B, C and D fill the value and qualifier spinners of the entry
 * dialog from the code types held in lovVal, qualifier and qualifier2. Views, cursors and the
 * selection live in static fields, which the activity, the static dialog methods and the loader
 * callbacks all share. alterAltMin must therefore set those code types and appMode before it
 * starts or restarts loaders B to D. Saving and deleting write through DBHelper, then notify
 * MOD_URI so loader A reloads the list.
 */
package com.calrivio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calrivio.android.listactivity.CheckBoxCursorAdapter;

public class AltMinActivity extends ListActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Views are static so the static dialog methods and their listeners can reach them; each
	 * alterAltMin call rebinds the dialog views to the newest dialog.
	 */
	private static Spinner lovSpinner;
	private static Spinner qualSpinner;
	private static Spinner qualSpinner2;
	private static EditText eTxtNVal;
	private static EditText eTxtNValExtra;
	private static Button btnSave;
	private static Button btnCancel;
	private static Button btnAddAltMin;
	private static Button btnAddAlteration;
	private static Button btnAddMineralisation;
	private static Button btnAddVeining;
	private static Button btnCancelApp;
	private static Button btnUpdate;
	private static Button btnDelete;
	private static TextView nval_heading;
	private static TextView nval_heading_extra;
	private static TextView alt_min_heading;
	/**
	 * Passed by the list click listeners to alterAltMin as the context for the entry dialog.
	 */
	private Context contextAAMAct = this;
	private String TAG = getClass().getName();
	/**
	 * Heading text; the list heading shows it followed by the row count in brackets.
	 */
	private static String strAltMinVeinHeader;
	private static ListView altMinListView;
	private static CheckBoxCursorAdapter modAMAdapter;
	private static SimpleCursorAdapter lovAdapter;
	private static SimpleCursorAdapter qualAdapter;
	private static SimpleCursorAdapter qualAdapter2;
	/**
	 * Holds "addAltMin", "editAltMin" or "viewAltMin". It is set before a dialog opens and read by
	 * Save, Cancel and onLoadFinished, which preselects spinner rows only in edit and view modes.
	 */
	private static String appMode;
	private static EditText eTxtAltminComment;
	/**
	 * CODE of the chosen value row; Save refuses to store anything while it is null or empty.
	 */
	private static String modifier_content;
	private static String qualifier_content;
	private static String qualifier_content2;
	/**
	 * Values read from the stored record for edit and view; onLoadFinished matches spinner rows
	 * against the mod and qualifier code values.
	 */
	private static String cc_mod_content;
	private static String cc_com_content;
	private static String cc_qual_code_val_content;
	private static String cc_qual_code_val_content2;
	private static String cc_qual_num_val_content;
	private static String cc_qual_num_val_content2;
	/**
	 * A loads the list, B the value list, C the first qualifier list and D the second qualifier
	 * list.
	 */
	private static final int LOADER_A_ID = 1;
	private static final int LOADER_B_ID = 2;
	private static final int LOADER_C_ID = 3;
	private static final int LOADER_D_ID = 4;
	/**
	 * The loaders query through mainDBHelper rather than these URIs, so the URIs act as keys that
	 * link setNotificationUri with notifyChange.
	 */
	private static final Uri MOD_URI = Uri
			.parse("content://com.calrivio.android.personalgeo.contentprovider/vmodifier");
	private static final Uri LOV_URI = Uri
			.parse("content://com.calrivio.android.personalgeo.contentprovider/vlov");
	private static final Uri QUAL_URI = Uri
			.parse("content://com.calrivio.android.personalgeo.contentprovider/vqualifier");
	private static final Uri QUAL2_URI = Uri
			.parse("content://com.calrivio.android.personalgeo.contentprovider/vqualifier2");
	public static Cursor modAMCursor;
	private static Cursor lovCursor;
	private static Cursor qualifierCursor;
	private static Cursor qualifierCursor2;
	private static String sModifier = null;
	/**
	 * Code type whose value list loader B reads; alterAltMin sets it from its modifier argument
	 * before starting that loader.
	 */
	private static String lovVal;
	/**
	 * Code type for loader C's qualifier list, chosen per record type in alterAltMin.
	 */
	private static String qualifier;
	/**
	 * Code type for loader D; only alteration gives it a value that is not empty.
	 */
	private static String qualifier2;
	public static Cursor modMCursor;
	public static Cursor modVCursor;
	public static Cursor editAMVCursor;
	/**
	 * Static, so DBHelper.getInstance is called only by the first onCreate that finds it null.
	 */
	private static DBHelper mainDBHelper;
	/**
	 * Kept static so the static alterAltMin can start and restart loaders on this activity's
	 * LoaderManager.
	 */
	private static LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
	private static LoaderManager lm;
	/**
	 * _id of the record picked by a click, a long press or the context menu; view, edit and delete
	 * all act on it.
	 */
	private static long selId;
	private static String selName;

	/** Called on app resume */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Called when the activity is paused by the system. */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/** Called on shut-down of the activity */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/** Called upon instantiation of activity */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.altmin_tab);

		// The static helper survives across activity instances, so it is fetched only once.
		if (mainDBHelper == null) {
			mainDBHelper = DBHelper.getInstance(this);
		}
		btnAddAltMin = (Button) findViewById(R.id.btnAddAltMin);

		altMinListView = (ListView) findViewById(android.R.id.list);
		alt_min_heading = (TextView) findViewById(R.id.alt_min_heading);

		// Maps the NAME and DESC columns to the two text views of each list row.
		String[] from = new String[] { "NAME", "DESC" };
		int[] to = new int[] { R.id.text1, R.id.text2 };

		// The adapter starts with no cursor; onLoadFinished for loader A swaps in the loaded one.
		modAMAdapter = new CheckBoxCursorAdapter(
				AltMinActivity.this, R.layout.listview_checkedtext_custom, 
				null, from, to, "AltMinActivity");
		altMinListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		altMinListView.setAdapter(modAMAdapter);

		// Keeps focus off child views inside a row so that taps and long presses reach the row
		// listeners below.
		getListView().setItemsCanFocus(false);

		mCallbacks = this;
		lm = getLoaderManager();
		// Loader A reads the rows for the log ID that LogMainTabsActivity reports when the load
		// runs.
		lm.initLoader(LOADER_A_ID, null, mCallbacks);

		altMinListView
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					// A tap opens a read-only dialog. DESC is passed as the modifier, so fields
					// are set up only when DESC is alteration, mineralisation or veining, ignoring
					// case.
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The mode has to be set before alterAltMin, because the loaders it starts
						// check appMode when they finish.
						setAppMode("viewAltMin");
						Cursor cur = (Cursor) parent.getItemAtPosition(position);
						selName = cur.getString(cur.getColumnIndex("DESC"));
						selId = cur.getLong(cur.getColumnIndex("_id"));
						lovVal = selName;
						alterAltMin(contextAAMAct, selName, "viewAltMin");
					}

				});

		altMinListView
				.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
					// A long press opens the same dialog in edit mode; returning true consumes the
					// press so no tap follows.
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						setAppMode("editAltMin");
						Cursor cur = (Cursor) parent.getItemAtPosition(position);
						selId = cur.getLong(cur.getColumnIndex("_id"));
						selName = cur.getString(cur.getColumnIndex("DESC"));
						lovVal = selName;
						alterAltMin(contextAAMAct, selName, "editAltMin");
						return true;
					}
				});

		alt_min_heading.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the heading behaves exactly like the add button.
				btnAddAltMin.performClick();
			}
		});

		btnAddAltMin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Add mode starts with a small chooser dialog; each of its three buttons opens the
				// entry dialog for one fixed type.
				setAppMode("addAltMin");
				final Dialog chooseAltMinDialog = new Dialog(
						AltMinActivity.this);
				chooseAltMinDialog.setContentView(R.layout.select_alt_min);
				chooseAltMinDialog.getWindow().setLayout(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				chooseAltMinDialog
						.setTitle(getString(R.string.sel_appearance_header));
				chooseAltMinDialog.setCancelable(true);

				btnAddMineralisation = (Button) chooseAltMinDialog
						.findViewById(R.id.btnAddMineralisation);
				btnAddAlteration = (Button) chooseAltMinDialog
						.findViewById(R.id.btnAddAlteration);
				btnAddVeining = (Button) chooseAltMinDialog
						.findViewById(R.id.btnAddVeining);
				btnCancelApp = (Button) chooseAltMinDialog
						.findViewById(R.id.btnCancelApp);

				btnCancelApp.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						chooseAltMinDialog.cancel();
					}
				});

				btnAddMineralisation.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The entry dialog is built and shown before the chooser is dismissed.
						alterAltMin(contextAAMAct, "mineralisation", "addAltMin");
						chooseAltMinDialog.dismiss();
					}
				});

				btnAddAlteration.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alterAltMin(contextAAMAct, "alteration", "addAltMin");
						chooseAltMinDialog.dismiss();
					}
				});

				btnAddVeining.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alterAltMin(contextAAMAct, "veining", "addAltMin");
						chooseAltMinDialog.dismiss();
					}
				});

				chooseAltMinDialog.show();
			}
		});

		// In edit mode only the heading string is preloaded; the list itself still comes from
		// loader A.
		if (LogMainTabsActivity.isEditMode())
		{
			editIntervalMode();
		}
	}
	
	/** Method to handle all data entry logic for alt/min items */
	private static void alterAltMin(final Context context, 
			final String modifier, final String appMode) {
		
		// Builds and shows the entry dialog for one record type and mode. It sets the loader
		// inputs, restarts loaders B to D, shows the fields that type needs, prefills stored
		// values in edit and view modes, and wires Save and Cancel.
		final Dialog dialog = new Dialog(context);

		// Veining has no value list of its own, so it uses the mineralisation list; for example,
		// modifier "veining" makes loader B call getLOV("mineralisation").
		if (modifier.equalsIgnoreCase("veining")) {
			lovVal = "mineralisation";
		} else {
			lovVal = modifier;
		}

		dialog.setContentView(R.layout.add_altmin);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);

		// initLoader on an existing loader would only redeliver its old cursor, so later dialogs
		// restart it to query again with the new lovVal.
		Loader<Cursor> spinnerLov_Loader = lm.getLoader(LOADER_B_ID);
		if (spinnerLov_Loader == null) {
			lm.initLoader(LOADER_B_ID, null, mCallbacks);
		} else {
			lm.restartLoader(LOADER_B_ID, null, mCallbacks);
		}

		nval_heading = (TextView) dialog.findViewById(R.id.nval_heading);
		eTxtNVal = (EditText) dialog.findViewById(R.id.eTxtNVal);
		btnSave = (Button) dialog.findViewById(R.id.btnSave);
		btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		nval_heading_extra = (TextView) dialog
				.findViewById(R.id.nval_heading_extra);
		eTxtNValExtra = (EditText) dialog.findViewById(R.id.eTxtNValExtra);
		eTxtAltminComment = (EditText) dialog
				.findViewById(R.id.eTxtAltminComment);

		lovSpinner = (Spinner) dialog.findViewById(R.id.spinnerLovs);

		String[] from = new String[] { "NAME" };
		int[] to = new int[] { android.R.id.text1 };
		// Starts empty; onLoadFinished case B swaps in the value list.
		lovAdapter = new SimpleCursorAdapter(context,
				android.R.layout.simple_spinner_item, null, from, to, 0);
		lovAdapter.setDropDownViewResource(R.layout.dropdown_item);
		lovSpinner.setAdapter(lovAdapter);
		qualSpinner = (Spinner) dialog.findViewById(R.id.spinnerQualifier);
		qualSpinner2 = (Spinner) dialog.findViewById(R.id.spinnerQualifier2);
		TextView textViewQualifier2 = (TextView) dialog
				.findViewById(R.id.textViewQualifier2);

		// Alteration shows a second qualifier spinner for alt_text. Mineralisation shows one
		// number box for min_pct. Veining shows two number boxes, for width and angle.
		if (modifier.equalsIgnoreCase("alteration")) {
			qualifier = "intensity";
			qualifier2 = "alt_text";
			textViewQualifier2.setVisibility(View.VISIBLE);
			textViewQualifier2.setText(R.string.alt_text_header);
			qualSpinner2.setVisibility(View.VISIBLE);
		} else if (modifier.equalsIgnoreCase("mineralisation")) {
			qualifier = "min_text";
			// Clearing qualifier2 keeps a value left by an earlier alteration dialog from reaching
			// loader D.
			qualifier2 = "";
			nval_heading.setVisibility(View.VISIBLE);
			nval_heading.setText(R.string.min_numval_header);
			eTxtNVal.setVisibility(View.VISIBLE);
		} else if (modifier.equalsIgnoreCase("veining")) {
			qualifier = "intensity";
			qualifier2 = "";
			eTxtNVal.setVisibility(View.VISIBLE);
			nval_heading.setVisibility(View.VISIBLE);
			nval_heading.setText(R.string.vein_width_numval_header);
			nval_heading_extra.setVisibility(View.VISIBLE);
			nval_heading_extra.setText(context
					.getString(R.string.vein_lca_numval_header));
			eTxtNValExtra.setVisibility(View.VISIBLE);
		}

		String[] from1 = new String[] { "NAME" };
		int[] to1 = new int[] { android.R.id.text1 };
		qualAdapter = new SimpleCursorAdapter(context,
				android.R.layout.simple_spinner_item, null, from1, to1, 0);
		qualAdapter.setDropDownViewResource(R.layout.dropdown_item);
		qualSpinner.setAdapter(qualAdapter);

		// Restarted for the same reason as loader B, so the qualifier list follows the type chosen
		// above.
		Loader<Cursor> qualifier_Loader = lm.getLoader(LOADER_C_ID);
		if (qualifier_Loader == null) {
			lm.initLoader(LOADER_C_ID, null, mCallbacks);
		} else {
			lm.restartLoader(LOADER_C_ID, null, mCallbacks);
		}

		// Only alteration gets a fresh adapter on the second qualifier spinner; onLoadFinished
		// case D touches qualAdapter2 only when it is not null.
		if (modifier.equalsIgnoreCase("alteration")) {
			String[] from2 = new String[1];
			from2[0] = "NAME";
			int[] to2 = new int[1];
			to2[0] = android.R.id.text1;
			qualAdapter2 = new SimpleCursorAdapter(context,
					android.R.layout.simple_spinner_item, null, from2,
					to2, 0);
			qualAdapter2.setDropDownViewResource(R.layout.dropdown_item);
			qualSpinner2.setAdapter(qualAdapter2);
		}

		// Loader D is started or restarted for every type, even though only alteration shows its
		// spinner.
		Loader<Cursor> qualifier2_Loader = lm.getLoader(LOADER_D_ID);
		if (qualifier2_Loader == null) {
			lm.initLoader(LOADER_D_ID, null, mCallbacks);
		} else {
			lm.restartLoader(LOADER_D_ID, null, mCallbacks);
		}

		// The title joins a mode label with the description DBHelper gives for the type code.
		if (appMode.equalsIgnoreCase("addAltMin")) {
			dialog.setTitle(context.getString(R.string.add_text) + " "
					+ mainDBHelper.getCodeTypeDescription(modifier));
		} else if (appMode.equalsIgnoreCase("editAltMin")
				|| appMode.equalsIgnoreCase("viewAltMin")) {
			if (appMode.equalsIgnoreCase("editAltMin")) {
				dialog.setTitle(context.getString(R.string.btnUpdateLbl)
						+ " " + mainDBHelper.getCodeTypeDescription(modifier));				
			} else {
				dialog.setTitle(context.getString(R.string.view_text)
						+ " " + mainDBHelper.getCodeTypeDescription(modifier));
				// View mode hides Save, stretches Cancel to fill the row, and stops input in every
				// field, so the dialog only displays the record.
				btnSave.setVisibility(View.GONE);
				ViewGroup.LayoutParams lp_l = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.MATCH_PARENT);
				btnCancel.setLayoutParams(lp_l);
				eTxtNVal.setFocusable(false);
				eTxtNValExtra.setFocusable(false);
				eTxtAltminComment.setFocusable(false);
				lovSpinner.setEnabled(false);
				qualSpinner.setEnabled(false);
				qualSpinner2.setEnabled(false);
			}
			// Each getAMVValue call reads the record for selId afresh. Code values go into cc_*
			// fields so onLoadFinished can select matching spinner rows once the loaders deliver;
			// numbers and the comment go straight into the text boxes.
			cc_mod_content = getAMVValue(selId, "mod_code_val");
			cc_com_content = getAMVValue(selId, "comment");
			if (modifier.equalsIgnoreCase("alteration")) {
				cc_qual_code_val_content2 = getAMVValue(selId, "alt_text");
				cc_qual_code_val_content = getAMVValue(selId, "intensity");
				
				if (cc_com_content != null) {
					eTxtAltminComment.setText(cc_com_content);
				}
				
				editAMVCursor.close();
			} else if (modifier.equalsIgnoreCase("mineralisation")) {
				cc_qual_num_val_content = getAMVValue(selId, "min_pct");
				cc_qual_code_val_content = getAMVValue(selId, "min_text");
				
				if (cc_com_content != null) {
					eTxtAltminComment.setText(cc_com_content);
				}
				
				eTxtNVal.setText(cc_qual_num_val_content);			
				editAMVCursor.close();
			} else if (modifier.equalsIgnoreCase("veining")) {
				cc_qual_code_val_content = getAMVValue(selId, "intensity");
				cc_qual_num_val_content = getAMVValue(selId, "vein_width");
				cc_qual_num_val_content2 = getAMVValue(selId, "vein_angle");
				
				if (cc_com_content != null) {
					eTxtAltminComment.setText(cc_com_content);
				}
				
				eTxtNVal.setText(cc_qual_num_val_content);
				eTxtNValExtra.setText(cc_qual_num_val_content2);
				editAMVCursor.close();
			}
		}

		lovSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						// The code is read from the row at the selected position.
						// modifier_content is the value that Save validates and stores.
						Cursor cur = (Cursor) parentView.getItemAtPosition(position);
						modifier_content = cur.getString(cur
								.getColumnIndex("CODE"));
					}

					public void onNothingSelected(AdapterView<?> parentView) {
					}

				});

		// The first qualifier spinner's CODE becomes qualifier_content, saved as intensity or
		// min_text depending on the type.
		qualSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						Cursor cur = (Cursor) parentView.getItemAtPosition(position);
						qualifier_content = cur
								.getString(cur
										.getColumnIndex("CODE"));
					}

					public void onNothingSelected(AdapterView<?> parentView) {
					}

				});

		// The second qualifier's CODE becomes qualifier_content2, saved as alt_text for
		// alteration.
		qualSpinner2
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						Cursor cur = (Cursor) parentView.getItemAtPosition(position);
						qualifier_content2 = cur
								.getString(cur
										.getColumnIndex("CODE"));

					}

					public void onNothingSelected(AdapterView<?> parentView) {
					}

				});

		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The log ID is read when Save is pressed, so the record joins whichever interval
				// is current at that moment.
				long logid = LogMainTabsActivity.getLOG_ID();
				String modifier_comment = eTxtAltminComment.getText()
						.toString();
				String qualifier_num_val = "";
				qualifier_num_val = eTxtNVal.getText().toString();
				String qualifier_num_val2 = "";
				qualifier_num_val2 = eTxtNValExtra.getText().toString();
				// Only the value code is validated; empty qualifiers and number boxes are either
				// skipped or passed on as they are.
				if (!validateFail(modifier_content)) {
					if (appMode.equalsIgnoreCase("addAltMin")) {
						if (modifier.equalsIgnoreCase("alteration")) {
							// insert_into_mod returns the new record's id, and qualifiers are
							// attached only when that id is not zero. Each alteration qualifier is
							// added only if a code was chosen.
							long mId = mainDBHelper.insert_into_mod(logid,
									"alteration", modifier_content,
									modifier_comment);
							if (mId != 0) {
								if (qualifier_content != null
										&& !qualifier_content.equals("")) {
									mainDBHelper.insert_into_qual(mId,
											"intensity", qualifier_content,
											null);
								}
								if (qualifier_content2 != null
										&& !qualifier_content2.equals("")) {
									mainDBHelper.insert_into_qual(mId,
											"alt_text", qualifier_content2,
											null);
								}
							}
						} else if (modifier.equalsIgnoreCase("mineralisation")) {
							long mId = mainDBHelper.insert_into_mod(logid,
									"mineralisation", modifier_content,
									modifier_comment);
							if (mId != 0) {
								// min_text is inserted whatever qualifier_content holds. min_pct
								// is added only when its box has text; for example, "12" is stored
								// as the numeric value with a null code.
								mainDBHelper.insert_into_qual(mId, "min_text",
										qualifier_content, null);
								if (qualifier_num_val != null
										&& !qualifier_num_val.equals("")) {
									mainDBHelper.insert_into_qual(mId,
											"min_pct", null,
											qualifier_num_val);
								}
							}
						} else if (modifier.equalsIgnoreCase("veining")) {
							long mId = mainDBHelper
									.insert_into_mod(logid, "veining",
											modifier_content, modifier_comment);
							if (mId != 0) {
								// Intensity is stored as a code, while width and angle are stored
								// as numeric values, each added only when its box is not empty.
								mainDBHelper.insert_into_qual(mId, "intensity",
										qualifier_content, null);
								if (qualifier_num_val != null
										&& !qualifier_num_val.equals("")) {
									mainDBHelper.insert_into_qual(mId,
											"vein_width", null,
											qualifier_num_val);
								}
								if (qualifier_num_val2 != null
										&& !qualifier_num_val2.equals("")) {
									mainDBHelper.insert_into_qual(mId,
											"vein_angle", null,
											qualifier_num_val2);
								}
							}
						}
					}
					
					// After the log ID, type, value code, comment and selId, each call passes
					// three groups of qualifier type, code value and numeric value; unused slots
					// hold empty strings or null.
					if (appMode.equalsIgnoreCase("editAltMin")) {
						if (modifier.equalsIgnoreCase("alteration")) {
							mainDBHelper.updateAMVbyID(logid, "alteration",
									modifier_content, modifier_comment, selId,
									"intensity", qualifier_content, null,
									"alt_text", qualifier_content2, null, "",
									"", null);
						} else if (modifier
								.equalsIgnoreCase("mineralisation")) {
							mainDBHelper.updateAMVbyID(logid,
									"mineralisation", modifier_content,
									modifier_comment, selId, "min_text",
									qualifier_content, null, "min_pct", "",
									qualifier_num_val, "", "", null);
						} else if (modifier.equalsIgnoreCase("veining")) {
							mainDBHelper.updateAMVbyID(logid, "veining",
									modifier_content, modifier_comment, selId,
									"intensity", qualifier_content, null,
									"vein_width", "", qualifier_num_val,
									"vein_angle", "", qualifier_num_val2);
						}
					}
					
					// Notifying MOD_URI makes loader A's cursor observer force a reload, so the
					// list and its count update after both add and edit.
					context.getContentResolver()
							.notifyChange(MOD_URI, null);
					if (appMode.equalsIgnoreCase("editAltMin")) {
						// Clears the checked row that was used to open the edit.
						modAMAdapter.unselectAll();
					}
					dialog.dismiss();
				}

			}

			// Returns true and shows a toast when no value code is chosen, for example when the
			// value list loaded no rows.
			private boolean validateFail(String mod) {
				boolean fail = false;
				if (mod == null || mod.equals("")) {
					Toast.makeText(context.getApplicationContext(),
							context.getApplicationContext().getString(
									R.string.error_add_validation),
									Toast.LENGTH_SHORT).show();
					fail = true;
				}
				return fail;
			}

		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
				// Cancelling an edit also clears the row's check mark, matching Save.
				if (appMode.equalsIgnoreCase("editAltMin")) {
					modAMAdapter.unselectAll();
				}
			}
		});

		dialog.show();

	}

	/**
	 * Reads every row of the stored record for idVal. "comment" and "mod_code_val" are taken from
	 * the named column of each row; any other name returns the row whose qual_type matches. It
	 * returns "" when nothing matches, and sets editAMVCursor as a side effect.
	 */
	private static String getAMVValue(long idVal, String qVal) {
		String strQValue = "";
		editAMVCursor = mainDBHelper.getTabListViewRow(idVal, "alt_min");
		// Each matching row overwrites strQValue, so the last match decides the result.
		while (editAMVCursor.moveToNext()) {
			if (qVal.equalsIgnoreCase("comment")) {
				strQValue = editAMVCursor.getString(editAMVCursor
						.getColumnIndex("comment"));
			}
			if (qVal.equalsIgnoreCase("mod_code_val")) {
				strQValue = editAMVCursor.getString(editAMVCursor
						.getColumnIndex("mod_code_val"));
			}
			String qualType = editAMVCursor.getString(editAMVCursor
					.getColumnIndex("qual_type"));
			if (qualType != null) {
				if (qualType.equalsIgnoreCase(qVal)) {
					String qualNum = editAMVCursor.getString(editAMVCursor
							.getColumnIndex("qual_num_val"));
					String qualCode = editAMVCursor.getString(editAMVCursor
							.getColumnIndex("qual_code_val"));
					// A numeric value wins over a code. For example, a min_pct row with
					// qual_num_val "12" returns "12", while an intensity row with a null number
					// returns its qual_code_val.
					if (qualNum == null) {
						strQValue = qualCode;
					} else {
						strQValue = qualNum;
					}
				}
			}
		}
		editAMVCursor.close();
		return strQValue;
		
	}

	/**
	 * Rebuilds the list cursor directly, outside the loader, and refreshes the heading count. It
	 * relies on onCreate having already set mainDBHelper, modAMAdapter and alt_min_heading.
	 */
	public static void requeryModCursors(Context context) {
		
		Cursor newModAMCursor = mainDBHelper.getIntMods("altminvein",
				LogMainTabsActivity.getLOG_ID());
				
		modAMAdapter.swapTheCursor(newModAMCursor);
		strAltMinVeinHeader = context.getString(
				R.string.altminvein_header);
		alt_min_heading.setText(strAltMinVeinHeader + " ("
				+ newModAMCursor.getCount() + ")");
	}

	public void editIntervalMode() {
		// Only loads the heading string; the count is added when the list loads.
		strAltMinVeinHeader = this.getString(
				R.string.altminvein_header);
	}

	/**
	 * Needs onCreate to have bound btnAddAltMin first.
	 */
	public static void enableModButtons() {
		btnAddAltMin.setEnabled(true);
	}

	public static void openDelEditContextMenu(final Context context,
			long modId, final String mName, final String mMod) {
		// Storing the id and name first lets both the edit dialog and the delete confirmation act
		// on this record.
		selId = modId;
		selName = mName;

		final Dialog dialog = new Dialog(context);
		// A bottom-aligned dialog with no title offering update, cancel and delete.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.getWindow().setGravity(Gravity.BOTTOM);

		dialog.setContentView(R.layout.edit_checkbox_list_dialog);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);

		btnUpdate = (Button) dialog.findViewById(R.id.btnUpdate);
		btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnDelete = (Button) dialog.findViewById(R.id.btnDelete);

		btnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The menu closes before the edit dialog opens, using the record type passed in as
				// mMod.
				dialog.dismiss();
				setAppMode("editAltMin");
				alterAltMin(context, mMod, "editAltMin");
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
				dialog.dismiss();
				modAMAdapter.unselectAll();
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Delete closes the menu and asks for confirmation; only the positive button
				// removes the record.
				dialog.dismiss();
				AlertDialog.Builder adb = new AlertDialog.Builder(context);
				adb.setTitle(context.getString(R.string.confdel_text));
				adb.setMessage(context.getString(R.string.delmod_text, selName));
				adb.setPositiveButton(context.getString(R.string.btnOkLbl),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// delModByID returns the number of rows removed; zero is logged as
								// an error, and anything else shows a toast.
								int retVal = mainDBHelper.delModByID(selId);
								if (retVal == 0) {
									Log.e("DB Error",
											"Error performing deletion on DH_MODIFIERS table");
								} else {
									Toast.makeText(context,
											context.getString(R.string.success_del),
											Toast.LENGTH_SHORT).show();
								}
								// The list is notified and the selection cleared whether or not
								// the delete succeeded.
								context.getContentResolver().notifyChange(
										MOD_URI, null);
								modAMAdapter.unselectAll();
							}
						});
				adb.setNegativeButton(context.getString(R.string.btnCancelLbl),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface alertDialog,
									int which) {
								dialog.dismiss();
								// Dismissing the confirmation also clears the row that was checked
								// for the menu.
								modAMAdapter.unselectAll();
							}
						});
				adb.show();
			}
		});

		dialog.show();
	}

	// Creates the async cursor loaders
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		// Each loader subclasses CursorLoader and overrides loadInBackground to query through
		// mainDBHelper on the loader's worker thread. It registers a ForceLoadContentObserver and
		// sets a notification URI, so a notifyChange on that URI forces a fresh load. The static
		// inputs are read when the load runs, not when the loader is created.
		CursorLoader cLoader = null;
		switch (loaderID) {
		case LOADER_A_ID:
			cLoader = new CursorLoader(this, MOD_URI, null, null, null, null) {
				// The observer belongs to this loader instance; a change reported to the cursor
				// makes the loader reload.
				private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

				@Override
				public Cursor loadInBackground() {
					// The log ID is read at load time, so each reload follows the interval that is
					// current then.
					modAMCursor = mainDBHelper.getIntMods("altminvein", 
							LogMainTabsActivity.getLOG_ID());
					if (modAMCursor != null) {
						// getCount fills the cursor here on the worker thread, so the main thread
						// does not run the query when it first reads rows.
						modAMCursor.getCount();
						modAMCursor.registerContentObserver(mObserver);
					}
					
					// Tell the cursor what Uri to watch, so it knows
					// when its source data changes
					modAMCursor.setNotificationUri(getContext()
							.getContentResolver(), MOD_URI);
					return modAMCursor;

				}
			};
			break;
		case LOADER_B_ID:
			cLoader = new CursorLoader(this, LOV_URI, null, null, null, null) {
				private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

				public Cursor loadInBackground() {
					// Uses lovVal as it stands when this load runs, which is why alterAltMin sets
					// it before restarting the loader.
					lovCursor = mainDBHelper.getLOV(lovVal);
					if (lovCursor != null) {
						lovCursor.getCount();
						lovCursor.registerContentObserver(mObserver);
					}
					lovCursor.setNotificationUri(getContext()
							.getContentResolver(), LOV_URI);
					return lovCursor;
				}

			};
			break;

		case LOADER_C_ID:
			cLoader = new CursorLoader(this, QUAL_URI, null, null, null, null) {
				private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

				public Cursor loadInBackground() {
					// Reads the qualifier list for the code type in qualifier at load time.
					qualifierCursor = mainDBHelper.getLOV(qualifier);
					if (qualifierCursor != null) {
						qualifierCursor.getCount();
						qualifierCursor.registerContentObserver(mObserver);
					}
					qualifierCursor.setNotificationUri(getContext()
							.getContentResolver(), QUAL_URI);
					return qualifierCursor;
				}

			};
			break;

		case LOADER_D_ID:
			cLoader = new CursorLoader(this, QUAL2_URI, null, null, null, null) {
				private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

				public Cursor loadInBackground() {
					// Reads the list for qualifier2, which holds a value only for alteration.
					qualifierCursor2 = mainDBHelper.getLOV(qualifier2);
					if (qualifierCursor2 != null) {
						qualifierCursor2.getCount();
						qualifierCursor2.registerContentObserver(mObserver);
					}
					qualifierCursor2.setNotificationUri(getContext()
							.getContentResolver(), QUAL2_URI);
					return qualifierCursor2;
				}

			};
			break;
		}
		// Stays null for any ID other than the four defined above.
		return cLoader;

	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case LOADER_A_ID:
			// Swaps in the new list rows, then shows the row count after the heading; for example,
			// three records give the heading followed by " (3)".
			modAMAdapter.swapCursor(data);
			strAltMinVeinHeader = getString(
					R.string.altminvein_header);
			alt_min_heading.setText(strAltMinVeinHeader + " ("
					+ data.getCount() + ")");
			modAMAdapter.populateAdapter();
			break;

		case LOADER_B_ID:
			lovAdapter.swapCursor(data);

			// In edit and view modes the stored value code is selected. The loop compares column
			// index 1 of each row with cc_mod_content and falls back to position 0 when none
			// matches. For example, rows with values X, Y, Z and a stored Y select position 1.
			if (getAppMode().equalsIgnoreCase("editAltMin")
					|| getAppMode().equalsIgnoreCase("viewAltMin")) {
				int spinnerPosition = 0;
				for (int i = 0; i < lovSpinner.getCount(); i++) {
					Cursor cur = (Cursor) lovSpinner.getItemAtPosition(i);
					String currentSpinnerString = cur.getString(1);
					if (currentSpinnerString.equals(cc_mod_content)) {
						// Set the item to the position of the matched item
						spinnerPosition = i;
						break;
					}
				}
				// The new selection reaches the spinner listener from alterAltMin, which copies
				// that row's CODE into modifier_content for Save.
				lovSpinner.setSelection(spinnerPosition);
			}
			break;

		case LOADER_C_ID:
			qualAdapter.swapCursor(data);

			// Same matching as case B, against the stored first qualifier code.
			if (getAppMode().equalsIgnoreCase("editAltMin")
					|| getAppMode().equalsIgnoreCase("viewAltMin")) {
				int qualspinnerPosition = 0;
				for (int i = 0; i < qualSpinner.getCount(); i++) {
					Cursor curq = (Cursor) qualSpinner.getItemAtPosition(i);
					String currentSpinnerString = curq.getString(1);
					if (currentSpinnerString.equals(cc_qual_code_val_content)) {
						// Set the item to the position of the matched item
						qualspinnerPosition = i;
						break;
					}
				}
				qualSpinner.setSelection(qualspinnerPosition);
			}
			break;

		case LOADER_D_ID:
			// Skipped while no alteration dialog has created qualAdapter2.
			if (qualAdapter2 != null) {
				qualAdapter2.swapCursor(data);
				
				// Same matching as case B, against the stored alt_text code.
				if (getAppMode().equalsIgnoreCase("editAltMin")
						|| getAppMode().equalsIgnoreCase("viewAltMin")) {
					int qual2spinnerPosition = 0;
					for (int i = 0; i < qualSpinner2.getCount(); i++) {
						Cursor curq2 = (Cursor) qualSpinner2
								.getItemAtPosition(i);
						String currentSpinnerString = curq2.getString(1);
						if (currentSpinnerString
								.equals(cc_qual_code_val_content2)) {								
							qual2spinnerPosition = i;
							break;
						}
					}
					qualSpinner2.setSelection(qual2spinnerPosition);
				}
			}
			break;
		}

	}

	public void onLoaderReset(Loader<Cursor> loader) {
		// When a loader is reset, its adapter drops the cursor so the cursor is no longer held.
		switch (loader.getId()) {
		case LOADER_A_ID:
			if (modAMAdapter != null) {
				modAMAdapter.swapCursor(null);
			}
			break;

		case LOADER_B_ID:
			if (lovAdapter != null) {
				lovAdapter.swapCursor(null);
			}
			break;

		case LOADER_C_ID:
			if (qualAdapter != null) {
				qualAdapter.swapCursor(null);
			}
			break;

		case LOADER_D_ID:
			if (qualAdapter2 != null) {
				qualAdapter2.swapCursor(null);
			}
			break;
		}


	}

	private String getAppMode() {
		return appMode;
	}

	/**
	 * Static so the static dialog methods can switch modes before they open a dialog.
	 */
	private static void setAppMode(String mode) {
		appMode = mode;
	}
	
}
