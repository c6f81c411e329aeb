/*
 * Keeps a checkbox list of appearance modifier rows for the current log and lets the user add,
 * view, edit or delete them through dialogs. Loader 1 fills the list. Loaders 2 and 3 fill the
 * value and qualifier spinners of the editing dialog for the modifier type held in sModifier.
 * Static fields carry state between the dialogs, listeners and loader callbacks: the selected row
 * id and name, the mode string ("addApp", "editApp" or "viewApp") and the stored and chosen
 * spinner codes. So setAppMode and setsModifier must run before alterAppearance. Saves and deletes
 * go through DBHelper and then notify MOD_URI so the list loader reloads.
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
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class AppearanceActivity extends ListActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Static and reassigned each time a dialog is built; btnCancel is shared by the dialogs of
	 * both alterAppearance and openDelEditContextMenu, so it always points at the latest one.
	 */
	private static Button btnAddAppearance, btnAddWeathering, btnAddColour,
			btnCancelApp, btnSave, btnCancel, btnUpdate, btnDelete;

	private static EditText eTxtAppComment;
	private static ListView appListView;
	private static TextView appearance_heading;
	private static Spinner lovSpinner, qualSpinner;
	/**
	 * modAppCursor is set by loader 1's background load; editAppCursor is opened and closed inside
	 * alterAppearance for the edit and view modes.
	 */
	public static Cursor modAppCursor, editAppCursor;
	private static Cursor lovCursor, qualifierCursor;
	private static CheckBoxCursorAdapter modAppAdapter;
	private static SimpleCursorAdapter lovAdapter, qualAdapter;
	/**
	 * Holds the activity so the anonymous listeners, where this is the listener, can pass it to
	 * alterAppearance.
	 */
	private Context contextAAct = this;

	/**
	 * Id of the row last clicked or passed to openDelEditContextMenu; alterAppearance reads it in
	 * edit and view modes and the delete confirmation reads it too.
	 */
	private static long selId;
	/**
	 * cc_mod_content and cc_qual_code_val_content hold the stored codes of the row being edited
	 * for spinner preselection; modifier_content and qualifier_content hold the CODE of the rows
	 * currently chosen in the spinners and are read on Save.
	 */
	private static String cc_com_content, cc_mod_content, strAppHeader,
			cc_qual_code_val_content = null, selName,
			qualifier_content, modifier_content, sModifier = null, appMode;
	private String TAG = getClass().getName();
	/**
	 * The loaders never query these URIs, because each loadInBackground calls DBHelper directly;
	 * the URIs only serve as notification keys for notifyChange and setNotificationUri.
	 */
	private static final Uri MOD_URI = Uri
			.parse("content://com.calrivio.android.personalgeo.contentprovider/amodifier");
	private static final Uri LOV_URI = Uri
			.parse("content://com.calrivio.android.personalgeo.contentprovider/alov");
	private static final Uri QUAL_URI = Uri
			.parse("content://com.calrivio.android.personalgeo.contentprovider/aqualifier");

	/**
	 * Ids 1, 2 and 3 pick the list, the value spinner and the qualifier spinner in the three
	 * loader callbacks.
	 */
	private final static int LOADER_A_ID = 1;
	private final static int LOADER_B_ID = 2;
	private final static int LOADER_C_ID = 3;
	private static DBHelper mainDBHelper = null;
	/**
	 * Static so the static alterAppearance can start or restart loaders; both are set in onCreate,
	 * so no dialog may open before it runs.
	 */
	private static LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
	private static LoaderManager lm;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause(); // Always call the superclass method first

	}

	@Override
	protected void onDestroy() {
		super.onDestroy(); // Always call the superclass method first
	}

	/**
	 * Builds the list with an empty adapter, starts loader 1 to fill it, and wires the tap, long
	 * press, heading and add-button handlers to alterAppearance with the matching mode.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appearance_tab);
		if (mainDBHelper == null) {
			mainDBHelper = DBHelper.getInstance(this);
		}

		btnAddAppearance = (Button) findViewById(R.id.btnAddAppearance);
		appListView = (ListView) findViewById(android.R.id.list);
		appearance_heading = (TextView) findViewById(R.id.appearance_heading);

		// NAME and DESC map into text1 and text2; the adapter starts with a null cursor until
		// onLoadFinished swaps in loader 1's data.
		String[] from = new String[] { "NAME", "DESC" };
		int[] to = new int[] { R.id.text1, R.id.text2 };
		modAppAdapter = new CheckBoxCursorAdapter(this,
				R.layout.listview_checkedtext_custom, null, from, to,
				"AppearanceActivity");
		appListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		appListView.setAdapter(modAppAdapter);
		getListView().setItemsCanFocus(false);
		// Assigned before initLoader because the static dialog code later reuses this callbacks
		// reference for loaders 2 and 3.
		mCallbacks = this;
		lm = getLoaderManager();
		lm.initLoader(LOADER_A_ID, null, mCallbacks);
		// A tap opens the read-only dialog; the row's modtype column becomes the modifier type
		// that drives the dialog's spinner loaders.
		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("static-access")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setAppMode("viewApp");
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				selName = cursor.getString(cursor.getColumnIndex("modtype"));
				selId = cursor.getLong(cursor.getColumnIndex("_id"));
				alterAppearance(contextAAct, selName, "viewApp");

			}
		});
		// A long press opens the same dialog in edit mode; returning true consumes the event so a
		// plain click does not follow.
		appListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@SuppressWarnings("static-access")
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						setAppMode("editApp");
						Cursor cursor = (Cursor) parent
								.getItemAtPosition(position);
						selId = cursor
								.getLong(cursor.getColumnIndex("_id"));
						selName = cursor.getString(cursor
								.getColumnIndex("modtype"));
						alterAppearance(contextAAct, selName, "editApp");
						return true;
					}
				});

		appearance_heading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnAddAppearance.performClick();
			}
		});

		// The add path first asks which type to add, "weathering" or "colour"; the mode is set to
		// addApp so the loader callbacks skip preselection.
		btnAddAppearance.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("static-access")
			@Override
			public void onClick(View v) {
				setAppMode("addApp");
				final Dialog chooseAppDialog = new Dialog(
						AppearanceActivity.this);
				chooseAppDialog.setContentView(R.layout.select_appearance);
				chooseAppDialog.getWindow().setLayout(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				chooseAppDialog.setTitle(getString(R.string.sel_appearance_header));
				chooseAppDialog.setCancelable(true);
				btnAddWeathering = (Button) chooseAppDialog
						.findViewById(R.id.btnAddWeathering);
				btnAddColour = (Button) chooseAppDialog
						.findViewById(R.id.btnAddColour);
				btnCancelApp = (Button) chooseAppDialog
						.findViewById(R.id.btnCancelApp);
				btnCancelApp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						chooseAppDialog.cancel();
					}
				});
				btnAddWeathering.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// alterAppearance builds its own new dialog, so the chooser can be
						// dismissed right after it.
						alterAppearance(contextAAct, "weathering", "addApp");
						chooseAppDialog.dismiss();
					}

				});
				btnAddColour.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alterAppearance(contextAAct, "colour", "addApp");
						chooseAppDialog.dismiss();
					}

				});

				chooseAppDialog.show();
			}
		});
		if (LogMainTabsActivity.isEditMode()) {
			editIntervalMode();
		}
	}

	/**
	 * Opens the modifier dialog for one type. sModifier is set first because loaders 2 and 3 read
	 * it in the background. An existing loader is restarted rather than reused, so its spinner
	 * reloads for a type that may differ from the last dialog.
	 */
	@SuppressWarnings("static-access")
	private static void alterAppearance(final Context context,
			final String modifier, final String appMode) {
		final Dialog dialog = new Dialog(context);
		setsModifier(modifier);
		dialog.setContentView(R.layout.alter_appearance);
		dialog.getWindow().setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);
		// Create or Restart the Loaders
		if (lm.getLoader(LOADER_B_ID) == null) {
			lm.initLoader(LOADER_B_ID, null, mCallbacks);
		} else {
			lm.restartLoader(LOADER_B_ID, null, mCallbacks);
		}
		eTxtAppComment = (EditText) dialog.findViewById(R.id.eTxtAppComment);
		lovSpinner = (Spinner) dialog.findViewById(R.id.spinnerLovs);
		String[] from = new String[] { "NAME" };
		int[] to = new int[] { android.R.id.text1 };
		lovAdapter = new SimpleCursorAdapter(context,
				android.R.layout.simple_spinner_item, null, from, to, 0);
		lovAdapter.setDropDownViewResource(R.layout.dropdown_item);
		lovSpinner.setAdapter(lovAdapter);
		// create or restart the qualifier loader
		if (lm.getLoader(LOADER_C_ID) == null) {
			lm.initLoader(LOADER_C_ID, null, mCallbacks);
		} else {
			lm.restartLoader(LOADER_C_ID, null, mCallbacks);
		}
		// Create the dropdown adapter for the spinner
		// The list of column names to be displayed.
		String[] qualfrom = new String[] { "NAME" };
		// The widgets that will display the columns.
		int[] qualto = new int[] { android.R.id.text1 };

		qualSpinner = (Spinner) dialog.findViewById(R.id.spinnerQualifier);

		qualAdapter = new SimpleCursorAdapter(context,
				android.R.layout.simple_spinner_item, null, qualfrom, qualto, 0);
		qualAdapter.setDropDownViewResource(R.layout.dropdown_item);
		qualSpinner.setAdapter(qualAdapter);
		btnSave = (Button) dialog.findViewById(R.id.btnSave);
		btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

		// The title comes from the type's description; add mode leaves every field empty.
		if (appMode.equalsIgnoreCase("addApp")) {
			dialog.setTitle(context.getString(R.string.addmodifier_text,
					mainDBHelper.getCodeTypeDescription(modifier)));

		} else if (appMode.equalsIgnoreCase("editApp")
				|| appMode.equalsIgnoreCase("viewApp")) {
			if (appMode.equalsIgnoreCase("editApp")) {
				dialog.setTitle(context.getString(R.string.editmodifier_text,
						mainDBHelper.getCodeTypeDescription(modifier)));

			} else {
				dialog.setTitle(context.getString(R.string.viewmodifier_text,
						mainDBHelper.getCodeTypeDescription(modifier)));
				// View mode hides Save, stretches Cancel over the freed space and locks both
				// spinners and the comment.
				btnSave.setVisibility(View.GONE);
				ViewGroup.LayoutParams lp_l = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				btnCancel.setLayoutParams(lp_l);
				qualSpinner.setEnabled(false);
				lovSpinner.setEnabled(false);
				eTxtAppComment.setFocusable(false);
			}
			// Reads the stored row by selId; the comment is shown at once, while the two code
			// values wait for the spinner loads to finish, where onLoadFinished uses them to
			// preselect.
			editAppCursor = mainDBHelper.getModifierDetails(selId,
					"intensity");
			editAppCursor.moveToFirst();
			cc_com_content = editAppCursor.getString(editAppCursor
					.getColumnIndex("comment"));
			eTxtAppComment.setText(cc_com_content);
			cc_mod_content = editAppCursor.getString(editAppCursor
					.getColumnIndex("mod_code_val"));
			cc_qual_code_val_content = editAppCursor
					.getString(editAppCursor.getColumnIndex("qual_code_val"));
			editAppCursor.close();

		}

		lovSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// CODE is read from the row at the selected position of this dialog's list.
				Cursor cur = (Cursor) parentView.getItemAtPosition(position);
				modifier_content = cur.getString(cur
						.getColumnIndex("CODE"));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		// Keeps the chosen qualifier's CODE; it may stay null or empty, because Save treats the
		// qualifier as optional.
		qualSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				Cursor cur = (Cursor) parentView.getItemAtPosition(position);
				qualifier_content = cur.getString(cur
						.getColumnIndex("CODE"));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});
		// Only the modifier code is validated. In add mode the qualifier row is inserted only when
		// the new id is nonzero and the qualifier is nonempty; colour pairs with "colour_shade"
		// and weathering with "intensity". Edit mode does one update call keyed by selId. Any
		// other type writes nothing but still notifies and closes.
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String modifier_comment = eTxtAppComment.getText().toString();
				long mId = 0;
				long logid = LogMainTabsActivity.getLOG_ID();
				if (!validateFail(modifier_content)) {
					if (appMode.equalsIgnoreCase("addApp")) {

						if (modifier.equalsIgnoreCase("colour")) {

							mId = mainDBHelper.insert_into_mod(logid, "colour",
									modifier_content, modifier_comment);
							// insert the modifier's qualifier
							if ((mId != 0) && (qualifier_content != null)
									&& (!qualifier_content.equals(""))) {
								mainDBHelper.insert_into_qual(mId,
										"colour_shade", qualifier_content,
										null);

							}
						} else if (modifier.equalsIgnoreCase("weathering")) {

							mId = mainDBHelper.insert_into_mod(logid,
									"weathering", modifier_content,
									modifier_comment);
							// insert the modifier's qualifier
							if ((mId != 0) && (qualifier_content != null)
									&& (!qualifier_content.equals(""))) {

								mainDBHelper.insert_into_qual(mId, "intensity",
										qualifier_content, null);
							}
						}

					}
					if (appMode.equalsIgnoreCase("editApp")) {
						if (modifier.equalsIgnoreCase("colour")) {

							mainDBHelper.updateAppearancebyID(logid, "colour",
									modifier_content, modifier_comment,
									selId, "colour_shade",
									qualifier_content, null);

						} else if (modifier.equalsIgnoreCase("weathering")) {

							mainDBHelper.updateAppearancebyID(logid,
									"weathering", modifier_content,
									modifier_comment, selId,
									"intensity", qualifier_content, null);

						}
					}

					// Notifying MOD_URI makes loader 1's cursor observer force a reload, which
					// refreshes the list and the count in the heading.
					context.getContentResolver().notifyChange(MOD_URI, null);
					if (appMode.equalsIgnoreCase("editApp")) {
						modAppAdapter.unselectAll();
					}
					dialog.dismiss();
				}
			}

			// Returns true and shows a toast when the code is null or empty, for example when no
			// spinner row was chosen; the dialog then stays open.
			private boolean validateFail(String mod) {
				boolean validate_Fail = false;
				if ((mod == null) || mod.equals("")) {
					Toast.makeText(
							context.getApplicationContext(),
							context.getApplicationContext().getString(
									R.string.error_add_validation),
							Toast.LENGTH_SHORT).show();
					validate_Fail = true;
				}
				return validate_Fail;
			}
		});
		// Cancel clears the list selection only in edit mode, just as Save does.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appMode.equalsIgnoreCase("editApp")) {
					modAppAdapter.unselectAll();
				}
				dialog.cancel();

			}
		});

		dialog.show();

	}

	/**
	 * Queries on the caller's thread, not through a loader, then hands the cursor to the adapter
	 * and shows the row count; with three rows the heading reads the header text followed by "
	 * (3)". Needs onCreate to have run first, since it uses the static adapter and heading.
	 */
	public static void requeryModCursors(Context context) {
		Cursor newModAppCursor = mainDBHelper.getIntMods("appearance",
				LogMainTabsActivity.getLOG_ID());
		modAppAdapter.swapTheCursor(newModAppCursor);
		strAppHeader = context.getString(R.string.appearance_header);
		appearance_heading.setText(strAppHeader + " ("
				+ newModAppCursor.getCount() + ")");
	}

	/**
	 * Only refreshes the header text; the count is added when loader 1 finishes.
	 */
	public void editIntervalMode() {
		strAppHeader = getString(R.string.appearance_header);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.modifier_list_item_context_menu, menu);

	}

	/**
	 * Both handled items return true so the event is consumed; other items go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.del_mod:
			long[] itemsCheckedArray = appListView.getCheckedItemIds();
			for (int z = 0; z < itemsCheckedArray.length; z++) {
			}

			return true;
		case R.id.cancel_mod:
			closeContextMenu();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Opens a bottom-anchored dialog with Update, Cancel and Delete for one row. The id and name
	 * go into the static fields first, because the delete confirmation reads selId and selName
	 * rather than the parameters.
	 */
	public static void openDelEditContextMenu(final Context context,
			final long modId, String mName, final String mMod) {

		selId = modId;
		selName = mName;

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		dialog.setContentView(R.layout.edit_checkbox_list_dialog);
		dialog.getWindow().setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);
		btnUpdate = (Button) dialog.findViewById(R.id.btnUpdate);
		btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnDelete = (Button) dialog.findViewById(R.id.btnDelete);

		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				setAppMode("editApp");
				// The modifier type is looked up from the id, so this path needs no modtype column
				// from the caller.
				alterAppearance(context, mainDBHelper.getModifierById(modId),
						"editApp");
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				dialog.dismiss();
				modAppAdapter.unselectAll();
			}
		});

		// Delete asks for confirmation first. A return of 0 from delModByID is logged as an error,
		// and any other value shows a success toast. Either way the list is notified and its
		// selection cleared.
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Confirm details
				AlertDialog.Builder adb = new AlertDialog.Builder(context);
				adb.setTitle(context.getString(R.string.confdel_text));
				adb.setMessage(context.getString(R.string.delmod_text, selName));
				adb.setPositiveButton(context.getString(R.string.btnOkLbl),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int which) {

								int retVal = mainDBHelper
										.delModByID(selId);
								if (retVal == 0) {
									Log.e("DB Error",
											"Error performing deletion on DH_MODIFIERS table");
								} else {
									Toast.makeText(context,
											context.getString(R.string.success_del),
											Toast.LENGTH_SHORT).show();
								}
								context.getContentResolver().notifyChange(
										MOD_URI, null);
								modAppAdapter.unselectAll();
							}

						});
				// Declining closes the menu dialog and clears the list selection, so no row stays
				// checked.
				adb.setNegativeButton(context.getString(R.string.btnCancelLbl),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int which) {
								dialog.dismiss();
								modAppAdapter.unselectAll();
								long[] itemsCheckedArray = appListView
										.getCheckedItemIds();
								for (int z = 0; z < itemsCheckedArray.length; z++) {
								}
							}

						});
				adb.show();
			}
		});

		dialog.show();

	}

	/**
	 * Each loader is a CursorLoader subclass whose loadInBackground queries DBHelper directly.
	 * Calling getCount there fills the cursor window on the background thread. The registered
	 * ForceLoadContentObserver plus the notification URI make a notifyChange trigger a fresh load.
	 * An unknown id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		switch (loaderId) {
		case LOADER_A_ID:
			CursorLoader cl_a = new CursorLoader(this, MOD_URI, null, null,
					null, null) {
				private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

				@Override
				public Cursor loadInBackground() {

					// Rows come from the "appearance" group for the log current at load time, so a
					// reload after a log change picks up the new log.
					modAppCursor = mainDBHelper.getIntMods("appearance",
							LogMainTabsActivity.getLOG_ID());
					if (modAppCursor != null) {
						// Ensure the cursor window is filled
						modAppCursor.getCount();
						modAppCursor.registerContentObserver(mObserver);
					}
					modAppCursor.setNotificationUri(getContext()
							.getContentResolver(), MOD_URI);

					return modAppCursor;
				}
			};
			return cl_a;
		case LOADER_B_ID:
			CursorLoader cl_b = new CursorLoader(this, LOV_URI, null, null,
					null, null) {
				private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

				@Override
				public Cursor loadInBackground() {

					// Values are the LOV for the type stored in sModifier when the load runs, not
					// when the loader was created.
					lovCursor = mainDBHelper.getLOV(getsModifier());
					if (lovCursor != null) {

						lovCursor.getCount();
						lovCursor.registerContentObserver(mObserver);
					}
					lovCursor.setNotificationUri(getContext()
							.getContentResolver(), LOV_URI);

					return lovCursor;
				}
			};
			return cl_b;
		case LOADER_C_ID:
			CursorLoader cl_c = new CursorLoader(this, QUAL_URI, null, null,
					null, null) {
				private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

				@Override
				public Cursor loadInBackground() {

					// Qualifier values are the LOV of the child code type of the current modifier
					// type, for example the shade or intensity list.
					qualifierCursor = mainDBHelper.getLOV(mainDBHelper
							.getCodeTypeChild(getsModifier()));
					if (qualifierCursor != null) {

						qualifierCursor.getCount();
						qualifierCursor.registerContentObserver(mObserver);
					}
					qualifierCursor.setNotificationUri(getContext()
							.getContentResolver(), QUAL_URI);

					return qualifierCursor;
				}
			};
			return cl_c;
		}
		return null;
	}

	/**
	 * Swaps each finished cursor into its adapter. For the spinners in edit or view mode it then
	 * selects the row whose second column matches the stored code.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case LOADER_A_ID:
			// The asynchronous load is complete and the data
			// is now available for use. Only now can we associate
			// the queried Cursor with the SimpleCursorAdapter.
			modAppAdapter.swapCursor(data);
			strAppHeader = getString(R.string.appearance_header);
			appearance_heading.setText(strAppHeader + " (" + data.getCount()
					+ ")");
			// Runs after swapCursor so the adapter works on the new rows.
			modAppAdapter.populateAdapter();
			// The listview now displays the queried data.
			break;
		case LOADER_B_ID:
			// The asynchronous load is complete and the data
			// is now available for use. Only now can we associate
			// the queried Cursor with the SimpleCursorAdapter.
			
			lovAdapter.swapCursor(data);
			// Rows with second-column values X, Y and Z and a stored code of Y give position 1; if
			// nothing matches, position 0 stays selected.
			if (getAppMode().equalsIgnoreCase("editApp") || getAppMode().equalsIgnoreCase("viewApp"))

			{
				int spinnerPosition = 0;
				// loop through the spinner values until it is set to the default value
				for (int i = 0; i < lovSpinner.getCount(); i++) {
					Cursor cur = (Cursor) lovSpinner.getItemAtPosition(i);
					String currentSpinnerString = cur.getString(1);
					if (currentSpinnerString.equals(cc_mod_content)) {
						spinnerPosition = i;
						break;
					}
				}

				// set the default according to value
				lovSpinner.setSelection(spinnerPosition);

			}
			break;
		case LOADER_C_ID:
			// The asynchronous load is complete and the data
			// is now available for use. Only now can we associate
			// the queried Cursor with the SimpleCursorAdapter.
			qualAdapter.swapCursor(data);
			// Same scan as the value spinner, compared against the stored qualifier code instead.
			if (getAppMode().equalsIgnoreCase("editApp") || getAppMode().equalsIgnoreCase("viewApp"))

			{
				int spinnerPosition = 0;
				// loop through the spinner values until it is set to the default value
				for (int i = 0; i < qualSpinner.getCount(); i++) {
					Cursor curq = (Cursor) qualSpinner.getItemAtPosition(i);
					String currentSpinnerString = curq.getString(1);
					if (currentSpinnerString.equals(cc_qual_code_val_content)) {
						spinnerPosition = i;
						break;
					}
				}

				// set the default according to value
				qualSpinner.setSelection(spinnerPosition);
			}
			break;
		}
	}

	/**
	 * Drops each adapter's cursor when its loader resets, so no view keeps using a cursor the
	 * loader is about to close.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_A_ID:
			modAppAdapter.swapCursor(null);
			break;
		case LOADER_B_ID:
			lovAdapter.swapCursor(null);
			break;
		case LOADER_C_ID:
			qualAdapter.swapCursor(null);
			break;
		}

	}

	/**
	 * @return the sModifier
	 */
	public static String getsModifier() {
		// Read on loader background threads, so it must be set before loaders 2 and 3 start or
		// restart.
		return sModifier;
	}

	/**
	 * @param sModifier
	 *            the sModifier to set
	 */
	public static void setsModifier(String sModifier) {
		AppearanceActivity.sModifier = sModifier;
	}

	/**
	 * @return the appMode
	 */
	private String getAppMode() {
		// An instance accessor over the static mode, read by onLoadFinished to decide whether to
		// preselect.
		return appMode;
	}

	/**
	 * @param appMode
	 *            the appMode to set
	 */
	private static void setAppMode(String appMode) {
		// Static so the static dialog code and the listeners can switch mode before opening
		// alterAppearance.
		AppearanceActivity.appMode = appMode;
	}
}
