package com.calrivio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;
import android.widget.Toast;

public class LogMainTabsActivity extends TabActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private Button btnAddInterval, btnEditInterval, btnDelInterval, btnViewLogSummary;
	protected android.content.Context contextLMTA = this;
	/**
	 * These are static so the static accessors such as getDrillName and setDrillName can reach
	 * them. They are shared by every instance, so the most recent value wins.
	 */
	private static String selMode, selDName;

	private TabHost tabHost;
	// references the main database helper class
	private DBHelper mainDBHelper;	
	/** references the widget for viewing interval depth selection in edit 
	* log mode
	*/
	private static Spinner intSpinner;	
	/**
	 * references the widget that displays the lithology name in the popup dialog
	 */
	private static Spinner lithologySpinner;
	/**
	 * cursor to hold interval derived from the spinner listener
	 */
	private Cursor cc;	
	/**
	 * simpleCursorAdapter for the additional interval depth selection (edit log
	 * mode)
	 */
	private SimpleCursorAdapter mAdapter;
	/**
	 * adapter for managing the lithology type
	 */
	private SimpleCursorAdapter lAdapter;
	/**
	 * references the widget that holds the hole name in the popup dialog
	 */
    private EditText eTxtHole;
	/**
	 * references the dialog window associated with the add new interval/details
	 * used in adding interval and in editing interval details
	 */
	private Dialog dialog;
	/**
	 * references the widget (button) that saves data to a new well log interval
	 */
	private Button btnSave;
	/**
	 * references the widget (button) that cancels saving data to a new
	 * well log interval
	 */
	private Button btnCancel;
	/**
	 * references the interval depth to value (end point of a selected interval)
	 * selected in the spinner interval list
	 */
	private String selDepthTo;
	/**
	 * records the spinner position for the selected item
	 */
	private int intPos = 0;
	/**
	 * flag variable to determine whether the hole field is evident
	 */
	private static boolean showHole = true;
	/**
	 * When set by the Ditto button, Save copies the hole's last interval, dittoLogId, with the
	 * newly entered depths instead of inserting the typed values. It is cleared after the depth
	 * checks run and on Cancel.
	 */
	private boolean boolDitto = false;
	private long dittoLogId;
	/**
	 * used to reference the current interval and set the lithology
	 * spinner value
	 */
	private static boolean curInterval = true;
	/**
	 * identifies the log for update
	 */
	private static long drillID;
	/**
	 * Identifies the log from the logs table
	 */
	private static long logID;
	private int cc_item_id = 0;
	/**
	 * Used to restrict updating of the associated tabs on first-see
	 */
	private static boolean firstRun = true;
	/**
	 * Indicates that a new record has been added - used in the spinner data
	 * change listener for forcing set of spinner position
	 */
	private static boolean newRec = false;
	/**
	 * depth_from of the interval a split has just added, selected when the reloaded list arrives
	 */
	private String splitDepthFrom;
	// normalised lithology_code (lcode) and description for the edit mode
	private String cc_drill_name_content = null, cc_depth_from_content = null, cc_depth_to_content = null, cc_lcode_content = null, cc_desc_content = null, 
			lithology_content, desc_content;
	/**
	 * Static because setDrillName, a static method, writes the header through it.
	 */
	private static TextView tVwHoleName;
	private TextView textViewIntNo, textViewDesc;
	private static boolean editMode;
	private Cursor newIntervalCursor;
	private String TAG = this.getClass().getName();
	
