/*
 * Hands the service binder to the subclass's onBound on a worker thread and builds the main layout
 * once that returns true. Page changes go through showItem, which updates currentId and pageType
 * and sets pendingShow. onDrawerOpened then runs PageLoadTask, which builds a fragment in the
 * background with createInitialPage and swaps it into the main container on the UI thread. A
 * broadcast receiver, live only between onResume and onPause, and onNewIntent react to service
 * events by reselecting or restoring a page. When canMoveToBack is set, notifications are posted
 * on pause and cancelled on resume.
 */
package com.pelralia.MTLib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Starts and binds serviceClass once storage is ready, then keeps the shown page in step with
 * boundService. Most handlers do nothing while boundService is null, before binding or after a
 * disconnect.
 */
public abstract class ServiceActivity extends MainActivityBase implements ServiceConnection
{
   /**
    * Passed to cancelNotifications on each resume.
    */
   protected boolean       keepAlive;
   /**
    * When true, PageLoadTask removes every other fragment while showing a new one.
    */
   protected boolean       singleInstance;


   /**
    * Service to start and bind once storage is ready; when null, the layout is built without a
    * service.
    */
   protected Class<?>      serviceClass;
   /**
    * Set only after the service was started and bound; onDestroy checks it to decide whether to
    * unbind and stop.
    */
   private   Intent        serviceIntent;
   /**
    * Filter given to AppUtils.registerReceiver for serviceReceiver.
    */
   protected String        actionFilter;
   protected SubItemList   navMenu;
   protected BaseService   boundService;
   /**
    * Set by showItem when the page must be reloaded, and cleared by onDrawerOpened before it
    * starts PageLoadTask.
    */
   protected boolean       pendingShow;
   /**
    * Page type last passed to showItem; restorePage falls back to it when no page matches
    * currentId.
    */
   protected int           pageType;
   protected int           previousType;

   /**
    * Reacts to service broadcasts by their MTService_ExtraOperation extra, which defaults to 0 and
    * so falls to the default branch. It is ignored while no service is bound or when the intent is
    * null.
    */
   private final BroadcastReceiver serviceReceiver = new BroadcastReceiver()
   {
      @Override
      public final void onReceive(final Context context, final Intent intent)
      {
         do
         {
            if (ServiceActivity.this.boundService == null)
            {
               break;
            }

            if (intent == null)
            {
               break;
            }

            int operation = intent.getIntExtra("MTService_ExtraOperation", 0);
            switch (operation)
            {
               // Operation 1 shows the current device as page type 101, but only once initCounter
               // is 0 or less.
               case 1:
                  if (ServiceActivity.this.initCounter <= 0)
                  {
                     ServiceActivity.this.showItem(null, 101);
                  }
                  break;

               // Operation 13 restores a page only when the service has no current device.
               case 13:
                  Device current = ServiceActivity.this.boundService.getCurrent();
                  if (current == null)
                  {
                     // There is no selected page.
                     ServiceActivity.this.restorePage();
                  }

                  break;


               // Every other operation only refreshes the navigation menu, without scrolling.
               default:
                  if (ServiceActivity.this.navMenu != null)
                  {
                     ServiceActivity.this.navMenu.scrollTo(-1);
                  }
                  break;
            }
         }
         while (false);
      }
   };

   /**
    * A null device keeps the current selection and only refreshes currentId; a given device is
    * saved to preferences and made current.
    */
   final public void showItem(Device device, final int requiredType)
   {
      if (this.boundService != null)
      {
         if (device == null)
         {
            device = this.boundService.getCurrent();
            if (device != null)
            {
               this.currentId = device.getRowId();
            }
         }
         else
         {
            this.currentId = device.getRowId();
            this.savePreferences();
            this.boundService.setCurrent(device);
         }
      }
      else
      {
         // Without a service, any given device is ignored, so only the page type changes.
         device = null;
      }

      // A reload is pending when the type changes or a device is shown. Example: pageType 101,
      // requiredType 101 and no current device leave pendingShow false, so no task runs.
      this.pendingShow = this.pageType != requiredType;
      this.previousType = this.pageType;
      this.pageType = requiredType;

      if (device != null)
      {
         this.pendingShow = true;

         device.setUiFlags(this.pageType);

         if (this.subtitleView != null)
         {
            this.subtitleView.setText("");
            this.subtitleView.setVisibility(View.GONE);
         }
      }

      if (this.navMenu != null)
      {
         // currentId is narrowed to int for the menu. setScrollPosition already scrolls to the
         // top, and scrollTo(-1) then refreshes once more without scrolling.
         this.navMenu.setScrollPosition((int)this.currentId);
         this.navMenu.scrollTo(-1);
      }

      AppUtils.isTablet(this);

      // Called directly with a null drawer so a pending reload starts at once.
      this.onDrawerOpened(null);
   }

