/*
 * Supplies the rows of the widget's list. The service gives the list host a factory, which takes
 * its items from a WidgetDataManager built on the application context and turns each item into a
 * RemoteViews row. The host calls onCreate first, then getCount, getLoadingView and getViewAt for
 * each position. It calls onDataSetChanged when the provider notifies a data change, and onDestroy
 * at the end. Each row carries a fill-in intent with its position and MAC, which is merged into
 * the list's click template set by AppWidgetMain.
 */
package com.pelralia.MonAQI;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.Device;

import java.util.List;
import java.util.TimeZone;

public class AppWidgetAdapter extends RemoteViewsService {

	/**
	 * A new factory, and so a new data manager, is made on each call; the intent is not read.
	 */
	@Override public RemoteViewsFactory onGetViewFactory(final Intent intent) {
		// ----------------------------------------------------
		return new RemoteViewsFactoryImpl(this.getApplicationContext());
		// ----------------------------------------------------
	}	// onGetViewFactory()
	
	
	
	/**
	 * Holds the context, the data manager and its item list. All three become null in onDestroy,
	 * after which getCount gives 0 and getViewAt gives null.
	 */
	public final class RemoteViewsFactoryImpl implements RemoteViewsFactory {
	
		private Context context;
		// ---------------------
		private WidgetDataManager dataManager;
		// ---------------------
		private List<Device> items;
		// -------------------------------------------------------------------------------------------------
		
		public RemoteViewsFactoryImpl(final Context appContext) {
			// Keeps a reference to the manager's aqiItems list as it is at construction. A null
			// context leaves both the manager and the items null, so the factory then reports no
			// rows.
			this.context = appContext;
			if (this.context != null)
			{
				this.dataManager = new WidgetDataManager(this.context);
				if (this.dataManager != null)
				{ this.items = this.dataManager.aqiItems; }
			}	// if
		}	// RemoteViewsFactoryImpl()
		
		
		
		@Override public final int getCount() {
			// ----------------------------------------------------
			return (this.items == null ? 0 : this.items.size());
			// ----------------------------------------------------
		}	// getCount()
		
		
		
		/**
		 * Item ids are positions, and hasStableIds reports true, so a row keeps its id only while
		 * the list order does not change.
		 */
		@Override public final long getItemId(final int pos) {
			// ----------------------------
			// Use Position as a proxy...
			return pos;
			// ----------------------------
		}	// getItemId()
		
		
		
		/**
		 * The host shows this until getViewAt returns a row. The site text shows the loading
		 * string and the spinner is shown. The gauge, AQI label and value are hidden but keep
		 * their space, while the district and time stamp take none. Returns null when the context
		 * or the string is missing.
		 */
		@Override public final RemoteViews getLoadingView() {
			if (this.context != null)
			{
				final RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.app_widget_item);
				final String loadingText = AppWidgetAdapter.this.getString(R.string._Loading);
				if (loadingText != null)
				{
					views.setTextViewText(R.id.txtvWidgetItemSite, loadingText);
					views.setViewVisibility(R.id.prgbWidgetItemAQIGauge, View.INVISIBLE);
					views.setViewVisibility(R.id.prgbWidgetItemLoading, View.VISIBLE);
					views.setViewVisibility(R.id.txtvWidgetItemAQILabel, View.INVISIBLE);
					views.setViewVisibility(R.id.txtvWidgetItemAQIValue, View.INVISIBLE);
					views.setViewVisibility(R.id.txtvWidgetItemDistrict, View.GONE);
					views.setViewVisibility(R.id.txtvWidgetItemTimeStamp, View.GONE);
					return views;
				}	// if
			}	// if
			return null;
		}	// getLoadingView()
		
		
		
