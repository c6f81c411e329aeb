/*
 * Shows a lithology spinner filled from DBHelper and a button that opens a full-screen detail
 * dialog. The dialog links two spinners: choosing a modifier reads its TYPE, and a second spinner
 * is then filled from getLOV for that type. Every cursor is queried on the UI thread and handed to
 * startManagingCursor, so the activity closes them when it is destroyed. The dialog's buttons only
 * close it.
 */
package com.calrivio;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

public class LogMainActivity extends Activity {
    /**
     * btnSave and btnCancel are reassigned to the current dialog's buttons on each open;
     * btnAddDetail holds the main layout's button.
     */
    Button btnAddDetail;
    Button btnSave;
    Button btnCancel;
    private DBHelper mainDBHelper;
    /**
     * modifierCursor and lovCursor are replaced each time a dialog opens or a modifier is chosen;
     * replaced cursors stay managed until the activity is destroyed.
     */
    private Cursor lithologyCursor;
    private Cursor modifierCursor;
    private Cursor lovCursor;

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
        setContentView(R.layout.log_main);

        if (mainDBHelper == null) {
            mainDBHelper = DBHelper.getInstance(this);
        }

        Spinner lithologySpinner = (Spinner) findViewById(R.id.spinnerLith);
        lithologyCursor = mainDBHelper.getLithologies();
        startManagingCursor(lithologyCursor);
        String[] lithologyFrom = new String[]{"NAME"};
        int[] lithologyTo = new int[]{android.R.id.text1};
        SimpleCursorAdapter lithologyAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, lithologyCursor, lithologyFrom, lithologyTo);
        lithologyAdapter.setDropDownViewResource(R.layout.dropdown_item);
        lithologySpinner.setAdapter(lithologyAdapter);

        // The add-detail button is the view with id btnSave in the log_main layout, which is
        // separate from the dialog's btnSave found later in log_detail.
        btnAddDetail = (Button) findViewById(R.id.btnSave);
        btnAddDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press builds a new dialog and queries a new modifier cursor, so every press
                // shows a freshly read list.
                final Dialog dialog = new Dialog(LogMainActivity.this);
                dialog.setContentView(R.layout.log_detail);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.setTitle("Add your lithological detail");
                dialog.setCancelable(true);

                final Spinner modifierSpinner = (Spinner) dialog.findViewById(R.id.spinnerModifier);
                modifierCursor = mainDBHelper.getModifiers();
                startManagingCursor(modifierCursor);
                String[] modifierFrom = new String[]{"NAME"};
                int[] modifierTo = new int[]{android.R.id.text1};
                SimpleCursorAdapter modifierAdapter = new SimpleCursorAdapter(LogMainActivity.this, android.R.layout.simple_spinner_item, modifierCursor, modifierFrom, modifierTo);
                modifierAdapter.setDropDownViewResource(R.layout.dropdown_item);
                modifierSpinner.setAdapter(modifierAdapter);
                // The spinner reports its first selection after layout, so the value list fills
                // for the first modifier right away.
                modifierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // Shadows the outer modifierSpinner with the same view, read back from the
                        // dialog.
                        final Spinner modifierSpinner = (Spinner) dialog.findViewById(R.id.spinnerModifier);

                        Cursor cc = (Cursor) modifierSpinner.getSelectedItem();
                        String code_type = null;
                        if (cc != null) {
                            // The TYPE of the chosen modifier row picks the value list; a null
                            // selection leaves the value spinner unchanged.
                            code_type = cc.getString(cc.getColumnIndex("TYPE"));
                            Toast.makeText(getApplicationContext(), "You selected code = " + code_type, Toast.LENGTH_SHORT).show();
                            populateLov(code_type);
                        }

                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                    // Kept inside this listener so that it can reach the dialog captured by the
                    // enclosing click handler.
                    private void populateLov(String codeType) {

                        String[] lovFrom = new String[]{"NAME"};
                        int[] lovTo = new int[]{android.R.id.text1};
                        final Spinner lovSpinner = (Spinner) dialog.findViewById(R.id.spinnerLovs);
                        // Overwrites the activity field with the new cursor; startManagingCursor
                        // keeps the previous one open until the activity ends.
                        lovCursor = mainDBHelper.getLOV(codeType);
                        startManagingCursor(lovCursor);
                        SimpleCursorAdapter lovAdapter = new SimpleCursorAdapter(LogMainActivity.this, android.R.layout.simple_spinner_item, lovCursor, lovFrom, lovTo);
                        lovAdapter.setDropDownViewResource(R.layout.dropdown_item);
                        lovSpinner.setAdapter(lovAdapter);
                    }
                });

                btnSave = (Button) dialog.findViewById(R.id.btnSave);
                btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                // Save calls dismiss and Cancel calls cancel; both close the dialog, and no cancel
                // listener is set here.
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });
    }


}