   /**
    * Clears pendingShow before starting PageLoadTask, so each pending request starts one task, and
    * calls made while nothing is pending do nothing.
    */
   @Override
   final protected void onDrawerOpened(final View drawer)
   {
      new StringBuilder().append("ShowPage: ")
                         .append(this.pendingShow ? "true" : "false")
      .append("\n* HasView.: ").append((drawer == null) ? "yes" : "no");

      if (this.pendingShow)
      {
         this.pendingShow = false;

         PageLoadTask task = new PageLoadTask(this);
         try
         {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         }
         catch (IllegalStateException e)
         {
            e.printStackTrace();
         }
      }

      return;
   }

   /**
    * Runs on a ServiceBindTask worker thread, not the UI thread, with the connected name and
    * binder. Returning true makes setupMainLayout run on the UI thread afterwards; false leaves
    * the layout unbuilt.
    */
   public abstract boolean onBound(ComponentName name, IBinder service);

   @Override
   protected final boolean shouldMoveToBack()
   {
      // Needs canMoveToBack and a bound service whose anyActive() returns true.
      return this.canMoveToBack &&
             ( (this.boundService != null) &&
               this.boundService.anyActive() );
   }

   @Override
   public final boolean runStage(final int requiredStage)
   {
      // Stage 2 refreshes currentId from the current page before the base handles it.
      if ((this.boundService != null) && (requiredStage == 2))
      {
         Device current = this.boundService.getCurrent();
         if (current != null)
         {
            this.currentId = current.getRowId();
         }
      }

      return super.runStage(requiredStage);
   }

   /**
    * After the base setup, checks storage asynchronously, and only a Boolean true counts as ready.
    * With serviceClass set, the service is started, so it keeps running apart from the binding,
    * then bound with BIND_AUTO_CREATE, and setupMainLayout waits for onBound. Without
    * serviceClass, the layout is built at once. Any other result shows an exit dialog.
    */
   @Override
   protected final void scheduleSetup()
   {
      super.scheduleSetup();

      AppUtils.initStorage(this, new AppUtils.StorageListener()
      {
         @Override
         public final void onReady(final Object found)
         {
            boolean wasFound = false;

            if( (found instanceof Boolean) && (Boolean)found )
            {
               wasFound = true;

               if (ServiceActivity.this.serviceClass != null)
               {
                  serviceIntent = new Intent(MainActivityBase.instance, ServiceActivity.this.serviceClass);
                  if (serviceIntent != null)
                  {
                     ServiceActivity.this.startService(serviceIntent);
                     ServiceActivity.this.bindService(serviceIntent, ServiceActivity.this, Context.BIND_AUTO_CREATE);
                  }
               }
               else
               {
                  ServiceActivity.this.setupMainLayout();
               }
            }

            if(!wasFound)
            {
               AppUtils.showExitDialog(MainActivityBase.instance,
                                       ServiceActivity.this.getString(R.string._ErrorNoStorage),
                                       ServiceActivity.this.getString(R.string._PleaseTryAgainLater));
            }
         }
      });

      return;
   }

