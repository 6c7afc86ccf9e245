/*
 * Builds list rows for Device objects, each with an expandable group of sub-item rows.
 * createHolder makes a SubItemHolder that shares this list's subItemIds array. bindItem finds
 * where the device's low UI flags fall in that array. The matching sub-item row is marked selected
 * or activated. While the device is collapsed, that row's icon and text are copied onto the main
 * row as a badge.
 */
package com.pelralia.MTLib;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A MTList sub-class with a sub-item view row. A specified number of sub icons are shown as child rows,
 * with one of those currently selected (active). Also shows expand/collapse indicators for the item itself.
 */
public final class SubItemList extends MTList implements PageAdapter.ViewHolderFactory
{
	/**
	 * Sizes are converted from dp to pixels once, using the app's screen density.
	 */
	protected static final float density = AppUtils.density;
	protected static final float itemHeight = density * 40;
	protected static final int iconPadding = (int)(density * 3);

	private int itemLayout;
	private int[] subItemIds;

	@Override
	public PageAdapter.PageViewHolder createHolder(View itemView)
	{
		// Chooses the indicator icon from the sub-id count. A null array gives 0, which hides it.
		// More than one id gives the expand/collapse icon. Zero or one id gives the more icon.
		return (itemView != null
				? (new SubItemHolder(itemView, itemLayout, subItemIds == null ? 0 : subItemIds.length > 1 ? R.drawable.mt_expand_collapse : R.drawable.mt_more, subItemIds))
				: null);
	}

	/**
	 * Recycles all class members.
	 */
	@Override
	public void release()
	{
		subItemIds = null;
		super.release();
	}

	/**
	 * Creates a new instance.
	 */
	protected SubItemList()
	{
		// Passes only nulls and zeros to the MTList constructor.
		super(null, 0, 0, 0, 0, null, null, null);
	}

	/**
	 * Implements ViewHolder pattern to create item objects.
	 */
	public final class SubItemHolder extends PageAdapter.PageViewHolder
	{
		protected LinearLayout root;
		protected ImageView iconView;
		protected ImageView moreView;
		protected ImageView subIconView;
		protected TextView subTitleView;
		protected TextView titleView;
		protected LinearLayout subItemsLayout;

		protected int[] itemIds;
		protected ColorStateList textColors;

		public SubItemHolder(View itemView, int subLayout, int moreIcon, int[] subIds)
		{
			super(itemView);
			if(itemView != null)
			{
				root = (LinearLayout)itemView.findViewById(R.id._llayListItem);
				if(root != null) {
					iconView = (ImageView) root.findViewById(R.id._imgvListItemIcon);
					subIconView = (ImageView) root.findViewById(R.id._imgvListItemSubIcon);
					titleView = (TextView) root.findViewById(R.id._txtvListItemTitle);
					subTitleView = (TextView) root.findViewById(R.id._txtvListItemSubTitle);
					moreView = (ImageView) root.findViewById(R.id._imgvListItemMore);
				}

				try {
					// If the colour resource is missing, textColors stays null and the tint calls
					// below receive null.
					textColors = ContextCompat.getColorStateList(MainActivityBase.instance, R.color.mt_list_subitem_text);
				} catch(Resources.NotFoundException ex) {
					ex.printStackTrace();
				}

				if(moreView != null) {
					if(moreIcon > 0) {
						moreView.setImageResource(moreIcon);
						moreView.setVisibility(View.VISIBLE);
						AppUtils.tintImage(moreView, textColors);
					} else
						moreView.setVisibility(View.GONE);
				}

				if(subLayout > 0) {
					subItemsLayout = (LinearLayout) itemView.findViewById(subLayout);
					if(subItemsLayout != null)
					{
						int i;
						LinearLayout line;

						// Tints the first child, the icon, of each sub-item row with the same
						// colour list as the indicator.
						for(i = subItemsLayout.getChildCount() - 1; i >= 0; --i)
						{
							line = (LinearLayout)subItemsLayout.getChildAt(i);
							if(line == null) continue;
							AppUtils.tintImage((ImageView)line.getChildAt(0), textColors);
						}
					}
				}

				// Keeps the array passed in by the list rather than a copy.
				this.itemIds = subIds;
			}
		}

