/*
 * Keeps a started, unbound service running while widgets exist, so that it receives configuration
 * changes such as rotation and passes them on to every widget.
 */
package com.pelralia.MonAQI;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

public class AppWidgetService extends Service {

	/**
	 * Returns null, so the service cannot be bound.
	 */
	@Override public IBinder onBind(final Intent intent) {
		// -----------------
		return null;
		// -----------------
	}	// onBind()
	
	
	
	/**
	 * Sets each widget's options to their current values. The manager then broadcasts an options
	 * change, and AppWidgetMain rebuilds the layout for the new orientation.
	 */
	@Override public void onConfigurationChanged(final Configuration newConfig) {
		// ------------------------------
		super.onConfigurationChanged(newConfig);
		// ------------------------------
		final Context context = this.getApplicationContext();
		if (context != null)
		{
			final AppWidgetManager appWidgetMan = AppWidgetManager.getInstance(context);
			if (appWidgetMan != null)
			{
				final ComponentName widget = new ComponentName(context, AppWidgetMain.class);
				final int[] appWidgetIds = appWidgetMan.getAppWidgetIds(widget);
				if (appWidgetIds != null)
				{
					// ----------------------------
					for (final int appWidgetId : appWidgetIds)
					{
						// -------------------------------------------------
						appWidgetMan.updateAppWidgetOptions(appWidgetId, appWidgetMan.getAppWidgetOptions(appWidgetId));
						// -------------------------------------------------
					}	// for
					// ----------------------------
				}	// if
			}	// if
		}	// if
	}	// onConfigurationChanged()



	/**
	 * START_STICKY asks the system to recreate the service after it is killed. The start intent is
	 * not read.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final StringBuilder tracer = new StringBuilder();
		tracer.append("\n").append("* StartID: ").append(String.valueOf(startId));
		// --------------------
		return START_STICKY;
		// --------------------
	}	// onStartCommand()

}	// AppWidgetService
