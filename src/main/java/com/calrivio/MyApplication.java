/*
 * Application subclass that starts Joda-Time when the process starts and keeps one selected drill
 * id shared by all activities for the life of the process. It also offers static helpers that
 * route edit/delete context menus by activity name and check the storage write permission.
 */
package com.calrivio;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import net.danlew.android.joda.JodaTimeAndroid;

public class MyApplication extends Application {
	/**
	 * Name of the external-storage folder that HelpActivity searches for help/help.html.
	 */
	public static final String APP_NAME = "PersonalGeo";
    private String TAG=this.getClass().getName();
    /**
     * Holds 0 until setSelectDrillId is called, and is lost when the process ends.
     */
    private long selectDrillId;

    public long getSelectDrillId() {
        return selectDrillId;
    }

    public void setSelectDrillId(long theDrillId ) {
        selectDrillId=theDrillId;
    }

    public String getApplication() {
		return APP_NAME;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Runs before any activity is created, so Joda-Time's time-zone data is loaded before the
        // first screen starts.
        JodaTimeAndroid.init(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}


    public static void openDelEditContextMenu(Context context, Long mId, String mName, String mDesc, String mActivity) {
        // Dispatches by case-insensitive activity name; a name that matches none of the five does
        // nothing.
        if (mActivity.equalsIgnoreCase("CollarListActivity")) {
            CollarListActivity.openDelEditContextMenu(context, mId, mName);
        }
        if (mActivity.equalsIgnoreCase("AppearanceActivity")) {
            AppearanceActivity.openDelEditContextMenu(context, mId, mName, mDesc);
        }
        if (mActivity.equalsIgnoreCase("AltMinActivity")) {
            AltMinActivity.openDelEditContextMenu(context, mId, mName, mDesc);
        }
        if (mActivity.equalsIgnoreCase("GeolFeaturesActivity")) {
            GeolFeaturesActivity.openDelEditContextMenu(context, mId, mName, mDesc);
        }
        if (mActivity.equalsIgnoreCase("CodesActivity")) {
            CodesActivity.openDelEditContextMenu(context, mId, mName, mDesc);
        }

    }

    public static boolean checkWriteExternalPermission(Context context)
    {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Checks this app or its caller; any result other than PERMISSION_GRANTED yields false.
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }


}