   /**
    * Does its own work only when initCounter is 0. It puts navMenu into the navigation view at
    * expandedMenuWidth, or at full width when that is 0 or less, then either handles a boot start
    * or restores the last page.
    */
   @Override
   protected final void setupMainLayout()
   {
      super.setupMainLayout();

      if (this.initCounter == 0)
      {
         if (this.navMenu != null)
         {
            NavigationView view = (NavigationView)findViewById(R.id._navvMenuList);

            if (view != null)
            {
               int menuWidth = ViewGroup.LayoutParams.MATCH_PARENT;

               if (this.expandedMenuWidth > 0)
               {
                  menuWidth = this.expandedMenuWidth;
               }

               view.addView(navMenu, menuWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            }
         }

         // On a boot start, the task moves to the background after 200 ms when shouldMoveToBack
         // allows it and handler is set; otherwise stage 1 runs.
         boolean bootStart = checkStartOnBoot();
         if (bootStart)
         {
            if (this.shouldMoveToBack())
            {
               if (handler != null)
               {
                  handler.postDelayed(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        ServiceActivity.this.moveTaskToBack(true);
                     }
                  }, 200);
               }
            }
            else
            {
               this.runStage(1);
            }
         }
         else
         {
            restorePage();
         }
      }

      return;
   }

   /**
    * Called on a PageLoadTask worker thread; subclasses return the fragment to show. The default
    * null makes the load task change nothing.
    */
   public TutorialFragment createInitialPage()
   {
      return null;
   }

   public final void restorePage()
   {
      // 106 applies only when no page matches currentId and pageType is not positive. A page's
      // low UI flags of 105 map to 0.
      int      requiredType = 106;
      Device   page = (this.boundService == null)
                      ? null
                      : this.boundService.findById(this.currentId);

      if (page != null)
      {
         requiredType = page.getLowUiFlags();

         if (requiredType == 105)
         {
            requiredType = 0;
         }
      }
      else
      {
         if (this.pageType > 0)
         {
            requiredType = this.pageType;
         }
      }

      // A found page is passed on, so showItem makes it current again and saves it to preferences.
      this.showItem(page, requiredType);
   }

   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      StringBuilder msg = new StringBuilder();

      msg.append("\n* RequestCode: ").append(String.valueOf(requestCode))
         .append(" (0x").append(Integer.toHexString(requestCode)).append(")")
         .append("\n* ResultCode.: ").append(String.valueOf(resultCode));
   }


   @Override
   public void onDestroy()
   {
      if (this.boundService != null)
      {
         // Notifications are cancelled while boundService is still held; later steps must not use
         // it.
         this.boundService.cancelNotifications(true);
         this.boundService = null;
      }

      // serviceIntent is set only where the service was bound.
      if (this.serviceIntent != null)
      {
         this.unbindService(this);
      }

      // Stopping comes after unbinding; a service that is both started and bound ends only once
      // both are undone.
      if (this.serviceIntent != null)
      {
         this.stopService(this.serviceIntent);
         this.serviceIntent = null;
      }

      // The menu's release recycles its rows before the reference is dropped.
      if (this.navMenu != null)
      {
         this.navMenu.release();
         this.navMenu = null;
      }

      this.serviceClass = null;
      this.actionFilter = null;

      // The base teardown runs last, after the service and menu are released.
      super.onDestroy();
   }

   /**
    * A MAC extra asks the service to select that device. On success it is shown as page type 101;
    * otherwise nothing changes. Intents without the extra are ignored.
    */
   @Override
   protected void onNewIntent(final Intent intent)
   {
      if (intent != null)
      {
         String mac = intent.getStringExtra("MTService_ExtraMAC");
         if (mac != null)
         {
            boolean result = false;

            if (this.boundService != null)
            {
               result = this.boundService.selectByMac(mac);
               if (result)
               {
                  this.showItem(null, 101);
               }
            }

            new StringBuilder().append("\n* MAC...: ").append(mac)
                    .append("\n* Result: ").append(String.valueOf(result));
         }
      }
   }

   /**
    * Unregistering here means broadcasts sent while paused are never seen; onResume rechecks the
    * current device instead.
    */
   @Override
   public void onPause()
   {
      super.onPause();
      AppUtils.unregisterReceiver(this, this.serviceReceiver);

      if (this.canMoveToBack && (this.boundService != null) && !this.started)
      {
         this.boundService.postNotifications();
      }
   }

   /**
    * Mirrors onPause: registers the receiver, cancels notifications with keepAlive when
    * canMoveToBack is set, and restores a page if the service has no current device; otherwise the
    * menu is refreshed.
    */
   @Override
   protected void onResume()
   {
      super.onResume();
      AppUtils.registerReceiver(this, this.serviceReceiver, this.actionFilter);

      // Stays true without boundService, so the menu still rescrolls.
      boolean hasSelection = true;

      if (this.boundService != null)
      {
         if (this.canMoveToBack)
         {
            this.boundService.cancelNotifications(this.keepAlive);
         }

         if (this.boundService.getCurrent() == null)
         {
            hasSelection = false;
            this.restorePage();
         }
      }

      if (hasSelection)
      {
         if (this.navMenu != null)
         {
            this.navMenu.scrollTo(-1);
         }
      }

      return;
   }

   /**
    * Moves the bind work off the UI thread: ServiceBindTask hands name and service to onBound on a
    * worker thread. The task is built from MainActivityBase.instance, which must be a
    * ServiceActivity for the cast to succeed.
    */
   @Override
   public void onServiceConnected(final ComponentName name, final IBinder service)
   {
      ServiceBindTask task = new ServiceBindTask((ServiceActivity) MainActivityBase.instance);
      try
      {
         task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name, service);
      }
      catch (IllegalStateException e)
      {
         e.printStackTrace();
      }
   }

   @Override
   public void onServiceDisconnected(final ComponentName name)
   {
      // Dropping boundService turns the receiver and most handlers into no-ops until the next
      // connection.
      this.boundService = null;
   }

   /**
    * Holds the activity weakly so the task does not keep it alive; once it has been collected, get
    * returns null and the task does nothing.
    */
   private static final class ServiceBindTask extends AsyncTask<Object, Integer, Object>
   {
      private WeakReference<ServiceActivity> activityRef;

      public ServiceBindTask(final ServiceActivity activity)
      {
         this.activityRef = new WeakReference<>(activity);
      }

      /**
       * Expects params as ComponentName then IBinder. Fewer than two entries or wrong types are
       * caught and give false, as do a null entry or a collected activity. The result is always a
       * non-null Boolean, which onPostExecute unboxes.
       */
      private Boolean bindAndCheck(final Object[] params)
      {
         boolean result;

         try
         {
            result = false;

            do
            {
               if (this.activityRef == null)
               {
                  break;
               }

               if (params[0] == null)
               {
                  break;
               }

               if (params[1] == null)
               {
                  break;
               }

               ServiceActivity activity = this.activityRef.get();
               if (activity == null)
               {
                  break;
               }

               result = activity.onBound((ComponentName)params[0], (IBinder)params[1]);
            }
            while (false);
         }
         catch (ArrayIndexOutOfBoundsException | ClassCastException e)
         {
            result = false;
            e.printStackTrace();
         }

        return result;
      }

      @Override
      protected final Object doInBackground(final Object[] params)
      {
         return this.bindAndCheck(params);
      }

      /**
       * Runs on the UI thread and builds the layout only when onBound returned true and the
       * activity still exists.
       */
      @Override
      protected final void onPostExecute(final Object ready)
      {
         if ( ((Boolean)ready) && (this.activityRef != null) )
         {
            ServiceActivity activity = this.activityRef.get();
            if (activity != null)
            {
               activity.setupMainLayout();
            }
         }
      }
   }

   /**
    * Loads a page in three steps: progress on the shown fragment on the UI thread,
    * createInitialPage on a worker thread, then the fragment swap back on the UI thread.
    */
   private static final class PageLoadTask extends AsyncTask<Object, Integer, Object>
   {
      private WeakReference<ServiceActivity> activityRef;

      public PageLoadTask(final ServiceActivity activity)
      {
         this.activityRef = new WeakReference<>(activity);
      }

      /**
       * Shows progress on the fragment currently displayed, if there is one.
       */
      @Override
      protected final void onPreExecute()
      {
         if (this.activityRef != null)
         {
            ServiceActivity activity = this.activityRef.get();
            if (activity != null)
            {
               TutorialFragment fragment = activity.activeFragment;
               if (fragment != null)
               {
                  fragment.showProgress();
               }
            }
         }
      }

      @Override
      protected final Object doInBackground(final Object[] params)
      {
         Object result = null;

         do
         {
            if (this.activityRef == null)
            {
               break;
            }

            ServiceActivity activity = this.activityRef.get();
            if (activity == null)
            {
               break;
            }

            result = activity.createInitialPage();
         }
         while (false);

        return result;
      }

      /**
       * Shows the new fragment in _flayMain and hides the previous one in a single transaction.
       * Nothing happens when no fragment was built, the activity is gone, or contentLayout or the
       * fragment manager is missing.
       */
      @Override
      protected final void onPostExecute(final Object ready)
      {
         TutorialFragment fragment = (TutorialFragment)ready;

         do
         {
            if (this.activityRef == null)
            {
               break;
            }

            if (fragment == null)
            {
               break;
            }

            ServiceActivity activity = this.activityRef.get();
            if (activity == null)
            {
               break;
            }

            // With singleInstance set, every other fragment the manager lists joins the same
            // transaction before it is committed.
            boolean isMaster = activity.singleInstance;
            if (activity.contentLayout != null)
            {
               android.support.v4.app.FragmentManager manager = activity.getSupportFragmentManager();

               if (manager != null)
               {
                  try
                  {
                     FragmentTransaction transaction = manager.beginTransaction();
                     if (fragment != null)
                     {
                        // A fragment not yet added is added unless it is already the active one;
                        // otherwise it is shown if hidden, and TutorialFragment.setUpDefaults
                        // runs.
                        if (!fragment.isAdded() &&
                           ((activity.activeFragment == null) ||
                           !activity.activeFragment.equals(fragment)))
                        {
                           transaction.add(R.id._flayMain, fragment);
                        }
                        else
                        {
                           if (fragment.isHidden())
                           {
                              transaction.show(fragment);
                           }

                           TutorialFragment.setUpDefaults();
                        }

                        // The old active fragment is hidden only if it is attached, visible and
                        // different from the new one, so showing the same fragment again hides
                        // nothing.
                        if ((activity.activeFragment != null) &&
                            activity.activeFragment.isAdded() &&
                            !activity.activeFragment.isHidden() &&
                            !activity.activeFragment.equals(fragment))
                        {
                           transaction.hide(activity.activeFragment);
                        }

                        // activeFragment is updated before the transaction's commit call, so it
                        // already names the new fragment if that call throws.
                        activity.activeFragment = fragment;
                     }

                     List<android.support.v4.app.Fragment> found = manager.getFragments();
                     if (found != null)
                     {
                        new StringBuilder().append("a1\n*** ")
                                           .append(String.valueOf(found.size())).append(" ***");
                     }

                     if (isMaster)
                     {
                        List<android.support.v4.app.Fragment> fragments = manager.getFragments();

                        if ( (fragments != null) &&
                             !fragments.isEmpty() )
                        {
                           android.support.v4.app.Fragment current;

                           for (int counter = 0; counter < fragments.size(); counter++)
                           {
                              current = fragments.get(counter);
                              // The new fragment is skipped, so with singleInstance the old active
                              // fragment is both hidden and removed in this transaction.
                              if ((current != null) && !current.equals(fragment))
                              {
                                 transaction.remove(current);

                                 new StringBuilder().append("Remove: ").append(current.toString())
                                                    .append(" ***");
                              }
                           }
                        }
                     }

                     // commitAllowingStateLoss lets the swap go through even after the activity's
                     // state was saved, at the cost of the change not being kept in that saved
                     // state.
                     transaction.commitAllowingStateLoss();

                     found = manager.getFragments();

                     if (found != null)
                     {
                        new StringBuilder().append("a2\n*** ")
                                           .append(String.valueOf(found.size())).append(" ***");
                     }
                  }
                  catch (IllegalArgumentException | IllegalStateException e)
                  {
                     e.printStackTrace();
                  }
               }
            }
         }
         while (false);

         return;
      }
   }
}
