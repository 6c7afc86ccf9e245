/*
 * Helpers that the favourites tests share, to find and work the manager's views and to read back
 * what was stored. The finders only look at views that are shown and have some part inside the
 * window. Since the pager keeps neighbouring pages laid out, a hidden page's list or rows are
 * never returned. The touch helpers turn a row, an edge or a seek-bar value into coordinates for
 * Phone.touch, which settles the screen afterwards. saved and keys read the favourites from
 * storage, not from the screen.
 */
package com.pelralia.MonAQI;

import android.content.Context;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.Device;

/** What the favourites tests look for on screen, and the favourites as a fresh start reads them. */
final class FavouritesScreen {
    private FavouritesScreen() {
    }

    /** A phone near Sha Tin with two favourites, Sha Tin then Central, and the app started. */
    static Phone launchWithTwoFavourites() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=4", "HK; Central; AQHI=7");
        final Phone phone = new Phone();
        phone.favourite(1, "NewTerritories", "ShaTin");
        phone.favourite(1, "HongKong", "Central");
        phone.locate(22.3770, 114.1900);
        phone.launch();
        return phone;
    }

    /** Taps the tab strip's previous or next title until the manager shows the page with this title. */
    static void showPage(Phone phone, String title) {
        final ViewPager pager = phone.view(R.id.vpgrFavDashboard);
        PagerTabStrip strip = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i) instanceof PagerTabStrip) strip = (PagerTabStrip) pager.getChildAt(i);
        int page = 0;
        while (!title.equals(pager.getAdapter().getPageTitle(page).toString())) page++;
        while (pager.getCurrentItem() != page) {
            // The strip's children are its previous, current and next title views, so child 2
            // moves one page forward and child 0 one page back. settle lets the pager finish each
            // move before its current item is read again.
            strip.getChildAt(pager.getCurrentItem() < page ? 2 : 0).performClick();
            phone.settle();
        }
    }

    /** The list on screen. */
    static RecyclerView list(Phone phone) {
        return list(phone.root());
    }

    /**
     * Depth first, it returns the first RecyclerView that is on screen and skips whole subtrees
     * that are not, so a list on a page beside the current one is never found.
     */
    private static RecyclerView list(View view) {
        if (!onScreen(view)) return null;
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final RecyclerView list = list(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        return null;
    }

    /** The row on screen that shows this text. */
    static View row(Phone phone, String text) {
        final RecyclerView list = list(phone);
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (onScreen(list.getChildAt(i)) && shows(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    /** The texts of a row (or any view) that are on screen. */
    static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        // Empty texts are left out; unlike Phone.texts, these are not trimmed.
        if (onScreen(view) && view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (onScreen(view) && view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private static boolean shows(View view, String text) {
        return texts(view).contains(text);
    }

    private static boolean onScreen(View view) {
        // isShown needs the view and all its ancestors visible; getGlobalVisibleRect is false when
        // no part of the view lies inside the window, as for a page scrolled aside.
        return view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    /** Taps the row on screen that shows this text, across it at 0 (left edge), 0.5 (middle) or 1 (right edge). */
    static void tapRow(Phone phone, String text, float across) {
        final View row = row(phone, text);
        // x is kept between 1 and width minus 1, so that 0 and 1 still land inside the row: on a
        // 400 px row, across 1 gives 400, which is taken in to 399.
        phone.tap(row, Math.max(1, Math.min(row.getWidth() - 1, row.getWidth() * across)), row.getHeight() / 2f);
    }

    /**
     * Long-presses a favourite's row at its left edge and drags it down by the given number of rows
     * (within the list: past its edge the list would scroll on every frame, and the test's clock
     * runs frames without end).
     */
    static void drag(Phone phone, String text, float rows) {
        final View row = row(phone, text);
        // x is half the action bar's height from the row's left, where a long press starts a drag.
        // The 1000 ms hold makes it a long press, and dy is rows times the row height, so 2.2 on a
        // 100 px row moves 220 px.
        phone.touch(row, AppUtils.actionBarHeight / 2f, row.getHeight() / 2f, 1000, 0, row.getHeight() * rows);
    }

    /** Slides a seek bar's thumb from where it is to the given value, as a finger does. */
    static void slide(Phone phone, android.widget.SeekBar bar, int value) {
        final float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // from is the thumb's x for its current progress on the padded track: with left padding
        // 20, a 400 px track and max 500, progress 100 sits at 20 + 80 = 100.
        final float from = bar.getPaddingLeft() + width * bar.getProgress() / bar.getMax();
        // There is no hold, and the move is the x of the wanted value minus from: with those
        // numbers, value 300 moves by 20 + 240 - 100 = 160 px.
        phone.touch(bar, from, bar.getHeight() / 2f, 0, bar.getPaddingLeft() + width * value / bar.getMax() - from, 0);
    }

    /**
     * The favourites as a fresh start reads them: the rows of the Favorites table through the
     * reading path the service and the widget take when they start, in their saved order.
     */
    static List<FavoriteItem> saved(Context context) {
        final WidgetDataManager reader = new WidgetDataManager(context);
        // The new reader starts empty; addEntry fills its aqiItems from storage.
        WidgetDataManager.addEntry(context, reader.aqiItems, null, null, true, reader);
        final List<FavoriteItem> saved = new ArrayList<>();
        // Items that report read-only are skipped; every other item is taken to be a FavoriteItem.
        for (Device item : reader.aqiItems) if (!item.isReadOnly()) saved.add((FavoriteItem) item);
        return saved;
    }

    /** The keys (country_district_site) of these favourites, in order. */
    static List<String> keys(List<? extends Device> favourites) {
        final List<String> keys = new ArrayList<>();
        // getMac gives each favourite's key, such as "1_HongKong_Central".
        for (Device item : favourites) keys.add(item.getMac());
        return keys;
    }
}
