/*
 * Manages the codes of each code type: a spinner of code types drives a checkbox list of that
 * type's codes, and dialogs add, view, edit or delete one code. Loader A fills the spinner.
 * Picking a type stores it in ctype and starts or restarts loader B, whose cursor fills the list
 * and the count heading. A tap opens alterCode in view mode, a long press opens it in edit mode,
 * and openDelEditContextMenu offers edit or delete. Every successful write through DBHelper ends
 * in requeryModCursors, which reloads the list for ctype. State lives in static fields shared by
 * the listeners and both static methods.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calrivio.android.listactivity.CheckBoxCursorAdapter;

public class CodesActivity extends ListActivity  implements  LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static, so this helper and the views and cursors below are shared by every instance of the
     * activity and by the static dialog methods.
     */
    private static DBHelper mainDBHelper;	
	private static CheckBoxCursorAdapter codeListCBAdapter;
	private static SimpleCursorAdapter CodeTypeAdapter;
	private static Button btnDelete;
	private static Button btnCancel;
	private static Button btnUpdate;
	private static Button btnAddCode;

	/**
	 * The row last chosen from the list or the edit/delete menu; the delete path reads selId and
	 * selName after the menu has opened.
	 */
	private static long selId;
	private static String selName;
	private static String selMod;
	private static TextView codes_heading;
	private static TextView dh_code_cnt_heading;

	/**
	 * The cursor loader B returned most recently; onLoadFinished counts its rows and
	 * requeryModCursors closes it.
	 */
	private static Cursor codeCursor;
	private static Cursor newCodeCursor;
	private static Cursor codeTypeCursor;	
	private static ListView CodeListView;
	private static LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
	private static LoaderManager lm;
	private static Cursor editCodeCursor;
	private static Button btnSave;
	private static EditText eTxtCode;
	private static EditText eTxtCodeName;
	private static EditText eTxtCodeOrder;
	private static EditText eTxtCodeDesc;
	/**
	 * The CODE value as loaded for edit mode, compared with the edited text on save to tell
	 * whether the code itself changed.
	 */
	private static String init_code_val;

	/**
	 * Values copied from the record cursor before it is closed, so the dialog still has them
	 * afterwards.
	 */
	private static String cc_code_content;
	private static String cc_name_content;
	private static String cc_order_content;
	private static String cc_desc_content;


	/**
	 * Both loaders override loadInBackground and read through DBHelper, so these URIs serve only
	 * as notification keys for reloads.
	 */
	private static final Uri CODT_URI = Uri.parse("content://com.calrivio.android.personalgeo.contentprovider/codtlist");
	private static final Uri COD_URI = Uri.parse("content://com.calrivio.android.personalgeo.contentprovider/codlist");
	private static final int LOADER_A_ID = 1;
	private static final int LOADER_B_ID = 2;
	protected Context contextCAct = this;
	/**
	 * Validation flag for one save click; it is reset at the start of each click because the field
	 * keeps a failed result from the previous one.
	 */
	private static boolean passVal = true;
	/**
	 * The code type name shown in the spinner; loader B and requeryModCursors query with it.
	 */
	private static String ctype;
	private String TAG = this.getClass().getName();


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
		setContentView(R.layout.drill_codes);

		// Obtained once and then reused, because the field is static and survives later onCreate
		// calls.
		if (mainDBHelper == null) {
			mainDBHelper = DBHelper.getInstance(this);
		}
		dh_code_cnt_heading = (TextView) findViewById(R.id.dh_code_cnt_heading);
		final Spinner spinnerCodeTypes = (Spinner)findViewById(R.id.spinnerCodeTypes);
	
		String[] from = {"NAME"};
		int[] to = {android.R.id.text1};

		// Starts with no cursor; onLoadFinished for loader A swaps in the code types.
		CodeTypeAdapter = new SimpleCursorAdapter(contextCAct, android.R.layout.simple_spinner_item, null, from, to, 0);
		CodeTypeAdapter.setDropDownViewResource(R.layout.dropdown_item);
		spinnerCodeTypes.setAdapter(CodeTypeAdapter);

		mCallbacks = this;
		lm = getLoaderManager();
		//Start the loader to bring in the list of code types (modifiers)
		lm.initLoader(LOADER_A_ID, null, mCallbacks);

	    CodeListView = (ListView) findViewById(android.R.id.list);
		
		CodeListView.setOnItemClickListener(new OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		// The adapter item is the cursor already moved to the tapped row, so NAME and DESC
	    		// come from that row.
	    		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				selName = cursor.getString(cursor.getColumnIndex("NAME"));
    			selMod = cursor.getString(cursor.getColumnIndex("DESC"));
    			// A tap opens a read-only dialog; the long press below opens the same dialog in
    			// edit mode.
    			alterCode(contextCAct, id, selMod, "viewCode");
			}
		});
		
		CodeListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
    			selMod = cursor.getString(cursor.getColumnIndex("DESC"));
    			selName = cursor.getString(cursor.getColumnIndex("NAME"));
    			alterCode(contextCAct, id, selMod, "editCode");
    			return true;
			}
		});
		
		spinnerCodeTypes.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				Cursor cur = (Cursor)spinnerCodeTypes.getItemAtPosition(position);
				// ctype must be set before loader B runs, because its loadInBackground reads it.
				ctype = cur.getString(cur.getColumnIndex("NAME")).toString();

				// initLoader is used the first time; afterwards restartLoader discards the old
				// query so the list follows the newly chosen type.
				Loader<Cursor> loader = lm.getLoader(LOADER_B_ID);
				if (loader == null) { 
					lm.initLoader(LOADER_B_ID, null, mCallbacks);
				}
				else {
					lm.restartLoader(LOADER_B_ID, null, mCallbacks);
				}

	        	String[] from = {"NAME", "DESC"};
	        	int[] to = { R.id.text1, R.id.text2};
	        	
				// A fresh adapter with no cursor replaces the list adapter on each selection;
				// loader B's result is swapped into it in onLoadFinished.
				codeListCBAdapter = new CheckBoxCursorAdapter(contextCAct, R.layout.listview_checkedtext_custom, null, from, to, "CodesActivity");
				CodeListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				CodeListView.setAdapter(codeListCBAdapter);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}			
		});

		dh_code_cnt_heading.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				//Simulate pressing of the Add Code button
				btnAddCode.performClick();
			}
		});

		btnAddCode = (Button) findViewById(R.id.btnAddCode);
		btnAddCode.setOnClickListener(new OnClickListener()	{
			public void onClick(final View view) {
				// The selected spinner item is the code-type cursor at the chosen row, so its NAME
				// becomes the modifier. Code id 0 is passed because a new code has no record.
				Cursor curs = (Cursor) spinnerCodeTypes.getSelectedItem();
				String modVal = curs.getString(curs.getColumnIndex("NAME"));
				alterCode(contextCAct, 0, modVal, "AddCode");
			}
		});		
	}//end of OnCreate			

	
    /**
     * Shows the code dialog in add, edit or view mode, with the mode compared case-insensitively,
     * so "AddCode" matches "addCode". Edit and view load the record for code_id into the fields.
     * Save refuses a changed code that is in use or already present, requires code and name, then
     * inserts or updates and refreshes the list through requeryModCursors. The EditTexts are
     * stored in static fields so the listeners read the current dialog's views.
     */
    private static void alterCode(final Context context, final long code_id, final String modifier, final String appMode) {
    	final Dialog dialog = new Dialog(context);

    	dialog.setContentView(R.layout.alter_code);
    	dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    	dialog.setCancelable(true);    	    	

    	eTxtCode = (EditText) dialog.findViewById(R.id.eTxtCode);
    	eTxtCodeDesc = (EditText) dialog.findViewById(R.id.eTxtCodeDesc);            
    	eTxtCodeName = (EditText) dialog.findViewById(R.id.eTxtCodeName);
    	eTxtCodeOrder = (EditText) dialog.findViewById(R.id.eTxtCodeOrder);
    	btnSave = (Button) dialog.findViewById(R.id.btnSave);
    	btnCancel = (Button) dialog.findViewById(R.id.btnCancel);


		if (appMode.equalsIgnoreCase("editCode") || appMode.equalsIgnoreCase("viewCode")) {
			// If no row matches code_id, moveToFirst fails and the fields stay empty.
			editCodeCursor = mainDBHelper.getCodeDetails(code_id);

			if (editCodeCursor.moveToFirst()) {
				cc_code_content = editCodeCursor.getString(editCodeCursor.getColumnIndex("CODE"));
				cc_name_content = editCodeCursor.getString(editCodeCursor.getColumnIndex("NAME"));
				cc_order_content = editCodeCursor.getString(editCodeCursor.getColumnIndex("ORDERING"));
				cc_desc_content = editCodeCursor.getString(editCodeCursor.getColumnIndex("DESCRIPTION"));

				eTxtCode.setText(cc_code_content);
				eTxtCodeName.setText(cc_name_content);
				eTxtCodeOrder.setText(cc_order_content);
				eTxtCodeDesc.setText(cc_desc_content);
			}
		}
    	

		if (appMode.equalsIgnoreCase("addCode")) {
			dialog.setTitle(context.getString(R.string.addmod_text, modifier));		
		}
      
    	
		else if (appMode.equalsIgnoreCase("editCode")) {
			dialog.setTitle(context.getString(R.string.editmod_text, modifier));						
			// Lets save detect a changed code: for example, if "A1" was loaded and "A2" typed, the
			// in-use and duplicate checks run.
			init_code_val = cc_code_content;
			btnSave.setVisibility(View.VISIBLE);
		}

		else if (appMode.equalsIgnoreCase("viewCode")) {
			dialog.setTitle(context.getString(R.string.viewmod_text, modifier));						
			btnSave.setVisibility(View.GONE);
			// Non-focusable fields cannot be edited, so view mode is read-only with the save
			// button hidden; cancel is stretched across the freed space.
			eTxtCode.setFocusable(false);
			eTxtCodeName.setFocusable(false);
			eTxtCodeOrder.setFocusable(false);
			eTxtCodeDesc.setFocusable(false);			
			LinearLayout.LayoutParams lp_l = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
			);

			btnCancel.setLayoutParams(lp_l);
		}

		else {
			// Reached only for a mode that is not add, edit or view.
			Log.d(" ", "Error, editCodeCursor count = " + String.valueOf(editCodeCursor.getCount()));
		}
				
		if (editCodeCursor != null) {		
			// The values are already copied into cc_* and the EditTexts, so the cursor is no
			// longer needed.
			editCodeCursor.close();
		}
		
		//Set the buttons
	    btnSave = (Button) dialog.findViewById(R.id.btnSave);
	    btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		   
	    btnSave.setOnClickListener(new OnClickListener()	{
			public void onClick(final View v) {
				passVal = true;

				if (appMode.equalsIgnoreCase("editCode")) {
					// Edit mode clears the list's checked state when the dialog is saved.
					codeListCBAdapter.unselectAll();
				}
					
				String type_content = modifier;
				String code_content = eTxtCode.getText().toString();        	
				String name_content = eTxtCodeName.getText().toString();
				String order_content = eTxtCodeOrder.getText().toString();
				String desc_content = eTxtCodeDesc.getText().toString();

				Log.d("init_code_val = ", init_code_val + ", code_content = " + code_content );
				// The checks run in order and stop at the first that fails. In edit mode, an
				// unchanged code skips the in-use and duplicate checks. Changing "A1" to "A2" is
				// refused if A1 is active, otherwise refused if A2 already exists. Add mode only
				// checks for a duplicate. Each refusal shows a toast and leaves the dialog open.
				if ((appMode.equalsIgnoreCase("editCode")) &&
					(!code_content.equals(init_code_val)) &&
					(mainDBHelper.isCodeActive(init_code_val))) {
					Toast.makeText(context, context.getString(R.string.error_edit_fk), Toast.LENGTH_LONG).show();

				}

				else if ((appMode.equalsIgnoreCase("editCode")) && (!code_content.equals(init_code_val))
					&& (mainDBHelper.isCodePresent(code_content))) {
					Toast.makeText(context, context.getString(R.string.error_add_code_dupe), Toast.LENGTH_LONG).show();
				}

				else if ((appMode.equalsIgnoreCase("addCode")) && (mainDBHelper.isCodePresent(code_content))) {
					Toast.makeText(context, context.getString(R.string.error_add_code_dupe), Toast.LENGTH_LONG).show();
				}


				else {

					//Check validation
					if (code_content.length() == 0 ) { //Check value and set focus if false.
						// Both required-field checks run before passVal is tested, so an empty
						// code and an empty name are flagged together.
						eTxtCode.setError(context.getString(R.string.code_valid));
						passVal = false;				
					}

					if (name_content.length() == 0 ) { //Check value and set focus if false.
						eTxtCodeName.setError(context.getString(R.string.cname_valid));
						passVal = false;				
					}

					if (appMode.equalsIgnoreCase("addCode") && (passVal)) {
						long i = mainDBHelper.insert_into_code(
							type_content,
							code_content,
							name_content,
							desc_content,
							order_content);
			            // A result above 0 counts as success.
			            if (i > 0) {
							Toast.makeText(context, context.getString(R.string.success_add), Toast.LENGTH_SHORT).show();
						}
						else {	
							Toast.makeText(context, context.getString(R.string.error_add), Toast.LENGTH_SHORT).show();						
						}
				         
				         // The list is refreshed and the dialog closed whether the insert
				         // succeeded or not; only failed validation keeps the dialog open.
				         requeryModCursors(context);
				         dialog.dismiss();
					}

					else if (appMode.equalsIgnoreCase("editCode") && (passVal)) {
						// A result above 0 counts as success; the code type is not passed, so an
						// edit keeps the record's type.
						int res = mainDBHelper.updateCodesbyID(code_id, code_content, name_content, order_content, desc_content);
						if (res > 0) {	
							Toast.makeText(context, context.getString(R.string.success_edit), Toast.LENGTH_SHORT).show();
				        }				        
						else {
							Toast.makeText(context, context.getString(R.string.error_edit), Toast.LENGTH_SHORT).show();
				        }

						requeryModCursors(context);
						dialog.dismiss();
					}				
					
					if (editCodeCursor != null) {		
						editCodeCursor.close();
					}


				}
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener()  {
			public void onClick(final View v) {
				// Cancelling an edit clears the list's checked state, as saving does.
				if (appMode.equalsIgnoreCase("editCode")) {
					codeListCBAdapter.unselectAll();
				}
				if (editCodeCursor != null) {		
					editCodeCursor.close();
				}

				dialog.cancel();
			}
		});
		
		dialog.show();		    	
    	
    }



	/**
	 * Opens a bottom-anchored menu dialog for one code and records it in selId, selName and
	 * selMod. Update reopens the code in edit mode, cancel clears the list selection, and delete
	 * first checks whether the code is in use.
	 */
	public static void openDelEditContextMenu(final Context context, final long modId, final String mName, final String mMod) {
		selId = modId;
		selName = mName;
		selMod = mMod;
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setGravity(Gravity.BOTTOM);      
		
		//setting custom layout to dialog

		dialog.setContentView(R.layout.edit_checkbox_list_dialog);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);
		

		//Set the buttons
		btnUpdate = (Button) dialog.findViewById(R.id.btnUpdate);
		btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnDelete = (Button) dialog.findViewById(R.id.btnDelete);

		btnUpdate.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// The menu closes before the edit dialog opens, so only one dialog is shown.
				dialog.dismiss();
				alterCode(context, selId, mMod, "editCode");
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(final View v)  {
	    		dialog.cancel();                                
	    		dialog.dismiss();
				codeListCBAdapter.unselectAll();
			}
		});

		btnDelete.setOnClickListener(new OnClickListener()	{
			public void onClick(final View v) {
				//Check if the code record is used by any elements.
				Cursor c = mainDBHelper.getCodeDetails(selId);
				String cVal = null;
				if (c.moveToFirst()) {
					cVal = c.getString(c.getColumnIndex("CODE"));
				}
				c.close();

				// A code that is still in use cannot be deleted; the menu stays open with a toast.
				if (mainDBHelper.isCodeActive(cVal)) {
					Toast.makeText(context, context.getString(R.string.error_edit_fk), Toast.LENGTH_LONG).show();
				}

				else {
					dialog.dismiss();
		            AlertDialog.Builder adb = new AlertDialog.Builder(context);
		            adb.setTitle(context.getString(R.string.confdel_text));
		            adb.setMessage(context.getString(R.string.delmod_text, selName));
		            adb.setPositiveButton(context.getString(R.string.btnOkLbl), new DialogInterface.OnClickListener()  { 
		                public void onClick(DialogInterface confirmDialog, int which) {
							// A return of 0 is treated as failure and only logged; any other value
							// refreshes the list.
							int retVal = mainDBHelper.delCodeByID(selId);
							if (retVal == 0)
								Log.e("DB Error", "Error performing deletion on DH_CODE table");
							else
								requeryModCursors(context);
						}
		            });
		                    
		            adb.setNegativeButton(context.getString(R.string.btnCancelLbl), new DialogInterface.OnClickListener() { 
		                public void onClick(DialogInterface confirmDialog, int which) {
		    				// The menu was already dismissed before the confirmation opened, so
		    				// declining mainly clears the list selection.
		    				dialog.dismiss();
							codeListCBAdapter.unselectAll();
						}
		            });
		            adb.show();
				}
			}                
		});
		dialog.show();
	}		
	

	/**
	 * Reloads the list for ctype, the type on screen, and swaps it into the current adapter.
	 * codeCursor, the cursor loader B delivered, is closed only after the adapter has moved off it.
	 */
	public static void requeryModCursors(final Context context)  {
		Cursor newCodeCursor = mainDBHelper.getEditableLOV(ctype);  	
		codeListCBAdapter.swapTheCursor(newCodeCursor);	
		if (codeCursor != null) {
			codeCursor.close();
		}
	}


	@Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        Loader<Cursor> loader;
        switch (loaderID) {
	// Create a new Loader for the code types
	      case LOADER_A_ID:
	      	  loader = new CursorLoader(this, CODT_URI, null, null, null, null)  {
	          private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

	          @Override
	          public Cursor loadInBackground()  {
				  codeTypeCursor = mainDBHelper.getCodeTypes();
	      	      if (codeTypeCursor != null) {
					  // Ensure the cursor window is filled
					  codeTypeCursor.getCount();
						codeTypeCursor.registerContentObserver(mObserver);
					}
					codeTypeCursor.setNotificationUri(getContext().getContentResolver(), CODT_URI);
		    	    return codeTypeCursor;
		      	}
			  }; 
			  break; 

		// Create a new Loader for the Code list	
	      case LOADER_B_ID:
	      	  loader = new CursorLoader(this, COD_URI, null, null, null, null)  {
	          private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

	          @Override
	          public Cursor loadInBackground()  {
				  // Stored in the static field as well as returned, so onLoadFinished and
				  // requeryModCursors can reach it.
				  codeCursor = mainDBHelper.getEditableLOV(ctype);
	      	      if (codeCursor != null) {
					  // Ensure the cursor window is filled
					  codeCursor.getCount();
						codeCursor.registerContentObserver(mObserver);
					}
					codeCursor.setNotificationUri(getContext().getContentResolver(), COD_URI);
		    	    return codeCursor;
		      	}
			  };
			  break;

	      default:
	      	loader = null;
	        break;
	    }

	    return loader;
	}

	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)  {
    	switch (loader.getId()) {
    	      case LOADER_A_ID:
    	      	CodeTypeAdapter.swapCursor(cursor); 
    	      	break; 
    	
    	      case LOADER_B_ID:
    	      	codeListCBAdapter.swapCursor(cursor); 
    	    	dh_code_cnt_heading.setText(mainDBHelper.getCodeTypeDescription(ctype) + " " + getString(R.string.codelist_header) + " (" + codeCursor.getCount() + ")");
				codeListCBAdapter.populateAdapter();
    	      	break; 
    	
    	      default:
    	        break;
        }
    }

	@Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
        	      case LOADER_A_ID:
        	      	CodeTypeAdapter.swapCursor(null);
        	      	break; 
        	
        	      case LOADER_B_ID:
        	      	codeListCBAdapter.swapCursor(null); 
        	      	break; 
        	
        	      default:
        	        break;
        }
    }


}//This is the main class bracket
