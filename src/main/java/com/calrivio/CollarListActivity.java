/*
 * Shows the list of drill hole collars from the database, loaded by a CursorLoader on COL_URI and
 * bound to a CheckBoxCursorAdapter. onCreate gets the shared DBHelper, then fillCollarList creates
 * the database, wires the adapter and starts the loader. The loader's cursor is tied to COL_URI,
 * so any notifyChange on that URI (onResume, a delete) reloads the list, and onLoadFinished swaps
 * the new cursor in. Taps open IntervalActivity and long taps open LogMainTabsActivity in edit
 * mode. State is kept in static fields so that the static openDelEditContextMenu can reach the
 * adapter and helper and record the chosen hole for the options menu.
 */
package com.calrivio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrivio.android.listactivity.CheckBoxCursorAdapter;

import java.io.IOException;

public class CollarListActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor>

{
	/**
	 * Used to read string resources and reach the content resolver.
	 */
	private Context contextCLAct =this;
	private String TAG= getClass().getName();
	
	/**
	 * Static, so it is fetched only by the first onCreate and is then shared with the static
	 * dialog method below.
	 */
	private static DBHelper mainDBHelper;
	
	private static final int LOADER_A_ID = 1;
	
	/*cursor to store all holes list */
	private static Cursor dhCursor;
	
	/*checkbox cursor adapter*/
	private static CheckBoxCursorAdapter adapt;
	
	private static final Uri COL_URI = Uri.parse("content://com.calrivio.android.personalgeo.contentprovider/collist");

	private static TextView collar_heading;
	
	private static String strColHeader; 
	
	private static ListView dhListView;
   
	/**
	 * Set only by openDelEditContextMenu and read by the dialog's update button and by the new_log
	 * and edit_log menu items; until then they hold 0 and null.
	 */
	private static long selDrillId; 
	private static String selDrillName;
	
	private static Button btnUpdate;
	private static Button btnDelete;
	private static Button btnCancel;
	
	 private static LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
     private static LoaderManager lm;
	
    @Override
    protected void onResume(){
         
             super.onResume();
             
             try{
            	 // Signals COL_URI, which is the cursor's notification URI. The loader then
            	 // reloads, so changes made in other activities appear on return and a search
            	 // result is replaced by the full list.
            	 contextCLAct.getContentResolver().notifyChange(COL_URI,null);
             }catch(Exception e){
             }
             
     }    
      
    @Override
    protected void onPause() {
            super.onPause();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collars);
		
		collar_heading = (TextView) findViewById(R.id.textViewHoleListLbl);
		strColHeader = getString(R.string.collarListLbl);
		
		if(mainDBHelper==null){
			mainDBHelper = DBHelper.getInstance(this);
		}		
		
