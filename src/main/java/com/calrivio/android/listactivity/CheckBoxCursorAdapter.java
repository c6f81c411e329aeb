/*
 * Shows each cursor row as a name, a description and a check mark, and keeps a single selected
 * row. The constructor looks up the _id, DESC and NAME column indexes once through
 * populateAdapter. getView then moves the cursor to each position, fills the row views and tags
 * the checkable view with a Feature holding that row's data. mSelectedPosition and mSelectedctv
 * are shared selection state: the row click listener sets them, getView re-applies them to
 * recycled views, and unselectAll clears them. Checking a row passes its id, name and description
 * to MyApplication.openDelEditContextMenu.
 */
package com.calrivio.android.listactivity;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.calrivio.MyApplication;
import com.calrivio.R;

public class CheckBoxCursorAdapter extends SimpleCursorAdapter implements
        View.OnClickListener {

    // Constants
    static final String TAG = "CheckBoxCursorAdapter";

    // Variables
    private LayoutInflater layoutInflater;
    /**
     * Set once by populateAdapter from the cursor present at construction. If that cursor is null,
     * they keep their default of 0.
     */
    private int idIndex, descIndex, nameIndex;
    private CheckedTextView text1;
    private TextView text2, text3;
    /**
     * -1 means no row is selected. Otherwise it holds the adapter position passed to getView.
     */
    private int mSelectedPosition = -1;
    /**
     * The view currently showing the selected row. Clicks set it, and getView reassigns it when
     * the selected position is bound to a recycled view, so it follows scrolling.
     */
    private CheckedTextView mSelectedctv;
    private Context contextMain;
    private String inActivity;
    private Cursor cursor;

    // constructor for this class
    public CheckBoxCursorAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to, String callingActivity) {
        super(context, layout, c, from, to, 0);

        layoutInflater = LayoutInflater.from(context);
        contextMain = context;
        inActivity = callingActivity;
        populateAdapter();
    }

    public void populateAdapter() { // find the column indexes
        if (getCursor() != null) {
            idIndex = getCursor().getColumnIndex("_id");
        }

        if (getCursor() != null) {
            descIndex = getCursor().getColumnIndex("DESC");
        }

        if (getCursor() != null) {
            nameIndex = getCursor().getColumnIndex("NAME");
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the current cursor
        cursor = getCursor();

        // Inflates only when no recycled view is supplied, so the view lookups below must work on
        // both new and reused rows.
        if (convertView == null) {
            layoutInflater = (LayoutInflater) contextMain
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(
                    R.layout.listview_checkedtext_custom, null);
        }

        if (cursor != null) {
            // moveToPosition returns false for a position outside the cursor. The else branch then
            // returns null for that row.
            if (cursor.moveToPosition(position)) {
                text1 = (CheckedTextView) convertView.findViewById(R.id.text1);
                text2 = (TextView) convertView.findViewById(R.id.text2);
                text3 = (TextView) convertView.findViewById(R.id.text3);

                // extract properties from cursor
                final String nameI = cursor.getString(nameIndex);
                final String descI = cursor.getString(descIndex);
                final long idI = cursor.getLong(idIndex);

                // The name
                text3.setText(nameI);

                // The description
                text2.setText(descI);

                // Tag the checkable view with this row's data
                Feature f = new Feature(nameI, descI, idI);
                // The listener reads the id from this tag rather than the cursor, because the
                // cursor will have moved on by the time the click happens.
                text1.setTag(f);

                text1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Feature cFeature = (Feature) v.getTag();
                        final long hid = cFeature.fId;

                        // if item clicked is selected, then unselect it
                        if (((CheckedTextView) v).isChecked()) {

                            // uncheck item
                            ((CheckedTextView) v).setChecked(false);
                            ((CheckedTextView) v)
                                    .setCheckMarkDrawable(R.drawable.btn_check_off);
                            // Resetting to -1 stops getView from re-checking this row when it is
                            // scrolled back into view.
                            mSelectedPosition = -1;

                        } else {
                            // Unselect previous
                            if (position != mSelectedPosition
                                    && mSelectedctv != null) {
                                // Clears the old check only when it belongs to another row. For
                                // example, if row 3 is selected and row 5 is clicked, row 3's view
                                // is unchecked and mSelectedPosition becomes 5.
                                mSelectedctv.setChecked(false);
                                mSelectedctv
                                        .setCheckMarkDrawable(R.drawable.btn_check_off);
                            }

                            mSelectedPosition = position;
                            mSelectedctv = (CheckedTextView) v;

                            // Select current
                            mSelectedctv.setChecked(true);
                            mSelectedctv
                                    .setCheckMarkDrawable(R.drawable.btn_check_on);
                            // Reached only when a row becomes checked, so unchecking a row never
                            // opens the menu.
                            MyApplication.openDelEditContextMenu(contextMain,
                                    hid, nameI, descI, inActivity);
                        }
                    }
                });

                // Check for recycled but unselected items
                if (mSelectedPosition != position) {
                    // A view that showed a checked row 2 and is reused for row 9 is unchecked
                    // here.
                    text1.setChecked(false);
                    text1.setCheckMarkDrawable(R.drawable.btn_check_off);
                } else {
                    // The selected row keeps its check in whichever view now shows it
                    mSelectedctv = text1;
                    text1.setChecked(true);
                    text1.setCheckMarkDrawable(R.drawable.btn_check_on);
                }

            } else {
                // cursor does not have element in required position
                convertView = null;
            }
        }

        // May be null when the cursor has no row at this position.
        return convertView;
    }

    /*
     * Replace the underlying cursor
     */
    public void swapTheCursor(Cursor newC) {
        // The column indexes are not looked up again, so the new cursor must have the same column
        // layout.
        swapCursor(newC);
    }

    /**
     * Clears the last checked view and the selected position.
     */
    public void unselectAll() {
        // Only the remembered view is unchecked here. Other visible rows drop their check the next
        // time getView binds them, since mSelectedPosition becomes -1.
        if (mSelectedctv != null && mSelectedctv.isChecked()) {
            mSelectedctv.setChecked(false);
            mSelectedctv.setCheckMarkDrawable(R.drawable.btn_check_off);
        }
        mSelectedPosition = -1;

    }

    /*
     * Row data stored as the tag of the checkable view
     */
    public class Feature {
        private String fName, fDesc;
        /**
         * The click listener reads this field directly instead of calling getId.
         */
        private long fId;

        public Feature(String mName, String mDesc, long mId) {
            fName = mName;
            fDesc = mDesc;
            fId = mId;
        }

        public String getName() {
            return fName;
        }

        public void setName(String name) {
            fName = name;
        }

        public String getDesc() {
            return fDesc;
        }

        public void setDesc(String desc) {
            fDesc = desc;
        }

        public long getId() {
            return fId;
        }

        public void setId(long id) {
            fId = id;
        }
    }

    /*
     * Does nothing; clicks are handled by the per-row listener.
     */
    public void onClick(View v) {
        return;
    }
}
