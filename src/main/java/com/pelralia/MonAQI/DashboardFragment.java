/*
 * Shows the dashboard screen: a pager with one DetailsFragment per FavoriteItem held by the
 * AppService, a row of radio buttons as page indicators, and icons that open other screens or ask
 * the service to refresh. onCreate takes the service from AppMain.instance, restores the page from
 * its current index and loads the primary colours. onCreateView then builds the pager and one
 * indicator per service entry. The pager and the indicators drive each other through two
 * listeners, and a settled page is sent back to the service. animateColors fades the background
 * gradient held in the shared colors array.
 */
package com.pelralia.MonAQI;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.TutorialFragment;

@SuppressWarnings({"RedundantIfStatement", "RedundantSuppression"})
public final class DashboardFragment extends TutorialFragment
{
	////////////////////////////////////////////////////////////////////////////////
	//  Implementation  ////////////////////////////////////////////////////////////

	private final View.OnClickListener infoClickListener = new View.OnClickListener()
	{
		// Asks the main activity to show item 102 with no object; a click while AppMain.instance
		// is null is ignored.
		public final void onClick(final View view)
		{
			if (AppMain.instance != null) AppMain.instance.showItem(null, 102);
		}
	};
	// Works like the info icon, but shows item 103.
	private final View.OnClickListener listClickListener = new View.OnClickListener()
	{
		public final void onClick(final View view)
		{
			if (AppMain.instance != null) AppMain.instance.showItem(null, 103);
		}
	};
	private final View.OnClickListener shareClickListener = new View.OnClickListener()
	{
		public final void onClick(final View view)
		{
			// The share icon only asks the service for requestRefreshAlt. It does nothing until
			// onCreate has set appService.
			if (DashboardFragment.this.appService != null)
			{
				DashboardFragment.this.appService.requestRefreshAlt();
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////
	//  Animations  ////////////////////////////////////////////////////////////////

	private ValueAnimator primaryAnimator, lightAnimator;

	// Slots 0 and 2 both take the dark colour, so the two ends of the gradient change together.
	private final ValueAnimator.AnimatorUpdateListener darkAnimatorListener = new ValueAnimator.AnimatorUpdateListener()
	{
		public final void onAnimationUpdate(final ValueAnimator animation)
		{
			// colors becomes null in onDestroy(), so an update that arrives after that is dropped.
			if (DashboardFragment.this.colors == null) return;
			if (animation == null) return;

			final Integer animColor = (Integer) animation.getAnimatedValue();
			if (animColor != null)
			{
				DashboardFragment.this.colors[0] = animColor;
				DashboardFragment.this.colors[2] = animColor;

				DashboardFragment.this.applyColors();
			}
		}
	};
	// Drives only the middle stop of the gradient, which is slot 1.
	private final ValueAnimator.AnimatorUpdateListener lightAnimatorListener = new ValueAnimator.AnimatorUpdateListener()
	{
		public final void onAnimationUpdate(final ValueAnimator animation)
		{
			if (DashboardFragment.this.colors == null) return;
			if (animation == null) return;

			final Integer animColor = (Integer) animation.getAnimatedValue();
			if (animColor != null)
			{
				DashboardFragment.this.colors[1] = animColor;

				DashboardFragment.this.applyColors();
			}
		}
	};

	// Cancels and forgets the dark animator, so a later animateColors or onDestroyView starts with
	// none running. It does nothing when no animator exists.
	private void cancelPrimaryAnimation()
	{
		if (this.primaryAnimator != null)
		{
			this.primaryAnimator.cancel();
			this.primaryAnimator = null;
		}
	}
	private void cancelLightAnimation()
	{
		if (this.lightAnimator != null)
		{
			this.lightAnimator.cancel();
			this.lightAnimator = null;
		}
	}

	// Fades the background from the last requested colours to the given ones, after a 500 ms delay
	// and over 1000 ms. A call with the same pair as the last request does nothing. Each fade
	// starts from the previous target, not from the colour on screen at that moment.
	public final void animateColors(final int primaryDarkColor, final int primaryLightColor)
	{
		if ((darkColor != primaryDarkColor) || (lightColor != primaryLightColor))
		{
			cancelPrimaryAnimation();
			cancelLightAnimation();

			primaryAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), darkColor, primaryDarkColor);
			lightAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), lightColor, primaryLightColor);

			// If either animator could not be made, the gradient jumps straight to the target
			// colours.
			if ((primaryAnimator != null) && (lightAnimator != null))
			{
				primaryAnimator.addUpdateListener(darkAnimatorListener);
				primaryAnimator.setDuration(1000);
				primaryAnimator.setStartDelay(500);
				lightAnimator.addUpdateListener(lightAnimatorListener);
				lightAnimator.setDuration(1000);
				lightAnimator.setStartDelay(500);

				primaryAnimator.start();
				lightAnimator.start();
			}
			else
			{
				colors[0] = primaryDarkColor;
				colors[1] = primaryLightColor;
				colors[2] = primaryDarkColor;

				applyColors();
			}

			// The targets are recorded at once, before the fade ends, so a repeated call with the
			// same colours during the fade is ignored.
			darkColor = primaryDarkColor;
			lightColor = primaryLightColor;
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//  Accelerators  //////////////////////////////////////////////////////////////

	private GradientDrawable indicatorBackground;

	// Holds one RadioButton per page; the child index of a button is its page index.
	private RadioGroup indicatorGroup;

	// Taken from AppMain.instance in onCreate and cleared in onDestroy. The adapter, the
	// indicators and the share icon all read it.
	private AppService appService;
	private ViewPager pager;

	// Page whose indicator was last checked, or -1 for none. onCreate seeds it from the service's
	// current index.
	private int currentPage;

	// The last colours requested from animateColors, and the start point of the next fade.
	// onCreate loads them from the app primary colours; they stay 0 if that fails.
	private int darkColor, lightColor;

	////////////////////////////////////////////////////////////////////////////////
	//  **********************************  ////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////
	//  Implementation  ////////////////////////////////////////////////////////////

	// Gradient colours of the background: dark, light, dark
    int colors[];

	// Passes the whole dark, light, dark array to the content background. Does nothing once onDestroyView()
	// has cleared indicatorBackground.
	private synchronized void applyColors()
	{
		if (indicatorBackground != null)
		{
			indicatorBackground.setColors(colors);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//  Lifecycle  /////////////////////////////////////////////////////////////////

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		layoutRes = R.layout.dashboard;
		final View root = super.onCreateView(inflater, container, savedInstanceState);

		// Everything below needs the context and the content view from the base class; if any of
		// them is missing, the root is returned unchanged.
		if ((context != null) && (contentView != null) && (root != null))
		{
			// From API 21 the content is padded top and bottom by the bar heights held in AppUtils.
			// Older versions get no padding.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				contentView.setPadding(0, AppUtils.statusBarHeight, 0, AppUtils.navBarHeight);
			}

			// The content background must be a GradientDrawable, or this cast throws
			// ClassCastException; applyColors writes through this reference.
			indicatorBackground = (GradientDrawable) contentView.getBackground();

			final TextView versionText = (TextView) root.findViewById(R.id.txtvDashboardVersion);
			if (versionText != null)
			{
				// A null version shows as empty text.
				final String versName = AppUtils.getAppVersion(context); versionText.setText(versName == null ? "" : versName);
			}

			final ImageView imgInfo = (ImageView) root.findViewById(R.id.imgvDashboardInfo);
			if (imgInfo != null)
			{
				imgInfo.setOnClickListener(this.infoClickListener);
			}
			final ImageView imgList = (ImageView) root.findViewById(R.id.imgvDashboardList);
			if (imgList != null)
			{
				imgList.setOnClickListener(this.listClickListener);
			}
			final ImageView imgShare = (ImageView) root.findViewById(R.id.imgvDashboardShare);
			if (imgShare != null)
			{
				imgShare.setOnClickListener(this.shareClickListener);
			}

			this.pager = (ViewPager) root.findViewById(R.id.vpgrDashboard);
			if (this.pager != null)
			{
				// The adapter is attached only when AppMain.instance exists, even though it reads
				// its data from appService.
				if (AppMain.instance != null)
				{
					// The pages belong to this fragment, so they go with its view.
					final FragmentManager fm = getChildFragmentManager();
					if (fm != null)
					{
						final DetailPagerAdapter adapter = new DetailPagerAdapter(fm);

						this.pager.addOnPageChangeListener(this.pageChangeListener);
						this.pager.setAdapter(adapter);
					}
				}
			}

			// Page indicator(s)
			this.indicatorGroup = (RadioGroup) root.findViewById(R.id.rgrpDashboardPageIndicator);
			if (this.indicatorGroup != null)
			{
				// Indicators are built only when onCreate found a service. Their count comes from
				// the same size() that the adapter returns from getCount.
				if (this.appService != null)
				{
					// Only the first indicator uses this drawable: the tinted indicator image
					// under both the checked and the not-selected states. If the colour list or
					// the image is missing, the drawable stays empty.
					final StateListDrawable dw_page_indicator = new StateListDrawable();
					try
					{
						final ColorStateList clrs_page_indicator = ContextCompat.getColorStateList(this.context, R.color.mt_navigation_indicator);
						if (clrs_page_indicator != null)
						{
							final Drawable drawable = ContextCompat.getDrawable(this.context, R.drawable.mt_navigation_indicator);
							if (drawable != null)
							{
								final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
								DrawableCompat.setTintList(wrappedDrawable, clrs_page_indicator);
								final int[] drawableStates =
								{
									android.R.attr.state_checked
								};
								dw_page_indicator.addState(drawableStates, wrappedDrawable);
								final int[] drawableStatesNeg =
								{
									-android.R.attr.state_selected
								};
								dw_page_indicator.addState(drawableStatesNeg, wrappedDrawable);
							}
						}
					}
					catch (final Resources.NotFoundException nfe)
					{
						nfe.printStackTrace();
					}

					final int count = this.appService.size();
					for (int i = 0; i < count; i++)
					{
						// Add RadioButton to group
						final RadioButton radioButton = new RadioButton(this.context);

						if (i == 0)
						{
							radioButton.setButtonDrawable(dw_page_indicator);

							// Passes the first button through checked and back to unchecked before
							// it joins the group.
							radioButton.setChecked(true);
							radioButton.setChecked(false);
						}
						else
						{
							radioButton.setButtonDrawable(R.drawable.mt_page_indicator);
						}

						// Buttons are added in page order, which both listeners rely on.
						this.indicatorGroup.addView(radioButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					}
				}

				// Set after the buttons are built, so the setChecked calls above do not move the
				// pager.
				this.indicatorGroup.setOnCheckedChangeListener(this.indicatorCheckListener);
			}

			if (this.pager != null)
			{
				// Reset to -1 so that the page differs from currentPage when the pager settles on
				// it; pageChangeListener then checks its indicator and tells the service. For
				// example, a saved index of 2 requests page 2, and 2 != -1 lets that update run.
				int requestPage = this.currentPage < 0 ? 0 : this.currentPage; this.currentPage = -1;
				this.pager.setCurrentItem(requestPage);
			}
		}

		return root;
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Allocated here and shared by the animator listeners, applyColors and onDestroyView;
		// onDestroy sets it to null.
		this.colors = new int[3];
		this.currentPage = -1;
		if (AppMain.instance != null)
		{
			this.appService = AppMain.instance.service;
			if (this.appService != null)
			{
				final int index = this.appService.getCurrentIndex();
				// A negative index leaves -1, which onCreateView turns into page 0.
				if (index >= 0) this.currentPage = index;
			}
		}

		if (this.context != null)
		{
			try
			{
				this.darkColor = ContextCompat.getColor(this.context, R.color._AppPrimaryDark);
				this.lightColor = ContextCompat.getColor(this.context, R.color._AppPrimaryLight);
			}
			catch (final Resources.NotFoundException nfe)
			{
				nfe.printStackTrace();
			}
		}
	}

	@Override
	public final void onDestroyView()
	{
		// The animators are cancelled before the reset below, so no later frame can overwrite the
		// default colours.
		cancelPrimaryAnimation();
		cancelLightAnimation();

		if (this.context != null)
		{
			try
			{
				// Puts the gradient back to the app's dark, light, dark colours while
				// indicatorBackground is still set.
				this.colors[0] = ContextCompat.getColor(this.context, R.color._AppPrimaryDark);
				this.colors[1] = ContextCompat.getColor(this.context, R.color._AppPrimaryLight);
				this.colors[2] = this.colors[0];

				this.applyColors();
			}
			catch (final Resources.NotFoundException nfe)
			{
				nfe.printStackTrace();
			}
		}

		// Dropping the view references turns applyColors and both pager listeners into no-ops
		// until the view is created again.
		this.pager = null;
		this.indicatorGroup = null;
		this.indicatorBackground = null;

		super.onDestroyView();
	}

	@Override
	public final void onDestroy()
	{
		// Without the service, the adapter reports 0 pages and the share icon does nothing.
		// Without colors, the animator listeners return at once.
		this.appService = null;
		this.colors = null;

		super.onDestroy();
	}

	////////////////////////////////////////////////////////////////////////////////
	//  Pager Adapter  /////////////////////////////////////////////////////////////

	private final class DetailPagerAdapter extends FragmentStatePagerAdapter
	{
		public DetailPagerAdapter(final FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public final Fragment getItem(final int position)
		{
			Fragment fragment = null;
			if (DashboardFragment.this.appService != null)
			{
				final FavoriteItem favitem = (FavoriteItem) DashboardFragment.this.appService.getAt(position);
				if (favitem != null)
				{
					final DetailsFragment frag = new DetailsFragment();
					frag.dataModel = favitem;
					frag.updateViews();

					fragment = frag;
				}
			}

			///////////////////////
			// DEBUGGING
			new StringBuilder("Position: ").append(String.valueOf(position)).append("\n* Result..: ").append(fragment == null ? "<null>" : fragment.toString());
			///////////////////////

			return fragment;
		}

		@Override
		public final int getCount()
		{
			// Matches the number of indicator buttons built in onCreateView, since both come from
			// appService.size().
			return DashboardFragment.this.appService == null ? 0 : DashboardFragment.this.appService.size();
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//  Event Handlers  ////////////////////////////////////////////////////////////

	private final RadioGroup.OnCheckedChangeListener indicatorCheckListener = new RadioGroup.OnCheckedChangeListener()
	{
		// Finds the index of the button with checkedId and scrolls smoothly to that page; an id
		// that matches no button leaves the pager where it is.
		public final void onCheckedChanged(final RadioGroup group, final int checkedId)
		{
			if (DashboardFragment.this.pager != null)
			{
				if (group != null)
				{
					for (int i = group.getChildCount() - 1; i >= 0; i--)
					{
						final RadioButton radioButton = (RadioButton) group.getChildAt(i);
						if (radioButton != null)
						{
							if (radioButton.getId() == checkedId)
							{
								DashboardFragment.this.pager.setCurrentItem(i, true);

								break;
							}
						}
					}
				}
			}
		}
	};
	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		// Acts only when the pager rests exactly on a page, with no offset, and that page differs
		// from currentPage. It then checks that page's indicator, which runs
		// indicatorCheckListener and asks for the page already shown. Finally it records the page
		// here and in the service.
		public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
		{
			if (positionOffsetPixels == 0)
			{
				if (positionOffset == 0.0f)
				{
					if (DashboardFragment.this.currentPage != position)
					{
						if (DashboardFragment.this.appService != null)
						{
							if ((DashboardFragment.this.appService != null) && (DashboardFragment.this.indicatorGroup != null))
							{
								if ((position >= 0) && (position < DashboardFragment.this.indicatorGroup.getChildCount()))
								{
									final RadioButton radioButton = (RadioButton) DashboardFragment.this.indicatorGroup.getChildAt(position);
									if (radioButton != null)
									{
										radioButton.setChecked(true);

										DashboardFragment.this.currentPage = position;
										DashboardFragment.this.appService.selectIndex(DashboardFragment.this.currentPage);
									}
								}
							}
						}
					}
				}
			}
		}

		// Scroll-state and selection events are not used; page changes are taken from
		// onPageScrolled alone.
		public final void onPageScrollStateChanged(final int state) { }

		public final void onPageSelected(final int position) { }
	};

	////////////////////////////////////////////////////////////////////////////////
	//  **********************************  ////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
}
