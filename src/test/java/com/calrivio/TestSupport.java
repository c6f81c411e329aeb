package com.calrivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Shared test steps: a fresh database per test, seed rows, and waiting for the loaders. */
final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Robolectric keeps app classes loaded between tests: drop the helpers bound to an old context
	 * and the cursors of old screens, as a fresh process would have them.
	 */
	static void resetHelpers() throws Exception {
		Class<?>[] classes = { DBHelper.class, CollarListActivity.class, LogMainTabsActivity.class, AppearanceActivity.class,
				AltMinActivity.class, GeolFeaturesActivity.class, CodesActivity.class, DetailDescriptionActivity.class,
				HelpActivity.class };
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && (f.getType() == DBHelper.class || f.getType() == Cursor.class)) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// An add whose reload had not arrived would move the next test's interval selection.
		Field newRec = LogMainTabsActivity.class.getDeclaredField("newRec");
		newRec.setAccessible(true);
		newRec.set(null, false);
	}

	static DBHelper helper() {
		return DBHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	/** A second connection to the app's database, created from the asset as the app does. */
	static SQLiteDatabase db() throws Exception {
		helper().createDataBase();
		String path = RuntimeEnvironment.getApplication().getDatabasePath("PersonalGeo.db").getPath();
		return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
	}

	static long insert(String table, Object... pairs) throws Exception {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
		}
		SQLiteDatabase db = db();
		try {
			return db.insert(table, null, values);
		} finally {
			db.close();
		}
	}

	static long hole(String name) throws Exception {
		return insert("DH_COLLAR", "DRILL_NAME", name);
	}

	static long interval(long drillId, String name, double from, double to, String code, String desc) throws Exception {
		return insert("DH_INTERVALS", "DRILL_ID", drillId, "DRILL_NAME", name, "DEPTH_FROM", from, "DEPTH_TO", to,
				"LITHOLOGY_CODE", code, "LITHOLOGY", desc);
	}

	static long modifier(long logId, String type, String code, String comment) throws Exception {
		return insert("DH_MODIFIERS", "LOG_ID", logId, "MODIFIER_TYPE", type, "MODIFIER_CODE_VAL", code,
				"MODIFIER_COMMENT", comment);
	}

	static long qualifier(long modId, String type, String code, Object num) throws Exception {
		return insert("DH_QUALIFIERS", "MODIFIER_ID", modId, "QUALIFIER_TYPE", type, "QUALIFIER_CODE_VAL", code,
				"QUALIFIER_NUM_VAL", num);
	}

	/** The first column of the first row, or null when there is none. */
	static String value(String sql, String... args) throws Exception {
		SQLiteDatabase db = db();
		try (Cursor c = db.rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	static int count(String sql, String... args) throws Exception {
		return Integer.parseInt(value("SELECT COUNT(*) FROM (" + sql + ")", args));
	}

	/**
	 * Runs the main looper, layout frames included, until the condition holds: loaders deliver
	 * from background threads.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for the screen");
	}

	/** Lets pending loads and layout passes finish. */
	static void idle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}

	/** Selects the spinner row whose code (column 1, as the screens read it) is the given one. */
	static void choose(Spinner spinner, String code) throws InterruptedException {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (code.equals(((Cursor) spinner.getItemAtPosition(i)).getString(1))) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no " + code + " in the spinner");
	}

	/**
	 * Chooses the row, then has the spinner report it again once its open dropdown has drawn
	 * every row, which leaves the list's cursor on the last one.
	 */
	static void pick(Spinner spinner, String code) throws InterruptedException {
		choose(spinner, code);
		int position = spinner.getSelectedItemPosition();
		long id = spinner.getSelectedItemId();
		for (int i = 0; i < spinner.getCount(); i++) {
			spinner.getAdapter().getDropDownView(i, null, spinner);
		}
		spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getSelectedView(), position, id);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static void type(Dialog dialog, int id, String value) {
		((TextView) dialog.findViewById(id)).setText(value);
	}

	/** The first tab of the log editor that startEditor started last. */
	static AppearanceActivity appearanceTab;

	/** The log editor on a hole in edit mode, once its interval spinner has loaded. */
	static LogMainTabsActivity openEditor(long drillId, String name, final int intervals) throws Exception {
		final LogMainTabsActivity editor = startEditor(new Intent(RuntimeEnvironment.getApplication(), LogMainTabsActivity.class)
				.putExtra("drill_id", drillId).putExtra("drill_name", name).putExtra("mode", "edit"));
		final Spinner spinner = editor.findViewById(R.id.spinnerSelInterval);
		waitFor(() -> spinner.getCount() == intervals && text(editor, R.id.textViewIntNo).endsWith("of " + intervals));
		return editor;
	}

	/**
	 * Starts the log editor, and its first tab as a device would while the editor is created,
	 * before any of its loads arrive.
	 */
	static LogMainTabsActivity startEditor(Intent intent) {
		if (intent == null || !LogMainTabsActivity.class.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected the log editor, got " + intent);
		}
		ActivityController<LogMainTabsActivity> controller = Robolectric.buildActivity(LogMainTabsActivity.class, intent).create();
		appearanceTab = startTab(controller.get(), R.string.tab0Label, AppearanceActivity.class);
		return controller.start().postCreate(null).resume().visible().get();
	}

	static <T extends Activity> T startTab(LogMainTabsActivity editor, int label, Class<T> type) {
		TabHost host = editor.findViewById(android.R.id.tabhost);
		Intent intent = shadowOf(shadowOf(host).getSpecByTag(editor.getString(label))).getContentAsIntent();
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("the tab starts " + intent.getComponent());
		}
		return start(type, intent);
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the activity that the given one asked for, as the device would. */
	static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
		}
		return start(type, intent);
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Taps the positive button of the latest alert; its handler runs from the main looper. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Ticks a row's checkbox, which opens the row's update/delete menu. */
	static void tick(ListView list, int position) {
		row(list, position).findViewById(R.id.text1).performClick();
	}

	/** The position of the list row whose column holds the value. */
	static int find(ListView list, String column, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			if (value.equals(c.getString(c.getColumnIndex(column)))) {
				return i;
			}
		}
		throw new AssertionError("no row with " + column + " " + value);
	}

	/** The code (column 1) of the spinner's selected row. */
	static String selected(Spinner spinner) {
		return ((Cursor) spinner.getSelectedItem()).getString(1);
	}

	static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	static void press(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position,
				list.getAdapter().getItemId(position));
	}
}
