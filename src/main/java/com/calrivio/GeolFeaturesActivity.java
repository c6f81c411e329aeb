/*
 * Shows the geological-feature modifiers recorded for the current log as a checkable list, with
 * dialogs to add, view, edit and delete them. Loader A runs DBHelper.getIntMods("geol_text", log
 * id) and feeds the list adapter. Loaders B and C fill the two spinners in the add/view/edit
 * dialog. Static fields carry state between the static dialog methods and the instance loader
 * callbacks. alterGeolFeature sets sModifier, appMode and the stored values before it starts
 * loaders B and C, and onLoadFinished reads them to preselect spinner rows. onCreate must run
 * first, because it assigns lm, mCallbacks, modGFAdapter and the views that the static methods
 * use. Saves and deletes call notifyChange on MOD_URI, and that makes loader A reload the list.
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

public class GeolFeaturesActivity extends ListActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private String TAG = getClass().getName();
	private Context contextGFAct = GeolFeaturesActivity.this;
	/**
	 * modGFCursor holds the latest result of loader A. editGFCursor is reassigned by every
	 * getGFValue lookup.
	 */
	public static Cursor modGFCursor, editGFCursor;
	private static LoaderManager lm;
	/**
	 * A loads the modifier list, B loads the modifier choices for the first spinner, and C loads
	 * the intensity choices for the second spinner.
	 */
	private static final int LOADER_A_ID = 1, LOADER_B_ID = 2,
			LOADER_C_ID = 3;
	/**
	 * Bound to the views of the most recently opened dialog. Each call to alterGeolFeature rebinds
	 * them, so listeners and loader callbacks act on the latest dialog.
	 */
	private static EditText eTxtGFComment, eTxtFeatWidth, eTxtFeatAngle;
	private static SimpleCursorAdapter lovAdapter, qualAdapter;
	private static Button btnCancel, btnDelete, btnUpdate;
	private static LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
	private static TextView geolf_heading;
	/**
	 * modifier_content and qualifier_content hold the CODE column of the rows currently selected
	 * in the two spinners. The spinner listeners write them and the save handler reads them.
	 */
	private static String strGFHeader, modifier_content, qualifier_content;
	private static Spinner lovSpinner, qualSpinner;
	private static Button btnSave, btnAddGeolFeat;
	// to deal with spinner
	private static Cursor lovCursor, qualifierCursor;
	private static ListView gfListView;
	/**
	 * _id of the row last tapped, long-pressed or passed to openDelEditContextMenu. getGFValue,
	 * the update call and the delete call all key on it.
	 */
	private static long selId;
	/**
	 * appMode is one of "addGeolFeat", "viewGeolFeat" or "editGeolFeat". sModifier is the modifier
	 * type that loader B queries.
	 */
	private static String selName, appMode, sModifier = null;
	/**
	 * Values read from the stored row in view and edit modes. cc_mod_content and
	 * cc_qual_code_val_content are matched against spinner rows in onLoadFinished to preselect
	 * them.
	 */
	private static String cc_mod_content, cc_com_content, cc_qual_code_val_content,
			cc_qual_num_val_content, cc_qual_num_val_content2;
	private static CheckBoxCursorAdapter modGFAdapter;
	private static DBHelper mainDBHelper;

	/**
	 * The loaders use these URIs only as notification URIs, because each loadInBackground queries
	 * DBHelper directly. A notifyChange on MOD_URI makes loader A reload.
	 */
	private static final Uri MOD_URI = Uri.parse("content://com.calrivio.android.personalgeo.contentprovider"
			+ "/gmodifier");
	// modifiers lov
	private static final Uri LOV_URI = Uri.parse("content://com.calrivio.android.personalgeo.contentprovider"
			+ "/glov");
	// modifiers qualifier
	private static final Uri QUAL_URI = Uri.parse("content://com.calrivio.android.personalgeo.contentprovider"
			+ "/gqualifier");

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.geolfeat_tab);

		// The helper is kept in a static field and fetched only on the first onCreate.
		if (mainDBHelper == null)
			mainDBHelper = DBHelper.getInstance(this);
		btnAddGeolFeat = (Button) findViewById(R.id.btnAddGeolFeat);
		gfListView = (ListView) findViewById(android.R.id.list);
		geolf_heading = (TextView) findViewById(R.id.geolf_heading);

		String[] from = new String[] { "NAME", "DESC" };
		int[] to = new int[] { R.id.text1, R.id.text2 };

		// Created with a null cursor. Loader A supplies the rows later through onLoadFinished.
		modGFAdapter = new CheckBoxCursorAdapter(this,
				R.layout.listview_checkedtext_custom, null, from, to,
				"GeolFeaturesActivity");
		gfListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		gfListView.setAdapter(modGFAdapter);

		// Stops row children from taking focus, so taps and long presses reach the list listeners
		// set below.
		getListView().setItemsCanFocus(false);

		// Prepare the loaders. Either re-connect with an existing ones,
		// or start new ones.
		mCallbacks = this;
		lm = getLoaderManager();
		lm.initLoader(LOADER_A_ID, null, mCallbacks);

		// A tap opens the dialog read-only and a long press opens it for editing. Both record the
		// row's _id in selId before the dialog reads it.
		gfListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Get the cursor, positioned to the corresponding row in the
				// result set
				setAppMode("viewGeolFeat");
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				// Get the row's integer field
				selId = cursor.getLong(cursor.getColumnIndex("_id"));
				// passing the context and activity
				alterGeolFeature(contextGFAct, "geol_text", "viewGeolFeat");
			}
		});

		gfListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						setAppMode("editGeolFeat");
						Cursor cursor = (Cursor) parent.getItemAtPosition(position);
						selId = cursor.getLong(cursor.getColumnIndex("_id"));
						alterGeolFeature(contextGFAct, "geol_text", "editGeolFeat");
						return true;
					}
				});

		// listener to simulate btnAddGeolFeat click
		geolf_heading.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnAddGeolFeat.performClick();
			}
		});

		btnAddGeolFeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setAppMode("addGeolFeat");
				alterGeolFeature(contextGFAct, "geol_text", "addGeolFeat");
			}
		});// end btnAddGeolFeat.setOnClickListener

		// In edit mode the add button is enabled. editIntervalMode only caches the header text.
		if (LogMainTabsActivity.isEditMode()) {
			editIntervalMode();
			enableModButtons();
		}

	}

	private static void alterGeolFeature(final Context context,
			final String modifier, final String appMode) {
		// custom dialog
		final Dialog dialog = new Dialog(context);
		// set member var for Loader use
		setsModifier(modifier);

		dialog.setContentView(R.layout.add_geol_feat);
		dialog.getWindow().setLayout(
				ListView.LayoutParams.FILL_PARENT,
				ListView.LayoutParams.WRAP_CONTENT);
		dialog.setTitle(context.getString(R.string.add_text) + " "
				+ context.getString(R.string.geolf_header));
		dialog.setCancelable(true);

		// initialize loader for spinner content
		Loader<Cursor> loaderlov = lm.getLoader(LOADER_B_ID);
		if (loaderlov == null) {
			lm.initLoader(LOADER_B_ID, null, mCallbacks);

		} else {
			lm.restartLoader(LOADER_B_ID, null, mCallbacks);

		}

		eTxtGFComment = (EditText) dialog.findViewById(R.id.eTxtGFComment);
		eTxtFeatWidth = (EditText) dialog.findViewById(R.id.eTxtFeatWidth);
		eTxtFeatAngle = (EditText) dialog.findViewById(R.id.eTxtFeatAngle);

		btnSave = (Button) dialog.findViewById(R.id.btnSave);
		btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		lovSpinner = (Spinner) dialog.findViewById(R.id.spinnerLovs);
		String[] lfrom = new String[] { "NAME" };
		int[] lto = new int[] { android.R.id.text1 };
		// Starts with no cursor. onLoadFinished for loader B swaps the results in.
		lovAdapter = new SimpleCursorAdapter(context,
				android.R.layout.simple_spinner_item, null, lfrom, lto, 0);
		lovAdapter.setDropDownViewResource(R.layout.dropdown_item);
		lovSpinner.setAdapter(lovAdapter);
	
		// initialize loader for spinner content
		Loader<Cursor> loaderQual = lm.getLoader(LOADER_C_ID);
		if (loaderQual == null) {
			lm.initLoader(LOADER_C_ID, null, mCallbacks);

		} else {
			lm.restartLoader(LOADER_C_ID, null, mCallbacks);

		}

		String[] qfrom = new String[] { "NAME" };
		int[] qto = new int[] { android.R.id.text1 };
		qualSpinner = (Spinner) dialog.findViewById(R.id.spinnerQualifier);
		qualAdapter = new SimpleCursorAdapter(context,
				android.R.layout.simple_spinner_item, null, qfrom, qto, 0);
		qualAdapter.setDropDownViewResource(R.layout.dropdown_item);
		qualSpinner.setAdapter(qualAdapter);

		// Only the title depends on the mode in the add case, so the input fields stay empty.
		if (appMode.equalsIgnoreCase("addGeolFeat")) {
			dialog.setTitle(context
					.getString(R.string.add_text)
					+ " "
					+ mainDBHelper.getCodeTypeDescription(modifier));

		} else if (appMode.equalsIgnoreCase("editGeolFeat")
				|| appMode.equalsIgnoreCase("viewGeolFeat")) {

			if (appMode.equalsIgnoreCase("editGeolFeat")) {
				dialog.setTitle(context
						.getString(R.string.btnUpdateLbl)
						+ " "
						+ mainDBHelper.getCodeTypeDescription(modifier));

			} else if (appMode.equalsIgnoreCase("viewGeolFeat")) {
				// viewMode
				dialog.setTitle(context
						.getString(R.string.view_text)
						+ " "
						+ mainDBHelper.getCodeTypeDescription(modifier));
				// View mode hides Save and stretches Cancel across the button row.
				btnSave.setVisibility(View.GONE);
				// change the width of btnCancel
				LinearLayout.LayoutParams lp_l = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				btnCancel.setLayoutParams(lp_l);

				// disable input fields
				eTxtFeatWidth.setFocusable(false);
				eTxtFeatAngle.setFocusable(false);
				eTxtGFComment.setFocusable(false);
				lovSpinner.setEnabled(false);
				qualSpinner.setEnabled(false);

			}

			// Prefill happens only for geol_text. Each getGFValue call runs its own query for
			// selId and returns "" when nothing matches.
			if (modifier.equalsIgnoreCase("geol_text")) {
				cc_mod_content = getGFValue(selId, "mod_code_val");
				// The intensity code is not shown directly. Loader C's callback uses it to
				// preselect the qualifier spinner.
				cc_qual_code_val_content = getGFValue(selId, "intensity");

				cc_com_content = getGFValue(selId, "comment");
				if (cc_com_content != null) {
					eTxtGFComment.setText(cc_com_content);
				}

				cc_qual_num_val_content = getGFValue(selId, "feature_width");
				cc_qual_num_val_content2 = getGFValue(selId, "feature_angle");
				eTxtFeatWidth.setText(cc_qual_num_val_content);
				eTxtFeatAngle.setText(cc_qual_num_val_content2);
				//close the cursor obj
				editGFCursor.close();
			} 

		}// in view or edit modes

		// Save relies on this listener for the chosen code. If it never fires, modifier_content
		// keeps whatever it held before, and save is rejected only while that value is null or
		// empty.
		lovSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						// Stores the CODE column of the selected lov row. Save checks this value.
						Cursor cur = (Cursor) parentView.getItemAtPosition(position);
						modifier_content = cur.getString(cur
								.getColumnIndex("CODE"));
					}

					public void onNothingSelected(AdapterView<?> parentView) {
					}
				});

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

		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String modifier_comment = eTxtGFComment.getText().toString();
				String qualifier_num_val = eTxtFeatWidth.getText().toString();
				String qualifier_num_val2 = eTxtFeatAngle.getText().toString();
				long logid = LogMainTabsActivity.getLOG_ID();
				// Rejects a null or empty modifier code with a toast and returns early, so the
				// dialog stays open.
				if (validateFail(modifier_content))
					return;
				if (appMode.equalsIgnoreCase("addGeolFeat")
						&& modifier.equalsIgnoreCase("geol_text")) {
					// insert_into_mod returns the new modifier id, and 0 is treated as a failed
					// insert.
					long mId = mainDBHelper.insert_into_mod(logid, "geol_text",
							modifier_content, modifier_comment);
					long q1 = 0, q2 = 0;
				
					//feature atributes
					if (mId != 0) {
						// Each qualifier is inserted only when its input is non-empty. Intensity
						// is stored as a code value, and width and angle are stored as
						// numeric-value strings.
						if (!qualifier_content.equals(""))
							mainDBHelper.insert_into_qual(mId, "intensity",
									qualifier_content, null);
						if (!qualifier_num_val.equals(""))
							q1 =mainDBHelper.insert_into_qual(mId, "feature_width", null,
									qualifier_num_val);
						if (!qualifier_num_val2.equals(""))
							q2 = mainDBHelper.insert_into_qual(mId, "feature_angle", null,
									qualifier_num_val2);
						// The success toast appears only when both width and angle were inserted
						// with nonzero ids. If either field was blank, the row is still saved but
						// no toast is shown.
						if (q1 !=0 && q2 !=0)
							// success add
							Toast.makeText(
									context.getApplicationContext(),
									context.getApplicationContext().getString(
											R.string.success_add),
									Toast.LENGTH_SHORT).show();

					} else {
						// error add
						Toast.makeText(
								context.getApplicationContext(),
								context.getApplicationContext().getString(
										R.string.error_add), Toast.LENGTH_SHORT)
								.show();

					}
				}// end of add

				// edit uses selId
				if (appMode.equalsIgnoreCase("editGeolFeat")
						&& modifier.equalsIgnoreCase("geol_text")) {
					// One call updates the modifier row selId together with all three qualifier
					// types.
					mainDBHelper.updateGFbyID(logid, "geol_text",
							modifier_content, modifier_comment, selId,
							"intensity", qualifier_content, null,
							"feature_width", null, qualifier_num_val,
							"feature_angle", null, qualifier_num_val2);
				}// end of edit
				// Fires in both add and edit after validation passes. The list cursor uses MOD_URI
				// as its notification URI, so loader A reloads and the heading count refreshes.
				context.getContentResolver().notifyChange(MOD_URI,null);
				if (appMode.equalsIgnoreCase("editGeolFeat"))
					modGFAdapter.unselectAll();
				dialog.dismiss();

			}

			// Returns true, and shows a toast, only when mod is null or empty.
			private boolean validateFail(String mod) {
				boolean fail = false;
				if (null == mod || mod.equals("")) {
					fail = true;
					Toast.makeText(
							context.getApplicationContext(),
							context.getApplicationContext().getString(
									R.string.error_add_validation),
							Toast.LENGTH_SHORT).show();
				}
				return fail;
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
				// Clears the list selection that a long press or openDelEditContextMenu left
				// behind when editing started.
				if (appMode.equalsIgnoreCase("editGeolFeat"))
					modGFAdapter.unselectAll();
			}
		});

		dialog.show();
	}// end alterGeolFeature

	/**
	 * Queries on the calling thread instead of through loader A, hands the cursor to the adapter's
	 * swapTheCursor, and puts the row count in the heading. For example, 3 rows give the header
	 * text followed by " (3)".
	 */
	public static void requeryModCursors(Context context) {
		Cursor newModGFCursor = mainDBHelper.getIntMods("geol_text",
				LogMainTabsActivity.getLOG_ID());
		modGFAdapter.swapTheCursor(newModGFCursor);
		strGFHeader = context.getString(R.string.geolf_header);
		geolf_heading.setText(strGFHeader + " (" + newModGFCursor.getCount()
				+ ")");
	}

	/**
	 * Retrieves user added qualifier details given a rows ID and qualifier_type
	 * param: long idVal To get the row ID, qVal to retrieve a value assigned
	 * for being one of following qualifier_types: feature_width
	 * feature_angle intensity
	 */
	private static String getGFValue(long idVal, String qVal) {
		// Starts as "", so a query with no rows or no matching qualifier type returns "".
		String strQValue = "";

		//get curosr for ID idVal
		editGFCursor = mainDBHelper.getTabListViewRow(idVal, "geol_feat");
		// Scans every row returned for idVal. comment and mod_code_val are read on each row, so
		// the last row's value wins. A row whose qual_type equals qVal gives qual_num_val, or
		// qual_code_val when the number is null. For example, for "feature_width" a row
		// (feature_width, code null, num "2.5") yields "2.5".
		while (editGFCursor.moveToNext()) {
			if (qVal.equalsIgnoreCase("comment"))
				strQValue = editGFCursor.getString(editGFCursor
						.getColumnIndex("comment"));
			if (qVal.equalsIgnoreCase("mod_code_val"))
				strQValue = editGFCursor.getString(editGFCursor
						.getColumnIndex("mod_code_val"));

			String qualType = editGFCursor.getString(editGFCursor
					.getColumnIndex("qual_type"));
			if (qualType != null)
				if (qualType.equalsIgnoreCase(qVal)) {
					// if either of code or num vals could be null
					String qualNum = editGFCursor.getString(editGFCursor
							.getColumnIndex("qual_num_val"));
					String qualCode = editGFCursor.getString(editGFCursor
							.getColumnIndex("qual_code_val"));
					if (qualNum == null) {
						strQValue = qualCode;
					} else {
						strQValue = qualNum;
					}

				}

		}
		editGFCursor.close();

		return strQValue;
	}// end getGFValue
	
	
	/**
	 * Only caches the header string, which onLoadFinished and requeryModCursors also set.
	 */
	public void editIntervalMode() {
		strGFHeader = getString(R.string.geolf_header);
	}

	public static void enableModButtons() {
		btnAddGeolFeat.setEnabled(true);
	}

	// select context id and modifier name
	public static void openDelEditContextMenu(final Context context,
			final long modId, String mName, String mMod) {
		// Stored in static fields so the update, delete and confirmation handlers can read them
		// after this method returns.
		selId = modId;
		selName = mName;
		final Dialog dialog = new Dialog(context);
		// A title-less dialog anchored to the bottom of the screen, acting as a small action menu.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setContentView(R.layout.edit_checkbox_list_dialog);
		dialog.getWindow().setLayout(
				ListView.LayoutParams.FILL_PARENT,
				ListView.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);

		btnUpdate = (Button) dialog.findViewById(R.id.btnUpdate);
		btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnDelete = (Button) dialog.findViewById(R.id.btnDelete);

		// perform wireups of dialog
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				setAppMode("editGeolFeat");
				// Passes the modifier type looked up for modId instead of a fixed "geol_text".
				// alterGeolFeature prefills and saves only when that value equals "geol_text",
				// ignoring case.
				alterGeolFeature(context, mainDBHelper.getModifierById(modId),
						"editGeolFeat");

			}
		});// end btnUpdate.setOnClickListener

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
				dialog.dismiss();
				modGFAdapter.unselectAll();
			}
		});

		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The action dialog closes before the confirmation alert opens.
				dialog.dismiss();
				// show alert dialog on before delete
				AlertDialog.Builder adb = new AlertDialog.Builder(context);
				adb.setTitle(context.getString(R.string.confdel_text));
				adb.setMessage(context.getString(R.string.delmod_text, selName));
				adb.setPositiveButton(context.getString(R.string.btnOkLbl),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// delete selected modifier

								int retVal = mainDBHelper.delModByID(selId);
								if (retVal == 0) {
									Log.e("DB Error",
											"Error performing deletion on DH_MODIFIERS table");
								} else {
									// success delete
									Toast.makeText(context,
											context.getString(R.string.success_del), Toast.LENGTH_SHORT)
											.show();
								}
								context.getContentResolver().notifyChange(MOD_URI,null);
								modGFAdapter.unselectAll();
							}
						});
				adb.setNegativeButton(context.getString(R.string.btnCancelLbl),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface alertDialog,
									int which) {
								dialog.dismiss();
								modGFAdapter.unselectAll();
							}
						});
				adb.show();

			}
		});

		dialog.show();

	}// openDelEditContextMenu

	// loaders start here
	@SuppressWarnings("deprecation")
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Each id gets an anonymous CursorLoader whose loadInBackground queries DBHelper and
		// ignores the constructor's query arguments. An unknown id falls through and returns null.
		CursorLoader loader = null;
		switch (id) {
		case LOADER_A_ID:
			// uri, projection, selection, selectionArgs, sortOrder
			loader = new CursorLoader(this, MOD_URI, null, null, null, null) {
				// Registered on the returned cursor so that a change to the cursor forces this
				// loader to load again.
				private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

				/* Runs on a worker thread */
				@Override
				public Cursor loadInBackground() {
					// Retrieve data
					modGFCursor = mainDBHelper.getIntMods("geol_text",
							LogMainTabsActivity.getLOG_ID());
					if (modGFCursor != null) {
						// Ensure the cursor window is filled
						modGFCursor.getCount();
						modGFCursor.registerContentObserver(mObserver);
					}
					modGFCursor.setNotificationUri(getContext().getContentResolver(), MOD_URI);
					return modGFCursor;
				}
			};
			break;

		case LOADER_B_ID:
			loader = new CursorLoader(this, LOV_URI, null, null, null, null) {
				private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

				/* Runs on a worker thread */
				@Override
				public Cursor loadInBackground() {
					// Retrieve data
					lovCursor = mainDBHelper.getLOV(getsModifier());
					if (lovCursor != null) {
						// Ensure the cursor window is filled
						lovCursor.getCount();
						lovCursor.registerContentObserver(mObserver);
					}
					lovCursor.setNotificationUri(getContext().getContentResolver(), LOV_URI);
					return lovCursor;
				}
			};
			break;
			
		case LOADER_C_ID:
			// cursor loader for qualifier lov
			loader = new CursorLoader(this, QUAL_URI, null,
					null, null, null) {
				private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

				/* Runs on a worker thread */
				@Override
				public Cursor loadInBackground() {
					// Retrieve data
					qualifierCursor = mainDBHelper.getLOV("intensity");
					if (qualifierCursor != null) {
						// Ensure the cursor window is filled
						qualifierCursor.getCount();
						qualifierCursor.registerContentObserver(mObserver);
					}
					qualifierCursor.setNotificationUri(getContext().getContentResolver(), QUAL_URI);
					return qualifierCursor;
				}
			};
			break;
			
		}
		return loader;

	};

	/**
	 * Runs on the UI thread when a load completes, and dispatches on the loader id to the adapter
	 * that the cursor belongs to.
	 */
	@SuppressWarnings("deprecation")
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Swap the new cursor in. (The framework will take care of
		// closing the
		// old cursor once we return.)
		switch (loader.getId()) {
		case LOADER_A_ID:
			// Shows the list and writes its row count into the heading, for example 4 rows give
			// the header text followed by " (4)".
			modGFAdapter.swapCursor(cursor);
			strGFHeader = getString(R.string.geolf_header);
			geolf_heading.setText(strGFHeader + " (" + cursor.getCount() + ")");
			modGFAdapter.populateAdapter();
			break;

		case LOADER_B_ID:
			// The list should now be shown.
			lovAdapter.swapCursor(cursor);
			// In edit or view mode, scans the spinner rows for the first one whose column 1 equals
			// the stored modifier code, and falls back to position 0 when none matches. For
			// example, column values "F", "J", "V" with a stored "J" select position 1.
			if (getAppMode().equalsIgnoreCase("editGeolFeat")
					|| getAppMode().equalsIgnoreCase("viewGeolFeat")) {
				// preselect the stored value
				int spinnerPosition = 0;
				// loop through spinner nodes
				for (int i = 0; i < lovSpinner.getCount(); i++) {

					Cursor cur = (Cursor) lovSpinner.getItemAtPosition(i);
					String currentSpinnerString = cur.getString(1);

					if (currentSpinnerString.equals(cc_mod_content)) {
						spinnerPosition = i;
						break;
					}
				}
				lovSpinner.setSelection(spinnerPosition);
			}
			break;
			
		case LOADER_C_ID:
			// The list should now be shown.
			qualAdapter.swapCursor(cursor);
			// Preselects the stored intensity in the same way, comparing column 1 with
			// cc_qual_code_val_content and falling back to position 0.
			if (getAppMode().equalsIgnoreCase("editGeolFeat")
					|| getAppMode().equalsIgnoreCase("viewGeolFeat")) {
				// preselect the stored value
				int qspinnerPosition = 0;
				// loop through spinner nodes
				for (int i = 0; i < qualSpinner.getCount(); i++) {

					Cursor curq = (Cursor) qualSpinner.getItemAtPosition(i);
					String currentSpinnerString = curq.getString(1);

					if (currentSpinnerString.equals(cc_qual_code_val_content)) {
						qspinnerPosition = i;
						break;
					}
				}
				qualSpinner.setSelection(qspinnerPosition);
			}
			break;
			
		}

	}// end onLoadFinished

	/**
	 * Each adapter drops its cursor so none of them keeps a reference to a cursor the loader is
	 * about to close.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_A_ID:
			// This is called when the last Cursor provided to swapCursor()
			// is
			// about to be closed.
			modGFAdapter.swapCursor(null);
			break;
			
		case LOADER_B_ID:
			// This is called when the last Cursor provided to swapCursor()
			// is
			// about to be closed.
			lovAdapter.swapCursor(null);
			break;
			
		case LOADER_C_ID:
			// This is called when the last Cursor provided to swapCursor()
			// is
			// about to be closed.
			qualAdapter.swapCursor(null);
			break;
			
		}

	}// end onLoaderReset

	/**
	 * Shared with loader B, which runs on a worker thread, while alterGeolFeature writes the value
	 * on the UI thread.
	 */
	public static String getsModifier() {
		return sModifier;
	}


	public static void setsModifier(String sModifier) {
		GeolFeaturesActivity.sModifier = sModifier;
	}
	
	/**
	 * An instance getter over the static appMode that setAppMode writes. onLoadFinished uses it to
	 * decide whether to preselect spinner rows.
	 */
	private String getAppMode() {
		return appMode;
	}

	private static void setAppMode(String mode) {
		appMode = mode;
	}

}// end GeolFeaturesActivity
