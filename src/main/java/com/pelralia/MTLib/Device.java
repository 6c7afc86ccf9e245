/*
 * Base for a stored device record: the constructor loads one database row, save and insert write
 * it back through AppUtils, and the object also holds a BaseFilter session, a notification builder
 * and an icon. Reads and disconnects run as AsyncTasks holding only a weak reference to the
 * device, and each task broadcasts its outcome on the main thread through sendOperationResult,
 * using the action string given at construction. The state field gates them: startRead needs state
 * 1001, startDisconnect moves 1001 to 1004, and a successful disconnect task sets 1003. release
 * starts the disconnect and marks the object recycled, so the task's completion can clear its
 * references through reset.
 */
package com.pelralia.MTLib;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class Device {
    /**
     * When true, save and insert return true without writing.
     */
    protected boolean readOnly;
    /**
     * Gates setUiFlags; the constructor sets it true.
     */
    protected boolean writable;
    /**
     * Set by release; reset clears references only once this is true.
     */
    protected boolean recycled;

    protected BaseFilter session;
    protected Context context;
    protected String action;
    protected NotificationCompat.Builder notificationBuilder;
    protected long rowId;
    protected String mac;
    protected String vendorToken;
    protected String displayName;
    protected boolean active;
    protected boolean autoConnect;
    protected int uiFlags;
    protected long updateInterval;
    protected Bitmap icon;
    protected int slot;
    protected String serialNumber;
    /**
     * Starts at 1003; startRead and startDisconnect act only at 1001.
     */
    protected int state;
    protected Map<Object, Object> attributes;

    public abstract int vendorCode(String vendorToken);
    public abstract String getTableName();

    /**
     * Runs the session match on AsyncTask's thread pool through ReadTask and returns at once; the
     * answer arrives later as an operation 10 broadcast. Returns false, starting nothing, unless
     * the device is pending and has a session, and also when execution is refused.
     */
    public final boolean startRead(Object data) {
        if (data != null) data.toString();
        if (!isPending() || session == null) return false;
        final ReadTask task = new ReadTask(this);
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        } catch (final IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Synchronous form of startRead: matches on the caller's thread, false without a session.
     */
    public final boolean dispatch(Object data) {
        return session != null && session.matches(data);
    }

    public final boolean isPending() {
        return state == 1001;
    }

    /**
     * Reads columns by position, so the cursor must sit on a row whose columns 0 to 7 are id,
     * vendor token, display name, MAC, active, auto-connect, UI flags and update interval. Text is
     * trimmed and null becomes empty; the boolean columns are true only for 1, so 2 reads as
     * false. A failing read stops loading, leaving later fields at their defaults.
     */
    public Device(Context context, String action, Cursor source) {
        this.context = context; this.action = action;
        this.state = 1003; this.attributes = new HashMap<>();
        writable = true;
        if (source != null) {
            try {
                rowId = source.getLong(0);
                vendorToken = source.getString(1); if (vendorToken == null) vendorToken = ""; else vendorToken = vendorToken.trim();
                displayName = source.getString(2); if (displayName == null) displayName = ""; else displayName = displayName.trim();
                mac = source.getString(3); if (mac == null) mac = ""; else mac = mac.trim();
                active = source.getInt(4) == 1;
                autoConnect = source.getInt(5) == 1;
                uiFlags = source.getInt(6);
                updateInterval = source.getLong(7);
            } catch (IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
        }

        // Summary text, built but not output
        new StringBuilder("ID............: ").append(String.valueOf(rowId))
                .append("\n* VendorToken...: ").append(vendorToken)
                .append("\n* DisplayName...: ").append(displayName)
                .append("\n* MAC...........: ").append(mac)
                .append("\n* Active........: ").append(String.valueOf(active))
                .append("\n* AutoConnect...: ").append(String.valueOf(autoConnect))
                .append("\n* UIFlags.......: ").append(String.valueOf(uiFlags))
                .append("\n* UpdateInterval: ").append(String.valueOf(updateInterval));
    }

    /**
     * Unlike setUiFlags it ignores writable and does not save; the next save or insert stores it.
     */
    public final void setAutoConnect(boolean yes) {
        autoConnect = yes;
    }

    /**
     * Replaces the low 16 bits, keeps bits 16 to 23 and clears any above. Example: uiFlags
     * 0x120005 with flags 7 gives 0x120005 & 0xFF0000 | 7 = 0x120007, then save(true). Flags of 0,
     * below 0 or above 0xFFFF are ignored, and an unchanged low part skips the save.
     */
    public final void setUiFlags(int flags) {
        if (!writable) return;
        if (flags > 0 && flags <= 0xFFFF) {
            if ((uiFlags & 0xFFFF) != flags) { uiFlags = uiFlags & 0xFF0000 | flags; save(true); }
        }
    }

    /**
     * Every column the constructor reads except the row id, which save passes separately.
     */
    public ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put("Vendor", vendorToken);
        cv.put("DisplayName", displayName);
        cv.put("MAC", mac);
        cv.put("Active", Integer.valueOf(active ? 1 : 0));
        cv.put("AutoConnect", Integer.valueOf(autoConnect ? 1 : 0));
        cv.put("UIFlags", Integer.valueOf(uiFlags));
        cv.put("UpdateInterval", Long.valueOf(updateInterval));
        return cv;
    }

    /**
     * Updates row rowId of getTableName and returns what AppUtils.updateRecord reports; false
     * without a context, true without writing when read-only.
     */
    public final boolean save(boolean notify) {
        if (readOnly) return true;
        boolean result = false;
        if (context != null) {
            ContentValues cv = toContentValues();
            if (cv != null) {
                result = AppUtils.updateRecord(context, getTableName(), cv, rowId, notify);
                cv.clear();
            }
        }

        return result;
    }

    public final boolean matchesRowId(long id) {
        return rowId == id;
    }

    /**
     * Exact, case-sensitive match; a null on either side gives false.
     */
    public final boolean matchesMac(String mac) {
        if (this.mac != null && mac != null) {
            try {
                if (this.mac.compareTo(mac) == 0) return true;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Broadcasts with the construction-time action; once reset has cleared context or action,
     * nothing is sent.
     */
    public final void sendOperationResult(int operation, boolean result) {
        String action;
        if (context != null && (action = this.action) != null) {
            final Intent intent = new Intent(action);
            intent.putExtra("MTService_ExtraMAC", mac);
            intent.putExtra("MTService_ExtraOperation", operation);
            intent.putExtra("MTService_ExtraResult", result);
            AppUtils.sendBroadcast(context, intent);
        }
    }

    /**
     * Does nothing unless release has set recycled.
     */
    protected final void reset() {
        if (recycled) {
            disconnectSession();
            vendorToken = displayName = mac = null;
            context = null; action = null; notificationBuilder = null;
            serialNumber = null;
        }
    }

    /**
     * The base version drops the session and always reports false.
     */
    public boolean disconnect() {
        disconnectSession();
        return false;
    }

    /**
     * After this, isOnline and isAutoConnecting return false.
     */
    public final void disconnectSession() {
        if (session != null) {
            session.reset();
            session = null;
        }
        active = false;
    }

    /**
     * Refuses unless the device is pending with a session; state moves to 1004 first, so a second
     * call is refused too. The task runs on AsyncTask's default executor with the argument false.
     */
    private boolean startDisconnect() {
        if (state != 1001 || session == null) return false;
        state = 1004;
        final DisconnectTask task = new DisconnectTask(this);
        try {
            task.execute(false);
        } catch (final IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Keeps the id AppUtils.insertRecord returns, so later save calls update that row; an id of 0
     * or below counts as failure. Read-only devices report true without inserting.
     */
    public final boolean insert() {
        if (readOnly) return true;
        boolean result = false;
        if (context != null) {
            final ContentValues cv = toContentValues();
            if (cv != null) {
                rowId = AppUtils.insertRecord(context, getTableName(), cv);
                result = rowId > 0;
                cv.clear();
            } else result = false;
        } else result = false;
        return result;
    }

    /**
     * Creates the builder once, using the package name as channel id and a content intent for a
     * copy of launchIntent carrying this MAC; later calls only refresh title, ongoing and
     * alert-once. The request code is the row id cast to int, so devices with different ids keep
     * separate pending intents, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    public NotificationCompat.Builder buildNotification(Intent launchIntent) {
        if (context != null) {
            if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(context, context.getPackageName());
                if (notificationBuilder != null) {
                    final Intent intent = new Intent(launchIntent);
                    intent.putExtra("MTService_ExtraMAC", mac);
                    final PendingIntent pi = PendingIntent.getActivity(context, (int) rowId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (pi != null) notificationBuilder.setContentIntent(pi);
                }
            }

            if (notificationBuilder != null) {
                final String title;
                if (displayName == null) title = "";
                else title = displayName.trim();
                if (title != null) {
                    notificationBuilder.setOnlyAlertOnce(true);
                    notificationBuilder.setContentTitle(title); notificationBuilder.setOngoing(true);
                }
            }
        }

        return notificationBuilder;
    }

    /**
     * recycled is set before startDisconnect so the task's completion finds it and reset clears
     * the references; if startDisconnect refuses, no reset follows from here. The icon bitmap is
     * recycled and must not be drawn afterwards.
     */
    public void release() {
        if (icon != null) {
            icon.recycle();
            icon = null;
        }
        recycled = true;
        startDisconnect();
        if (attributes != null) {
            try {
                attributes.clear();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
            attributes = null;
        }
    }

    public final long getRowId() {
        return rowId;
    }

    public final String getMac() {
        return mac;
    }

    public final int getLowUiFlags() {
        return uiFlags & 0xFFFF;
    }

    /**
     * Treats the stored name as a possible string resource name: when the package defines a string
     * of that name, its localized text is returned, otherwise the stored name unchanged.
     */
    public final String getDisplayName() {
        String displayName = this.displayName;
        if (context != null && this.displayName != null) {
            final Resources resource = context.getResources();
            if (resource != null) {
                final int resId = resource.getIdentifier(this.displayName, "string", context.getPackageName());
                if (resId > 0) {
                    displayName = context.getString(resId);
                    if (displayName == null) displayName = this.displayName;
                }
            }
        }
        return displayName;
    }

    public final boolean isActive() {
        return active;
    }

    public final Bitmap getIcon() {
        return icon;
    }

    public final int getSlot() {
        return slot;
    }

    public final boolean isAutoConnecting() {
        return active && autoConnect;
    }

    public final boolean isOnline() {return active;}
    public final boolean isReadOnly() {return readOnly;}
    /**
     * Tests bit 0x100000, inside the byte setUiFlags preserves.
     */
    public final boolean isFlagSet() {return (uiFlags & 0x100000) == 0x100000;}

    /**
     * Holds the device weakly so a queued read does not keep a released device alive; if it has
     * been collected, the match is skipped and no result is broadcast.
     */
    private static final class ReadTask extends AsyncTask<Object,Object,Boolean> {
        private WeakReference<Device> deviceRef;

        public ReadTask(final Device device) {
            deviceRef = new WeakReference<>(device);
        }

        /**
         * @param data The data passed to the session; only the first element is used
         */
        private Boolean readInBackground(Object... data) {
            boolean result = false;
            if (deviceRef != null) {
                Device device = deviceRef.get();
                if (device != null) {
                    try {
                        // startRead always passes exactly one element, which may be null.
                        // A local copy, as the main thread may clear the session meanwhile.
                        final BaseFilter session = device.session;
                        result = session == null ? false : session.matches(data[0]);
                    } catch (final ArrayIndexOutOfBoundsException | ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        @Override
        protected final Boolean doInBackground(Object... data) {
            return readInBackground(data);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (deviceRef != null) {
                final Device device = deviceRef.get();
                if (device != null) {
                    device.sendOperationResult(10, result);
                    new StringBuilder("\n*** OPERATION_READ ***\n*\n* Result: ").append(String.valueOf(result));
                }
            }
        }
    }

    /**
     * The result is true, and state returns to 1003, only while the device still has a session;
     * startDisconnect's argument false is non-null, so it passes the check. Completion broadcasts
     * operation 6 and then calls reset.
     */
    private static final class DisconnectTask extends AsyncTask<Boolean,Object,Boolean> {
        private WeakReference<Device> deviceRef;

        public DisconnectTask(final Device device) {
            deviceRef = new WeakReference<>(device);
        }

        private Boolean disconnectInBackground(final Boolean... disconnect) {
            boolean result = false;
            if (deviceRef != null) {
                final Device device = deviceRef.get();
                if (device != null) {
                    try {
                        if (device.session != null && disconnect[0] != null) {
                            disconnect[0].booleanValue();
                            result = true; device.state = 1003;
                        }
                    } catch (final ArrayIndexOutOfBoundsException | ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        @Override
        protected final Boolean doInBackground(Boolean... disconnect) {
            return disconnectInBackground(disconnect);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (deviceRef != null) {
                final Device device = deviceRef.get();
                if (device != null) {
                    device.sendOperationResult(6, result);
                    // Must follow the broadcast: reset clears context and action, after which
                    // sendOperationResult sends nothing.
                    device.reset();
                    new StringBuilder("\n*** OPERATION_DISCONNECT ***\n*\n* Result: ").append(String.valueOf(result));
                }
            }
        }
    }
}
