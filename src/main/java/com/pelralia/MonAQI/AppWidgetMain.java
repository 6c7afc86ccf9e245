/*
 * Runs the home-screen widget: it builds each widget's layout, starts and stops AppWidgetService
 * as widgets appear and go, and handles refresh requests. Both onUpdate and
 * onAppWidgetOptionsChanged go through updateWidget. It sizes the layout from the widget's dp
 * options, binds the list to AppWidgetAdapter and wires three taps: the refresh button broadcasts
 * back to this provider, the app icon opens AppMain, and list rows open AppMain through a template
 * that each row's fill-in intent completes. The refresh broadcast reaches onReceive, which calls
 * notifyAppWidgetViewDataChanged so the adapter's factory runs onDataSetChanged. An update
 * broadcast with the forced-update extra skips onUpdate and reloads the data instead.
 */
package com.pelralia.MonAQI;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.pelralia.MTLib.AppUtils;

public class AppWidgetMain extends AppWidgetProvider {

	/**
	 * Both flags belong to this receiver instance only and start false in each new instance.
	 */
	private boolean serviceRunning;
	// --------------------------
	private boolean initialized;
	// ----------------------------------------------------------------------------------------------------------
	
	private void updateWidget(final Context context, final AppWidgetManager widgetMan, final int widgetID, Bundle options) {
		if (context != null && widgetMan != null)
		{
			if (options == null)
			{
				options = widgetMan.getAppWidgetOptions(widgetID);
			}	// if
			// ----------------
			if (options != null)
			{
				final Intent customAdapter = new Intent(context, AppWidgetAdapter.class);
				// A NullPointerException anywhere in building the layout is caught, and the widget
				// is then left as it was.
				try { final Uri uriPath = Uri.parse(customAdapter.toUri(Intent.URI_INTENT_SCHEME));
					if (uriPath != null)
					{
						customAdapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
						customAdapter.setData(uriPath);
						// ------------------------------------------------------------------------
						final RemoteViews layout = new RemoteViews(context.getPackageName(), R.layout.app_widget_main);
						// -------------------
						final boolean portrait = AppUtils.isPortrait(context);
						// Sizes are in dp. Portrait uses the minimum width and maximum height, and
						// landscape the maximum width and minimum height.
						final int heightDP = options.getInt(portrait ? AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
						final int widthDP = options.getInt(portrait ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
						// Counts whole cells by integer division: 250 dp wide and 180 dp high give
						// 3 columns and 3 rows.
						final int columns = (widthDP / 80);
						final int rows = (heightDP / 50);
						// ---------------------------------------------
						final StringBuilder traceWidget = new StringBuilder();
						traceWidget.append("MinSize...: ").append(String.valueOf(widthDP));
						traceWidget.append(" x ").append(String.valueOf(heightDP));
						traceWidget.append("\n").append("* Columns...: ").append(String.valueOf(columns));
						traceWidget.append("\n").append("* Rows......: ").append(String.valueOf(rows));
						traceWidget.append("\n").append("* IsPortrait: ").append(String.valueOf(portrait));
						// -------------------------------------
						if (!this.initialized)
						{ AppUtils.loadDeviceMetrics(context); this.initialized = true; }
						// ---------------------------------------
						// * In portrait mode vs. [Single] Column...
						// ---------------------------------------
						int maxSloganLines; if (portrait && columns <= 2)
						{
							layout.setViewVisibility(R.id.imgvWidgetAppTitle, View.GONE);
							maxSloganLines = 3;
						}
						else {
							layout.setViewVisibility(R.id.imgvWidgetAppTitle, View.VISIBLE);
							maxSloganLines = 1;
						}	// if-else
						// -----------------------------------------------------------------------------------------------------
						layout.setInt(R.id.txtvWidgetSlogan, "setMaxLines", maxSloganLines);
						// The header shows only when at least two rows fit.
						layout.setViewVisibility(R.id.llayWidgetHeader, (rows > 1 ? View.VISIBLE : View.GONE));
						// --------------------------------------------------------------------------------------------------------------------------------------------------
						layout.setViewPadding(R.id.llayWidgetMain, 0, 0, 0, (int) ((heightDP - (rows * 50) + 1) * AppUtils.density));
						// -------------------------------------------------------------------------------------------------------------------------------------------------------
						layout.setRemoteAdapter(R.id.lstvWidget, customAdapter);
						// ----------------------------------------------------------------------------------------------------
						final Intent btnRefresh = new Intent(context, AppWidgetMain.class);
						btnRefresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
						btnRefresh.setAction("AppWidgetMain_ActionRefresh");
						// PendingIntent matching ignores extras, so the widget id is the request
						// code: each widget keeps its own intent.
						final PendingIntent updateSnapshots = PendingIntent.getBroadcast(context, widgetID, btnRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
						if (updateSnapshots != null)
						{ layout.setOnClickPendingIntent(R.id.imgvWidgetRefresh, updateSnapshots); }
						// -------------------------------------------------------------------------------------------------------------------
						final Intent goApp = new Intent(context, AppMain.class);
						goApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						final PendingIntent startApp = PendingIntent.getActivity(context, 0, goApp, 0);
						if (startApp != null)
						{ layout.setOnClickPendingIntent(R.id.imgvWidgetAppIcon, startApp); }
						// -----------------------------------------------------------------------------------------
						final Intent customClick = new Intent(context, AppMain.class);
						customClick.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						final Uri uriCustomPath = Uri.parse(customClick.toUri(Intent.URI_INTENT_SCHEME));
						if (uriCustomPath != null)
						{
							customClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
							customClick.setData(uriCustomPath);
							// ---------------------------------
							final PendingIntent openApp = PendingIntent.getActivity(context, 0, customClick, 0);
							layout.setPendingIntentTemplate(R.id.lstvWidget, openApp);
						}	// if
						// ------------------------------
						widgetMan.updateAppWidget(widgetID, layout);
					}	// if
				}
				// -------------------------------------
				catch (NullPointerException exc)
				{ exc.printStackTrace(); }
				// -------------------------------------
			}	// if
		}	// if
	}	// updateWidget()
	
	
	
	/**
	 * Issues startService or stopService only when the request changes this instance's flag, so
	 * repeated start requests from one instance send only one start.
	 */
	private void toggleService(final Context context, final boolean start) {
		if (context != null)
		{
			final Intent service = new Intent(context, AppWidgetService.class);
			if (start)
			{
				if (!this.serviceRunning)
				{
					context.startService(service);
					this.serviceRunning = true;
				}	// if
			}
			else if (this.serviceRunning) {
				context.stopService(service);
				this.serviceRunning = false;
			}	// if-else
		}	// if
	}	// toggleService()
	
	
	
	/**
	 * The new options go straight to updateWidget, so the layout is rebuilt for the new size
	 * without fetching the options again. The configuration handler in AppWidgetService also leads
	 * here.
	 */
	@Override public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final Bundle newOptions) {
		// --------------------------------------------------------------------------------------------------------
		this.updateWidget(context, appWidgetManager, appWidgetId, newOptions);
		final StringBuilder traceWidget = new StringBuilder();
		traceWidget.append("ID....: ").append(String.valueOf(appWidgetId));
		traceWidget.append("\n").append("* Option: ").append(newOptions == null ? "<null>" : newOptions.toString());
	}	// onAppWidgetOptionsChanged()
	
	
	
	@Override public void onDeleted(final Context context, final int[] appWidgetIds) {
		// -------------------------------------------------------------------------------------------------
		this.toggleService(context, false);
		// -------------------------------------------------------------------------------------------------
	}	// onDeleted()
	
	
	
	@Override public void onDisabled(final Context context) {
		// -----------------------------------------
		// This Is Last Instance of Any Widgets...
		// -----------------------------------------
		// A fresh receiver's flag is false, but the service ran while any widget existed.
		this.serviceRunning = true;
		this.toggleService(context, false);
		// -----------------------------------------
	}	// onDisabled()
	
	
	
	@Override public void onEnabled(final Context context) {
		// --------------------------------
		// First Instance of Any Widgets...
		// --------------------------------
		this.toggleService(context, true);
		// --------------------------------
	}	// onEnabled()
	
	
	
	/**
	 * Handles three cases. The refresh action notifies one widget's list. An update action with
	 * the forced-update extra starts a data reload and is kept from the base class. Anything else,
	 * including the refresh action, then goes on to the base class, which dispatches the standard
	 * widget callbacks.
	 */
	@Override public void onReceive(final Context context, final Intent intent) {
		boolean saneAction = false;
		// --------------------------
		if (context != null && intent != null)
		{
			final String actionType = intent.getAction();
			if (actionType != null)
			{
				try { if (actionType.compareTo("AppWidgetMain_ActionRefresh") == 0) {
					final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
					// A missing widget id reads as INVALID_APPWIDGET_ID and is ignored.
					if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
					{
						final AppWidgetManager appWidgetMan = AppWidgetManager.getInstance(context);
						if (appWidgetMan != null)
						{
							appWidgetMan.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lstvWidget);
							new StringBuilder("notifyAppWidgetViewDataChanged: ").append(String.valueOf(appWidgetId));
						}	// if
					}	// if
				}	// if
				else {
					final boolean forceUpdate = (actionType.compareTo(AppWidgetManager.ACTION_APPWIDGET_UPDATE) == 0
							&& intent.getBooleanExtra("AppWidgetMain_ExtraUpdate", false));
					if (forceUpdate)
					{
						// When notifyWidgetDataChanged returns false, a background task on the
						// thread pool reloads the data instead.
						if (!WidgetDataManager.notifyWidgetDataChanged(context))
						{
							final RefreshTask refresh = new RefreshTask();
							try
							{ refresh.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context); }
							// --------------------------------------
							catch (IllegalStateException exc)
							{ exc.printStackTrace(); }
							// --------------------------------------
						}	// if
					}	// if
					// Only a forced update keeps the call from the base class, so onUpdate does
					// not also run for it.
					saneAction = forceUpdate;
				}	// if-else
				}	// if
				// --------------------------------------
				catch (NullPointerException exc)
				{ exc.printStackTrace(); }
				// --------------------------------------
			}	// if
		}	// if
		// -----------------------------------------
		if (!saneAction)
		{ super.onReceive(context, intent); }
	}	// onReceive()
	
	
	
