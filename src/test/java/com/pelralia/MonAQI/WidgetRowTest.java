/*
 * Checks the widget's list rows when no reading is available. The rows come straight from
 * AppWidgetAdapter's factory without launching the app. Each row is turned into a view so its
 * texts can be joined and compared as one string.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Widget rows for items that have no reading yet. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRowTest {
    @Test
    public void rowsWithoutAReadingShowTheirPlaceAndNoValue() throws Exception {
        // The readings hold only another Taiwan station, so Shilin finds no reading.
        Phone.readings("TW; 臺北市; 中山; AQI=120; Pollutant=臭氧; PM10=60; PM2.5=38; CO=0.6; NO2=22; O3=80; SO2=3.1; WindDirec=90; WindSpeed=2.0");
        final Phone phone = new Phone();
        final LocationManager location = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the current-location row has no place and no reading.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final FavoriteItem shilin = phone.favourite(2, "TaipeiCity", "Shilin");
        shilin.showOnWidget = true;
        shilin.save(false);

        final Intent intent = new Intent(phone.app, AppWidgetAdapter.class);
        final RemoteViewsFactory factory = Robolectric.buildService(AppWidgetAdapter.class, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();

        // There are two rows: the current location at 0, and Shilin at 1 as the one favourite
        // marked for the widget.
        assertEquals(2, factory.getCount());
        // With no location even the AQI label is empty, while the Shilin row still shows its
        // label.
        assertEquals("Current location|Location not available|--|", texts(factory.getViewAt(0).apply(phone.app, null)));
        final View row = factory.getViewAt(1).apply(phone.app, null);
        assertEquals("Shilin|Taipei City, Taiwan|--|AQI", texts(row));
        // With no reading, the time stamp is hidden but keeps its space, since INVISIBLE is not
        // GONE.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.txtvWidgetItemTimeStamp).getVisibility());
    }

    private static String texts(View row) {
        return text(row, R.id.txtvWidgetItemSite) + "|" + text(row, R.id.txtvWidgetItemDistrict) + "|" + text(row, R.id.txtvWidgetItemAQIValue)
                + "|" + text(row, R.id.txtvWidgetItemAQILabel);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
