/*
 * Shows a full-screen dialog over its own log_detail layout with two linked spinners. Choosing a
 * modifier reads that row's TYPE, and the second spinner is then filled from DBHelper.getLOV for
 * that type. Both cursors are queried on the UI thread and handed to startManagingCursor, so the
 * activity closes them when it is destroyed. Both dialog buttons only close the dialog.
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

public class LogDetailDialogActivity extends Activity implements AdapterView.OnItemSelectedListener {
    Button btnSave;
    Button btnCancel;
    private DBHelper mainDBHelper;
    /**
     * Managed cursors for the modifier list and the current value list; lovCursor is replaced on
     * each modifier choice, and the earlier cursor stays managed until the activity ends.
     */
    private Cursor modifierCursor;
    private Cursor lovCursor;
    private Dialog dialog;

    @Override
    protected void onResume() {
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
        setContentView(R.layout.log_detail);

        if (mainDBHelper == null) {
            mainDBHelper = DBHelper.getInstance(this);
        }

        // The dialog inflates the same log_detail layout as the activity and covers it, so its
        // buttons and both spinners are looked up in the dialog.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.log_detail);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setTitle("Add your lithological detail");
        dialog.setCancelable(true);

        final Spinner modifierSpinner = (Spinner)dialog.findViewById(R.id.spinnerModifier);
        // The spinner reports its initial selection once it is laid out, so the value list fills
        // for the first modifier without any user action.
        modifierSpinner.setOnItemSelectedListener(this);
        modifierCursor = mainDBHelper.getModifiers();
        startManagingCursor(modifierCursor);
        String[] modifierFrom = new String[]{"NAME"};
        int[] modifierTo = new int[]{android.R.id.text1};
        // This constructor, which takes no flags argument, registers the adapter to requery its
        // cursor when the content changes.
        SimpleCursorAdapter modifierAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, modifierCursor, modifierFrom, modifierTo);
        modifierAdapter.setDropDownViewResource(R.layout.dropdown_item);
        modifierSpinner.setAdapter(modifierAdapter);

        btnSave = (Button)dialog.findViewById(R.id.btnSave);
        btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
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

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // The spinner is looked up again in the dialog rather than taken from parent; both refer
        // to the modifier spinner, the only view with this listener.
        final Spinner modifierSpinner = (Spinner)dialog.findViewById(R.id.spinnerModifier);
        Cursor cc = (Cursor) modifierSpinner.getSelectedItem();
        String code_type = null;
        if (cc != null) {
            // The TYPE of the chosen modifier row decides which value list getLOV returns; with no
            // selection, the value spinner is left as it is.
            code_type = cc.getString(cc.getColumnIndex("TYPE"));
            Toast.makeText(getApplicationContext(), "ZZZZZZZZZZ You selected code = "+code_type, Toast.LENGTH_SHORT).show();
            populateLov(code_type);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    private void populateLov(String codeType) {
        String[] lovFrom = new String[]{"NAME"};
        int[] lovTo = new int[]{android.R.id.text1};
        final Spinner lovSpinner = (Spinner)dialog.findViewById(R.id.spinnerLovs);
        // Each call queries a new cursor and builds a new adapter, replacing what the value
        // spinner showed before.
        lovCursor = mainDBHelper.getLOV(codeType);
        startManagingCursor(lovCursor);
        SimpleCursorAdapter lovAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, lovCursor, lovFrom, lovTo);
        lovAdapter.setDropDownViewResource(R.layout.dropdown_item);
        lovSpinner.setAdapter(lovAdapter);
    }

}
