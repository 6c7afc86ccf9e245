/*
 * Adapts a list, or just a count, to a RecyclerView row of page labels, marking the label of
 * currentPage as activated. getItemCount and onBindViewHolder read the fields items,
 * countOverride, offset and currentPage, which code in the same package can set directly. moveItem
 * reorders items in place and notifies the view.
 */
package com.pelralia.MTLib;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public final class PageAdapter extends RecyclerView.Adapter {
    public interface ViewHolderFactory {
        PageViewHolder createHolder(View view);
    }

    View emptyView;
    List<?> items;
    int countOverride;
    int currentPage;
    int offset;
    private int layoutId;
    ViewHolderFactory holderFactory;

    public static class PageViewHolder extends RecyclerView.ViewHolder {
        public PageViewHolder(View itemView) {
            super(itemView);
        }

        public void recycle() {}

        /**
         * The item view must be a TextView. A null item becomes a numbered label with 1-based
         * pages: slot 2 shows "3" and is activated when whichPage is 3. A PageItem supplies its
         * own title and page test, and any other type leaves the label empty and not activated.
         */
        public void bindItem(int slot, Object item, int whichPage) {
            if (this.itemView == null) return;
            this.itemView.setId(slot);
            int count = 0;
            boolean selected = false; String title = null;
            if (item == null) {
                count = slot + 1; selected = count == whichPage; title = String.valueOf(count);
            } else {
                try {
                    final PageItem pageItem = (PageItem) item;
                    selected = pageItem.matchesPage(whichPage); title = pageItem.getTitle();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
            ((TextView) this.itemView).setActivated(selected);
            if (title == null) title = "";
            ((TextView) this.itemView).setText(title);
        }
    }

    @Override
    public final int getItemCount() {
        final int count;
        // A non-zero countOverride wins over the list size; every call also shows emptyView when
        // the count is zero and hides it otherwise.
        if (countOverride == 0) {
            if (this.items == null) count = 0;
             else count = this.items.size();
        } else count = countOverride;

        if (emptyView != null) {
            emptyView.setVisibility(count > 0 ? View.INVISIBLE : View.VISIBLE);
        }
        return count;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        try {
            final PageViewHolder pageHolder = (PageViewHolder) holder;
            // Binds items[offset + index]; without a list, every slot gets a numbered label, and
            // an index past the list end is caught, leaving the holder as it was.
            if (pageHolder != null) pageHolder.bindItem(index, items == null ? null : items.get(offset + index), currentPage);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = AppUtils.inflateView(layoutId, parent, false);
        return v == null ? null : (holderFactory == null ? new PageViewHolder(v) : holderFactory.createHolder(v));
    }

    public PageAdapter(View emptyView, int layout, List<?> list, ViewHolderFactory holderFactory) {
        this.emptyView = emptyView; layoutId = layout; items = list;
        this.holderFactory = holderFactory;
    }

    /**
     * Moves by inserting a null placeholder, swapping and removing, so the list must allow add and
     * remove. Example: [A,B,C,D] with from 1 and to 2 gives target 3, so [A,B,C,null,D], swapped
     * to [A,null,C,B,D], then index 1 removed: [A,C,B,D]. Errors are caught and reported as false.
     */
    public final boolean moveItem(int from, int to) {
        boolean result = false;
        try {
            if (this.items != null) {
                int target, source;
                if (from < to) {
                    target = to + 1; source = from;
                } else {
                    source = from + 1; target = to;
                }
                if (target < this.items.size()) this.items.add(target, null);
                else this.items.add(null);
                Collections.swap(this.items, source, target);
                this.items.remove(source);
                notifyItemMoved(from, to);
                result = true;
            }
        } catch (ClassCastException | IllegalArgumentException | IndexOutOfBoundsException | UnsupportedOperationException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Looks up the position as given, without adding offset.
     */
    public final Object getItem(int position) {
        if (items != null) {
            try {
                return items.get(position);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
