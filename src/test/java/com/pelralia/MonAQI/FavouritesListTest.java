/*
 * Checks the rows of "My favourites" and dragging them. Three favourites with served readings are
 * saved, two in Hong Kong and one in Taiwan. Sha Tin's row must show its value, scale, site and
 * region, with its background drawable and gauge set from the reading. A long press at Sha Tin's
 * left edge, dragged down 2.2 rows, moves it from first to last. The same press and move from the
 * middle of Central leaves the order as it was.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * "My favourites" lists each favourite with its live reading; a long press at a row's left edge
 * drags it to a new place, one elsewhere does not.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesListTest {
    @Test
    public void favouritesShowTheirReadingsAndDragToANewPlace() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=8", "HK; Central; AQHI=3", "TW; 臺北市; 士林; AQI=160");
        final Phone phone = new Phone();
        phone.favourite(1, "NewTerritories", "ShaTin");
        phone.favourite(1, "HongKong", "Central");
        phone.favourite(2, "TaipeiCity", "Shilin");
        phone.locate(22.3770, 114.1900);
        phone.launch();
        phone.click(R.id.imgvDashboardInfo);

        final View shaTin = FavouritesScreen.row(phone, "Sha Tin");
        // The row's on-screen texts come in layout order: value, scale, site, then district and
        // country.
        assertEquals(Arrays.asList("8", "AQHI", "Sha Tin", "New Territories, Hong Kong"), FavouritesScreen.texts(shaTin));
        final ImageView level = shaTin.findViewById(R.id.imgvFavSelectedItemAQIBg);
        // The background must be made from the Hong Kong item resource, and its level and the
        // gauge are the values shown for an AQHI of 8.
        assertEquals(R.drawable.app_widget_item_hk_bg, shadowOf(level.getDrawable()).getCreatedFromResId());
        assertEquals(3, level.getDrawable().getLevel());
        final ProgressBar gauge = shaTin.findViewById(R.id.prgbFavSelectedItemAQIGauge);
        assertEquals(32 + "/" + 55, gauge.getProgress() + "/" + gauge.getMax());
        assertEquals(Arrays.asList("160", "AQI", "Shilin", "Taipei City, Taiwan"), FavouritesScreen.texts(FavouritesScreen.row(phone, "Shilin")));

        // Sha Tin starts first; 2.2 row heights carry it past both Central and Shilin, so it lands
        // last.
        FavouritesScreen.drag(phone, "Sha Tin", 2.2f);
        assertEquals(Arrays.asList("Central", "Shilin", "Sha Tin"), sites(phone));
        final View central = FavouritesScreen.row(phone, "Central");
        // The same hold and move as a drag, but starting at the row's middle, so no drag starts
        // and the order is unchanged.
        phone.touch(central, central.getWidth() / 2f, central.getHeight() / 2f, 1000, 0, central.getHeight() * 1.2f);
        assertEquals(Arrays.asList("Central", "Shilin", "Sha Tin"), sites(phone));
        // OK stays visible because the first drag already made the order differ from the saved
        // one.
        assertEquals(View.VISIBLE, phone.view(R.id.imgvFavDashboardOK).getVisibility());
    }

    /** The sites of the rows on screen, top to bottom. */
    private static List<String> sites(Phone phone) {
        final RecyclerView list = FavouritesScreen.list(phone);
        final List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        // Rows are sorted by their y, so the result follows the screen and not the order of the
        // list's children, which need not match once items have moved.
        rows.sort((a, b) -> Float.compare(a.getY(), b.getY()));
        final List<String> sites = new ArrayList<>();
        for (View row : rows) sites.add(((TextView) row.findViewById(R.id.txtvFavSelectedItemSite)).getText().toString());
        return sites;
    }
}
