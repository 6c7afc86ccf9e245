/*
 * Shows the service's visible items as a list of favorite stations, and each row is bound by
 * FavoriteViewHolder with site, district and an AQI gauge. Gestures depend on where the touch
 * lands: a long press near the left edge drags a row, a tap near the right edge sends a UI request
 * to the service, and a tap elsewhere opens the item. A broadcast receiver, registered between
 * onResume and onPause, reacts to service results for a device MAC and to a reset request. The
 * work it triggers runs on the UI thread through pendingIndex and two runnables.
 */
package com.pelralia.MonAQI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelralia.MTLib.MTList;

import java.util.List;

public final class FavoritesFragment extends com.pelralia.MTLib.TutorialFragment
{
  /**
   * Set in onCreate from AppMain.instance.service. items is that service's own visibleItems
   * reference rather than a copy, so the list shows the service's current contents.
   */
  private AppService                                    appService;
  private List<com.pelralia.MTLib.Device>             items;
  private MTList                                        favoriteList;
  /**
   * Row index passed from the receiver to refreshRunnable; -1 after each run means nothing is
   * pending. Its initial value is 0.
   */
  private int                                           pendingIndex;
  /**
   * Lets MTList create a FavoriteViewHolder for each row view; a null view gives no holder.
   */
  private final com.pelralia.MTLib.PageAdapter.ViewHolderFactory holderFactory = new com.pelralia.MTLib.PageAdapter.ViewHolderFactory()
  {
    @Override
    public com.pelralia.MTLib.PageAdapter.PageViewHolder createHolder(View view)
    {
      return (view == null) ? null : new FavoriteViewHolder(view);
    }
  };
  private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
  {
    @Override
    public void onLongPress(MotionEvent e)
    {
      new StringBuilder("HasMTList......: ").append(String.valueOf(favoriteList != null)).append("\n* HasEvent.......: ").append(String.valueOf(e != null)).append("\n* ActionBarHeight: ").append(String.valueOf(com.pelralia.MTLib.AppUtils.actionBarHeight));
      
      // a long press near the left edge starts dragging the item
      if (favoriteList != null && e != null && e.getX() < com.pelralia.MTLib.AppUtils.actionBarHeight)
      {
        new StringBuilder("event.getX(): ").append(e.getX());
        
        favoriteList.playSoundEffect(SoundEffectConstants.CLICK);
        favoriteList.startDrag(e);
      }
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
      boolean result = false;
      if (AppMain.instance != null && appService != null && items != null && favoriteList != null && e != null)
      {
        // The right band mirrors the left one. With a list 1080 wide and an action bar of 56, taps
        // at x above 1024 go to the service.
        int adapterPos = favoriteList.getPositionAt(e);
        new StringBuilder("AdapterPosition: ").append(String.valueOf(adapterPos)).append("\n* event.getX()...: ").append(String.valueOf(e.getX())).append("\n* ItemWidth......: ").append(String.valueOf(favoriteList.getMeasuredWidth())).append("\n* ActionBarHeight: ").append(String.valueOf(com.pelralia.MTLib.AppUtils.actionBarHeight));
        
        try
        {
          // The cast assumes every entry in items is a FavoriteItem.
          FavoriteItem fav = (FavoriteItem) items.get(adapterPos);
          if (fav != null)
          {
            favoriteList.playSoundEffect(SoundEffectConstants.CLICK);
            result = true;
            // a tap near the right edge goes to the service, elsewhere the item is opened
            if (e.getX() > favoriteList.getMeasuredWidth() - com.pelralia.MTLib.AppUtils.actionBarHeight)
              appService.sendUi(2, adapterPos);
            else
              AppMain.instance.showItem(fav, 101);
          }
        }
        catch (IndexOutOfBoundsException ex) { ex.printStackTrace(); }
      }
      return result;
    }
  };
  /**
   * Installed as the list's moveListener. A Boolean true result asks the service for UI request 1;
   * any other value, including null, does nothing.
   */
  private final com.pelralia.MTLib.AppUtils.StorageListener refreshListener = new com.pelralia.MTLib.AppUtils.StorageListener()
  {
    @Override
    public void onReady(Object value)
    {
      if (value instanceof Boolean && ((Boolean) value).booleanValue())
        appService.sendUi(1, -1);
    }
  };
  /**
   * Both switches run for every intent, so one broadcast can carry both an operation and a UI
   * request. Operation 10 finds an item matching the MAC, sets its auto-connect from the result
   * flag and queues that row for selection. UI request 5 with an int of 0 scrolls the list back to
   * the top.
   */
  private final BroadcastReceiver serviceReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (AppMain.instance != null && intent != null)
      {
          switch (intent.getIntExtra("MTService_ExtraOperation", 0))
          {
            case 10:
              synchronized (this)
              {
                if (items != null)
                  {
                    String mac = intent.getStringExtra("MTService_ExtraMAC");
                    if (mac != null)
                    {
                        // Searches from the end and stops at the first match, so when several
                        // items share a MAC only the last one is updated.
                        for (int i = items.size() - 1; i >= 0; i--)
                        {
                          try
                          {
                            com.pelralia.MTLib.Device device = items.get(i);
                            if (device != null && device.matchesMac(mac))
                            {
                              boolean active = intent.getBooleanExtra("MTService_ExtraResult", false);
                              device.setAutoConnect(active);
                              pendingIndex = i;
                              // The selection is posted to the UI thread, where refreshRunnable
                              // reads pendingIndex.
                              AppMain.instance.runOnUiThread(refreshRunnable);
                              break;
                            }  
                          }
                          catch (IndexOutOfBoundsException ex) { ex.printStackTrace(); }
                        }
                    }
                  }
              }
        }
        switch (intent.getIntExtra("MTService_ExtraUI", 0))
          {
            case 5:
              if (intent.getIntExtra("MTService_ExtraInt1", -1) == 0)
                AppMain.instance.runOnUiThread(resetRunnable);
            break;
          }
      }
    }
  };
  /**
   * Selects the pending row if the list still exists, then resets pendingIndex to -1 in every case
   * so a stale index is not reused.
   */
  private final Runnable refreshRunnable = new Runnable()
  {
    @Override
    public void run()
    {
        if (favoriteList != null && pendingIndex >= 0)
        {
          favoriteList.setSelectedItem(pendingIndex);
       }
       pendingIndex = -1;       
    }
  };
  /**
   * Does nothing once onDestroyView has cleared the list.
   */
  private final Runnable resetRunnable = new Runnable()
  {
    @Override
    public void run()
    { 
      if (favoriteList != null)
        favoriteList.scrollTo(0);
    }
  };
  
  /**
   * Builds the MTList over items, which onCreate has already filled from the service, with this
   * fragment's holder factory and gesture listener. It is added to contentView, cast to
   * FrameLayout, at full size. If context, contentView or the inflated view is missing, no list is
   * made.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    layoutRes = R.layout.fav_list;
    View v = super.onCreateView(inflater, container, savedInstanceState);
    if (context != null && contentView != null && v != null)
    {
      favoriteList = new MTList(context, -1, R.layout.fav_selected_item, 0, 0, items, holderFactory, gestureListener);
      
      if (favoriteList != null)
      {
        favoriteList.resetTextColor();
        favoriteList.moveListener = refreshListener;
        ((FrameLayout) contentView).addView(favoriteList, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      }
    }
    return v;
  }
  
  /**
   * Takes the service and its visible items, then turns on auto-connect for each item. bindItem
   * only starts a read for an item whose isAutoConnecting() is true.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    if (AppMain.instance != null)
    {
      appService = AppMain.instance.service;
      if (appService != null)
      {
        items = appService.visibleItems;
        
        if (items != null)
          for (com.pelralia.MTLib.Device device: items)
            device.setAutoConnect(true);
      }
    }
  }
  
  /**
   * Releases the list and drops the reference, so runnables and gestures that arrive later see
   * null and do nothing.
   */
  @Override
  public void onDestroyView()
  {
    if (favoriteList != null)
    {
      favoriteList.release();
      favoriteList = null;
    }
    super.onDestroyView();
  }
  
  /**
   * The receiver is registered only while the fragment is resumed; onPause removes it before the
   * base pause, so each registration is paired with one removal.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    com.pelralia.MTLib.AppUtils.registerReceiver(context, serviceReceiver, "AppService_Action");
  }
  
  @Override
  public void onPause()
  {
    com.pelralia.MTLib.AppUtils.unregisterReceiver(context, serviceReceiver);
    super.onPause();
  }
  @Override
  public void onDestroy()
  {
    // The receiver and gesture handlers check these for null before use.
    appService = null;
    items = null;
    super.onDestroy();
  }
  
  /**
   * Binds one row. It finds the row's views once in the constructor and clears them in recycle,
   * and every view is null-checked, so a layout missing a view just skips it.
   */
  private final class FavoriteViewHolder extends com.pelralia.MTLib.PageAdapter.PageViewHolder
  {
    private TextView      siteText;
    private TextView      districtText;
    private ImageView     aqiIcon;
    private ProgressBar   loadingBar;
    private ProgressBar   gaugeBar;
    private TextView      aqiValueText;
    private TextView      aqiLabelText;
    
    public FavoriteViewHolder(View view)
    {
      super(view);
      
      if (view != null)
      {
        siteText      = (TextView) view.findViewById (R.id.txtvFavSelectedItemSite);
        districtText  = (TextView) view.findViewById (R.id.txtvFavSelectedItemDistrict);
        aqiIcon       = (ImageView) view.findViewById  (R.id.imgvFavSelectedItemAQIBg);
        loadingBar    = (ProgressBar) view.findViewById(R.id.prgbFavSelectedItemAQILoading);
        gaugeBar      = (ProgressBar) view.findViewById(R.id.prgbFavSelectedItemAQIGauge);
        aqiValueText  = (TextView) view.findViewById  (R.id.txtvFavSelectedItemAQIValue);
        aqiLabelText  = (TextView) view.findViewById  (R.id.txtvFavSelectedItemAQILabel);
      }
    }
    
    @Override
    public void bindItem(int position, Object value, int page)
    {
      if (context != null && itemView != null)
      {
        itemView.setId(position);

        if (value != null) try
        {
          // The cast assumes list values are FavoriteItem. Any other type throws
          // ClassCastException, which is logged, and the row stays as it was.
          FavoriteItem fav = (FavoriteItem) value;
          if (fav != null)
          {
            if (districtText != null)
            {
              String txt = fav.getDistrictDescription();
              districtText.setText((txt == null) ? "" : txt);
            }
            if (siteText != null)
            {
              String txt = fav.getSiteLabel();
              siteText.setText((txt == null) ? "" : txt);
            }

            // Defaults for a row without a reading: AQI 0 and no background resource, so the icon
            // stays hidden.
            int aqi = 0;
            int resource = -1;
            boolean loading = false;
            AirQualityReading reading = fav.getReading();
            if (reading == null)
            {
              if (aqiIcon != null)
                aqiIcon.setVisibility(View.INVISIBLE);
              if (gaugeBar != null)
                gaugeBar.setVisibility(View.INVISIBLE);
              if (aqiLabelText != null)
                aqiLabelText.setVisibility(View.INVISIBLE);
              if (aqiValueText != null)
                aqiValueText.setVisibility(View.INVISIBLE);
              if (loadingBar != null)
                loadingBar.setVisibility(View.VISIBLE);
              // keep the loading state only while a read is under way
              if (fav.isAutoConnecting() && fav.startRead(null))
                loading = true;
            }
            else
            {
              aqi = reading.aqi;
              resource = fav.getBackgroundRes();
            }
            // Also runs when there is no reading and no read could be started. In that case the
            // icon stays hidden (resource -1), the gauge shows 0, and the value text uses
            // getLevelText or the unknown placeholder.
            if (!loading)
            {
              if (aqiIcon != null && resource > 0)
              {
                aqiIcon.setImageLevel(fav.getLevelIndex());
                aqiIcon.setImageResource(resource);
                aqiIcon.setVisibility(View.VISIBLE);
              }
              if (gaugeBar != null)
              {
                // The maximum is five times the scale top and the progress four times the AQI, so
                // the bar fills to 80% at the scale top. Example: a top of 500 gives a maximum of
                // 2500, and AQI 100 gives progress 400, which is 16% full.
                gaugeBar.setMax(fav.getDefaultAlertHigh() * 5);
                gaugeBar.setProgress(aqi * 4);
                gaugeBar.setVisibility(View.VISIBLE);
              }
              if (aqiLabelText != null)
              {
                int labelRes = fav.getLabelRes();
                String label = null;
                if (labelRes > 0)
                  label = getString(labelRes);
                aqiLabelText.setText((label == null) ? "" : label);
                aqiLabelText.setVisibility(View.VISIBLE);
              }
              if (aqiValueText != null)
              {
                String level = fav.getLevelText();
                // getLevelText is null without a session or current site, and the unknown
                // placeholder is shown instead.
                aqiValueText.setText((level == null) ? getString(R.string._ValueUnknown) : level);
                aqiValueText.setVisibility(View.VISIBLE);
              }
              if (loadingBar != null)
                loadingBar.setVisibility(View.INVISIBLE);
            }
          }
        }
        catch (ClassCastException ex) { ex.printStackTrace(); }
        catch (NullPointerException ex) { ex.printStackTrace(); }
      }
    }
    
    /**
     * Drops the view references. A later bindItem on this holder finds them null and updates only
     * the row id.
     */
    @Override
    public void recycle()
    {
      aqiIcon = null;
      gaugeBar = null;
      loadingBar = null;
      aqiLabelText = null;
      aqiValueText = null;
      districtText = null;
      siteText = null;
    }
  };
}
