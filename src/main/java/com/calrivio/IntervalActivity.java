/*
 * Lists the logged depth intervals of one drill hole and lets the user open or edit them. Loader 1
 * queries the hole's intervals through DBHelper into the list; loader 2 queries the lithology list
 * into a spinner inside an edit dialog opened by a long press. Saving that dialog updates the row
 * through DBHelper and then notifies INTERVAL_URI, which makes loader 1 query again and refresh
 * the list. The long-press handler stores the row's lcode in lcode_content and builds
 * lithologySpinner, and onLoadFinished reads both to preselect the matching lithology.
 */
package com.calrivio;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class IntervalActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
    Cursor intervalCursor;
    private String TAG = this.getClass().getName();
    Context context = this;
    private DBHelper mainDBHelper;
    private SimpleCursorAdapter intervalAdapter;
    private SimpleCursorAdapter lithologyAdapter;
    private long selDrillId;
    private String selDrillName;
    Button buttonUpdate;
    Button buttonCancel;
    Button buttonDelete;
    private Spinner lithologySpinner;

    /**
     * Loader ids; onCreateLoader, onLoadFinished and onLoaderReset switch on them to tell the
     * interval list's loader from the lithology spinner's.
     */
    private static final int LOADER_A_ID =1;
    private static final int LOADER_B_ID =2;
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
    /**
     * lcode of the interval last long-pressed; when loader 2 delivers, onLoadFinished selects the
     * spinner item that matches it.
     */
    private String lcode_content;

    /**
     * Assigned in onCreateLoader and used only as notification keys for the loaded cursors; the
     * rows themselves come from DBHelper, not from a content provider.
     */
    private Uri INTERVAL_URI;
    private Uri LITH_URI;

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
        setContentView(R.layout.intervals);

        if (mainDBHelper == null) {
            mainDBHelper = DBHelper.getInstance(this);
        }

        // Get the drill_id and hole name ..
        selDrillName = getIntent().getExtras().getString("drill_name");
        // drill_id falls back to 0 when the extra is absent, and getIntervals is then asked for
        // hole 0.
        selDrillId = getIntent().getLongExtra("drill_id", 0);


        TextView intTextView = (TextView) findViewById(R.id.heading);
        intTextView.setText(getString(R.string.inthole_header, selDrillName));

        ListView intListView = (ListView) findViewById(R.id.intListView);

        String[] from = new String[]{"interval","lith_name","lithology"}; // must match the cursor.
        int[] to = new int[]{R.id.interval, R.id.name, R.id.detail};
        // The adapter starts with no cursor; onLoadFinished swaps in the interval cursor once
        // loader 1 delivers it, and flag 0 leaves requerying to the loader rather than the
        // adapter.
        intervalAdapter = new SimpleCursorAdapter(this, R.layout.interval_row, null, from, to, 0);
        intListView.setAdapter(intervalAdapter);

        mCallbacks = this;
        final LoaderManager lm = getLoaderManager();

        // When no loader with this id exists yet, initLoader calls onCreateLoader right here, and
        // that call also assigns INTERVAL_URI and LITH_URI.
        lm.initLoader(LOADER_A_ID, null, mCallbacks);

        intListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), DetailDescriptionActivity.class);
                intent.putExtra("hole", selDrillName);
                // getItemId(position) moves the adapter's cursor to the clicked row, so the
                // description and interval read from getCursor() just after belong to that row;
                // keep this call before them.
                intent.putExtra("log_id", intervalAdapter.getItemId(position));
                intent.putExtra("lith_description", intervalAdapter.getCursor().getString(intervalAdapter.getCursor().getColumnIndex("description")));
                intent.putExtra("interval", intervalAdapter.getCursor().getString(intervalAdapter.getCursor().getColumnIndex("interval")));
                startActivity(intent);
            }
        });

        intListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Each long press builds a fresh edit dialog from the geology_log layout,
                // prefilled with the pressed row's depths and its lithology.
                final Dialog dialog = new Dialog(parent.getContext());
                dialog.setContentView(R.layout.geology_log);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                dialog.setTitle(getString(R.string.editlog_header));
                dialog.setCancelable(true);

                // The first long press creates loader 2; later ones restart it, so the lithology
                // list is queried again and onLoadFinished runs once more to select this row's
                // lcode in the newly built spinner.
                Loader<Cursor> lithLoader = getLoaderManager().getLoader(LOADER_B_ID);
                if (lithLoader == null) {
                    lm.initLoader(LOADER_B_ID, null, mCallbacks);
                } else {
                    lm.restartLoader(LOADER_B_ID, null, mCallbacks);
                }

                // getItemAtPosition returns the adapter's cursor moved to the pressed row, so the
                // id, depths and lcode read below are that row's.
                final Cursor cursor = (Cursor)parent.getItemAtPosition(position);
                final int item_id = cursor.getInt(cursor.getColumnIndex("_id"));


                // Depths are shown as float text: a stored 12.5 appears as "12.5" and a stored 10
                // as "10.0".
                float depth_from_content = cursor.getFloat(cursor.getColumnIndex("depth_from"));
                float depth_to_content = cursor.getFloat(cursor.getColumnIndex("depth_to"));
                lcode_content = cursor.getString(cursor.getColumnIndex("lcode"));

                // Set up a spinner of Lithological levels
                lithologySpinner = (Spinner) dialog.findViewById(R.id.lithology_spinner);
                String[] lithologyFrom = new String[]{"NAME"};
                int[] lithologyTo = new int[]{android.R.id.text1};
                // This adapter also starts empty; the lithology cursor arrives through
                // onLoadFinished for loader 2.
                lithologyAdapter = new SimpleCursorAdapter(IntervalActivity.this, android.R.layout.simple_spinner_item, null, lithologyFrom, lithologyTo, 0);
                lithologyAdapter.setDropDownViewResource(R.layout.dropdown_item);
                lithologySpinner.setAdapter(lithologyAdapter);

                TextView TxtId = (TextView) dialog.findViewById(R.id.idRow);
                TxtId.setText(getString(R.string.dfrom_header));
                final EditText eTxtDFrom = (EditText) dialog.findViewById(R.id.eTxtDFrom);
                eTxtDFrom.setText(String.valueOf(depth_from_content));



                TextView TxtDTo = (TextView) dialog.findViewById(R.id.TxtDTo);
                TxtDTo.setText(getString(R.string.dto_header));
                final EditText eTxtDTo = (EditText) dialog.findViewById(R.id.eTxtDTo);
                eTxtDTo.setText(String.valueOf(depth_to_content));

                buttonUpdate = (Button) dialog.findViewById(R.id.btnUpdate);
                buttonCancel = (Button) dialog.findViewById(R.id.btnCancel);
                buttonUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String dfrom = eTxtDFrom.getText().toString();
                        String dto  = eTxtDTo.getText().toString();
                        // The selected item is the lithology cursor moved to the chosen row; with
                        // nothing selected, lcode stays null and is passed to update_byID as null,
                        // while both depth strings are passed exactly as typed.
                        Cursor cc = (Cursor) lithologySpinner.getSelectedItem();
                        String lcode=null;
                        if (cc != null) {
                            lcode = cc.getString(cc.getColumnIndex("CODE"));
                        }
                        // A positive count from update_byID is treated as success; zero or less
                        // shows the error toast and skips the refresh.
                        int effected = mainDBHelper.update_byID(item_id, dfrom, dto, lcode);
                        if ( effected > 0 ) {
                            Toast.makeText(getApplicationContext(), getString(R.string.success_edit), Toast.LENGTH_SHORT).show();
                            // Let the system refresh the list from the database
                            getContentResolver().notifyChange(INTERVAL_URI, null);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_edit), Toast.LENGTH_LONG).show();
                        }
                        // The dialog closes whether or not the update succeeded.
                        dialog.dismiss();
                    }
                });

                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                dialog.show();
                // Returning true consumes the long press, so the item click listener does not also
                // open the detail screen.
                return true;
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both URIs are set on every loader creation; the update button's notifyChange uses
        // INTERVAL_URI, so it depends on loader 1 having been created first.
        INTERVAL_URI = Uri.parse("content://com.calrivio.android.personalgeo.contentprovider/intervals");
        LITH_URI = Uri.parse("content://com.calrivio.android.personalgeo.contentprovider/lithology");
        CursorLoader cLoader = null;

        switch (id) {
            case LOADER_A_ID:

                // loadInBackground is overridden to query DBHelper directly, so the URI and query
                // arguments passed to the constructor play no part in the load.
                cLoader = new CursorLoader(this, INTERVAL_URI, null, null, null, null) {
                    // Because the default loadInBackground is replaced, the content observer
                    // CursorLoader would normally register is registered here by hand; when the
                    // cursor reports a change, it forces this loader to load again.
                    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
                    @Override
                    public Cursor loadInBackground() {
                        Cursor intervalCursor = mainDBHelper.getIntervals(selDrillId);
                        // getCount makes the query run and fill the cursor on the background
                        // thread, instead of later on the UI thread when the list first reads it.
                        if (intervalCursor != null) intervalCursor.getCount();

                        if (intervalCursor != null) {
                            intervalCursor.registerContentObserver( mObserver );
                        }

                        // Tying the cursor to INTERVAL_URI lets the update button's notifyChange
                        // reach mObserver and reload the list.
                        intervalCursor.setNotificationUri(getContext().getContentResolver(), INTERVAL_URI);
                        return intervalCursor;
                    }
                };
                break;
            case LOADER_B_ID:

                // Same pattern as loader 1, applied to the lithology list and tied to LITH_URI.
                cLoader = new CursorLoader(this, LITH_URI, null, null, null, null) {
                    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
                    @Override
                    public Cursor loadInBackground() {
                        Cursor lithologyCursor = mainDBHelper.getLithologies();
                        if (lithologyCursor != null) lithologyCursor.getCount();

                        if (lithologyCursor != null) {
                            lithologyCursor.registerContentObserver(mObserver);
                        }

                        lithologyCursor.setNotificationUri(getContext().getContentResolver(), LITH_URI);
                        return lithologyCursor;
                    }
                };
                break;
            default:
                Log.d(TAG, "onCreateLoader() returning null");
        }
        return cLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int TOKEN=loader.getId();
        switch (TOKEN) {
            case LOADER_A_ID:
                // swapCursor returns the old cursor without closing it; CursorLoader closes its
                // previous cursor itself when it delivers a new one.
                intervalAdapter.swapCursor(cursor);
                break;
            case LOADER_B_ID:
                lithologyAdapter.swapCursor(cursor);
                int spinnerPosition = 0; // zero is default
                // this according to the lcode of the actual record, try to display the spinner with that item.
                for (int i=0; i<lithologySpinner.getCount(); i++) {
                    // Compares each item's second column with lcode_content and takes the first
                    // match. With no match, or with lcode_content null, the first item stays
                    // selected; if item 3 matches, the spinner shows item 3.
                    String currentSpinnerString = ((Cursor) lithologySpinner.getItemAtPosition(i)).getString(1);
                    if (currentSpinnerString.equals(lcode_content)) {
                        spinnerPosition = i;
                        break;
                    }
                }
                lithologySpinner.setSelection(spinnerPosition);

                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset() called");
        int TOKEN=loader.getId();
        switch (TOKEN) {
            case LOADER_A_ID:
                // Clearing the adapters drops their references before the loader closes its
                // cursor.
                intervalAdapter.swapCursor(null);
                break;
            case LOADER_B_ID:
                lithologyAdapter.swapCursor(null);
                break;
            default:
                break;
        }
    }


}
