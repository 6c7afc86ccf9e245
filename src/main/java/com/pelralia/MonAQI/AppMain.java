/*
 * Runs the app's main activity on top of ServiceActivity, setting its layout, permissions, service
 * class and action name in onCreate() before calling the base. When AppService binds, it starts
 * the service with the favourites table and a relaunch intent, registers the locale receiver and
 * picks a current item from a MAC passed in the launch intent. The first page comes from pageType,
 * and only the dashboard page gets its colours animated by updateColors().
 */
package com.pelralia.MonAQI;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.Device;
import com.pelralia.MTLib.ServiceActivity;
import com.pelralia.MTLib.TutorialFragment;

import java.util.List;

public class AppMain extends ServiceActivity {
	/**
	 * Set in onCreate() and cleared in onDestroy() only while it still points at this activity, so
	 * a newer instance keeps its reference.
	 */
	public static AppMain instance;
	AppService service;
	private int primaryDarkColor;
	DashboardFragment dashboard;

	@SuppressWarnings("all")
	public final void updateColors(final int[] colors) {
		if(dashboard == null) return;

		// Any array that is not exactly four long falls back to the dark and normal primary
		// colours; otherwise only its first two values are used.
		if(colors == null || colors.length != 4) dashboard.animateColors(primaryDarkColor, primaryColor);
		else dashboard.animateColors(colors[0], colors[1]);
	}

	// Tells the user that no location is available; a null message shows the default text.
	public final void showLocationError(final String message) {
		AppUtils.showMessage(this, message, R.string._ErrorNoLocationServices);
	}

	@Override
	public final boolean onBound(final ComponentName name, final IBinder binder) {
		if(name != null) name.toString();
		if(binder != null) {
			// The binder is taken to be AppService's AppBinder, whose service field is the running
			// service.
			service = ((AppService.AppBinder)binder).service;
			if(service != null) {
				boundService = service;

				final Intent intent = new Intent(this, AppMain.class);
				// CLEAR_TOP with SINGLE_TOP brings an existing instance forward instead of
				// stacking a new one when the intent is used, for example from a notification.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				// start() returns false once the service has already been started, and then
				// onBound() returns false too.
				if(service.start(this, actionFilter, FavoriteItem.createTableSql(), primaryColor, intent)) {
					service.registerLocaleReceiver(true);
					final Intent launch = getIntent();

					if(launch != null) {
						final String mac = launch.getStringExtra("MTService_ExtraMAC");
						if(mac != null) {
							Device item = service.selectByMac(mac)? service.getCurrent() : null;

							// When no item has the given MAC, the first read-only device is used
							// instead, if there is one.
							if(item == null) {
								final List<Device> list = service.getItems();

								if(list != null) for(final Device device : list) if(device.isReadOnly()) {
									item = device;
									break;
								}
							}

							if(item != null) {
								// The chosen row id is saved to preferences so it survives a
								// restart.
								currentId = item.getRowId();
								savePreferences();
							}

							new StringBuilder("MAC......: ").append(mac).append("\n* CurrentID: ").append(String.valueOf(currentId));
						}
					}
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public final TutorialFragment createInitialPage() {
		// Page 102 shows favourites, 103 favourite settings, 105 info, and anything else the
		// dashboard. dashboard is set only for the dashboard page, so updateColors() does
		// nothing on the other pages.
		singleInstance = true;
		dashboard = null;
		TutorialFragment initialFragment;

		switch(pageType) {
			case 102:
				initialFragment = new FavoritesDashboardFragment();
				break;
			case 103:
				initialFragment = new FavSettingsFragment();
				break;
			case 105:
				initialFragment = new InfoFragment();
				break;
			default:
				initialFragment = dashboard = new DashboardFragment();
				break;
		}

		return initialFragment;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		showItem(null, 101);

		new StringBuilder("\n* RequestCode: ").append(String.valueOf(requestCode)).append(" (0x").append(Integer.toHexString(requestCode))
				.append(")\n* ResultCode.: ").append(String.valueOf(resultCode));
	}

	@Override
	@SuppressWarnings("all")
	public void onCreate(final Bundle savedInstanceState) {
		instance = this;
		mainLayoutRes = R.layout.mt_app_main_plain;
		taskIconId = R.mipmap.ic_stat_notification;
		initCounter = 2;

		// From API 23 these permissions are asked for at run time; older versions grant them at
		// install.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			permissions = new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};

		confirmExit = true;
		canMoveToBack = false;
		noStatusPadding = true;
		hideBars = true;
		serviceClass = AppService.class;
		actionFilter = "AppService_Action";
		keepAlive = true;

		try {
			// If the color is missing, primaryDarkColor stays 0 and navBarColor is left unchanged.
			primaryDarkColor = android.support.v4.content.ContextCompat.getColor(this, com.pelralia.MonAQI.R.color._AppPrimaryDark);
			navBarColor = primaryDarkColor;
		} catch(final Resources.NotFoundException ex) { ex.printStackTrace(); }

		// All the settings above are assigned before this call.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		service = null;
		dashboard = null;

		super.onDestroy();
		if (instance == this)
			instance = null;
	}

	@Override
	public void onPause() {
		// Widgets are told to refresh whenever the activity leaves the foreground.
		WidgetDataManager.notifyWidgetDataChanged(this);
		super.onPause();
	}
}
