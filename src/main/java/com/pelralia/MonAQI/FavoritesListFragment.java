/*
 * Shows the stations of one country, taken from the service's history, and lets a tap add a
 * station to or remove it from the service's visibleItems favorites. A load starts when the
 * receiver gets UI code 5 naming this fragment's country: retryLoad starts FavoritesLoadTask,
 * whose background step 2 fills stations and marks district headers and selections, and whose
 * UI-thread step 3 copies stations into shownItems, the list the MTList displays. Taps edit
 * visibleItems directly and send UI code 1 so the dashboard recomputes its buttons. The receiver
 * is live only between onResume and onPause.
 */
package com.pelralia.MonAQI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.Device;
import com.pelralia.MTLib.MTList;
import com.pelralia.MTLib.PageAdapter;
import com.pelralia.MTLib.TutorialFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class FavoritesListFragment extends TutorialFragment {
    /**
     * Created in onCreateView and released in onDestroyView; while it is null, the receiver, the
     * tap handler and step 3 do nothing with the rows.
     */
    private MTList list;
    /**
     * Created empty in onCreate, refilled by step 2 on a pool thread, and nulled in onDestroy,
     * after which a new step 2 returns false without touching it.
     */
    private List<Station> stations;
    // The rows on screen: the load fills stations on a pool thread, and step 3 copies them
    // here on the UI thread.
    private final List<Station> shownItems = new ArrayList<>();
    private AppService service;
    /**
     * Read from the arguments; -1 when there are none, which blocks step 2 because it needs
     * country >= 0.
     */
    private int country;

    /**
     * Wraps each row view in an ItemViewHolder; a null view yields no holder.
     */
    private final PageAdapter.ViewHolderFactory adapterFactory = new PageAdapter
            .ViewHolderFactory() {
        @Override
        public final PageAdapter.PageViewHolder createHolder(final View view) {
            return view==null? null:new ItemViewHolder(view);
        }
    };

    private final GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {
        // Returns true only when the tap actually added or removed a favorite. A full list, a
        // missing station or any caught exception returns false.
        @Override
        public final boolean onSingleTapConfirmed(final MotionEvent e) {
            boolean found,newStatus, changed=false;
            FavoriteItem favorite;
            if (service!=null && list!=null && stations!=null && e!=null) {
                // The id is used directly as an index into shownItems. An out-of-range id is
                // caught as IndexOutOfBoundsException, and the tap returns false.
                final int itemId = list.getIdAt(e);
                Station station;
                try {
                    station = shownItems.get(itemId);
                    if (station!=null) {
                        list.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        newStatus = !station.selected;
                        // The service's list is edited in place rather than replaced.
                        final List<Device> visibles = service.visibleItems;
                        if (visibles!=null) {
                            found = false;
                            favorite = null;
                            // Every visible item is cast to FavoriteItem, so any other Device type
                            // throws and aborts the tap. When nothing matches, favorite is left
                            // holding the last item, but found stays false, so that item is not
                            // removed.
                            for (final Device item : visibles) {
                                favorite = (FavoriteItem) item;
                                if (station.compareKey(favorite.getMac()) ==0) {
                                    found = true;
                                    break;
                                }
                            }
                            // Selecting adds a favorite only when the station is not already one
                            // and fewer than 10 are held; at 10, an error message is shown and
                            // nothing changes. Deselecting removes the matched item.
                            if (newStatus) {
                                if (!found)
                                    if (visibles.size() < 10) {
                                        visibles.add(new FavoriteItem(context,
                                                "AppService_Action",country,
                                                station.getDistrict(),station.getSite()));
                                        changed = true;
                                    } else
                                        AppUtils.showMessage(activity,null,
                                                R.string._ErrorMaxSelectionsExceeded);
                            } else if (found && favorite!=null) {
                                visibles.remove(favorite);
                                changed = true;
                            }
                            // The row's selected flag and highlight change only after the
                            // favorites list itself changed.
                            if (changed) {
                                station.selected = newStatus;
                                list.setSelectedItem(itemId);
                                // Refresh the dashboard buttons
                                service.sendUi(1,-1);
                            }
                        }
                    }
                } catch (ClassCastException|IllegalArgumentException|IndexOutOfBoundsException
                        |UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            return changed;
        }
    };

    private final BroadcastReceiver favoritesReceiver;
    {
        favoritesReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                if (AppMain.instance!=null && intent!=null) {
                    // Code 5 starts a reload only when its int extra equals this fragment's
                    // country and the list exists; retryLoad then runs 100 ms later on the UI
                    // thread.
                    switch (intent.getIntExtra("MTService_ExtraUI",0)) {
                        case 5:
                            if (list!=null) {
                                if (intent.getIntExtra("MTService_ExtraInt1",-1)==country) {
                                    AppMain.instance.showProgress(null,null,true);
                                    list.setMessageRes(R.string._Loading);
                                    list.postDelayed(retryLoad,100);
                                }
                            }
                        default:
                            // Nothing to do
                            break;
                    }
                }
            }
        };
    }

    /**
     * Runs step 2 on a pool thread and step 3 on the UI thread; onPostExecute runs step 3 whatever
     * step 2 returned. The WeakReference lets the fragment be collected while a load is in flight.
     */
    private static final class FavoritesLoadTask
            extends AsyncTask<Void,Void,Boolean> {
        private WeakReference<FavoritesListFragment> fragmentRef;

        public FavoritesLoadTask(final FavoritesListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected final Boolean doInBackground(final Void... params) {
            if (fragmentRef!=null) {
                final FavoritesListFragment fragment = fragmentRef.get();
                if (fragment!=null)
                    return fragment.runStep(2);
            }
            return false;
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            if (fragmentRef!=null) {
                final FavoritesListFragment fragment = fragmentRef.get();
                if (fragment!=null)
                    fragment.runStep(3);
            }
        }
    }

    private final Runnable retryLoad = new Runnable() {
        @Override
        public final void run() {
            // If the task cannot be started, the progress indicator is hidden and the no-records
            // message is shown at once.
            if (!runStep(1))
                showEmpty.run();
        }
    };

    private final Runnable showEmpty = new Runnable() {
        @Override
        public final void run() {
            // Ends every load, either posted from step 3 or run directly by retryLoad: it hides
            // the progress display the receiver turned on and sets the no-records message on the
            // list.
            if (AppMain.instance!=null)
                AppMain.instance.showProgress(null,null,false);
            if (list!=null)
                list.setMessageRes(R.string._ErrorNoRecords);
        }
    };

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    //  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    //   * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    private final class ItemViewHolder
            extends PageAdapter.PageViewHolder {
        private LinearLayout headerLayout;
        private TextView headerText, nameText;

        /**
         * headerText is the second child of the header layout, the same position onLoaded reads in
         * the list's overlay header.
         */
        public ItemViewHolder(final View view) {
            super(view);
            if (view!=null) {
                headerLayout = (LinearLayout) view.findViewById(R.id
                        .llayFavListItemHeader);
                if (headerLayout!=null)
                    headerText = (TextView) headerLayout.getChildAt(1);
                nameText = (TextView) view.findViewById(R.id.txtvFavListItemName);
            }
        }

        @Override
        public final void bindItem(final int itemId, final Object item, final int page) {
            final Context context = FavoritesListFragment.this.context;
            // A non-Station item throws ClassCastException, which is logged and leaves the row's
            // selection and texts as they were.
            if (context!=null && itemView!=null) {
                itemView.setId(itemId);
                if (item!=null) {
                    Station station;
                    try {
                        station = (Station) item;
                        if (station!=null) {
                            itemView.setSelected(station.selected);
                            // The district header is shown only on stations flagged districtStart in
                            // step 2, which are the first of each district run.
                            if (headerLayout!=null)
                                headerLayout.setVisibility(station.districtStart? View.VISIBLE:View.GONE);
                            if (headerText!=null) {
                                String districtName = station.getDistrictName(context);
                                headerText.setText(districtName!=null? districtName:"");
                            }
                            if (nameText!=null) {
                                String siteName = station.getSiteName(context);
                                nameText.setText(siteName!=null? siteName:"");
                            }
                        }
                    } catch (ClassCastException|NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public final void recycle() {
            headerLayout = null;
            headerText = nameText = null;
        }
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    //  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    //   * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    private boolean loadItems(final List<RegionEntry> history) {
        if (history!=null)
            history.size();
        boolean result = false;
        // Appends to stations, without clearing it first, each history entry whose region type
        // equals country; the caller clears stations beforehand. An entry of that type that is not
        // a Station fails the cast and is skipped. Returns whether stations holds anything
        // afterwards.
        if (stations!=null && history!=null) {
            new StringBuilder("aSite.size-1: ").append(String.valueOf(stations.size()));
            for (final RegionEntry item : history)
                if (item.getRegionType() == country) {
                    try {
                        stations.add((Station) item);
                    } catch (ClassCastException|IllegalArgumentException
                            |UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
            new StringBuilder("aSite.size-2: ").append(String.valueOf(stations.size()));
            result = !stations.isEmpty();
        }
        return result;
    }

    /**
     * The country travels in the argument bundle under "FavList_ArgCountry", and onCreate reads
     * it back.
     */
    public static FavoritesListFragment newInstance(final int country) {
        final FavoritesListFragment fragment = new FavoritesListFragment();
        final Bundle args = new Bundle();
        args.putInt("FavList_ArgCountry",country);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Step 1 returns whether the task started. Step 2 returns true when its inputs existed and
     * nothing threw, even if no stations were found. Step 3 always returns true, and any other
     * step number returns false.
     */
    private boolean runStep(final int step) {
        boolean result = false;
        FavoritesLoadTask task;
        switch (step) {
            case 1:
                task = new FavoritesLoadTask(this);
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    result = true;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            case 2: // Background data load
                if (service!=null && stations!=null && country>=0) {
                    final List<RegionEntry> history = service.history;
                    final List<Device> favorites = service.visibleItems;
                    boolean loaded;
                    // Both the history and the favorites list are needed; otherwise stations is
                    // left untouched and the step returns false.
                    if (history!=null && favorites!=null) try {
                        stations.clear();
                        loaded = loadItems(history);
                        if (!loaded) { // Nothing found: ask for this country's data and try again
                            new StringBuilder("*** READ: ")
                                    .append(String.valueOf(country)).append(" ***");
                            // History is read again only after dispatch returns true. Because the
                            // first pass left stations empty, the second pass cannot duplicate
                            // entries.
                            if ((new FavoriteItem(context,null,
                                    country, null,null))
                                    .dispatch(Boolean.TRUE)) {
                                loaded = loadItems(history);
                            }
                        }
                        // Process data if available
                        if (loaded) {
                            String district, lastDistrict=null;
                            for (final Station item : stations) {
                                district = item.getDistrict();
                                item.selected = false;
                                // districtStart marks the start of each district run: the first item, a
                                // null district, or a change from the previous district. For
                                // example, districts [X, X, Y] give true, false, true. This
                                // depends on history order, so a district that appears again later
                                // gets a second header.
                                item.districtStart = district==null || lastDistrict==null ||
                                        district.compareTo(lastDistrict)!=0;
                                lastDistrict = district;
                            }
                            String mac;
                            // For each favorite MAC, the first station whose compareKey returns 0
                            // is selected. Example: favorites with the MACs of stations S2 and S5
                            // mark those two, and every other station keeps the false set in the
                            // loop above.
                            for (final Device favorite : favorites) {
                                mac = favorite.getMac();
                                if (mac!=null) {
                                    for (final Station item : stations)
                                        if (item.compareKey(mac)==0) {
                                            item.selected = true;
                                            break;
                                        }
                                }
                            }
                        }
                        result = true;
                    } catch (NullPointerException|UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 3: // Final UI step
                if (list!=null) {
                    // shownItems is the list handed to MTList, and it is rewritten only here, on
                    // the UI thread.
                    shownItems.clear();
                    if (stations!=null)
                        shownItems.addAll(stations);
                    list.scrollTo(0);
                    // The empty-message runnable waits 100 ms when stations were found and 1500 ms
                    // when none were.
                    list.postDelayed(showEmpty,(stations!=null &&
                            !stations.isEmpty())?100:1500);
                }
                result = true;
                break;
        }
        return result;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                        final Bundle savedInstanceState) {
        layoutRes = R.layout.fav_list;
        final View view = super.onCreateView(inflater, container,savedInstanceState);
        if (context!=null && contentView!=null && view!=null) {
            // shownItems is passed as the list's items, so the copy made in step 3 is what it
            // shows; tapListener receives its single taps.
            list = new MTList(context,R.layout.fav_list_item_header,R.layout.fav_list_item,
                    0,0,shownItems,adapterFactory,tapListener) {
                @Override
                public final void onLoaded(final Object first) {
                    final Context context = FavoritesListFragment.this.context;
                    if (context!=null && overlayView!=null && overlayView instanceof LinearLayout && first!=null) {
                        final TextView textView = (TextView) ((LinearLayout) overlayView)
                                .getChildAt(1);
                        if (textView!=null) {
                            final String headerStr = ((Station) first).getDistrictName(context);
                            textView.setText(headerStr==null?"":headerStr);
                        }
                    }
                }
            };
            // contentView is cast to FrameLayout and gets the list at full width and height.
            if (list != null) {
                list.resetTextColor();
                list.resetDecoration();
                ((FrameLayout) contentView).addView(list,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
        return view;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppMain.instance!=null)
            service = AppMain.instance.service;
        final Bundle args = getArguments();
        // Bundle.getInt gives 0 when arguments exist without the key, so -1 appears only when
        // there are no arguments at all.
        country = args == null?-1:args.getInt("FavList_ArgCountry");
        stations = new ArrayList<>();
    }

    @Override
    public final void onDestroyView() {
        // With the list released, a load that finishes after the view is gone skips the copy in
        // step 3.
        if (list!=null) {
            list.release();
            list = null;
        }
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Broadcasts are received only while resumed, so a code 5 sent while paused starts no
        // load.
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
        service = null;
        // Once stations is null, any step 2 that starts afterwards returns false and leaves the
        // lists as they are.
        if (stations!=null) {
            try {
                stations.clear();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
            stations = null;
        }
        super.onDestroy();
    }

}
