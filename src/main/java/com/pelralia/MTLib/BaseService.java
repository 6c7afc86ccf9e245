/*
 * Runs as an abstract Android service that holds a list of Device items and one selected current
 * item, and reports status, UI and operation codes as broadcasts on the action name. start() must
 * be called once with a context before anything that needs one. It stores the context, colour and
 * launch intent, creates the optional table and then calls connect(), which subclasses extend.
 * Subclasses fill the list through readRow(), and canRead() empties it first. Active items get
 * notifications keyed by their row id, and onDestroy() unregisters the receivers, releases every
 * item and drops all shared references.
 */
package com.pelralia.MTLib;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.pelralia.MonAQI.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

@SuppressWarnings("unused")
public abstract class BaseService extends Service implements SensorEventListener, AppUtils.RowReader {
	public Timer timer;
	protected int notificationColor;
	protected int smallIcon;
	protected boolean connected, started;
	protected Context context;
	protected IBinder binder;
	protected NotificationManagerCompat notifier;
	protected final Handler uiHandler = new Handler();
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private PowerManager.WakeLock wakeLock;
	private boolean pendingWake;
	protected BroadcastReceiver statusReceiver;
	protected Intent launchIntent;
	protected String actionName;
	protected List<Device> items;
	protected Device current;

	/**
	 * Sends one integer extra on the action name; nothing is sent while actionName is null, for
	 * example after onDestroy().
	 */
	private void sendExtra(final String name, final int value) {
		if(actionName != null) {
			final Intent intent = new Intent(actionName);
			intent.putExtra(name, value);
			AppUtils.sendBroadcast(this, intent);
		}
	}

	/**
	 * Re-runs stage 1 of the main activity only while an instance of it is alive.
	 */
	protected static void onLocaleChanged() {
		if(MainActivityBase.instance != null) {
			MainActivityBase.instance.runStage(1);
		}
	}

