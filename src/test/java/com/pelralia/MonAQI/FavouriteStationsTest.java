/*
 * Walks the Hong Kong station list on the favourites screen by swiping until a swipe reveals no
 * new station. For each visible row it records the station under the latest district header seen,
 * along with the headers in order and the rows marked as favourites. After each swipe it checks
 * that the sticky header beside the list shows the district of the first row on screen. It then
 * switches to the Taiwan page and records only the rows visible without scrolling.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Hong Kong page lists every Hong Kong station under its district's header, each district once,
 * with the favourites marked and the header of the top row's district kept on top while scrolling;
 * the Taiwan page lists Taiwan's stations the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteStationsTest {
    /** Station name to its district header, in list order, as seen while swiping through the list. */
    private final Map<String, String> districts = new LinkedHashMap<>();
    /**
     * District headers in the order first seen; a header is added only when a row shows its own
     * header.
     */
    private final List<String> headers = new ArrayList<>();
    /**
     * Names of rows drawn as selected, which is how favourites are marked.
     */
    private final List<String> marked = new ArrayList<>();

    @Test
    public void stationsAreListedByDistrictWithFavouritesMarked() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=4", "HK; Central; AQHI=7");
        final Phone phone = new Phone();
        phone.favourite(1, "NewTerritories", "ShaTin");
        phone.favourite(1, "HongKong", "Central");
        phone.locate(22.2820, 114.1588);
        phone.launch();
        phone.click(R.id.imgvDashboardInfo);

        FavouritesScreen.showPage(phone, "Hong Kong");
        final RecyclerView list = FavouritesScreen.list(phone);
        // Reaches the sticky header through the layout: it is the second child of the second child
        // of the list's parent.
        final TextView sticky = (TextView) ((ViewGroup) ((ViewGroup) list.getParent()).getChildAt(1)).getChildAt(1);
        // The loop stops once a swipe adds no station. seen holds the count before this pass's
        // rows are recorded, and it starts at -1 so that the first pass always runs.
        for (int swipe = 0, seen = -1; seen < districts.size(); swipe++) {
            seen = districts.size();
            seeRows(list);
            // Skipped on the first pass, before any scrolling has happened.
            if (swipe > 0) assertEquals(districts.get(name(firstRowOnScreen(list))), sticky.getText().toString());
            // Drags upward by half the list's height, starting 80% of the way down, so each swipe
            // scrolls by about half a screen.
            phone.touch(list, list.getWidth() / 2f, list.getHeight() * 0.8f, 0, 0, -list.getHeight() * 0.5f);
        }
        assertEquals(16, districts.size());
        assertEquals(Arrays.asList("Hong Kong Island", "Kowloon", "New Territories"), headers);
        assertEquals("New Territories", districts.get("Sha Tin"));
        assertEquals("Hong Kong Island", districts.get("Central/Western"));
        assertEquals(Arrays.asList("Central", "Sha Tin"), marked);
        assertTrue(sticky.isShown());

        FavouritesScreen.showPage(phone, "Taiwan");
        districts.clear();
        headers.clear();
        seeRows(FavouritesScreen.list(phone));
        assertEquals("Changhua County", headers.get(0));
        assertEquals(Arrays.asList("Changhua", "Erlin"), new ArrayList<>(districts.keySet()).subList(0, 2));
    }

    private void seeRows(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            // Rows off screen or already recorded are skipped, so each station is counted once
            // even when it stays in view across swipes.
            if (!row.getGlobalVisibleRect(new android.graphics.Rect()) || districts.containsKey(name(row))) continue;
            final ViewGroup header = row.findViewById(R.id.llayFavListItemHeader);
            if (header.getVisibility() == View.VISIBLE) headers.add(((TextView) header.getChildAt(1)).getText().toString());
            // A row without a visible header belongs to the last header recorded, which relies on
            // the first row seen showing its header.
            districts.put(name(row), headers.get(headers.size() - 1));
            if (row.isSelected()) marked.add(name(row));
        }
    }

    /**
     * Returns the first child whose bottom lies below the list's top edge, which is the topmost
     * row at least partly on screen, or null if there is none.
     */
    private static View firstRowOnScreen(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).getBottom() > 0) return list.getChildAt(i);
        return null;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.txtvFavListItemName)).getText().toString();
    }
}