	/**
	 * Starts the service, then rebuilds each listed widget, from the last id to the first, with
	 * its current options.
	 */
	@Override public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		if (context != null && appWidgetManager != null && appWidgetIds != null)
		{
			// ------------------------------------
			this.toggleService(context, true);
			// ------------------------------------
			for (int index = (appWidgetIds.length - 1); index >= 0; index--)
			{ this.updateWidget(context, appWidgetManager, appWidgetIds[index], null); }
		}	// if
	}	// onUpdate()
	
	
	
	// --------------------------------------------------------------
	private static final class RefreshTask extends AsyncTask<Context, Void, Void> {
		// Constructor
		private RefreshTask() {
			// -----
			super();
			// -------------
		}	// RefreshTask()
		
		 /**
		  * Builds its own data manager on the first passed context, reads with the first flag set,
		  * then releases it. An empty array throws ArrayIndexOutOfBoundsException, which is
		  * caught.
		  */
		 @Override protected final Void doInBackground(final Context... contexts) {
			 try { final WidgetDataManager dataMan = new WidgetDataManager(contexts[0]);
					dataMan.readData(true, false);
					// --------------------------------------------------------
					dataMan.release();
					// --------------------------------------------------------
			 }	// try
			 // ----------------------------------------------
			 catch (ArrayIndexOutOfBoundsException exc)
			 { exc.printStackTrace(); }
			 // ----------------------------------------------
			 return null;
		 }	// doInBackground()
	}	// RefreshTask

}	// AppWidgetMain
