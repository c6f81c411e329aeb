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

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Shared test steps: a fresh database per test, seed rows, and waiting for the loaders. */
final class TestSupport {

	private TestSupport() {
	}

	/** Robolectric keeps app classes loaded between tests: drop the helpers bound to an old context. */
	static void resetHelpers() throws Exception {
		Class<?>[] classes = { DBHelper.class, CollarListActivity.class, AppearanceActivity.class, AltMinActivity.class,
				GeolFeaturesActivity.class, CodesActivity.class, DetailDescriptionActivity.class, HelpActivity.class };
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == DBHelper.class) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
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

	/** Runs the main looper until the condition holds: loaders deliver from background threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for the screen");
	}

	static void idle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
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

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Ticks a row's checkbox, which opens the row's update/delete menu. */
	static void tick(ListView list, int position) {
		row(list, position).findViewById(R.id.text1).performClick();
	}

	static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	static void press(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position,
				list.getAdapter().getItemId(position));
	}
}