	private final BroadcastReceiver localeReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if(intent != null) {
				final String action = intent.getAction();
				if(action != null) {
					try {
						// compareTo() == 0 means an exact string match; any NullPointerException
						// from the handler is caught so the receiver never throws.
						if(action.compareTo(Intent.ACTION_LOCALE_CHANGED) == 0)
							onLocaleChanged();
					} catch(final NullPointerException ex) { ex.printStackTrace(); }
				}
			}
		}
	};

	@Override
	public void readRow(final Object row) {
	}

	/**
	 * Linear scan that returns the first item matching the row id, or null for a null or empty
	 * list or no match.
	 */
	public final Device findById(final long rowId) {
		String.valueOf(rowId);
		if(items != null && !items.isEmpty())
			for(final Device item : items)
				if(item.matchesRowId(rowId)) return item;
		return null;
	}

	public void requestExtraOperation() {
		// Operation code 16; requestRefreshAlt() sends 14 under the same extra name.
		sendExtra("MTService_ExtraOperation", 16);
	}

	/**
	 * Receivers get the UI type and its integer argument as two extras of one broadcast.
	 */
	public final void sendUi(final int uiType, final int data) {
		if(actionName != null) {
			final Intent intent = new Intent(actionName);
			intent.putExtra("MTService_ExtraUI", uiType);
			intent.putExtra("MTService_ExtraInt1", data);
			AppUtils.sendBroadcast(this, intent);
		}
	}

	protected final void onConnectivity(final Intent intent) {
		if(intent != null) {
			// A missing noConnectivity extra counts as connected; status 2 is broadcast when
			// connected and 1 when not, and a null intent leaves connected unchanged.
			connected = !intent.getBooleanExtra("noConnectivity", false);
			sendExtra("MTService_ExtraStatus", connected? 2 : 1);
		}

		new StringBuilder("Connectivity: ").append(String.valueOf(connected));
	}

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if(intent != null) {
				final String action = intent.getAction();
				if(action != null) {
					try {
						if(action.compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0)
							onConnectivity(intent);
					} catch(final NullPointerException ex) { ex.printStackTrace(); }
				}
			}
		}
	};

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	@Override
	public final int getRowCount() {
		// Returns -1 when the list is gone, for example after onDestroy(), so callers can tell it
		// apart from an empty list (0).
		return items == null? -1 : items.size();
	}

	@Override
	public final boolean canRead() {
		// Clears the list so the rows read next replace the old items instead of being appended;
		// returns false for a null or unmodifiable list.
		if(items != null) try {
			items.clear();
			return true;
		} catch(final UnsupportedOperationException ex) { ex.printStackTrace(); }
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The list exists from onCreate() on, so readRow() and start() can use it before any rows
		// are read.
		items = new ArrayList<>();
	}

	@Override
	public void onDestroy() {
		// Uses context, so it runs before context is nulled at the end of this method; the same
		// holds for the statusReceiver unregister below.
		registerLocaleReceiver(false);
			if(context != null) {
				try {
					unregisterReceiver(connectivityReceiver);
				} catch(final IllegalArgumentException ex) {
					ex.printStackTrace();
				}
			}
		if(wakeLock != null) {
			try {
				if(wakeLock.isHeld())
					wakeLock.release();
			} catch(final RuntimeException ex) { ex.printStackTrace(); }
			wakeLock = null;
		}

		if(sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}

		accelerometer = null;
		AppUtils.unregisterReceiver(context, statusReceiver);
		statusReceiver = null;
		cancelTimer();

		if(items != null) {
			// Each item is released before the list is cleared and dropped.
			for(final Device item : items) item.release();
			try {
				items.clear();
			} catch(final UnsupportedOperationException ex) { ex.printStackTrace(); }
			items = null;
		}

		context = null;
		binder = null;
		launchIntent = null;
		notifier = null;
		current = null;
		actionName = null;
		super.onDestroy();
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		if(accelerometer == null || event == null || !accelerometer.equals(event.sensor) || event.values == null) return;

		final float x = event.values[0];
		final boolean still = x >= -0.01 && x <= 0.01;

		if(wakeLock != null && !still) {
			try {
				if(wakeLock.isHeld())
					wakeLock.release();
			} catch(final RuntimeException ex) { ex.printStackTrace(); }
		}

		if(still) pendingWake = false;
		else if(pendingWake) {
			pendingWake = false;

			// Turn the screen on for a minute if it is off
			final PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			if(powerManager != null && (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT? !powerManager.isInteractive() : !powerManager.isScreenOn())) {
				try {
					final PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getPackageName());
					if(lock != null) lock.acquire(60000L);
				} catch(final IllegalArgumentException ex) { ex.printStackTrace(); }
			}

			sendExtra("MTService_ExtraStatus", 3);
		}

		String.valueOf(x);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		new StringBuilder("\n* StartID: ").append(String.valueOf(startId));
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	public final boolean start(final Context context, final String actionName, final String tableName, final int color, final Intent launchIntent) {
		// Only the first call with a non-null context does anything; later calls return false and
		// change nothing.
		if(this.context == null && context != null) {
			this.context = context;
			// A null actionName keeps the one set earlier, such as the one AppService sets in
			// onCreate().
			if(actionName != null) this.actionName = actionName;
			notifier = NotificationManagerCompat.from(this.context);

			this.notificationColor = color;
			smallIcon = R.mipmap.ic_stat_notification;
			this.launchIntent = launchIntent;

			started = false;

			// connect() runs only when no table is needed or table creation succeeds, so a failed
			// creation returns false without connecting.
			return (tableName == null || AppUtils.createTable(this.context, tableName, true, true)) && connect();
		}

		return false;
	}

	public final boolean anyActive() {
		if(items != null) for(final Device item : items)
			if(item.isActive()) return true;
		return false;
	}

	public final void cancelTimer() {
		if(timer != null) {
			// A cancelled Timer cannot be scheduled again, so the field is cleared and a new Timer
			// is needed.
			timer.cancel();
			timer = null;
		}
	}

	public final boolean isCurrent(final Device item) {
		return current != null && item != null && current.equals(item);
	}

	public final int postNotifications() {
		int count = 0;

		// Only active items get a notification; count grows for every active item even when no
		// notification is built.
		if(notifier != null && items != null && !items.isEmpty()) for(final Device item : items) {
			if(!item.isActive()) continue;
			getPackageName();

			if(context != null && item != null) {
				final NotificationCompat.Builder builder = item.buildNotification(launchIntent);

				if(builder != null) {
					builder.setCategory(NotificationCompat.CATEGORY_ALARM);
					builder.setColor(notificationColor);
					builder.setDefaults(0);
					builder.setPriority(NotificationCompat.PRIORITY_HIGH);
					builder.setSmallIcon(smallIcon);
					builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
					builder.setLights(0, 0, 0);
					builder.setSound(null);

					final Notification notification = builder.build();
					// The notification id is the row id cast to int, so cancelNotifications() must
					// use the same cast to remove it.
					if(notification != null) notifier.notify((int)item.getRowId(), notification);
				}
			}

			++count;
		}

		return count;
	}

	public final int cancelNotifications(final boolean forceAll) {
		int count = 0;
		if(notifier != null && items != null) {
			if(forceAll) {
				// cancelAll() removes every notification of the app; the returned count is just
				// the list size, not what was shown.
				notifier.cancelAll();
				count = items.size();
			} else for(final Device item : items) if(!item.isActive()) {
				final int id = (int)item.getRowId();
				notifier.cancel(id);
				++count;
			}
		}

		return count;
	}

	public final Device getAt(final int index) {
		String.valueOf(index);
		if(items != null && index >= 0 && index < items.size())
			try {
				return items.get(index);
			} catch(final IndexOutOfBoundsException ex) { ex.printStackTrace(); }

		return null;
	}

	public final void setCurrent(final Device item) {
		current = item;
	}

	public final Device selectIndex(final int index) {
		new StringBuilder("Index......: ").append(String.valueOf(index)).append("\n* BroadcastUI: 5");
		Device item = null;

		// An out-of-range index returns null and leaves current unchanged; a hit sets current and
		// broadcasts UI type 5 with -1.
		if(items != null && !items.isEmpty() && index >= 0 && index < items.size())
			try {
				item = current = items.get(index);
				sendUi(5, -1);
			} catch(final IndexOutOfBoundsException ex) { ex.printStackTrace(); }

		if(item != null) item.toString();
		return item;
	}

	public final boolean selectByMac(final String mac) {
		if(items != null && !items.isEmpty() && mac != null)
			for(final Device item : items)
				try {
					// An item whose MAC is null makes compareTo() throw; that is caught and the
					// scan goes on to the next item.
					if(mac.compareTo(item.getMac()) == 0) {
						current = item;
						return true;
					}
				} catch(final NullPointerException ex) { ex.printStackTrace(); }

		return false;
	}

	/**
	 * Does nothing before start() sets context; unregistering a receiver that is not registered
	 * throws IllegalArgumentException, which is caught.
	 */
	public final void registerLocaleReceiver(final boolean register) {
		if(context != null) {
			if(register) {
				final IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
				registerReceiver(localeReceiver, filter);
			} else try {
				unregisterReceiver(localeReceiver);
			} catch(final IllegalArgumentException ex) { ex.printStackTrace(); }
		}
	}

	public boolean connect() {
		// Registers statusReceiver for actionName; subclasses override this and call it first.
		AppUtils.registerReceiver(context, statusReceiver, actionName);
		return true;
	}

	public final Device getCurrent() {
		return current;
	}

	public final List<Device> getItems() {
		// Returns the live list, so changes made by callers change the service's items.
		return items;
	}

	public final int getCurrentIndex() {
		// Also -1 when current is not in the list, for example after it was reloaded as a new
		// object.
		return items == null || current == null? -1 : items.indexOf(current);
	}

	public final int size() {
		return items == null? -1 : items.size();
	}

	public final void requestRefreshAlt() {
		sendExtra("MTService_ExtraOperation", 14);
	}
}