		fillCollarList();
	}
	
	/**
	 * fill the collar (drillhole) list
	 */
	private void fillCollarList(){
            
    	// Create an array to specify the fields we want to display in the list
		// (db column name, text field id)
		String[] fromFieldNames = new String[] {"NAME", "DESC"};
		// Matched by index: NAME fills text1 and DESC fills text2.
		int[] toViewIds = new int[] {R.id.text1, R.id.text2};
	        
        try {
            // Runs before the loader starts so that the query in loadInBackground has a database;
            // an IOException becomes an unchecked Error that is not caught here.
            mainDBHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error(contextCLAct.getString(R.string.nocreatedb_text));
     	 }
		
    	
		// The adapter starts with no cursor; rows appear once onLoadFinished swaps in the loaded
		// one.
		dhListView = (ListView) findViewById(android.R.id.list);
		// assign code source to the list
		adapt = new CheckBoxCursorAdapter(this, R.layout.listview_checkedtext_custom, null, fromFieldNames,
				toViewIds, "CollarListActivity");
	    dhListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    dhListView.setAdapter(adapt);
	    // Keeps row children from taking focus so that taps reach the list listeners set below.
	    getListView().setItemsCanFocus(false);
		
	    /**
		* Initialize the Loader with id '1' and callbacks 'mCallbacks'.
		* If the loader doesn't already exist, one is created.
		* Otherwise, the already created Loader is reused. In either case,
		* the LoaderManager will manage the Loader across the Activity/Fragment lifecycle,
		* will receive any new loads once they have completed,
		* and will report this new data back to the 'mCallbacks' object.
		*/
		mCallbacks = this;
        lm = this.getLoaderManager();
		lm.initLoader(LOADER_A_ID, null, mCallbacks);
		
		dhListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Intent intent = new Intent(CollarListActivity.this
										, IntervalActivity.class);
				
				// drill_id is the adapter's id for the row, and drill_name comes from the NAME
				// column of the row at the same position.
				intent.putExtra("drill_id", adapt.getItemId(position));
				Cursor cur = (Cursor) a.getItemAtPosition(position);
				intent.putExtra("drill_name", cur.getString(cur.getColumnIndex(
		                "NAME")));								
				startActivity(intent);			
			}
		});
		
		dhListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
				Intent myEditIntent = new Intent(CollarListActivity.this, LogMainTabsActivity.class);
				myEditIntent.putExtra("drill_id", adapt.getItemId(position));
				
				Cursor cur = (Cursor) a.getItemAtPosition(position);
				myEditIntent.putExtra("drill_name", cur.getString(cur.getColumnIndex(
		                "NAME")));
				
				myEditIntent.putExtra("mode", "edit");
				startActivity(myEditIntent);
				
				// Returning true consumes the long press, so the plain click handler does not also
				// fire.
				return true;
			}
		});

	}//fillCollarList
	

	
	/**
	 * Shows a search dialog anchored to the bottom of the screen. A match replaces the list's
	 * cursor and updates the count in the heading. With no match the dialog stays open, the field
	 * is cleared and the unused result cursor is closed.
	 */
	private void openSearchDialog(final Context ctx){
		
	final Dialog srchDialog = new Dialog(ctx);
	srchDialog.getWindow().setGravity(Gravity.BOTTOM);
	srchDialog.setContentView(R.layout.srch_logs_dialog);
	srchDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
	srchDialog.setTitle(contextCLAct.getString(R.string.search_text));
	srchDialog.setCancelable(true);		
	
	Button btnCancelSrch = (Button) srchDialog.findViewById(R.id.btnCancelSrch);
	Button btnSearch = (Button) srchDialog.findViewById((R.id.btnSearch));
	final EditText srchEditText=(EditText) srchDialog.findViewById(R.id.srchEditText);					
	
	btnCancelSrch.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {                                      
			srchDialog.cancel();
			}
		});

	btnSearch.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
            String srchStr= srchEditText.getText().toString();
            Cursor searchResultCurs = mainDBHelper.getCollarsByNameSearch(srchStr);
            // moveToFirst is false for an empty result, which selects the no-match branch.
            if (searchResultCurs.moveToFirst()) {
                // The list shows the search result only until the loader next reloads, for example
                // on resume.
                dhCursor = searchResultCurs;
                adapt.swapCursor(searchResultCurs);
                collar_heading.setText(strColHeader + " ("+ searchResultCurs.getCount()+ ")");
                srchDialog.dismiss();
            } else {
                Toast.makeText(ctx, ctx.getString(R.string.norecs_text), Toast.LENGTH_SHORT).show();
                searchResultCurs.close();
                srchEditText.setText("");
            }
        }
        });
       srchDialog.show();
	}//openSearchDialog

  /* onClick method for the checkbox in the list view */
  public void toggle(View v){    
  	}
    
  /* opens the edit/delete dialog for the selected hole */
  public static void openDelEditContextMenu(final Context context
		  ,final long drillId, final String dName){
	  
	 // Stored in static fields so that later options-menu actions act on this hole.
	 selDrillId = drillId; 
	 selDrillName = dName; 
	         
	  final Dialog dialog = new Dialog(context);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);                
      final Window dWindow = dialog.getWindow();
                         
      dWindow.setGravity(Gravity.BOTTOM);         
      dialog.setContentView ( R.layout.edit_checkbox_list_dialog );         
      dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
              LayoutParams.WRAP_CONTENT);                
      dialog.setCancelable(true);
         
      btnUpdate = (Button) dialog.findViewById(R.id.btnUpdate);
      btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
      btnDelete = (Button) dialog.findViewById(R.id.btnDelete);
           
      // Opens the editor for the stored hole, then closes the dialog and clears the checkbox
      // selection.
      btnUpdate.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View v) {
    		  // Launch Log Editor Activity
    		  Intent myEditIntent = new Intent(context, LogMainTabsActivity.class);
    		  myEditIntent.putExtra("drill_id", selDrillId);
    		  myEditIntent.putExtra("drill_name", selDrillName);
    		  myEditIntent.putExtra("mode", "edit");
    		  context.startActivity(myEditIntent);                                                        
    		  dialog.dismiss();
    		  adapt.unselectAll();
    		  }
    	  });
           
      btnCancel.setOnClickListener(new View.OnClickListener() {                 
    	  public void onClick(View v) {
    		  adapt.unselectAll();
    		  dialog.cancel();
    		  dialog.dismiss();
    		  }
    	  });
           
      // Asks for confirmation first. Only a return of exactly 1 from delHoleByDrillId counts as
      // success: the list is then reloaded through COL_URI and the dialog closes. Any other value
      // shows an error and leaves this dialog open.
      btnDelete.setOnClickListener(new View.OnClickListener() {                   
    	  public void onClick(View v) {
    		  AlertDialog.Builder adb = new AlertDialog.Builder(context);
    		  adb.setTitle(context.getString(R.string.holedel_text));
    		  adb.setMessage(context.getString(R.string.holedelconf_text)+" "+dName+" "
                              + context.getString(R.string.associated_text));
    		  adb.setPositiveButton(context.getString(R.string.btnOkLbl), new AlertDialog.OnClickListener() {                               
    			  public void onClick(DialogInterface dialogInterface, int which) {
    				  if(mainDBHelper.delHoleByDrillId(drillId)==1){
    					  Toast.makeText(context, context.getString(R.string.success_del), Toast.LENGTH_LONG).show();
    					  context.getContentResolver().notifyChange(COL_URI,null);
    					  adapt.unselectAll();
    					  dialog.dismiss();
    					  }                                                         
    				  else{Toast.makeText(context, context.getString(R.string.error_del), Toast.LENGTH_LONG).show();}                                       
    				  }
    			  });
    		  		
    		  // The confirmation dialog closes itself; this also closes the edit dialog and clears
    		  // the selection.
    		  adb.setNegativeButton(context.getString(R.string.btnCancelLbl), new AlertDialog.OnClickListener() {
    			  public void onClick(DialogInterface dialogInterface, int which) {                               
    				  dialog.dismiss();
    				  adapt.unselectAll();
    				  }
    			  });
    		  adb.show();
    		  }
    	  });           
      dialog.show();		   
	   }//openDelEditContextMenu
	   
    /** Action bar item click handlers. */    
    @Override
    public boolean onCreateOptionsMenu(Menu menuOpt) {
            MenuInflater myMenuInflater = getMenuInflater();
            myMenuInflater.inflate(R.menu.context_menu, menuOpt);
            return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean result=true;
    	
        switch (item.getItemId()) {
            case R.id.new_log:
                Intent myIntent = new Intent(this, LogMainTabsActivity.class);
                // selDrillId is the last hole picked in openDelEditContextMenu, or 0 if none was
                // picked; no drill_name is sent in new mode.
                myIntent.putExtra("drill_id", selDrillId);
                myIntent.putExtra("mode", "new");
                startActivity(myIntent);
                break;
                
            case R.id.manage_codes:
            	Intent myCodesIntent = new Intent(this, CodesActivity.class);
            	startActivity(myCodesIntent);
            	break;
                
            case R.id.find_log:
                 openSearchDialog(this);
                break;
                
            case R.id.edit_log:
                 Intent myEditIntent = new Intent(this, LogMainTabsActivity.class);
                 myEditIntent.putExtra("drill_id", selDrillId);
                 myEditIntent.putExtra("drill_name", selDrillName);
                 myEditIntent.putExtra("mode", "edit");
                 startActivity(myEditIntent);
                 break;
                 
            default:
                 // Unhandled items go to the superclass, and its result is returned.
                 result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /** Context Menu for the Logs List */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v
    			,ContextMenu.ContextMenuInfo menuInfo) {
    	
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.sel_collar_context_menu, menu);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean result = true;

    	switch (item.getItemId()) {
    		case R.id.del_log:
    			// log the ids of the checked items
    			long[] checkedIds=dhListView.getCheckItemIds();
    			for(int i=0; i<checkedIds.length;i++){
    				Log.d("checkedIds", "id checked: "+checkedIds[i]);
    				}
    			break;
    			
    		case R.id.cancel_log:
    			// Cancel options
    			closeContextMenu();
    			break;
    			
    		case R.id.edit_log:
    			closeContextMenu();
                break;
                
    		default:
    			result = super.onContextItemSelected(item);
    		}
    	return result;
    	}//onContextItemSelected
    
    /** End  Context Menu for the Logs List **/
    
    /** Start Loader Callback Methods**/
    
    //  Implement the Loader Callback Interface methods
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

    // Create a new CursorLoader with the following query parameters 
    	CursorLoader cl = new CursorLoader(this, COL_URI, null, null, null, null) {
    	
    		// When the content changes, this observer calls onContentChanged, which starts a new
    		// load while the loader is started.
    		private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    	
    		//method to fill cursor from the database in a background thread
    		@Override
    		public Cursor loadInBackground() {
    		
    			// Assigned on the loader thread. The click handlers read NAME from the adapter's
    			// row instead, as this may already be a newer cursor than the one on screen.
    			dhCursor = mainDBHelper.getAllCollars();
    			if (dhCursor != null) {
    				// Ensure the cursor window is filled
    				dhCursor.getCount();        			            			            
    				// Together with the notification URI set below, this ties the cursor to
    				// COL_URI, so notifyChange(COL_URI) triggers a fresh load.
    				dhCursor.registerContentObserver(mObserver);
    				}
    		
    			dhCursor.setNotificationUri(getContext().getContentResolver(),COL_URI);
    			return dhCursor;
    			}
    		
    		};
    		return cl;
    		} // onCreateLoader
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	// The heading shows the label plus the row count, for example " (12)" for 12 rows.
    	// populateAdapter runs after the swap so that it sees the new cursor.
    	adapt.swapCursor(cursor);
    	collar_heading.setText(strColHeader + " ("+ cursor.getCount() + ")");			
    	adapt.populateAdapter();

    }
    
    /**
     * Called when a previously created loader is reset, making the data
     * unavailable
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
			
    /*
	* This causes the CursorAdapter's data
    * set to be cleared.
    */
    adapt.swapCursor(null);	
    }//onLoaderReset
    
}//CollarListActivity
