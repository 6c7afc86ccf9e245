/*
 * Lets the user edit favorite stations across a three-page pager and then save or discard the
 * changes. onCreate records the MAC of each item in the service's visibleItems list, and
 * refreshButtons later compares that list with the recorded MACs to decide whether OK is shown and
 * cancel is marked selected. A broadcast receiver, live between onResume and onPause, acts on the
 * UI code in each intent: code 1 refreshes the buttons, code 2 opens a FavSettingsFragment overlay
 * over the pager, and code 3 closes it. OK saves on a background task and then leaves through the
 * same path as cancel, which rebuilds visibleItems and shows screen 101. While an overlay is open,
 * both buttons act on the overlay instead.
 */
package com.pelralia.MonAQI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.Device;
import com.pelralia.MTLib.TutorialFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts a three-page pager: page 0 is the favorites page, pages 1 and 2 list the stations of
 * country 1 and 2. The OK and cancel buttons act on the pager unless a settings overlay is held in
 * settingsOverlay, which then takes over both buttons.
 */
public final class FavoritesDashboardFragment extends TutorialFragment {
    /**
     * Taken from AppMain.instance in onCreate and nulled in onDestroy; each use below checks it
     * for null first.
     */
    private AppService service;
    private ImageView cancelButton;
    private ImageView okButton;
    private ViewPager viewPager;
    /**
     * Refers to the same list object as service.visibleItems, not a copy, so refreshButtons sees
     * additions and removals made to that list after onCreate.
     */
    private List<Device> favorites;
    /**
     * The onCreate snapshot that refreshButtons compares against, kept in the same order as the
     * items it came from.
     */
    private List<String> favoriteMacs;
    /**
     * Written by refreshButtons; keeps its previous value when either favorites or favoriteMacs is
     * null.
     */
    private boolean needsRefresh;
    /**
     * Last settled pager position reported to the service; it starts at 0, so settling on page 0
     * before any other page sends nothing.
     */
    private int currentPage;
    /**
     * Assigned by the receiver on UI code 2 and cleared by hideOverlay after removal or by
     * onDestroy; while it is set, both buttons and the button state defer to it.
     */
    private FavSettingsFragment settingsOverlay;