private static final Uri INT_URI = Uri.parse("content://com.calrivio.android.personalgeo.contentprovider/interval");	
private static final Uri LITH_URI = Uri.parse("content://com.calrivio.android.personalgeo.contentprovider/lithology");
	
	/**
	 * The loader ID for the additional interval depth selection (edit log
	 * mode)
	 */
	private static final int LOADER_A_ID = 1;
	/**
	 * The loader ID for the lithology type
	 */
    private static final int LOADER_B_ID = 2;
	
	/**
	 * lm and mCallbacks are set in onCreate before any loader is started; mCallbacks is always
	 * this activity.
	 */
	private static LoaderManager lm;
	
	private static LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_main_tabs);
			
		// Must be set before initialiseEditMode or AlterInterval start a loader with it.
		mCallbacks = this;
		lm = getLoaderManager();
		
		// mainDBHelper is an instance field, so it is null on every new instance and is fetched
		// from the shared DBHelper here.
		if (mainDBHelper == null){
			mainDBHelper = DBHelper.getInstance(LogMainTabsActivity.this);
		}
		
		btnAddInterval = (Button) findViewById(R.id.btnAddInterval);
		btnEditInterval = (Button) findViewById(R.id.btnEditInterval);
		btnDelInterval = (Button) findViewById(R.id.btnDelInterval);
		btnViewLogSummary = (Button) findViewById(R.id.btnViewLogSummary);	
		tVwHoleName = (TextView) findViewById(R.id.textViewHoleName);
		textViewIntNo = (TextView) findViewById(R.id.textViewIntNo);
		textViewDesc = (TextView) findViewById(R.id.textViewDesc);
		textViewDesc.setMovementMethod(new ScrollingMovementMethod());
		
		// The "mode" extra must be present. "edit" opens an existing hole, "new" opens the add
		// dialog with the hole-name field shown, and any other value sets up neither the tabs nor
		// the button listeners.
		selMode = getIntent().getStringExtra("mode");		
		if (selMode.equalsIgnoreCase("edit")){
			// true for edit mode
			setEditMode(true);
			showHole = false;
			initialiseEditMode();
			initialiseTabs();
		}else if (selMode.equalsIgnoreCase("new")){			
			setEditMode(false);
			// -1 means no hole has been saved yet.
			setDrillID(-1);
			showHole = true;
			initialiseTabs();
			// The tabs are created first so they exist behind the add dialog.
			this.AlterInterval("AddInt");			
		}else{
			// neither.
			setEditMode(false);
			showHole = false;
		}
	}

	/**
	 * standard method to insulate initial loading of default buttons, tabs etc.
	 */
	private void initialiseEditMode() {	
		
		btnDelInterval.setEnabled(true);// any mod to the intervals subsequent to the initial add should allow the delete interval feature to be enabled	
		showHole = false;

		// display the "edit existing hole" header
		if (selMode.equalsIgnoreCase("edit")){
			setDrillID(getIntent().getLongExtra("drill_id", 0));
			selDName = getIntent().getStringExtra("drill_name");
			// Starts at the hole's smallest log id; the interval spinner listener replaces it with
			// the selected row's _id.
			setLOG_ID(mainDBHelper.getMinLogId(getDrillID()));
			tVwHoleName.setText(getString(R.string.tview_log_edit_header)+" " + selDName);
			tVwHoleName.setBackgroundColor(getResources().getColor(R.color.HeaderBlue));	
		}	
	
		// takes the rs that is bound to the simplecursoradapter as well as the filter depth ref
		intSpinner = (Spinner) findViewById(R.id.spinnerSelInterval);

		String[] from = { "interval" };
		int[] to = { android.R.id.text1 };
		mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null, from, to,0);
		mAdapter.setDropDownViewResource(R.layout.dropdown_item);
		intSpinner.setAdapter(mAdapter);
		// The adapter starts with no cursor; onLoadFinished swaps the loaded one in.
		lm.initLoader(LOADER_A_ID, null, mCallbacks);

		intSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,View selectedItemView, int position, long id) {
				// The selected item is the adapter's cursor, moved to the selected row.
				cc = (Cursor) intSpinner.getSelectedItem();
				if (cc != null) {
					long selInt = cc.getLong(cc.getColumnIndex("_id"));
					// set the log id
					LogMainTabsActivity.setLOG_ID(selInt);
					// set the seldepth TO used in the interval tab
					setSelDepthTo(cc.getString(cc.getColumnIndex("depth_to")));
					setIntPos(position);
					// signals an update to the interval tab
					if (!firstRun){						
						AppearanceActivity.requeryModCursors(LogMainTabsActivity.this);
					}
					firstRun = false;
					// update the altminerals tab (however, only if it exists)
					if(AltMinActivity.modAMCursor != null) {
						AltMinActivity.requeryModCursors(LogMainTabsActivity.this);
					}
					// update the featuretype tab (however, only if it exists)
					if(GeolFeaturesActivity.modGFCursor != null) {
						GeolFeaturesActivity.requeryModCursors(LogMainTabsActivity.this);
					}
				}

				// interval_text takes a 1-based position and the row count. For example, position
				// 2 in a 5-row cursor shows 3 and 5.
				textViewIntNo.setText(contextLMTA.getString(R.string.interval_text, position + 1, cc.getCount()));
				textViewDesc.setText(cc.getString(cc.getColumnIndex("description")));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btnViewLogSummary.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent ViewIntent = new Intent(LogMainTabsActivity.this,IntervalActivity.class);
				ViewIntent.putExtra("drill_id", getDrillID());
				ViewIntent.putExtra("drill_name", selDName);
				startActivity(ViewIntent);
			}
		});

		btnAddInterval.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlterInterval("AddInt");
				curInterval = false;
			}
		});

		btnEditInterval.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (intSpinner.getSelectedItem() != null) {
					AlterInterval("EditInt");
				}
			}
		});

		btnDelInterval.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cc = (Cursor) intSpinner.getSelectedItem();
				if (cc == null) {
					return;
				}
				String delGapAppend = "";

				// If the selected interval ends shallower than the value getNextDepthFrom returns
				// for the hole, the confirmation also shows the gap warning.
				if (cc.getFloat(cc.getColumnIndex("depth_to")) < mainDBHelper.getNextDepthFrom(getDrillID())) {
					delGapAppend = getString(R.string.warn_gap_del);
				}
				String intStr = cc.getString(cc.getColumnIndex("interval"));
				AlertDialog.Builder adb = new AlertDialog.Builder(LogMainTabsActivity.this);
				adb.setTitle(contextLMTA.getString(R.string.intdel_text));
				adb.setMessage(contextLMTA.getString(R.string.intdelconf_text)	+ " " + intStr + " " + contextLMTA.getString(R.string.associated_text) + " " + delGapAppend);
				adb.setPositiveButton(contextLMTA.getString(R.string.btnOkLbl),	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,int which) {								
								// delete the int(s) from the main db and the associated interval mod qualitative tables.
								// 1 = success
								int cs = mainDBHelper.delIntModQualByID(getLOG_ID());
								if (cs == 1) {
									Toast.makeText(LogMainTabsActivity.this,contextLMTA.getString(R.string.success_del), Toast.LENGTH_SHORT).show();
									// Notifying INT_URI reloads loader A, so the deleted interval
									// leaves the spinner.
									contextLMTA.getContentResolver().notifyChange(INT_URI, null);
								} else {
									Toast.makeText(LogMainTabsActivity.this,contextLMTA.getString(R.string.error_del), Toast.LENGTH_LONG).show();
									Log.d(TAG,"btnDelInterval deletion error - LogMainTabsActivity");
								}
							}
						});
				adb.setNegativeButton(contextLMTA.getString(R.string.btnCancelLbl),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,int which) {}
						});
				adb.show();
			}
		});
	}

	private void initialiseTabs() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		// Tab for Appearance Definition
		setupTab(new TextView(this), getString(R.string.tab0Label), AppearanceActivity.class);

		// Tab for Alteration/Mineralisation Definition
		setupTab(new TextView(this), getString(R.string.tab1Label), AltMinActivity.class);

		// Tab for Geological Features Definition
		setupTab(new TextView(this), getString(R.string.tab2Label), GeolFeaturesActivity.class);

	}

	private void setupTab(final View view, final String tag,Class<?> src) {
		View tabview = createTabView(tabHost.getContext(), tag);
		TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabContentFactory() {
			public View createTabContent(String tag) {
				return view;
			}
		});
		// This setContent replaces the factory set above, so each tab hosts an instance of src and
		// the passed view is not shown.
		spec.setContent(new Intent().setClass(LogMainTabsActivity.this, src));
		tabHost.addTab(spec);
	}

	private static View createTabView(final Context context, final String text) {

		Resources res = context.getResources();
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_style, null);
		TextView tv = (TextView) view.findViewById(R.id.tab_text);
		ImageView iv = (ImageView) view.findViewById(R.id.tab_icon);
		tv.setText(text);
		// The icon is chosen by matching the label text; a label that matches none of the three
		// gets no icon.
		if (text.equals(context.getString(R.string.tab0Label))) {
			iv.setImageDrawable(res.getDrawable(R.drawable.appearance));
		} else if (text.equals(context.getString(R.string.tab1Label))) {
			iv.setImageDrawable(res.getDrawable(R.drawable.altmin));
		} else if (text.equals(context.getString(R.string.tab2Label))) {
			iv.setImageDrawable(res.getDrawable(R.drawable.geology));
		}
		return view;
	}

	/**
	 * The master dialog for adding both the top hole details and the additional (extra) intervals
	 * and for editing those details
	 * @param intMode
	 */
	private void AlterInterval(final String intMode) {
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.log_main);
		
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				boolean handled = false;
				// Back closes the whole activity, not only the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (dialog != null) {						
						dialog.dismiss();						
					}
					finish();
					handled = true;
				}
				return handled;
			} });

		Button btnDitto = (Button) dialog.findViewById(R.id.btnDitto);

		// Ditto is offered only when adding another interval to a hole that already exists,
		// because it copies that hole's last interval.
		if (intMode.equals("EditInt")){
			dialog.setTitle(getString(R.string.edit_interval_header));
			btnDitto.setEnabled(false);// disable Ditto
		}else if (intMode.equals("AddInt")){
			dialog.setTitle(getString(R.string.add_interval_header));
			if (showHole == false) {// Just add another interval
				btnDitto.setEnabled(true);// enable Ditto
			} else {// Add a hole
				btnDitto.setEnabled(false);// disable Ditto	
			}
		}		
		dialog.setCancelable(true);

		// if we don't already have a lithology loader assigned ...
		if (lm.getLoader(LOADER_B_ID) == null) {
			lm.initLoader(LOADER_B_ID, null, mCallbacks);
		} else {
			lm.restartLoader(LOADER_B_ID, null, mCallbacks);
		}

		lithologySpinner = (Spinner) dialog.findViewById(R.id.spinnerLith);
		// Only NAME is shown. In the lithology cursor, column 1 holds the code and column 2 the
		// name.
		String[] from = { "NAME" };   // 0 based table so code is column 1 and name is column 2
		int[] to = { android.R.id.text1 };
		// create an empty adapter that will be bound in the loader callbacks method using swapCursor()
		lAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null, from,	to, 0);

	    lAdapter.setDropDownViewResource(R.layout.dropdown_item);
        lithologySpinner.setAdapter(lAdapter);
		
		TextView tVwHole = (TextView) dialog.findViewById(R.id.textViewHole);
		eTxtHole = (EditText) dialog.findViewById(R.id.editTextHole);
		
		if (showHole == false) {// i.e. Just add another interval to the hole
			tVwHole.setVisibility(View.GONE);
			eTxtHole.setVisibility(View.GONE);
		}

		final EditText eTxtDFrom = (EditText) dialog.findViewById(R.id.editTextDFrom);
		final EditText eTxtDTo = (EditText) dialog.findViewById(R.id.editTextDTo);
		final EditText eTxtDesc = (EditText) dialog.findViewById(R.id.editTextDescription);
		
			// A new interval starts where the selected one ends. In edit mode this is overwritten
			// below, and for a new hole selDepthTo is still unset.
			eTxtDFrom.setText(getSelDepthTo());
			eTxtDTo.requestFocus();
		
		btnDitto.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (intMode.equals("AddInt")) {
					boolDitto = true;// used as a differentiator when retrieving values for intervals
					Cursor c = mainDBHelper.getIntervalSameAsLast(getDrillID());
					if (c.moveToFirst()) {
						dittoLogId = c.getLong(c.getColumnIndex("_ID"));
						cc_lcode_content = c.getString(c.getColumnIndex("CODE"));
						cc_desc_content = c.getString(c.getColumnIndex("DESC"));
						eTxtDesc.setText(cc_desc_content);
						// set the position to that of the selected lithology type from the last interval
						int spinnerPos = 0;
						for (int i = 0; i < lithologySpinner.getCount(); i++) {
							Cursor cur = (Cursor) lithologySpinner.getItemAtPosition(i);
							// The match is on the code in column 1. If nothing matches, position 0
							// is selected.
							String currentSpinnerString = cur.getString(1).toString();	// i.e. 0 based table so code is column 1 and name is column 2
							if (currentSpinnerString.equals(cc_lcode_content)) {// i.e. the lithology code matches this spinner entry
								spinnerPos = i;
								break;
							}
						}
						lithologySpinner.setSelection(spinnerPos);
					}
					c.close();
				}
			}
		});

		if (intMode.equals("EditInt")) {
			// These values come from the interval loader's cursor at its current row. cc_item_id
			// is the key later passed to update_byID.
			cc_item_id = editIntCursor.getInt(editIntCursor.getColumnIndex("_id"));
			cc_drill_name_content = editIntCursor.getString(editIntCursor.getColumnIndex("drill_name"));
			cc_depth_from_content = editIntCursor.getString(editIntCursor.getColumnIndex("depth_from"));
			cc_depth_to_content = editIntCursor.getString(editIntCursor.getColumnIndex("depth_to"));
			cc_lcode_content = editIntCursor.getString(editIntCursor.getColumnIndex("lcode"));
			cc_desc_content = editIntCursor.getString(editIntCursor.getColumnIndex("description"));
			eTxtDFrom.setText(cc_depth_from_content);
			eTxtDTo.setText(cc_depth_to_content);
			eTxtDesc.setText(cc_desc_content);
			setDrillName(contextLMTA, cc_drill_name_content);
		}
		
		lithologySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parentView,View selectedItemView, int position, long id) {
				// The lithology code is read from the row at the selected position.
				Cursor cur = (Cursor) parentView.getItemAtPosition(position);
				lithology_content = cur.getString(cur.getColumnIndex("CODE"));
			}
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		btnSave = (Button) dialog.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener() {
			boolean passVal;
			long retVal;
			Cursor cs = null;

			public void onClick(View v) {
				// hole_content stays empty when the hole field is hidden, and its check below is
				// skipped.
				passVal = true;String hole_content = "";
				if (showHole == true) {
					hole_content = eTxtHole.getText().toString();
				}
				String depth_from_content = eTxtDFrom.getText().toString();
				String depth_to_content = eTxtDTo.getText().toString();
				 desc_content = eTxtDesc.getText().toString();

				// Validate the input
				if (hole_content.length() == 0 && showHole == true) {
					eTxtHole.setError(contextLMTA.getString(R.string.holename_valid));
					passVal = false;
				} else if (depth_from_content.length() == 0) {
					eTxtDFrom.setError(contextLMTA.getString(R.string.dfrom_valid));
					passVal = false;
				} else if (depth_to_content.length() == 0) {
					eTxtDTo.setError(contextLMTA.getString(R.string.dto_valid));
					passVal = false;
				} else if (lithology_content == null || lithology_content.equals("")) {
					Toast.makeText(contextLMTA, getString(R.string.spinner_name_prompt) + ". " + getString(R.string.error_add), Toast.LENGTH_SHORT).show();
					passVal = false;
				} else {
					float df = mainDBHelper.getNextDepthFrom(getDrillID());
					
					// A gap above the new interval only produces a warning; passVal is unchanged,
					// so the save still goes ahead.
					if ((df < Float.valueOf(depth_from_content)) && intMode.equals("AddInt")) {
						AlertDialog.Builder adb = new AlertDialog.Builder(LogMainTabsActivity.this);
						adb.setTitle(getString(R.string.loginterval_text));
						adb.setMessage(getString(R.string.warn_gap_add));
						adb.setPositiveButton("Ok", null);
						adb.show();
					}
					// The interval must have positive length. For example, 5 to 5 or 6 to 5 is
					// rejected.
					if (Float.valueOf(depth_to_content) <= Float.valueOf(depth_from_content)) {
						eTxtDTo.setError(contextLMTA.getString(R.string.warn_invalid_int));
						passVal = false;
					} else {
						// An overlap always blocks this save. The alert either offers to split the
						// enclosing interval or only explains the mandatory start depth.
						if (mainDBHelper.willOverlap(getDrillID(),	depth_from_content, depth_to_content)) {
							passVal = false;
							AlertDialog.Builder adb = new AlertDialog.Builder(LogMainTabsActivity.this);
							adb.setTitle(getString(R.string.loginterval_text));
							String overlapStr = getString(R.string.warn_overlap_add)+". "+getString(R.string.mandatory_gap_add)+", the last interval endpoint was "+ df + "(m)";
							
							adb.setMessage(overlapStr);

							// check whether the problem interval can be split
							if (mainDBHelper.canSplit(getDrillID(), eTxtDFrom.getText().toString(),	eTxtDTo.getText().toString())) {
								cs = mainDBHelper.getEnclosingInterval(getDrillID(), eTxtDFrom.getText().toString(), eTxtDTo.getText().toString());
								// The cursor is positioned on a row only when exactly one
								// enclosing interval is returned.
								if (cs.getCount() == 1) {
									cs.moveToFirst();
								}
								
								final double doubledbDf = cs.getDouble(cs.getColumnIndex("DEPTH_FROM"));
								final double doubledbDt = cs.getDouble(cs.getColumnIndex("DEPTH_TO"));
								cs.close();
								
								// update the dialog						
								adb.setMessage(getString(R.string.warn_overlap_add)+ getString(R.string.split_text) + " " + doubledbDf + " - " + doubledbDt + "m");							

								adb.setPositiveButton(getString(R.string.btnSplitLbl), new DialogInterface.OnClickListener() {
											public void onClick(	DialogInterface dialogInterface,int which) {
												// doSplit returns 1 on success.
												if (mainDBHelper.doSplit(getDrillID(), eTxtDFrom.getText().toString(), eTxtDTo.getText().toString(), // vals to insert
																		doubledbDf, doubledbDt, // enclosing interval depth vals
																		lithology_content, desc_content) == 1) {// vals of the problem interval
																Toast.makeText(contextLMTA,
																getString(R.string.success_split),
																Toast.LENGTH_SHORT).show();
														contextLMTA.getContentResolver().notifyChange(INT_URI, null);

														if (dialog != null) {
															dialog.dismiss();
														}
														// The list reloads in the background: onLoadFinished
														// selects the new interval once it arrives.
														splitDepthFrom = eTxtDFrom.getText().toString();
														
												} else { Toast.makeText(contextLMTA, getString(R.string.error_split), Toast.LENGTH_SHORT).show();	}	}
										});
							}
							adb.setNegativeButton(contextLMTA.getString(R.string.btnCancelLbl), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int which) {}
									});
							adb.show();
						}
						// On an overlap passVal is false, so the dialog stays open for correction.
						if (passVal == true) {
							// if we are editing the current int, use update
							if (intMode.equals("EditInt")) {
								mainDBHelper.update_byID(cc_item_id, depth_from_content, depth_to_content,
										lithology_content, desc_content);
									contextLMTA.getContentResolver().notifyChange(INT_URI, null);
									textViewDesc.setText(desc_content);
								
							} else if (intMode.equals("AddInt")) {	
								try {
										// The Ditto copy takes the new depths; lithology and
										// description pass as null.
										if (boolDitto){
											retVal = mainDBHelper.copyInterval(dittoLogId, Double.valueOf(depth_from_content), Double.valueOf(depth_to_content), null, null);
										} else {
												
											retVal = mainDBHelper.insert_into_log(hole_content,	depth_from_content, depth_to_content, lithology_content, desc_content);
											if (retVal < 1)	{
												Log.d("LogMainTabsActivity",getString(R.string.error_add));
											}
										}
								} catch (NumberFormatException e) {}
								
								// Get the record so the values can be displayed
								newIntervalCursor = mainDBHelper.getIntervalRec(retVal);
								if (newIntervalCursor.moveToFirst()) {

									// After the first interval of a new hole, the screen switches
									// to the edit-mode controls. selMode is still "new", so the
									// header is set here instead of in initialiseEditMode.
									if (showHole == true) {
										tVwHoleName.setText(getString(R.string.tview_log_edit_header)+ " " + getDrillName());
										tVwHoleName.setBackgroundColor(getResources().getColor(R.color.HeaderBlue));
										initialiseEditMode();
									} else {
										// refresh the appearance tab data
										AppearanceActivity.requeryModCursors(LogMainTabsActivity.this);
										
										contextLMTA.getContentResolver().notifyChange(INT_URI, null);
										// forces setting of interval spinner position the next time the mCallbacks fires off
										newRec = true;
										// update the altminerals tab (however, only if it exists)
										try{
										AltMinActivity.requeryModCursors(LogMainTabsActivity.this);
										} catch (Exception e){}
									}
								}
								newIntervalCursor.close();
							}
							dialog.dismiss();
						}
						boolDitto = false;
					}
				}
			}

			
		});

		btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				boolDitto = false;
				dialog.cancel();
				// selMode stays "new" for the life of this activity, so cancelling any add dialog
				// in that mode closes the activity.
				if (LogMainTabsActivity.selMode.equals("new")) {
					LogMainTabsActivity.this.finish();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Open a dialog to edit the hole name
	 * @param ctx
	 */
	private void openHoleNameDialog(android.content.Context ctx){
		final Dialog holeDialog = new Dialog(ctx);
		holeDialog.getWindow().setGravity(Gravity.BOTTOM);
		
		holeDialog.setContentView(R.layout.hole_name_dialog);
		holeDialog.getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT); // choose any width or set a default.
		holeDialog.setTitle(getString(R.string.holerename_text));
		holeDialog.setCancelable(true);
		
		Button btnCancel = (Button) holeDialog.findViewById(R.id.btnCancel);
		Button btnSave = (Button) holeDialog.findViewById(R.id.btnSave);
		final EditText holeEditText = (EditText) holeDialog.findViewById(R.id.holeEditText);
		
		holeEditText.setText(LogMainTabsActivity.getDrillName());
		
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				holeDialog.cancel();
			}
		});
		
		btnSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// get the hole name
				String newHoleName = holeEditText.getText().toString();
				// get the value returned by the update and save...
				int intervalRows = mainDBHelper.updateHoleName(selDName,newHoleName);
				
				if (intervalRows > 0){
					Toast.makeText(ctx, getString(R.string.intupd_text, intervalRows),Toast.LENGTH_SHORT).show();
					holeDialog.dismiss();
				} else {
					Toast.makeText(ctx,getString(R.string.rename_fail_text), Toast.LENGTH_SHORT).show();
					// reset the dialog box
					holeEditText.setText("");
				}				
			}
		});
		holeDialog.show();
	}

	/**
	 * Generate the single hole data report
	 * @param ectx
	 */
	private void exportHoleDataReport(android.content.Context ectx){
		// exportSingleHoleReport returns 1 on success.
		if (mainDBHelper.exportSingleHoleReport(getDrillID()) == 1){
			Toast.makeText(ectx,getString(R.string.report_ok_text), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(ectx,getString(R.string.report_fail_text), Toast.LENGTH_LONG).show();
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menuOpt) {
		//Create and add new menu items.
		MenuInflater inflater = getMenuInflater();
	     inflater.inflate(R.menu.edit_log_context_menu, menuOpt);		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {     
			case R.id.edit_holename:
				openHoleNameDialog(this);break;
			case R.id.export_holedata:
				exportHoleDataReport(this);break;		        
			default:return super.onOptionsItemSelected(item);		
		}  
	     return true;
	 }
	
	public static long getLOG_ID(){
		return logID;
	}

	public static void setLOG_ID(long logid){
		logID=logid;
	}
	
	/**
	 * getter for the current drillid
	 * @return long drillID
	 */
	public static long getDrillID() {
		return drillID;
	}
	
	public static void setDrillID(long drillID) {
		LogMainTabsActivity.drillID = drillID;
	}
	
	public static String getDrillName() {
		return selDName;
	}
	
	public static void setDrillName(android.content.Context context, String drillName) {
		LogMainTabsActivity.selDName = drillName;
        tVwHoleName.setText(context.getString(R.string.tview_log_edit_header)+ " " + LogMainTabsActivity.selDName);
	}

	public static boolean isEditMode() {
		return editMode;
	}

	public static void setEditMode(boolean editMode) {
		LogMainTabsActivity.editMode = editMode;
	}

	public String getSelDepthTo() {
		return selDepthTo;
	}

	public void setSelDepthTo(String selDepthTo) {
		this.selDepthTo = selDepthTo;
	}

	public int getIntPos() {
		return intPos;
	}

	public void setIntPos(int intPos) {
		this.intPos = intPos;
	}	

	private Cursor editIntCursor;
	
	/**
	 * Standard method for the loader callbacks interface. Creates an instance of the loader  
	 * based on the passed in id value. NB no cancellation signal being used at the moment
	 * however this might be useful to allow the user to abort a lengthy update / query for some 
	 * reason. 
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Loader<Cursor> lc = null;

		switch (loaderId) {

		case LOADER_A_ID:
			lc = new CursorLoader(this, INT_URI, null, null, null, null) {
				private final ForceLoadContentObserver mObserver =	new ForceLoadContentObserver();

				@Override
				public Cursor loadInBackground() {
					editIntCursor = mainDBHelper.getEditIntervals(getDrillID());

					// getCount runs the query here on the loader's background thread, so the UI
					// thread does not fill the cursor window. The observer and the notification
					// URI make notifyChange(INT_URI) reload this loader and refresh the interval
					// spinner.
					if (editIntCursor != null) {
						// ensure the cursor window is filled
						editIntCursor.getCount();
						editIntCursor.registerContentObserver(mObserver);						
					}
					editIntCursor.setNotificationUri(getContext().getContentResolver(),	INT_URI);					
					return editIntCursor;

				}
			};
			break;
		case LOADER_B_ID:
			lc = new CursorLoader(this, LITH_URI, null, null, null, null) {
				private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
				@Override
				public Cursor loadInBackground() {
					lithologyCursor = mainDBHelper.getLithologies();
					
					// As for the interval loader: the cursor is filled off the UI thread, and it
					// reloads on notifyChange(LITH_URI).
					if (lithologyCursor != null) {
						// ensure the cursor window is filled
						lithologyCursor.getCount();
						lithologyCursor.registerContentObserver(mObserver);						
					}
					lithologyCursor.setNotificationUri(getContext().getContentResolver(),LITH_URI);					
					return lithologyCursor;
				}
			};
			break;
		default:
			break;
		}
		return lc;
	}

	private Cursor lithologyCursor;
	/**
	 * Standard method for the loader callbacks interface. Swaps the cursors on load finish. 
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {

		case LOADER_A_ID:
			mAdapter.swapCursor(data);

				// newRec is set only after an interval is added, so ordinary reloads keep the
				// current spinner position.
				if (newRec) {
									// forces the integer spinner to have the focus set
									try {
										intSpinner.setSelection(getIntPos() + 1);
									} catch (Exception e){}
									
									newRec = false;
								}
				// After a split, the new interval is found by comparing depth_from as strings, so the
				// text must match the stored form exactly. If nothing matches, the first row is selected.
				if (splitDepthFrom != null) {
					int spinnerPosn = 0;
					for (int i = 0; i < intSpinner.getCount(); i++) {
						Cursor curs = (Cursor) intSpinner.getItemAtPosition(i);
						String currentSpinnerString = curs.getString(curs.getColumnIndex("depth_from")).toString();
						if (currentSpinnerString.equals(splitDepthFrom)) {
							spinnerPosn = i;// set the spinner to display the target interval
							break;
						}
					}
					intSpinner.setSelection(spinnerPosn);
					splitDepthFrom = null;
				}
			break;

		case LOADER_B_ID:
			lAdapter.swapCursor(data);
			Log.d(TAG, "onLoadFinished() loader B called, columns = " + data.getColumnCount() + ", selmode = " + selMode);
			// generate a spinner position if theres a match
			if (curInterval){
				int spinnerPos = 0;
				for (int i = 0; i < lithologySpinner.getCount(); i++) {
					Cursor cur = (Cursor) lithologySpinner.getItemAtPosition(i);
					String currentSpinnerString = cur.getString(1).toString();	// i.e. 0 based table so code is column 1 and name is column 2
					if (currentSpinnerString.equals(cc_lcode_content)) {// i.e. the lithology code matches this spinner entry
						spinnerPos = i;
						break;
					}
				}
				lithologySpinner.setSelection(spinnerPos);
			}			
			curInterval = true;

			break;

		default:
			break;
		}
				
	}

	/**
	 * Standard method for the loader callbacks interface. Nullifies cursor values on reset
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {

		case LOADER_A_ID:

			// The adapter releases the cursor before the loader closes it.
			mAdapter.swapCursor(null);
			break;
		case LOADER_B_ID:
			 lAdapter.swapCursor(null);
			 break;

		default:
			break;
		}

	}
}
