/*
 * Walks through the home-screen widget's life without launching the app: binding and the first
 * update, the list rows before and after the readings arrive, the refresh button, taps that open
 * the app, a resize and the final removal. The widget is driven by the broadcasts and
 * RemoteViewsFactory calls a launcher would make. Views are read back from the shadow
 * AppWidgetManager after phone.settle(). The factory is created once and reloaded with load()
 * whenever the data should change, and row views are rebuilt from it each time they are checked.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The home-screen widget on a phone where the app has not run: the launcher places it, and the
 * widget reads the readings itself.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Any id works, as long as it matches across the binding, the broadcasts and the adapter
     * intent.
     */
    private static final int WIDGET = 7;

    @Test
    public void theWidgetListsTheCurrentLocationAndTheMarkedFavourites() throws Exception {
        Phone.readings("# the servers have nothing yet");
        final Phone phone = new Phone();
        phone.locate(22.2818, 114.1581);
        final FavoriteItem shaTin = phone.favourite(1, "NewTerritories", "ShaTin");
        shaTin.showOnWidget = true;
        shaTin.save(false);
        // Tai Po is a favourite not marked for the widget, so it must stay out of the list.
        phone.favourite(1, "NewTerritories", "TaiPo");

        // The launcher binds the widget at the size it gives it, and the system updates it.
        final AppWidgetManager widgets = AppWidgetManager.getInstance(phone.app);
        final ComponentName provider = new ComponentName(phone.app, AppWidgetMain.class);
        final Bundle size = new Bundle();
        // The sizes are in dp; the narrowing step below keeps these heights and changes only the
        // widths.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        assertTrue(widgets.bindAppWidgetIdIfAllowed(WIDGET, provider, size));
        // ENABLED goes first, as when the app's first widget is placed, then UPDATE with this
        // widget's id.
        phone.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        phone.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET}));
        phone.settle();
        final View widget = shadowOf(widgets).getViewFor(WIDGET);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.llayWidgetHeader).getVisibility());
        assertEquals(phone.app.getString(R.string.AppSlogan), text(widget, R.id.txtvWidgetSlogan));

        // The launcher's list asks the app's RemoteViewsService for its rows.
        final Intent adapter = new Intent(phone.app, AppWidgetAdapter.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
        final RemoteViewsFactory factory = Robolectric.buildService(AppWidgetAdapter.class, adapter).create().get().onGetViewFactory(adapter);
        factory.onCreate();
        load(phone, factory);
        // With no readings yet, the first row shows "--" instead of a value.
        assertEquals("--", text(row(phone, factory, 0), R.id.txtvWidgetItemAQIValue));

        // The servers answer; the refresh button reaches the widget, and the list reads again.
        Phone.readings("HK; Central; AQHI=3; NO2=40; O3=30; SO2=3; CO=50; PM10=35; PM2.5=20",
                "HK; Sha Tin; AQHI=8; NO2=90; O3=12; SO2=5; CO=80; PM10=60; PM2.5=40",
                "HK; Tai Po; AQHI=2; NO2=30; O3=45; SO2=2; CO=40; PM10=28; PM2.5=15");
        widget.findViewById(R.id.imgvWidgetRefresh).performClick();
        phone.settle();
        final List<Intent> sent = shadowOf(phone.app).getBroadcastIntents();
        // The last broadcast sent is the refresh action, and it carries this widget's id.
        assertEquals("AppWidgetMain_ActionRefresh", sent.get(sent.size() - 1).getAction());
        assertEquals(WIDGET, sent.get(sent.size() - 1).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        load(phone, factory);

        // There are two rows again: Central from the current location at 0 and Sha Tin at 1. Tai
        // Po is left out even though it is now in the readings.
        assertEquals(2, factory.getCount());
        // Row time stamps show the reading's hour in UTC+8, so the expected text is the current
        // hour there with the minutes fixed at 00.
        final SimpleDateFormat format = new SimpleDateFormat("HH:00", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        final String hour = format.format(new Date());
        final View central = row(phone, factory, 0), shaTinRow = row(phone, factory, 1);
        assertEquals("Central|Hong Kong Island, Hong Kong|" + hour + "|3|AQHI", texts(central));
        assertEquals("Sha Tin|New Territories, Hong Kong|" + hour + "|8|AQHI", texts(shaTinRow));
        // The background level follows the index: AQHI 3 gives level 0 and AQHI 8 gives level 3.
        assertEquals(0, ((ImageView) central.findViewById(R.id.imgvWidgetItemBG)).getDrawable().getLevel());
        assertEquals(3, ((ImageView) shaTinRow.findViewById(R.id.imgvWidgetItemBG)).getDrawable().getLevel());

        // The app icon opens the app; a row opens the app on its item.
        widget.findViewById(R.id.imgvWidgetAppIcon).performClick();
        assertEquals(AppMain.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        final ListView list = widget.findViewById(R.id.lstvWidget);
        host(list, phone, factory);
        // Child 1 is the Sha Tin row. Its tap opens AppMain with that favourite's key, built from
        // its region code, district and station joined by underscores.
        list.getChildAt(1).findViewById(R.id.llayWidgetItemTap).performClick();
        final Intent opened = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(AppMain.class.getName(), opened.getComponent().getClassName());
        assertEquals("1_NewTerritories_ShaTin", opened.getStringExtra("MTService_ExtraMAC"));

        // The user narrows the widget: on a portrait screen it is as wide as its minimum width,
        // two columns, with no room for the title and the slogan on three lines.
        final Bundle narrow = new Bundle(size);
        narrow.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 160);
        narrow.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250);
        phone.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, narrow));
        phone.settle();
        // The options change rebuilt the widget, so its view is fetched again rather than reusing
        // the old one.
        final View narrowed = shadowOf(widgets).getViewFor(WIDGET);
        assertEquals(View.GONE, narrowed.findViewById(R.id.imgvWidgetAppTitle).getVisibility());
        assertEquals(3, ((TextView) narrowed.findViewById(R.id.txtvWidgetSlogan)).getMaxLines());

        // The last widget is removed: the widget service stops. The system makes a receiver for
        // each broadcast (Robolectric would keep one).
        new AppWidgetMain().onReceive(phone.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET}));
        new AppWidgetMain().onReceive(phone.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        phone.settle();
        assertEquals(AppWidgetService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
    }

    /** The launcher asks for the list's data on a thread of its own. */
    private static void load(Phone phone, RemoteViewsFactory factory) throws InterruptedException {
        // onDataSetChanged runs off the test thread, so any work it waits for on the main looper
        // can still be run.
        final Thread host = new Thread(factory::onDataSetChanged);
        host.start();
        // Each pass runs pending main-thread work, then waits up to 100 ms for the thread to end,
        // so the loop finishes soon after loading does.
        while (host.isAlive()) {
            phone.settle();
            host.join(100);
        }
    }

    /** A row as the launcher shows it in the widget's list. */
    private static View row(Phone phone, RemoteViewsFactory factory, int position) {
        final RemoteViews row = factory.getViewAt(position);
        // RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD, which the launcher's list adapter sets.
        ReflectionHelpers.callInstanceMethod(row, "addFlags", ClassParameter.from(int.class, 2));
        // Applied with the app context and no parent, as a stand-alone row view.
        return row.apply(phone.app, null);
    }

    /** Fills the widget's list with the factory's rows, as the launcher's list adapter does. */
    private static void host(ListView list, Phone phone, RemoteViewsFactory factory) {
        final List<View> rows = new ArrayList<>();
        // Every row is built up front, so the adapter below hands out the same views and ignores
        // convertView.
        for (int i = 0; i < factory.getCount(); i++) rows.add(row(phone, factory, i));
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int position) { return rows.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return rows.get(position); }
        });
        // A ListView adds its child views only during layout, so the whole widget is measured and
        // laid out at a fixed 640 by 480 pixels before getChildAt is used.
        final View widget = list.getRootView();
        widget.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 640, 480);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Joins site, district, time stamp, value and label with '|' so a row is checked in one
     * comparison.
     */
    private static String texts(View row) {
        return text(row, R.id.txtvWidgetItemSite) + "|" + text(row, R.id.txtvWidgetItemDistrict) + "|" + text(row, R.id.txtvWidgetItemTimeStamp)
                + "|" + text(row, R.id.txtvWidgetItemAQIValue) + "|" + text(row, R.id.txtvWidgetItemAQILabel);
    }
}