    private final View.OnClickListener cancelListener;
    {
        cancelListener = new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // With an overlay open, cancel runs the overlay's back action and the dashboard
                // stays; otherwise the screen is left, but only when AppMain.instance exists.
                if (settingsOverlay!=null)
                    settingsOverlay.onBackClick.onClick(null);
                else if (AppMain.instance!=null) {
                    // visibleItems is rebuilt from the stored items before the screen switches away.
                    if (service!=null)
                        service.rebuildVisibleItems();
                    AppMain.instance.showItem(null, 101);
                }
            }
        };
    }

    /**
     * Saves the items off the UI thread, then leaves the screen on the UI thread. The
     * WeakReference keeps the task from holding the fragment alive; once the fragment is
     * collected, both steps do nothing.
     */
    private static final class FavoritesSaveTask
            extends AsyncTask<Void,Void,Void> {
        private WeakReference<FavoritesDashboardFragment> fragmentRef;

        public FavoritesSaveTask(final FavoritesDashboardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected final Void doInBackground(final Void... params) {
            if (fragmentRef!=null) {
                final FavoritesDashboardFragment fragment =
                        fragmentRef.get();
                if (fragment!=null) {
                    // A local copy, as the main thread nulls the field when the fragment goes.
                    final AppService service = fragment.service;
                    if (service!=null)
                        service.saveItems();
                }
            }
            return null;
        }

        @Override
        protected final void onPostExecute(final Void result) {
            if (fragmentRef!=null) {
                final FavoritesDashboardFragment fragment =
                        fragmentRef.get();
                // The task runs only when settingsOverlay was null, so this takes the same exit as
                // cancel: rebuild visibleItems, then show screen 101.
                if (fragment!=null)
                    fragment.cancelListener.onClick(null);
            }
        }
    }

    private final View.OnClickListener okListener;
    {
        okListener = new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (settingsOverlay==null) {
                    // Each OK press creates a new task, because an AsyncTask can run only once;
                    // the progress display appears only if the start did not throw.
                    final FavoritesSaveTask task = new FavoritesSaveTask
                            (FavoritesDashboardFragment.this);
                    try {
                        task.executeOnExecutor(AsyncTask
                                .THREAD_POOL_EXECUTOR);
                        showProgress();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else
                    settingsOverlay.onSaveClick.onClick(null);
            }
        };
    }

    private final ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public final void onPageScrolled(final int position, final float offset,
                                    final int offsetPixels) {
                    // Acts only when the pager rests exactly on a page (both offsets zero) that
                    // differs from the last reported one, so a swipe from page 0 to page 1 reports
                    // 1 once rather than on every scroll frame.
                    if (offsetPixels==0 && offset==0 && currentPage!=position && service!=null) {
                        currentPage = position;
                        // Positions 1 and 2 map to themselves and any other position to 0, the
                        // favorites page. The value goes out with UI code 5; FavoritesListFragment
                        // reloads on code 5 whose int extra equals its country.
                        int index = 0;
                        switch (position) {
                            case 1:
                                index = 1;
                                break;
                            case 2:
                                index = 2;
                                break;
                            default:
                                break;
                        }
                        service.sendUi(5,index);
                    }
                }

                @Override
                public final void onPageSelected(final int position) {
                }

                @Override
                public final void onPageScrollStateChanged(final int state) {
                }
            };

    /**
     * getCount() fixes the page count at 3, which must match the cases handled in getItem(int) and
     * getPageTitle(int).
     */
    private final class DashboardPagerAdapter
            extends FragmentStatePagerAdapter {
        /**
         * Receives the child fragment manager from onCreateView, so the page fragments are nested
         * inside this fragment.
         */
        public DashboardPagerAdapter(final android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public final android.support.v4.app.Fragment getItem(final int position) {
            final android.support.v4.app.Fragment fragment;
            // Positions 1 and 2 get a station list for that country; position 0 and any other
            // position get the favorites page.
            switch (position) {
                case 1:
                    fragment = FavoritesListFragment
                            .newInstance(1);
                    break;
                case 2:
                    fragment = FavoritesListFragment
                            .newInstance(2);
                    break;
                default:
                    fragment = new FavoritesFragment();
                    break;
            }
            final StringBuilder logStr = new StringBuilder();
            logStr.append("Position: ").append(String.valueOf(position));
            logStr.append("\n* Result..: ").append(fragment.toString());
            return fragment;
        }

        @Override
        public final CharSequence getPageTitle(final int position) {
            final int resId;
            // Titles for pages 1 and 2 are string resources looked up through FavoriteItem; page 0
            // uses the fixed favorites title.
            switch (position) {
                case 1:
                    resId = FavoriteItem.countryNameResIdAt(1);
                    break;
                case 2:
                    resId = FavoriteItem.countryNameResIdAt(2);
                    break;
                default:
                    resId = R.string._MyFavorites;
                    break;
            }
            return FavoritesDashboardFragment.this.getString(resId);
        }

        @Override
        public final int getCount() {
            return 3;
        }
    }

    @Override
    public final boolean onBackPressed() {
        cancelListener.onClick(null);
        return true;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                        final ViewGroup container, final Bundle savedInstanceState) {
        // Assigned before super.onCreateView, which takes no layout argument of its own; context
        // and contentView, checked below, are base-class fields.
        layoutRes = R.layout.fav_dashboard;
        final View view = super.onCreateView(inflater, container,
                savedInstanceState);
        if (context!=null && contentView!=null && view!=null) {
            // From API 21 on, the content is padded by the status bar height at the top and by the
            // navigation bar height at the bottom.
            if (android.os.Build.VERSION.SDK_INT >= Build
                    .VERSION_CODES.LOLLIPOP) {
                contentView.setPadding(0, AppUtils.statusBarHeight,
                        0, AppUtils.navBarHeight);
            }
            cancelButton = (ImageView) view.findViewById(R.id
                    .imgvFavDashboardCancel);
            if (cancelButton!=null)
                cancelButton.setOnClickListener(cancelListener);
            okButton = (ImageView) view.findViewById(R.id
                    .imgvFavDashboardOK);
            if (okButton!=null)
                okButton.setOnClickListener(okListener);
            viewPager = (ViewPager) view.findViewById(R.id
                    .vpgrFavDashboard);
            // The pager is set up only when AppMain.instance exists, and the page listener is
            // added before the adapter so it is registered before any page is shown.
            if (viewPager!=null && AppMain.instance!=null) {
                // The child fragment manager owns the page fragments and, later, the settings
                // overlay added by showOverlay.
                final android.support.v4.app.FragmentManager fm = getChildFragmentManager();
                if (fm!=null) {
                    final DashboardPagerAdapter adapter =
                            new FavoritesDashboardFragment
                                    .DashboardPagerAdapter(fm);
                    viewPager.addOnPageChangeListener(pageChangeListener);
                    viewPager.setAdapter(adapter);
                }
            }
        }
        return view;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything here depends on AppMain.instance and its service; without them, favorites and
        // favoriteMacs stay null and refreshButtons leaves needsRefresh unchanged.
        if (AppMain.instance!=null) {
            service = AppMain.instance.service;
            if (service!=null) {
                favorites = service.visibleItems;
                favoriteMacs = new ArrayList<>();
                if (favoriteMacs!=null && favorites!=null) {
                    String macStr;
                    // Example: visibleItems [A, B] yields favoriteMacs [macA, macB]. An item whose
                    // getMac() returns null adds nothing, so the sizes then differ and
                    // refreshButtons reports a change at once.
                    for (final Device item : favorites) {
                        macStr = item.getMac();
                        if (macStr!=null) try {
                            favoriteMacs.add(macStr);
                        } catch (ClassCastException | IllegalArgumentException |
                                UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onDestroyView() {
        // The view references are dropped here, but the list snapshot survives until onDestroy().
        cancelButton = null;
        okButton = null;
        viewPager = null;
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause(). Broadcasts arriving outside
        // that window are not seen.
        AppUtils.registerReceiver(context,favoritesReceiver,
                "AppService_Action");
    }

    @Override
    public final void onPause() {
        AppUtils.unregisterReceiver(context,favoritesReceiver);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Overlay, service and snapshot are released before super.onDestroy().
        settingsOverlay = null;
        service = null;
        favorites = null;
        // This list was created in onCreate, so clearing it affects no other holder.
        if (favoriteMacs!=null) {
            try {
                favoriteMacs.clear();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
            favoriteMacs = null;
        }
        super.onDestroy();
    }

    private final Runnable refreshButtons;
    {
        refreshButtons = new Runnable() {
            @Override
            public final void run() {
                boolean hasChanges;
                Device item;
                // Compares the current list with the onCreate snapshot index by index, from the
                // end. Example: snapshot [m1, m2] against current [A(m1), C(m3)] stops at index 1
                // with needsRefresh true; equal sizes and matching MACs leave it false; any
                // difference in size sets it true without looping.
                if (favoriteMacs!=null && favorites!=null) {
                    final int favoritesCount = favorites.size();
                    final int favoriteMacsCount = favoriteMacs.size();
                    needsRefresh = false;
                    if (favoritesCount==favoriteMacsCount) {
                        for (int i=(favoritesCount-1); i>=0; i--) {
                            // If the list shrinks during the loop, the IndexOutOfBoundsException
                            // is logged and the loop continues at the next lower index.
                            try {
                                item = favorites.get(i);
                                final StringBuilder logStr =
                                        new StringBuilder();
                                logStr.append("Favorites.MAC: ");
                                String value = item.getMac();
                                logStr.append(value!=null? value:"<null>");
                                logStr.append("\n* UniqueID.....: ");
                                value = favoriteMacs.get(i);
                                logStr.append(value!=null? value:"<null>");
                                logStr.append("\n* IsEqualToMac.: ")
                                        .append(String.valueOf(item
                                                .matchesMac(favoriteMacs.get(i))));
                                if (item==null || !item.matchesMac(favoriteMacs.get(i))) {
                                    needsRefresh = true;
                                    break;
                                }
                            } catch (IndexOutOfBoundsException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else
                        needsRefresh = true;
                }
                // OK is shown and cancel marked selected when the favorites differ or an open
                // overlay reports settingsChanged; otherwise OK is hidden but keeps its layout
                // space (INVISIBLE, not GONE).
                hasChanges = needsRefresh || (settingsOverlay!=null &&
                        settingsOverlay.settingsChanged);
                if (cancelButton!=null)
                    cancelButton.setSelected(hasChanges);
                if (okButton!=null)
                    okButton.setVisibility(hasChanges? View.VISIBLE:View.INVISIBLE);
            }
        };
    }

    private final Runnable showOverlay;
    {
        showOverlay = new Runnable() {
            @Override
            public final void run() {
                // Runs on the UI thread. The pager is hidden and the overlay is added into the
                // flayFavDashboard container; commit() schedules the transaction rather than
                // applying it at once. If either step throws, the failure is logged, the pager may
                // already be hidden, and settingsOverlay stays set.
                if (settingsOverlay!=null) {
                    final android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
                    if (fragmentManager!=null) try {
                        final FragmentTransaction trans = fragmentManager.beginTransaction();
                        if (viewPager!=null)
                            viewPager.setVisibility(View.INVISIBLE);
                        trans.add(R.id.flayFavDashboard,settingsOverlay);
                        trans.commit();
                    } catch (IllegalArgumentException |
                            IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private final Runnable hideOverlay;
    {
        hideOverlay = new Runnable() {
            @Override
            public final void run() {
                // Removes the overlay, then shows the pager again, clears settingsOverlay and
                // recomputes the buttons, in that order.
                if (settingsOverlay!=null) {
                    final android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
                    if (fragmentManager!=null) try {
                        final FragmentTransaction trans = fragmentManager.beginTransaction();
                        // When settingsOverlay.isAdded() is false, nothing changes: the pager stays hidden and
                        // settingsOverlay stays set.
                        if (settingsOverlay.isAdded()) {
                            trans.remove(settingsOverlay);
                            trans.commit();
                        } else
                            return;
                        if (viewPager!=null)
                            viewPager.setVisibility(View.VISIBLE);
                        // settingsOverlay is cleared before the refresh, so the overlay's
                        // settingsChanged no longer affects the buttons.
                        settingsOverlay = null;
                        refreshButtons.run();
                    } catch (IllegalArgumentException |
                            IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private final BroadcastReceiver favoritesReceiver;
    {
        favoritesReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                // All view work is posted to the UI thread. settingsOverlay itself is assigned here,
                // before showOverlay runs.
                if (AppMain.instance!=null && intent!=null) {
                    // ExtraInt1 carries the page number, or -1 when it is absent; UI code 0, the
                    // default, and any code other than 1, 2 or 3 are ignored.
                    final int pageNum = intent.getIntExtra("MTService_ExtraInt1",-1);
                    switch (intent.getIntExtra("MTService_ExtraUI",0)) {
                        case 1:
                            AppMain.instance.runOnUiThread(refreshButtons);
                            break;
                        case 2:
                            // A negative page number opens no overlay; the overlay is shown only
                            // if newInstance returned one.
                            if (pageNum>=0) {
                                settingsOverlay = FavSettingsFragment
                                        .newInstance(pageNum);
                                if (settingsOverlay!=null) {
                                    AppMain.instance.runOnUiThread(showOverlay);
                                    new StringBuilder("*** PAGE_ADD: ")
                                            .append(String.valueOf(pageNum)).append(" ***");
                                }
                            }
                            break;
                        case 3:
                            AppMain.instance.runOnUiThread(hideOverlay);
                            if (service!=null && pageNum==1)
                                service.sendUi(5,0);
                            new StringBuilder("*** PAGE_REMOVE: ")
                                    .append(String.valueOf(pageNum)).append(" ***");
                            break;
                    }
                }
            }
        };
    }
}