		/**
		 * Builds one row. It returns null when the factory is released, the item is null, the
		 * position is out of range or a resource is missing. Every item must be a FavoriteItem, as
		 * the cast assumes.
		 */
		@Override public final RemoteViews getViewAt(final int position) {
			RemoteViews result = null;
			if (this.context != null && this.items != null)
			{
				final RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.app_widget_item);
				// ------------------------------------------------------------
				try { final Device base = this.items.get(position);
					if (base != null) {
						final FavoriteItem item = (FavoriteItem) base;
						final AirQualityReading reading = item.getReading();
						String place = item.getSiteLabel();
						String area = item.getDistrictDescription();
						final String filler = AppWidgetAdapter.this.getString(R.string._ValueUnknown);
						// With a reading, the gauge, level text, background image level and time
						// stamp come from the item. Without one, the value shows the unknown-value
						// text and the time stamp is hidden but keeps its space.
						if (reading != null)
						{
							final int aqi = reading.aqi;
							// The gauge maximum is the scale's maximum times 5, and the progress
							// is the AQI times 4. For example, a maximum of 11 and AQI 5 give
							// progress 20 out of 55.
							final int maxGaugeValue = (item.getDefaultAlertHigh() * 5);
							views.setProgressBar(R.id.prgbWidgetItemAQIGauge, maxGaugeValue, (aqi * 4), false);
							// --------------------------------------------------------------------------------------------------
							final String aqiText = item.getLevelText();
							views.setTextViewText(R.id.txtvWidgetItemAQIValue, (aqiText == null ? filler : aqiText));
							views.setImageViewResource(R.id.imgvWidgetItemBG, item.getBackgroundRes());
							views.setInt(R.id.imgvWidgetItemBG, "setImageLevel", item.getLevelIndex());
							// ---------------------------------------------------------------------------------
							final String updateTime = AppUtils.formatTimestamp((reading.timestamp * 1000L), "HH:mm", TimeZone.getTimeZone("GMT+8"));
							views.setTextViewText(R.id.txtvWidgetItemTimeStamp, (updateTime == null ? "" : updateTime));
							views.setViewVisibility(R.id.txtvWidgetItemTimeStamp, View.VISIBLE);
						}
						else {
							// A read-only item with no reading falls back to the current-location
							// text for its site and the no-location-services error for its
							// district, but only where those are null.
							if (item.isReadOnly())
							{
								if (place == null)
								{ place = AppWidgetAdapter.this.getString(R.string._CurrentLocation); }
								
								if (area == null)
								{ area = AppWidgetAdapter.this.getString(R.string._ErrorNoLocationServices); }
							}	// if
								
							views.setTextViewText(R.id.txtvWidgetItemAQIValue, filler);
							views.setViewVisibility(R.id.txtvWidgetItemTimeStamp, View.INVISIBLE);
						}	// if-else
					
						final int labelRes = item.getLabelRes();
						// A label resource id of zero or less means no label, which is shown as
						// empty text.
						final String label = (labelRes > 0 ? this.context.getString(labelRes) : null);
						views.setTextViewText(R.id.txtvWidgetItemAQILabel, (label == null ? "" : label));
						// -----------------------------------------------------------------------------
						final int colors[] = item.getColors();
						// The colors array must have at least four entries. A shorter one throws
						// ArrayIndexOutOfBoundsException, which the IndexOutOfBoundsException
						// handler below catches, so the row comes back null.
						if (colors != null)
						{
							views.setTextColor(R.id.txtvWidgetItemDistrict, colors[3]);
							views.setTextColor(R.id.txtvWidgetItemTimeStamp, colors[3]);
						}	// if
						// --------------------------------------------------------------------------------
						views.setTextViewText(R.id.txtvWidgetItemSite, (place == null ? "" : place));
						views.setTextViewText(R.id.txtvWidgetItemDistrict, (area == null ? "" : area));
						// --------------------------------------------------------------------------------
						views.setViewVisibility(R.id.prgbWidgetItemAQIGauge, View.VISIBLE);
						views.setViewVisibility(R.id.txtvWidgetItemAQILabel, View.VISIBLE);
						views.setViewVisibility(R.id.txtvWidgetItemAQIValue, View.VISIBLE);
						views.setViewVisibility(R.id.txtvWidgetItemDistrict, View.VISIBLE);
						views.setViewVisibility(R.id.prgbWidgetItemLoading, View.INVISIBLE);
						// ------------------------------------------------------------------
						final Bundle showConfig = new Bundle(); Intent event;
						showConfig.putInt("AppWidgetMain_ExtraItemPosition", position);
						showConfig.putString("MTService_ExtraMAC", item.getMac());
						event = new Intent(); event.putExtras(showConfig);
						views.setOnClickFillInIntent(R.id.llayWidgetItemTap, event);
						result = views;
					}	// if
				}
				// ---------------------------------------
				catch (IndexOutOfBoundsException exc)
				{ exc.printStackTrace(); }
				catch (Resources.NotFoundException exc)
				{ exc.printStackTrace(); }
				// ---------------------------------------
			}	// if
			return result;
		}	// getViewAt()
		
		
		
		@Override public final int getViewTypeCount() {
			// ---------------------------------------------
			return 1;
			// ---------------------------------------------
		}	// getViewTypeCount()
		
		
		
		@Override public final boolean hasStableIds() {
			// -----------------------------------------------------
			return true;
			// -----------------------------------------------------
		}	// hasStableIds()
		
		
		
		/**
		 * Reads data once when the factory starts. After that, onDataSetChanged asks the manager
		 * to refresh on each notify from the provider's refresh action.
		 */
		@Override public final void onCreate() {
			if (this.dataManager != null)
			{ this.dataManager.readData(false, false); }
		}	// onCreate()
		
		
		
		@Override public final void onDataSetChanged() {
			if (this.dataManager != null)
			{ this.dataManager.refreshWidget(true, true); }
		}	// onDataSetChanged()
		
		
		
		/**
		 * Releases the data manager and drops every reference, so later calls see an empty list.
		 */
		@Override public final void onDestroy() {
			this.context = null;
			this.items = null;
			if (this.dataManager != null)
			{
				this.dataManager.release();
				this.dataManager = null;
			}	// if
		}	// onDestroy()
	
	}	// RemoteViewsFactoryImpl

}	// AppWidgetAdapter
