/*
 * Backs the app as a LocationService. Its items are favourite rows read through readRow(), and
 * visibleItems holds the ones that are not read-only. connect(), which start() calls, registers
 * the status and alarm receivers and then reloads. reload() asks WidgetDataManager to fill the
 * items, rebuilds visibleItems and points current at its reloaded copy by MAC. saveItems()
 * rewrites the table from visibleItems in list order and reloads. Bound clients reach the service
 * through AppBinder.
 */
package com.pelralia.MonAQI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;

import com.google.android.gms.location.LocationRequest;
import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.Device;
import com.pelralia.location.LocationService;

import java.util.ArrayList;
import java.util.List;

public class AppService extends LocationService {
	List<Device> visibleItems;
	List<RegionEntry> history;
	/**
	 * Time of the pending alarm; 0 means none.
	 */
	private long alarmTime;

	private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			final int command = intent.getIntExtra("MTService_ExtraCommand", 0);

			// Only command 1 is handled: it records an alarm time reported by a broadcast, without
			// scheduling anything, and ignores missing or negative times.
			if(command == 1) {
				final long time = intent.getLongExtra("MTService_ExtraLong1", -1);

				if(time >= 0) {
					new StringBuilder("*** ALARM_SET ***\n* Before: ").append(String.valueOf(alarmTime)).append("\n* After.: ").append(String.valueOf(time));
					alarmTime = time;
				}
			}
		}
	};

	public final void setAlarm(final long time) {
		// Schedules only when no alarm is pending or the new time is earlier. Example: with 5000
		// pending, 3000 reschedules and 8000 is ignored.
		if(time < alarmTime || alarmTime <= 0) {
			alarmTime = time;
			WidgetDataManager.scheduleAlarm(context, alarmTime);
		}
	}

	private void reload() {
		// visibleItems and current are touched only when addEntry() reports success.
		if(context != null && items != null && WidgetDataManager.addEntry(context, items, actionName, getCountryCode(context), false, this)) {
			rebuildVisibleItems();

			// Point the current item at its reloaded copy
			if(current != null) {
				final String mac = current.getMac();
				// The reload makes new objects, so current is matched again by MAC; with no match
				// it keeps the old object.
				for(final Device item : items) if(item.matchesMac(mac)) {
					current = item;
					break;
				}
			}
		}
	}

	@Override
	public final void readRow(final Object row) {
		// Rows that are not Cursors are ignored; each Cursor row becomes one FavoriteItem added to
		// the list.
		if(context == null || items == null || row == null || !(row instanceof Cursor)) return;

		final FavoriteItem item = new FavoriteItem(context, actionName, (Cursor)row);
		try {
			items.add(item);
		} catch(ClassCastException | IllegalArgumentException | UnsupportedOperationException ex) { ex.printStackTrace(); }
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here so onBind() has a binder to return.
		binder = new AppBinder();
		actionName = "AppService_Action";
		// Location updates come at most once a minute (60000 ms) and normally once an hour
		// (3600000 ms).
		fastestIntervalMs = 60000L;
		intervalMs = 3600000L;
		priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

		visibleItems = new ArrayList<>();
		history = new ArrayList<>();
	}

	@Override
	public void onDestroy() {
		// Runs before super.onDestroy(), which nulls context.
		AppUtils.unregisterReceiver(context, alarmReceiver);
		WidgetDataManager.releaseAll(history);
		history = null;

		if(visibleItems != null) {
			try {
				visibleItems.clear();
			} catch(final UnsupportedOperationException ex) { ex.printStackTrace(); }
			visibleItems = null;
		}

		super.onDestroy();
	}

	@Override
	public final boolean connect() {
		super.connect();

		if(context != null) {
			AppUtils.registerReceiver(context, alarmReceiver, actionName);
			reload();
			return true;
		}

		return false;
	}

	public final synchronized boolean saveItems() {
		// current must be set because its table name picks the table to rewrite.
		if(context != null && current != null && visibleItems != null) try {
			AppUtils.deleteRecords(context, current.getTableName());
			int n = 0;
			for(final Device item : visibleItems) {
				final FavoriteItem favorite = (FavoriteItem)item;
				// Sequence numbers follow list order from 1: three visible items get 1, 2 and 3.
				favorite.sequence = ++n;
				item.insert();
			}

			// The reload picks up the saved order, and the widgets are then told the data changed.
			reload();
			WidgetDataManager.notifyWidgetDataChanged(context);
			return true;
		} catch(final NullPointerException | UnsupportedOperationException ex) {
			ex.printStackTrace();
		}

		return false;
	}

	public final class AppBinder extends Binder {
		// Gives bound clients the running service
		final AppService service = AppService.this;
	}

	public final void rebuildVisibleItems() {
		if(items != null && visibleItems != null) {
			try {
				visibleItems.clear();
				for(final Device item : items) {
					// Read-only items stay in items but are left out of the visible list.
					if(!item.isReadOnly()) visibleItems.add(item);
				}
			} catch(ClassCastException | IllegalArgumentException | UnsupportedOperationException ex) { ex.printStackTrace(); }
		}
	}
}