		/**
		 * Binds the data object to the item view.
		 * @param itemId The item row id.
		 * @param itemObj The associated data object.
		 */
		@Override
		public void bindItem(int itemId, Object itemObj, int selectedId) {
			// Nothing is bound without an item view and a data object.
			if(itemView == null || itemObj == null) return;

			itemView.setId(itemId);
			try
			{
				Device item = (Device)itemObj;

				int subItemIdx = 0;
				int lowUiFlags = item.getLowUiFlags();
				int subItemCnt = itemIds == null ? 0 : itemIds.length;

				// Linear search for the first id equal to lowUiFlags; with no match the index ends
				// at subItemCnt. With ids {5,7,9}, flags 7 give 1 and flags 3 give 3.
				if(subItemCnt > 0)
					for(subItemIdx = 0; subItemIdx < subItemCnt && itemIds[subItemIdx] != lowUiFlags; ++subItemIdx);

				boolean selected = item.matchesRowId(selectedId);
				boolean checked = item.isFlagSet();
				// The sub icon and sub title appear only while collapsed, with more than one id
				// and a match past index 0; index 0, or no match, counts as the default with no
				// extra badge.
				boolean hasSubIcon = (!checked && subItemIdx > 0 && subItemIdx < subItemCnt && subItemCnt > 1);

				if(root != null)
					root.setSelected(selected && (!checked || subItemIdx == 0));

				Drawable subImage = null;
				String subText = null;

				if(subItemsLayout != null)
				{
					int i;
					ImageView image;
					TextView text;
					LinearLayout line;

					// Sub-item rows map to ids from index 1 onward, so both values shift down by
					// one. With {5,7,9}, flags 9 give 2, then 1, which is the second row. Index 0
					// becomes -1, and no match becomes 2, which is outside the 2-row loop.
					subItemIdx -= 1;
					subItemCnt -= 1;

					for(i = 0; i < subItemCnt; ++i)
					{
						line = (LinearLayout)subItemsLayout.getChildAt(i);
						if(line == null) continue;

						line.setActivated(false);
						line.setSelected(false);

						// The matching row supplies the badge drawable and text. It is marked
						// selected when the device row is selected, otherwise activated.
						if(i == subItemIdx)
						{
							image = (ImageView)line.getChildAt(0);
							subImage = image != null ? image.getDrawable() : null;
							text = (TextView)line.getChildAt(1);
							subText = text != null ? text.getText().toString() : null;
							if(selected)
								line.setSelected(true);
							else
								line.setActivated(true);
						}
					}

					subItemsLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
				}

				if(iconView != null)
				{
					// A positive slot is used as a drawable resource id; otherwise the device
					// bitmap is shown.
					int slot = item.getSlot();
					if(slot > 0)
						iconView.setImageResource(slot);
					else
						iconView.setImageBitmap(item.getIcon());

					// With density 2, padding is 6 px on every side, or 12 px right and bottom
					// when the badge shows.
					int rightBottomPadding = hasSubIcon ? (iconPadding * 2) : iconPadding;

					iconView.setPadding(iconPadding, iconPadding, rightBottomPadding, rightBottomPadding);

					iconView.setEnabled(item.isOnline());
					iconView.setSelected(item.isPending());
					// The filter value depends on state: offline gets 0x66000000, online and
					// pending gets 0 (no filter), online and idle gets 0x99ffffff.
					iconView.setColorFilter(iconView.isEnabled() ? iconView.isSelected() ? 0 : 0x99ffffff : 0x66000000);
				}

				if(moreView != null)
					moreView.setActivated(checked);

				if(subIconView != null)
					if(hasSubIcon)
					{
						if(subImage != null) {
							// Tints a new drawable built from the row image's constant state, not
							// the row image itself.
							Drawable draw = subImage.getConstantState().newDrawable();
							if(draw != null) {
								draw.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
								subIconView.setImageDrawable(draw);
							}
						} else
							subIconView.setImageDrawable(null);
						subIconView.setVisibility(View.VISIBLE);
					} else
						subIconView.setVisibility(View.GONE);

				if(subTitleView != null)
					if(hasSubIcon)
					{
						subTitleView.setText(subText != null ? subText : "");
						subTitleView.setVisibility(View.VISIBLE);
					} else
						subTitleView.setVisibility(View.GONE);

				if(titleView != null) {
					String text = item.getDisplayName();
					titleView.setText(text != null ? text : "");
				}
			} catch(ClassCastException ex) {
				ex.printStackTrace();
			} catch(NullPointerException ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Recycles all class members.
		 */
		@Override
		public void recycle()
		{
			root = null;
			iconView = null;
			moreView = null;
			subIconView = null;
			subTitleView = null;
			titleView = null;
			subItemsLayout = null;
			itemIds = null;
			textColors = null;
			super.recycle();
		}
	}
}
