/*
 * Puts a RecyclerView, a status TextView and an optional overlay, all inflated from mt_list, into
 * a vertical LinearLayout, and connects a PageAdapter, a centering layout manager and an
 * ItemTouchHelper to the list. The constructor finds these views by child index, and every public
 * method checks its references for null, so a failed setup leaves them doing nothing. Touches go
 * through a gesture detector. Scroll steps report the first attached item to onLoaded. Drags start
 * only through startDrag and end in PageAdapter.moveItem, whose result goes to moveListener.
 * release recycles the attached holders and drops all references, after which the methods become
 * no-ops.
 */
package com.pelralia.MTLib;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class MTList extends LinearLayout
{

   /**
    * Gets the boolean result of each drag move from onMove; when null, rows still move and no one
    * is told.
    */
   public          AppUtils.StorageListener    moveListener;
   /**
    * Passes each intercepted touch to gestureDetector but always returns false, so the
    * RecyclerView still handles scrolling and clicks itself; it is registered only when a gesture
    * listener was given.
    */
   private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener()
   {

      @Override
      public final void onRequestDisallowInterceptTouchEvent(final boolean disallow)
      {
      }

      @Override
      public final void onTouchEvent(final RecyclerView recyclerView, final MotionEvent event)
      {
      }

      @Override
      public final boolean onInterceptTouchEvent(final RecyclerView recyclerView, final MotionEvent event)
      {
         if ((MTList.this.gestureDetector != null) && (event != null))
         {
            MTList.this.gestureDetector.onTouchEvent(event);
         }

         return false;
      }
   };
   /**
    * Records the latest scroll state, and on every scroll step passes the item for the first
    * attached child to onLoaded.
    */
   private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
   {
      @Override
      public final void onScrollStateChanged(final RecyclerView recyclerView, int newState)
      {
         MTList.this.scrollState = newState;
      }

      @Override
      public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy)
      {
         MTList.this.onLoaded(MTList.this.getFirstItem());
      }
   };

   /**
    * Handles drag-to-reorder: rows may be dragged up or down. Left and right swipe flags are
    * declared, but isItemViewSwipeEnabled returns false, so no gesture starts a swipe.
    */
   private final ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.Callback()
   {
      @Override
      public final int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder)
      {
         // Drag up and down, swipe left and right.
         return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
      }

      @Override
      public final void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction)
      {
         new StringBuilder("Direction: ").append(String.valueOf(direction));
      }

      // Called each time a dragged row crosses another. The adapter does the move, and the same
      // boolean goes back to ItemTouchHelper and to moveListener. A null argument or a missing
      // adapter returns false without calling the listener.
      @Override
      public final boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder source, final RecyclerView.ViewHolder target)
      {
         boolean result = false;

         do
         {
            if (recyclerView == null)
            {
               break;
            }

            if (source == null)
            {
               break;
            }

            if (target == null)
            {
               break;
            }

            PageAdapter adapter = (PageAdapter)recyclerView.getAdapter();
            if (adapter == null)
            {
               break;
            }

            // Either position can be RecyclerView.NO_POSITION (-1) while an adapter update is
            // pending; moveItem receives it unchanged.
            int sourcePosition = source.getAdapterPosition();
            int targetPosition = target.getAdapterPosition();

            result = adapter.moveItem(sourcePosition, targetPosition);
            if (MTList.this.moveListener != null)
            {
               MTList.this.moveListener.onReady(result);
            }
         }
         while (false);

         new StringBuilder("Result: ").append(String.valueOf(result));

         return result;
      }

      // False, so a long press never starts a drag; drags begin only through startDrag.
      @Override
      public final boolean isLongPressDragEnabled()
      {
         return false;
      }

      @Override
      public final boolean isItemViewSwipeEnabled()
      {
         return false;
      }

      // Runs when a drag ends and clears the activated state that startDrag set on the row.
      @Override
      public final void clearView(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder)
      {
         super.clearView(recyclerView, viewHolder);
         if (viewHolder != null)
         {
            PageAdapter.PageViewHolder holder = (PageAdapter.PageViewHolder)viewHolder;
            if (holder.itemView != null)
            {
               holder.itemView.setActivated(false);
            }
         }
      }
   };

   protected                View             loadingView;
   protected                RecyclerView     recyclerView;
   private                  GestureDetectorCompat    gestureDetector;
   private                  ItemTouchHelper itemTouchHelper;
   private                  MTListLinearLayoutManager layoutManager;
   private                  GridLayoutManager gridLayoutManager;
   /**
    * Created only when layoutId is positive; without it, scrolling refreshes, selection and
    * getFirstItem do nothing.
    */
   protected                PageAdapter         adapter;
   protected                TextView            messageView;
   protected                View                overlayView;
   protected                View                emptyView;
   /**
    * Last RecyclerView.SCROLL_STATE_* value reported by onScrollStateChanged.
    */
   private                  int                 scrollState;

   /**
    * Builds the list from mt_list, whose first child must be a FrameLayout holding the
    * RecyclerView at index 0 and the message TextView at index 1. A null context, a failed inflate
    * or a missing FrameLayout leaves every field null. layoutId is the row layout given to
    * PageAdapter along with source and factory. paddingX pads the left and right edges of the
    * list, and paddingY pads the top and bottom.
    */
   public MTList(final Context context,
                 final int overlayId,
                 final int layoutId,
                 final int paddingX,
                 final int paddingY,
                 final List<?> source,
                 final PageAdapter.ViewHolderFactory factory,
                 final GestureDetector.OnGestureListener listener)
   {
      super(context);

      do
      {
         if (context == null)
         {
            break;
         }

         this.setOrientation(LinearLayout.VERTICAL);

         View view = AppUtils.inflateView(R.layout.mt_list, this, true);
         if (view == null)
         {
            break;
         }

         final int    listIndex       = 0;
         final int    statusIndex     = 1;

         FrameLayout  bodyLayout      = null;

         // The inflated content is read back as this layout's first child, and it must be the
         // FrameLayout for anything else to be set up.
         view = this.getChildAt(0);
         if ((view == null) || !(view instanceof FrameLayout))
         {
            break;
         }

         bodyLayout = (FrameLayout)view;

         // The message view is found before the list because PageAdapter takes it at construction.
         view = bodyLayout.getChildAt(statusIndex);
         if ((view != null) && (view instanceof TextView))
         {
            this.messageView = (TextView)view;
         }

         view = bodyLayout.getChildAt(listIndex);
         if ((view != null) && (view instanceof RecyclerView))
         {
            this.recyclerView = (RecyclerView)view;

            if (this.recyclerView != null)
            {
               this.recyclerView.addOnScrollListener(this.scrollListener);
               this.recyclerView.setItemAnimator(new DefaultItemAnimator());
               this.recyclerView.setPadding(paddingX, paddingY, paddingX, paddingY);

               if (layoutId > 0)
               {
                  this.adapter = new PageAdapter(this.messageView, layoutId, source, factory);
               }

               if (this.adapter != null)
               {
                  this.recyclerView.setAdapter(this.adapter);
               }

               // The custom manager makes smoothScrollToPosition center the target row through
               // CenterSmoothScroller.
               this.layoutManager = new MTListLinearLayoutManager(context);

               if (this.layoutManager != null)
               {
                  this.recyclerView.setLayoutManager(this.layoutManager);
               }

               // With long-press drag turned off, the attached helper only moves rows handed to it
               // by startDrag.
               this.itemTouchHelper = new ItemTouchHelper(this.touchCallback);
               if (this.itemTouchHelper != null)
               {
                  this.itemTouchHelper.attachToRecyclerView(this.recyclerView);
               }

               if ((listener != null) && (this.recyclerView != null) && (context != null) && (listener != null))
               {
                  this.gestureDetector = new GestureDetectorCompat(context, listener);
                  if (this.gestureDetector != null)
                  {
                     this.recyclerView.addOnItemTouchListener(touchListener);
                  }
               }
            }
         }

         // The overlay is inserted at index 1 after the index-based lookups above, so it is drawn
         // above the list and below the message view; scrollTo later sets its visibility.
         if (overlayId > 0)
         {
            this.overlayView = AppUtils.inflateView(overlayId, this, false);

            if (this.overlayView != null)
            {
               bodyLayout.addView(this.overlayView, 1);
            }
         }
      }
      while (false);
   }

   /**
    * Maps a touch point to the holder of the attached child under it; null when the list, the
    * event or a child at that point is missing.
    */
   private RecyclerView.ViewHolder findViewHolder(final MotionEvent event)
   {
      RecyclerView.ViewHolder result = null;

      do
      {
         if (this.recyclerView == null)
         {
            break;
         }

         if (event == null)
         {
            break;
         }

         View v = this.recyclerView.findChildViewUnder(event.getX(), event.getY());
         if (v != null)
         {
            result = this.recyclerView.getChildViewHolder(v);
         }
      }
      while (false);

      return result;
   }

   /**
    * Returns -1 when no row is under the touch, and also when the row's adapter position is not
    * yet known.
    */
   public final int getPositionAt(final MotionEvent event)
   {
      RecyclerView.ViewHolder holder = findViewHolder(event);

      return (holder != null) ? holder.getAdapterPosition() : -1;
   }

   /**
    * Recycles the holder of each attached child from last to first, then detaches the adapter's
    * data and factory and clears every view and helper reference. Each holder must be a
    * PageAdapter.PageViewHolder. The RecyclerView stays in the layout; only this object's
    * references to it are dropped.
    */
   public void release()
   {
      View view;
      PageAdapter.PageViewHolder holder;

      int counter;

      if (this.recyclerView != null)
      {
         counter = this.recyclerView.getChildCount() - 1;

         while (counter >= 0)
         {
            view = this.recyclerView.getChildAt(counter);
            if (view != null)
            {
               holder = (PageAdapter.PageViewHolder)this.recyclerView.getChildViewHolder(view);
               if (holder != null)
               {
                  holder.recycle();
               }
            }

            counter--;
         }

         this.recyclerView = null;
      }

      if (this.adapter != null)
      {
         this.adapter.emptyView = null;
         this.adapter.items = null;
         this.adapter.holderFactory = null;

         this.adapter = null;
      }

      this.gestureDetector = null;
      this.gridLayoutManager = null;
      this.layoutManager = null;
      this.itemTouchHelper = null;
      this.messageView = null;
      this.overlayView = null;
      this.emptyView = null;
      this.loadingView = null;
      this.moveListener = null;
   }

   /**
    * Refreshes all rows first so the item count read below is current. An index of 0 or more also
    * smooth-scrolls that row to the center; -1 only refreshes. The overlay becomes visible when
    * the adapter has rows, and invisible (keeping its space) when it has none. Example:
    * scrollTo(3) with 10 items notifies the adapter, starts centering row 3, shows the overlay,
    * and calls onScrolled directly so onLoaded sees the first attached item before the animation
    * moves anything.
    */
   public final void scrollTo(int index)
   {
      if (this.adapter != null)
      {
         this.adapter.notifyDataSetChanged();
      }

      if (index >= 0)
      {
         if (this.recyclerView != null)
         {
            this.recyclerView.smoothScrollToPosition(index);
         }
      }

      if (this.adapter != null)
      {
         if ((this.recyclerView != null) && (this.overlayView != null))
         {
            int itemCount = this.adapter.getItemCount();

            if (itemCount != 0)
            {
               this.overlayView.setVisibility(View.VISIBLE);

               if (index >= 0)
               {
                  this.scrollListener.onScrolled(this.recyclerView, 0, 0);
               }
            }
            else
            {
               this.overlayView.setVisibility(View.INVISIBLE);
            }
         }
      }

      return;
   }

   /**
    * Hook called with the first attached item after each scroll step and after scrollTo with an
    * index; the base version ignores it.
    */
   public void onLoaded(final Object first)
   {
   }

   /**
    * Unlike getPositionAt, returns the view id of the row under the touch, which is the key
    * getFirstItem uses; -1 when nothing is there or the row has no id.
    */
   public final int getIdAt(final MotionEvent event)
   {
      int result = -1;

      if (event != null)
      {
         if (this.recyclerView != null)
         {
            View view = this.recyclerView.findChildViewUnder(event.getX(), event.getY());
            if (view != null)
            {
               result = view.getId();
            }
         }
      }

      return result;
   }

   /**
    * Looks up the item for child 0, the topmost attached row, which may be partly scrolled out of
    * view. Its view id is passed to adapter.getItem as the key. Returns null without an adapter, a
    * list or any attached child.
    */
   public final Object getFirstItem()
   {
      View   v;
      Object result  = null;

      if ((this.adapter != null) && (this.recyclerView != null))
      {
         int childIndex = 0;

         v = this.recyclerView.getChildAt(childIndex);
         if (v != null)
         {
            result = this.adapter.getItem(v.getId());
         }
      }

      return result;
   }

   /**
    * Only asks the adapter to rebind the row at index; how that row looks is decided when it is
    * bound.
    */
   public final void setSelectedItem(final int index)
   {
      if (this.adapter != null)
      {
         this.adapter.notifyItemChanged(index);
      }
   }

   public final void resetTextColor()
   {
      if (this.messageView != null)
      {
         this.messageView.setTextColor(Color.WHITE);
      }
   }

   /**
    * A textId of 0 or less clears the message instead of looking up a resource.
    */
   public final void setMessageRes(final int textId)
   {
      if (this.messageView != null)
      {
         if (textId > 0)
         {
            this.messageView.setText(textId);
         }
         else
         {
            this.messageView.setText("");
         }
      }
   }

   /**
    * Starts a manual drag of the row under the touch and marks it activated so it can be styled;
    * clearView removes the mark when the drag ends. Does nothing when no row is under the event.
    */
   public final void startDrag(final MotionEvent event)
   {
      if (this.itemTouchHelper != null)
      {
         PageAdapter.PageViewHolder holder = (PageAdapter.PageViewHolder)findViewHolder(event);
         if (holder != null)
         {
            if (holder.itemView != null)
            {
               holder.itemView.setActivated(true);
            }

            this.itemTouchHelper.startDrag(holder);
         }
      }
   }

   /**
    * The new divider uses this view's current context; nothing happens without a list or a
    * context.
    */
   public final void resetDecoration()
   {
      if (this.recyclerView != null)
      {
         Context context = this.getContext();

         if (context != null)
         {
            int itemCount = this.recyclerView.getItemDecorationCount();
            int index     = itemCount - 1;

            // Searching from the end removes only the last DividerItemDecoration; earlier ones
            // stay. A new one is added even when none was removed.
            while (index >= 0)
            {
               RecyclerView.ItemDecoration item = this.recyclerView.getItemDecorationAt(index);

               if ((item != null) && (item instanceof DividerItemDecoration))
               {
                  this.recyclerView.removeItemDecorationAt(index);

                  break;
               }

               index--;
            }

            this.recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
         }
      }
   }

   /**
    * position is stored as currentPage, and countOverride and offset restart at 0 before scrolling to the
    * top.
    */
   public final void setScrollPosition(final int position)
   {
      if (this.adapter != null)
      {
         this.adapter.currentPage = position;
         this.adapter.countOverride = 0;
         this.adapter.offset = 0;
      }

      this.scrollTo(0);

      return;
   }

   /**
    * Smooth scroller that lands the target row at the center of the list rather than at an edge.
    */
   public final class CenterSmoothScroller extends LinearSmoothScroller
   {
      public CenterSmoothScroller(final Context context)
      {
         super(context);
      }

      /**
       * Returns the distance that moves the view's center onto the center of the bounds, ignoring
       * snapPreference. Example: bounds 0..1000 and a view at 1200..1400 give (500 + 0) - (100 +
       * 1200) = -800, which moves the view's center from 1300 to 500.
       */
      @Override
      public final int calculateDtToFit(final int viewStart, final int viewEnd, final int boundStart, final int boundEnd, final int snapPreference)
      {
         return ((boundEnd - boundStart) / 2 + boundStart) - ((viewEnd - viewStart) / 2 + viewStart);
      }
   }

   public class MTListLinearLayoutManager extends LinearLayoutManager
   {
      public MTListLinearLayoutManager(final Context context)
      {
         super(context);
      }

      /**
       * Uses CenterSmoothScroller instead of the default, so smoothScrollToPosition, and with it
       * scrollTo, ends with the target row centered; the state argument is unused.
       */
      @Override
      public final void smoothScrollToPosition(final RecyclerView recyclerView, final RecyclerView.State state, final int position)
      {
         if (recyclerView != null)
         {
            RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            this.startSmoothScroll(smoothScroller);
         }
      }
   }
}
