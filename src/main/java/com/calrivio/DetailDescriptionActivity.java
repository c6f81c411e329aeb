/*
 * Shows the detailed lithology description of one interval, taken from the launching intent, and
 * lets a long press edit it. onCreate reads the log_id, lith_description, hole and interval
 * extras, then fillDetailedLithList shows the text. It also wires a dialog whose save writes
 * through DBHelper.update_byID and notifies the intervals content URI.
 */
package com.calrivio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/*
 * This is a detailed description activity
 */
public class DetailDescriptionActivity extends Activity {
	
	private final String TAG=getClass().getSimpleName();
	
	private Context contextDDAct=this;
	
	private long selLogId;
	
	private String selDetLith;
	
	private String selInterval;
		
	Button buttonSave;
	Button buttonCancel;
	
	/**
	 * Static, so only the first onCreate fetches it and later instances reuse it.
	 */
	private static DBHelper mainDBHelper;

	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(mainDBHelper==null){
			mainDBHelper = DBHelper.getInstance(this);
		}
		setContentView(R.layout.detailed_lith);
		// Defaults to 0 when the extra is missing.
		selLogId=getIntent().getLongExtra("log_id", 0);		
		selDetLith=getIntent().getStringExtra("lith_description");
		// A missing or empty description shows a toast and calls finish.
		if(TextUtils.isEmpty(selDetLith)){
			Toast.makeText(getApplicationContext(), getString(R.string.nodesc_text), Toast.LENGTH_SHORT).show();
			finish();			
			}
		
		selInterval=getIntent().getStringExtra("interval");
		TextView ddTextView=(TextView) findViewById(R.id.heading);
		// The heading is formatted from a string resource, with the hole and interval extras as
		// its arguments.
		ddTextView.setText(contextDDAct.getString(R.string.descint_header
						, getIntent().getStringExtra("hole")
							, selInterval));
		
		fillDetailedLithList();
	}
	
	/**
	 * fill detailed lithology list
	 */
	private void fillDetailedLithList(){		
		final TextView ddTextView=(TextView) findViewById(R.id.DetailedLithTextView);
		ddTextView.setText(selDetLith);
		ddTextView.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				final Dialog dialog = new Dialog(DetailDescriptionActivity.this);
		        dialog.setContentView(R.layout.geology_description);
		               
		        // Makes the edit dialog fill the screen.
		        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		        dialog.setTitle(getString(R.string.editlith_header));
		        dialog.setCancelable(true);
		        
		        TextView view = (TextView) dialog.findViewById(R.id.idRow);
		        final EditText eTxtDDesc = (EditText) dialog.findViewById(R.id.eTxtDDesc);
		        eTxtDDesc.setText(selDetLith);
		        
		        buttonSave = (Button) dialog.findViewById(R.id.btnSave);                
		        buttonCancel = (Button) dialog.findViewById(R.id.btnCancel);		         
		        
				buttonSave.setOnClickListener(new View.OnClickListener() {		                    
					public void onClick(View v) {
						
						// Counts as success when at least one row is updated. The view and
						// selDetLith then take the new text, so the next long press opens with it,
						// and observers of the intervals URI are notified. The dialog closes in
						// either case.
						int recsUpdated = mainDBHelper.update_byID(selLogId, eTxtDDesc.getText().toString());
						if(recsUpdated>0){
							Toast.makeText(getApplicationContext(), getString(R.string.success_edit), Toast.LENGTH_SHORT).show();
							ddTextView.setText(eTxtDDesc.getText().toString());
							selDetLith = eTxtDDesc.getText().toString();
							getContentResolver().notifyChange(Uri.parse("content://com.calrivio.android.personalgeo.contentprovider/intervals"),null);
							}
						else{
							Toast.makeText(getApplicationContext()
									, getString(R.string.error_edit), Toast.LENGTH_LONG).show();
						}							
						dialog.dismiss(); 
						}
				});
					                                    
				buttonCancel.setOnClickListener(new View.OnClickListener() {                 
							public void onClick(View v) {                                	                                    
							dialog.cancel();
							}
					});          
		                
		        dialog.show();	
				return true;
			}			
		});
	}
}//DetailDescriptionActivity
