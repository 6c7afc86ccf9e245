/*
 * Shows one air-quality item as an animated page: a round gauge, two vertical pollutant bars and
 * texts for the other pollutants, the data source and the update time. Service broadcasts drive
 * it. reloadRunnable hides everything and starts a read, or a background station lookup for a
 * current-location item. updateRunnable takes the model's reading and, when the gauge has a
 * target, starts a chain: gauge ticks, then the AQI value and arc, then the bars, slide-ins and
 * remaining texts. A share request waits on a pool thread for both slide-ins, switches the layout
 * to its share form, writes it to a cached JPEG and opens a chooser. The runnables and listeners
 * share dataReady, airQualityData and the threshold fields; view fields are set in onCreateView
 * and nulled in onDestroyView.
 */
package com.pelralia.MonAQI;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.RequestExtraTask;
import com.pelralia.MTLib.TutorialFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * TutorialFragment supplies context, contentView and the layoutRes field. Nothing in this class
 * assigns dataModel except clearing it in onDestroy, so it must be set from outside before
 * broadcasts arrive.
 */
public final class DetailsFragment extends TutorialFragment {

	// Views
	private ImageView	locationButton	= null;
	private ImageView	refreshButton	= null;
	private TextView	districtText	= null;
	private TextView	siteText		= null;

	private ScrollView		scrollView		= null;
	/**
	 * Built in onCreateView from the threshold fields as they are at that moment, which are zero
	 * and null until updateViews has run once for an active model.
	 */
	private AqiGaugeView	aqiGauge		= null;
	private FrameLayout		aqiFrame		= null;
	/**
	 * The whole content that is rendered to the shared image; its share-only children (app title,
	 * share district and site) are visible only while a capture is being prepared.
	 */
	private LinearLayout	shareLayout		= null;
	private ImageView		shareAppTitle	= null;
	private TextView		shareDistrictText	= null;
	private TextView		shareSiteText		= null;
	private TextView		aqiLabelText	= null;
	private TextView		aqiValueText	= null;
	private TextView		dataSourceText  = null;
	private TextView		lastUpdateText  = null;
	private TextView		messageText		= null;
	private TextView		pollutantText	= null;
	private TextView		aqiDescriptionText	= null;

	private LinearLayout	pm10Layout		= null;
	private TextView		pm10ValueText	= null;

	private LinearLayout	pm25Layout		= null;
	private TextView		pm25ValueText	= null;

	private LinearLayout	othersLayout	= null;
	private TextView		o3ValueText		= null;
	private TextView		coValueText		= null;
	private TextView		so2ValueText	= null;
	private TextView		no2ValueText	= null;
	private FrameLayout		legendsFrame = null;

	/**
	 * Loaded once in onCreate and reused for every reload; their listeners set pm10SlideDone and
	 * pm25SlideDone when they end.
	 */
	private Animation	pm10SlideIn		= null;
	private Animation	pm25SlideIn		= null;
	
	private PollutantBarView	pm10Bar	= null;
	private PollutantBarView	pm25Bar	= null;
	
	// View data
	private float	density			= 0.0f;

	/**
	 * Copied from the model by updateViews, only for an active model, and kept across reloads and
	 * recreated views. A gaugeTarget of zero makes updateRunnable skip the gauge animation and the
	 * whole chain after it.
	 */
	private int		dangerThreshold	= 0;
	private int		pm10Threshold	= 0;
	private int		pm25Threshold	= 0;
	private int		gaugeTarget		= 0;
	private String	gaugeCenter		= null;

	/**
	 * Both must be true before a share capture proceeds. WaitLoadTask reads them on a pool thread.
	 */
	private volatile boolean	pm10SlideDone	= false;
	private volatile boolean	pm25SlideDone	= false;

	// Drawing
	private Paint	strokePaint		= null;
	private Paint	textPaint		= null;
	private Paint	arcPaint		= null;
	
	/**
	 * Opaque white for text and strokes, and white with 0xDD alpha for the arc and the bar
	 * markers.
	 */
	private int		txtColorHover	= 0;
	private int		barColorHover	= 0;
	
	// Data
	private AppService		appService		= null;
	/**
	 * Package-visible and never assigned here except to null in onDestroy.
	 */
	FavoriteItem			dataModel;
	/**
	 * Null means there is no reading to show. updateRunnable fills it from the model;
	 * reloadRunnable, refreshClick and locationClick clear it. The animation end handlers and
	 * WaitLoadTask check it before acting.
	 */
	private AirQualityReading airQualityData = null;
	/**
	 * Recomputed from the service on every broadcast before any branch reads it; it also gates the
	 * reload, each animation stage and the share wait loop.
	 */
	private boolean			dataReady		= false;
	/**
	 * This blocks a second refresh until startRead accepts the pending one.
	 */
	private boolean			refreshPending = false;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set before the superclass call, which returns the root view that all lookups below
		// search.
		layoutRes = R.layout.details;
		
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// Without a context or a root view no view is looked up and every view field stays null;
		// everything later null-checks the views, so the page then does nothing visible.
		if(context != null && rootView != null) {
			// Views
			locationButton = (ImageView)rootView.findViewById(R.id.imgvDetailsLocation);
			if(locationButton != null)
				locationButton.setOnClickListener(locationClick);
			
			siteText = (TextView)rootView.findViewById(R.id.txtvDetailsSite);
			districtText = (TextView)rootView.findViewById(R.id.txtvDetailsDistrict);
			
			refreshButton = (ImageView)rootView.findViewById(R.id.imgvDetailsRefresh);
			if(refreshButton != null)
				refreshButton.setOnClickListener(refreshClick);
			
			scrollView = (ScrollView)rootView.findViewById(R.id.scrvDetails);
			if(scrollView != null) {
				shareLayout = (LinearLayout)scrollView.findViewById(R.id.llayDetails);
				if(shareLayout != null) {
					shareAppTitle = (ImageView)shareLayout.findViewById(R.id.imgvDetailsShareAppTitle);
					shareSiteText = (TextView)shareLayout.findViewById(R.id.txtvDetailsShareSite);
					shareDistrictText = (TextView)shareLayout.findViewById(R.id.txtvDetailsShareDistrict);
					
					aqiDescriptionText = (TextView)shareLayout.findViewById(R.id.txtvDetailsAQIDescription);
					aqiLabelText = (TextView)shareLayout.findViewById(R.id.txtvDetailsAQILabel);
					aqiValueText = (TextView)shareLayout.findViewById(R.id.txtvDetailsAQIValue);
					pollutantText = (TextView)shareLayout.findViewById(R.id.txtvDetailsPollutant);
					messageText = (TextView)shareLayout.findViewById(R.id.txtvDetailsMessage);
					dataSourceText = (TextView)shareLayout.findViewById(R.id.txtvDetailsDataSource);
					lastUpdateText = (TextView)shareLayout.findViewById(R.id.txtvDetailsLastUpdate);
					
					aqiFrame = (FrameLayout)shareLayout.findViewById(R.id.flayDetailsAQI);
					if(aqiFrame != null) {
						// The gauge is a child of aqiFrame and fills it. Its thresholds are
						// replaced later by updateViews through setData.
						aqiGauge = new AqiGaugeView(context, dangerThreshold, gaugeTarget, gaugeCenter);
						if(aqiGauge != null)
							aqiFrame.addView(aqiGauge, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
						// The delay gives the frame time to be measured: layoutRunnable reads
						// getMeasuredWidth to make the frame square and then sizes the gauge's arc
						// bounds.
						aqiFrame.postDelayed(layoutRunnable, 200);
					}
					
					// One params object is used for both bars: full width, zero height and weight
					// 1.0. Index 0 in addView puts each bar before the layout's existing children.
					LinearLayout.LayoutParams	barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
					
					pm10Layout = (LinearLayout)shareLayout.findViewById(R.id.llayDetailsPM10);
					if(pm10Layout != null) {
						pm10ValueText = (TextView)pm10Layout.findViewById(R.id.txtvDetailsPM10Value);
						// Labels go through Html.fromHtml so that markup in the string resources
						// is rendered rather than shown as text.
						setChildHtmlText(pm10Layout, R.id.txtvDetailsPM10Label, R.string.Details_PM10);
						// PM10 uses LEFT alignment and PM2.5 uses RIGHT; the alignment decides
						// which side of the bar gets the labels and which side gets the marker.
						pm10Bar = new PollutantBarView(context, Align.LEFT, pm10Threshold);
						if(pm10Bar != null)
							pm10Layout.addView(pm10Bar, 0, barParams);
					}
					
					pm25Layout = (LinearLayout)shareLayout.findViewById(R.id.llayDetailsPM25);
					if(pm25Layout != null) {
						pm25ValueText = (TextView)pm25Layout.findViewById(R.id.txtvDetailsPM25Value);
						setChildHtmlText(pm25Layout, R.id.txtvDetailsPM25Label, R.string.Details_PM25);
						pm25Bar = new PollutantBarView(context, Align.RIGHT, pm25Threshold);
						if(pm25Bar != null)
							pm25Layout.addView(pm25Bar, 0, barParams);
					}
					
					othersLayout = (LinearLayout)shareLayout.findViewById(R.id.llayDetailsOthers);
					if(othersLayout != null) {
						o3ValueText = (TextView)othersLayout.findViewById(R.id.txtvDetailsO3Value);
						coValueText = (TextView)othersLayout.findViewById(R.id.txtvDetailsCOValue);
						so2ValueText = (TextView)othersLayout.findViewById(R.id.txtvDetailsSO2Value);
						no2ValueText = (TextView)othersLayout.findViewById(R.id.txtvDetailsNO2Value);
						
						setChildHtmlText(othersLayout, R.id.txtvDetailsO3Label, R.string.Details_O3);
						setChildHtmlText(othersLayout, R.id.txtvDetailsCOLabel, R.string.Details_CO);
						setChildHtmlText(othersLayout, R.id.txtvDetailsSO2Label, R.string.Details_SO2);
						setChildHtmlText(othersLayout, R.id.txtvDetailsNO2Label, R.string.Details_NO2);
					}
					
					legendsFrame = (FrameLayout)shareLayout.findViewById(R.id.flayDetailsLegends);
					if(legendsFrame != null) {
						// The six legend texts are looked up inside the frame's first child, and
						// the cast requires that child to be a LinearLayout.
						LinearLayout	textBlock = (LinearLayout)legendsFrame.getChildAt(0);
						if(textBlock != null) {
							setChildHtmlText(textBlock, R.id.txtvDetailsPM10Description, R.string.Details_PM10Legend);
							setChildHtmlText(textBlock, R.id.txtvDetailsPM25Description, R.string.Details_PM25Legend);
							setChildHtmlText(textBlock, R.id.txtvDetailsO3Description, R.string.Details_O3Legend);
							setChildHtmlText(textBlock, R.id.txtvDetailsCODescription, R.string.Details_COLegend);
							setChildHtmlText(textBlock, R.id.txtvDetailsSO2Description, R.string.Details_SO2Legend);
							setChildHtmlText(textBlock, R.id.txtvDetailsNO2Description, R.string.Details_NO2Legend);
						}
					}
				}
			}
		}
			
		return rootView;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// appService is taken from the activity once; if AppMain.instance is null here, appService
		// stays null and the receiver, updateViews and FetchDataTask then do nothing.
		super.onCreate(savedInstanceState);
		
		// Data
		if(AppMain.instance != null)
			appService = AppMain.instance.service;
		
		// Resources
		density = AppUtils.density;
		// These two colors are read by the paints below and by each PollutantBarView's marker
		// paint, so they must be set before the views are created in onCreateView.
		txtColorHover = 0xFFFFFFFF;
		barColorHover = 0xDDFFFFFF;
		
		// Animations
		try {
			// Both durations are forced to 400 ms whatever the animation resources specify. If a
			// resource is missing, the exception is logged and the corresponding field stays null,
			// so that layout is never slid in.
			pm10SlideIn = AnimationUtils.loadAnimation(context, R.anim.mt_slide_in_right_alpha);
			if(pm10SlideIn != null) {
				pm10SlideIn.setAnimationListener(pm10SlideListener);
				pm10SlideIn.setDuration(400);
			}
			pm25SlideIn = AnimationUtils.loadAnimation(context, R.anim.mt_slide_in_left_alpha);
			if(pm25SlideIn != null) {
				pm25SlideIn.setAnimationListener(pm25SlideListener);
				pm25SlideIn.setDuration(400);
			}
		} catch(Resources.NotFoundException e) {
			e.printStackTrace();
		}
		
		// Drawing
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The three paints are shared by both sub-views: strokePaint draws 1 dp outlines with a
		// soft shadow, textPaint draws 10 dp labels, and arcPaint draws the 10 dp wide gauge
		// progress arc.
		if(strokePaint != null) {
			strokePaint.setColor(txtColorHover);
			strokePaint.setShadowLayer(2.0f, 0.0f, 1.2f, 0x80000000);
			strokePaint.setStrokeWidth(density);
			strokePaint.setStyle(Paint.Style.STROKE);
		}
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if(textPaint != null) {
			textPaint.setColor(txtColorHover);
			textPaint.setShadowLayer(2.0f, 0.0f, 1.2f, 0x80000000);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTextSize(density * 10.0f);
		}
		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if(arcPaint != null) {
			arcPaint.setColor(barColorHover);
			arcPaint.setStrokeWidth(density * 10.0f);
			arcPaint.setStyle(Paint.Style.STROKE);
		}
	}
	
	/**
	 * Every view reference is dropped so that runnables, listeners and tasks that fire after the
	 * view is gone find nulls and skip their work. The gauge and bars release their own paint,
	 * path and bounds first, and the superclass is called last.
	 */
	@Override
	public final void onDestroyView () {
		locationButton = null;
		refreshButton = null;
		districtText = null;
		siteText = null;
		
		scrollView = null;
		shareLayout = null;
		shareAppTitle = null;
		shareDistrictText = null;
		shareSiteText = null;
		aqiDescriptionText = null;
		aqiLabelText = null;
		aqiValueText = null;
		pm10Layout = null;
		pm10ValueText = null;
		pm25Layout = null;
		pm25ValueText = null;
		dataSourceText = null;
		lastUpdateText = null;
		messageText = null;
		pollutantText = null;
		legendsFrame = null;
		othersLayout = null;
		coValueText = null;
		no2ValueText = null;
		o3ValueText = null;
		so2ValueText = null;
		
		aqiFrame = null;
		if(aqiGauge != null) {
			aqiGauge.release();
			aqiGauge = null;
		}
		
		if(pm10Bar != null) {
			pm10Bar.release();
			pm10Bar = null;
		}
		
		if(pm25Bar != null) {
			pm25Bar.release();
			pm25Bar = null;
		}
		
		super.onDestroyView();
	}
	
	/**
	 * The receiver listens for "AppService_Action" only while the fragment is resumed; broadcasts
	 * sent while paused are not seen.
	 */
	@Override
	public final void onResume()
	{
		super.onResume();
		
		// Register broadcasts
		AppUtils.registerReceiver(context, dataReceiver, "AppService_Action");
	}
	
	@Override
	public final void onPause()
	{
		// The receiver is unregistered first so that no broadcast starts new work while the
		// slide-ins are being cleared.
		AppUtils.unregisterReceiver(context, dataReceiver);
		
		// Clear animations
		clearPm10Animation();
		clearPm25Animation();
		
		super.onPause();
	}
	
	@Override
	public final void onDestroy()
	{
		// After this, dataModel is null, and so are the paints that the sub-view onDraw methods
		// use.
		appService = null;
		dataModel = null;
		airQualityData = null;
		gaugeCenter = null;
		
		if(pm10SlideIn != null) {
			pm10SlideIn.cancel();
			pm10SlideIn = null;
		}
		if(pm25SlideIn != null) {
			pm25SlideIn.cancel();
			pm25SlideIn = null;
		}
		
		strokePaint = null;
		textPaint = null;
		arcPaint = null;
		
		super.onDestroy();
	}
	
	// Service
	//
	private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		// Runs for every service broadcast. An intent can carry an operation, a UI request and a
		// location at once, and each of the three checks below acts on its own.
		@Override
		public final void onReceive(Context context, Intent intent) {
			// The activity, the service and the intent must all exist, or the broadcast is ignored
			// and dataReady keeps its previous value.
			if(AppMain.instance != null && appService != null && intent != null) {
				// dataReady is set before the switches because every branch below and the
				// animation listeners depend on it.
				dataReady = appService.isCurrent(dataModel);
				
				// Operation 10 means fresh data is ready to show. Operation 14 starts the share
				// capture, but only once a reading is on screen. Operation 16 ends the wait for a
				// location fix: the page reloads with the last known location.
				switch(intent.getIntExtra("MTService_ExtraOperation", 0)) {
					case 10:
						if(dataReady)
							AppMain.instance.runOnUiThread(updateRunnable);
						break;
					case 16:
						if(dataReady)
							AppMain.instance.runOnUiThread(reloadRunnable);
						break;
					case 14:
						// Sharing also needs a reading. The progress indicator shown here is
						// hidden by shareRunnable after the capture.
						if(dataReady && airQualityData != null) {
							try {
								// Capture
								new WaitLoadTask(DetailsFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								
								// Start progress
								if(AppMain.instance != null)
									AppMain.instance.showProgress(null, null, true);
							} catch(IllegalStateException e) {
								e.printStackTrace();
							}
						}
						break;
				}
				
				// A second extra, read after the operation switch, so one broadcast can trigger
				// both an operation and a UI request.
				switch(intent.getIntExtra("MTService_ExtraUI", 0)) {
					// The listener ignores its view argument, so passing null works; it still
					// requires the refresh button to be visible and no refresh to be pending.
					case 4:
						// Force fetch data
						if(dataReady)
							refreshClick.onClick(null);
						new StringBuilder().append("*** REFRESH: ").append(String.valueOf(dataReady)).append(" ***");
						break;
					// A reload is posted 100 ms after the progress indicator is shown; it only
					// needs contentView, not dataReady.
					case 5:
						if(contentView != null) {
							// Reload
							AppMain.instance.showProgress(null, null, true);
							contentView.postDelayed(reloadRunnable, 100);
						}
						break;
				}
				
				// This check is separate from both switches, so a broadcast that also carries an
				// operation can queue more than one runnable.
				if(dataReady && intent.getParcelableExtra("MTGApiLocationService_ExtraLocation") != null) {
					// New location was recorded or updated
					AppMain.instance.runOnUiThread(reloadRunnable);
				}
			}
		}
	};
	
	/**
	 * Looks up a station for a current-location item on a pool thread. Only a weak reference to
	 * the fragment is held, and every step returns quietly if the fragment has been collected.
	 */
	private static final class FetchDataTask extends AsyncTask<Void, Void, Void> {
		
		private WeakReference<DetailsFragment>	fragmentRef;
		
		public FetchDataTask(DetailsFragment fragment)
		{
			fragmentRef = new WeakReference<DetailsFragment>(fragment);
		}
		
		@Override
		protected final Void doInBackground(Void... params) {
			if(fragmentRef != null) {
				DetailsFragment	fragment = fragmentRef.get();
				if(fragment != null) {
					// Returns early when the context, service or model is missing; onPostExecute
					// still runs and picks a runnable from the model's state.
					if(fragment.context == null || fragment.appService == null || fragment.dataModel == null)
						return null;
					
					// Fetch data
					fragment.dataModel.locateStation(fragment.appService.getCountryCode(fragment.context), fragment.appService.getLastLocation());
				}
			}
			return null;
		}
		
		@Override
		protected final void onPostExecute(final Void result) {
			if(fragmentRef != null) {
				DetailsFragment	fragment = fragmentRef.get();
				if(fragment != null) {
					// A model that became configured is reloaded, which can start a read.
					// Otherwise updateRunnable runs; for a current-location item that is still not
					// configured, it shows the location error.
					if(fragment.dataModel != null && fragment.dataModel.isConfigured())
						fragment.reloadRunnable.run();
					else
						fragment.updateRunnable.run();
				}
			}
		}
	}
	
	/**
	 * Fills the place names, AQI label, data source and gauge thresholds, taking names from the
	 * reading when there is one and from the model's saved labels otherwise. Returns false only
	 * when the service or the model is missing; reloadRunnable and updateRunnable are its callers
	 * here.
	 */
	final boolean updateViews()
	{
		boolean ok = false;
		
		if(appService != null && dataModel != null) {
			// District and site
			int country = 0;
			String districtName = null;
			String siteName = null;
			
			if(airQualityData != null) {
				country = FavoriteItem.countryNameResIdAt(airQualityData.getRegionType());
				districtName = airQualityData.getDistrictName(context);
				siteName = airQualityData.getSiteName(context);
			} else {
				country = dataModel.getCountryNameResId();
				districtName = dataModel.getDistrictLabel();
				siteName = dataModel.getSiteLabel();
			}
			
			// A null district becomes empty and gets no country. A non-null district gets the
			// country appended only when there is a country resource and a context.
			if(districtName == null)
				districtName = "";
			else if(country > 0 && context != null) {
				try {
					// The format string receives two arguments, the district and then the country
					// name. If the format fails or getString throws a NullPointerException, the
					// plain district name is kept.
					String	districtAndCountry = String.format(getString(R.string.Details_DistrictAndCountry), districtName, getString(country));
					if(districtAndCountry != null)
						districtName = districtAndCountry;
				} catch(IllegalFormatException e) {
					e.printStackTrace();
				} catch(NullPointerException e) {
					e.printStackTrace();
				}
			}
			if(siteName == null)
				siteName = "";
			if(districtText != null)
				districtText.setText(districtName);
			// The site line is made visible here because the current-location paths set it to
			// GONE.
			if(siteText != null) {
				siteText.setText(siteName);
				siteText.setVisibility(View.VISIBLE);
			}
			if(shareDistrictText != null)
				shareDistrictText.setText(districtName);
			if(shareSiteText != null)
				shareSiteText.setText(siteName);
			
			// AQI label
			if(aqiLabelText != null) {
				// A label resource id of zero or less falls back to the generic AQI label.
				int	labelRes = dataModel.getLabelRes();
				if(labelRes > 0) 
					aqiLabelText.setText(labelRes);
				else
					aqiLabelText.setText(R.string.Details_AQI);
			}
			
			// Data source
			if(dataSourceText != null) {
				int	dataSource = dataModel.getDataSourceRes();
				if(dataSource > 0)
					dataSourceText.setText(dataSource);
				else
					dataSourceText.setText("");
			}
			
			// Gauge
			if(dataModel != null && dataModel.isActive()) {
				// Thresholds are refreshed only for an active model; otherwise the fields keep
				// their earlier values, starting at zero and null.
				dangerThreshold = dataModel.getDefaultAlertHigh();
				pm10Threshold = dataModel.getPm10Max();
				pm25Threshold = dataModel.getPm25Max();
				gaugeTarget = dataModel.getGaugeMax();
				gaugeCenter = dataModel.getMaxAqiText();
				
				if(aqiGauge != null)
					aqiGauge.setData(dangerThreshold, gaugeTarget, gaugeCenter);
				// maxValue is set directly without invalidate, so a bar shows the new scale on its
				// next draw, which happens when the value animation calls setValue.
				if(pm10Bar != null)
					pm10Bar.maxValue = pm10Threshold;
				if(pm25Bar != null)
					pm25Bar.maxValue = pm25Threshold;
			}
			
			ok = true;
		}
		
		return ok;
	}
	
	/**
	 * Does nothing when the layout is null, the string is null or the child is not found.
	 */
	private void setChildHtmlText(LinearLayout layout, int childId, int textId)
	{
		if(layout == null)
			return;
		String text = getString(textId);
		if(text == null)
			return;
		TextView	textView = (TextView)layout.findViewById(childId);
		if(textView != null)
			textView.setText(Html.fromHtml(text));
	}
	
	// Location handling
	//
	private final View.OnClickListener locationClick = new View.OnClickListener() {
		// Tapping the location button on a current-location item drops the shown reading and asks
		// the service for a fresh location fix.
		@Override
		public final void onClick(View view) {
			// Returns without doing anything when there is no activity or model.
			if(AppMain.instance == null || dataModel == null)
				return;
			
			// Items not tracking the current location hand off to the activity's page 105 (info).
			if(appService == null || !dataModel.isReadOnly()) {
				// Not running as current location
				AppMain.instance.showItem(dataModel, 105);
				return;
			}
			
			// The button is hidden while a page is loading and shown again at the end of the
			// animation chain, so taps during a load are ignored.
			if(locationButton == null || locationButton.getVisibility() != View.VISIBLE)
				return;
			
			// Clear animations
			clearPm10Animation();
			clearPm25Animation();
			// Both flags are reset so that a later share waits for the new slide-ins instead of
			// using the old ones.
			pm10SlideDone = pm25SlideDone = false;
			
			// Hide views
			if(locationButton != null) {
				locationButton.setSelected(false);
				locationButton.setVisibility(View.INVISIBLE);
			}
			if(refreshButton != null)
				refreshButton.setVisibility(View.INVISIBLE);
			if(scrollView != null)
				scrollView.scrollTo(0, 0);
			if(aqiDescriptionText != null)
				aqiDescriptionText.setVisibility(View.INVISIBLE);
			if(aqiLabelText != null)
				aqiLabelText.setVisibility(View.INVISIBLE);
			if(aqiValueText != null)
				aqiValueText.setVisibility(View.INVISIBLE);
			if(dataSourceText != null)
				dataSourceText.setVisibility(View.GONE);
			if(lastUpdateText != null)
				lastUpdateText.setVisibility(View.GONE);
			if(messageText != null)
				messageText.setVisibility(View.GONE);
			if(pollutantText != null)
				pollutantText.setText("");
			if(pm10Layout != null)
				pm10Layout.setVisibility(View.INVISIBLE);
			if(pm25Layout != null)
				pm25Layout.setVisibility(View.INVISIBLE);
			if(othersLayout != null)
				othersLayout.setVisibility(View.GONE);
			if(legendsFrame != null)
				legendsFrame.setVisibility(View.GONE);
			
			if(aqiFrame != null)
				aqiFrame.setVisibility(View.INVISIBLE);
			if(aqiGauge != null)
				aqiGauge.clearValue();
			
			if(pm10Bar != null)
				pm10Bar.clearValue();
			if(pm25Bar != null)
				pm25Bar.clearValue();
			
			// The page is hidden in the same way as in reloadRunnable, but the heading becomes
			// "Current location" and the status line shows "Updating" instead of "Loading".
			if(districtText != null)
				districtText.setText(R.string._CurrentLocation);
			if(siteText != null)
				siteText.setVisibility(View.GONE);
			if(pollutantText != null) {
				pollutantText.setText(R.string._Updating);
				pollutantText.setVisibility(View.VISIBLE);
			}
			
			// Reset data
			dataModel.disconnectSession();
			// The model's session is disconnected and the reading dropped, so the old values
			// cannot be shown again when the new location arrives.
			airQualityData = null;
			
			// Refresh location
			AppService	service = appService;
			// The location request below is guarded by updatesEnabled. When updates were off,
			// setUpdatingLocation(true) is called first and setUpdatingLocation(false) afterwards,
			// so the service returns to its previous state. The old timer is cancelled before the
			// new RequestExtraTask timer is stored, so only one timer is pending.
			boolean		wasEnabled = service.updatesEnabled;
			if(!wasEnabled)
				service.setUpdatingLocation(true);
			// Clear timer
			service.cancelTimer();
			// Reset timer (waits for location)
			service.timer = AppUtils.scheduleTimer(new RequestExtraTask(service));
			// Request location updates
			if(service.updatesEnabled && service.locationClient != null && service.locationRequest != null) {
				try {
					// Updates are delivered on the looper of the calling thread, which is the UI
					// thread for a click. A SecurityException, such as for a missing location
					// permission, is logged, and the progress indicator is still shown.
					service.locationClient.requestLocationUpdates(service.locationRequest, service.locationCallback, Looper.myLooper());
				} catch(SecurityException e) {
					e.printStackTrace();
				}
			}
			String.valueOf(service.updatesEnabled);
			if(!wasEnabled)
				service.setUpdatingLocation(false);
			
			// Start progress
			AppMain.instance.showProgress(null, null, true);
		}
	};
	// Refresh handling
	//
	private final View.OnClickListener refreshClick = new View.OnClickListener() {
		// Starts a forced reload; the broadcast UI request 4 also calls it, with a null view.
		@Override
		public final void onClick(View view) {
			// A second refresh is ignored until a reload's startRead accepts the pending one.
			if(refreshPending)
				return;
			if(refreshButton == null || refreshButton.getVisibility() != View.VISIBLE)
				return;
			
			// Reset data
			airQualityData = null;
			
			// Flag refresh pending
			refreshPending = true;
			
			// The reading is already cleared and refreshPending already set when this returns
			// early, so without an activity or contentView later taps are ignored until a reload
			// clears the flag. Otherwise the reload runs 100 ms later and passes Boolean.TRUE to
			// startRead.
			if(AppMain.instance == null || contentView == null)
				return;
			
			// Start progress
			AppMain.instance.showProgress(null, null, true);
			// Delay reload
			contentView.postDelayed(reloadRunnable, 100);
		}
	};
	
	// Animation
	//
	private final Animator.AnimatorListener	aqiAnimListener = new Animator.AnimatorListener() {
		
		@Override
		public final void onAnimationStart(Animator animation)
		{
		}
		
		@Override
		public final void onAnimationRepeat(Animator animation)
		{
		}
		
		// Second stage of the chain, run when the gauge tick animation ends.
		@Override
		public final void onAnimationEnd(Animator animation) {
			// The chain stops when the page is no longer current; WaitLoadTask then also stops
			// waiting, because its loop checks dataReady.
			if(!dataReady)
				return;
			
			// Animation is done
			if(aqiLabelText != null)
				aqiLabelText.setVisibility(View.VISIBLE);
			if(aqiValueText != null && pollutantText != null) {
				if(airQualityData != null) {
					// Update value
					aqiValueText.setText(R.string._ValueZero);
					pollutantText.setText("");
					// Counts the AQI up from 0 over 1.5 s after a 0.3 s delay; with aqi 87 the
					// text runs 0, 1, … 87. Its update listener drives the number and the arc, and
					// its end listener starts the third stage.
					ValueAnimator	valueAnimator = ValueAnimator.ofInt(0, airQualityData.aqi);
					if(valueAnimator != null) {
						valueAnimator.addListener(pollutantAnimListener);
						valueAnimator.addUpdateListener(aqiValueUpdateListener);
						valueAnimator.setDuration(1500);
						valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
						valueAnimator.setStartDelay(300);
						valueAnimator.start();
					}
				} else {
					// No data
					aqiValueText.setText(R.string._ValueUnknown);
					// With no reading, the chain ends here: the buttons are shown so the user can
					// retry, and the slide flags stay false.
					pollutantText.setText(R.string._ErrorNoData);
					if(locationButton != null)
						locationButton.setVisibility(View.VISIBLE);
					if(refreshButton != null)
						refreshButton.setVisibility(View.VISIBLE);
				}
				aqiValueText.setVisibility(View.VISIBLE);
				// Colors are applied whether or not there is a reading.
				if(AppMain.instance != null && dataModel != null)
					AppMain.instance.updateColors(dataModel.getColors());
			}
		}
		
		@Override
		public final void onAnimationCancel(Animator animation)
		{
		}
	};
	
	private final ValueAnimator.AnimatorUpdateListener	aqiUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		
		// Sets how many gauge ticks onDraw draws, counting from 0 up to gaugeTarget.
		@Override
		public final void onAnimationUpdate(ValueAnimator animation) {
			if(aqiGauge == null || animation == null)
				return;
			// The cast matches ValueAnimator.ofInt in updateRunnable; a float animator here would
			// throw a ClassCastException.
			Integer value = (Integer)animation.getAnimatedValue();
			if(value != null) {
				// Update gauge ticks
				aqiGauge.tickValue = value.intValue();
				aqiGauge.invalidate();
			}
		}
	};
	
	private final ValueAnimator.AnimatorUpdateListener aqiValueUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		
		// Each frame writes both the AQI text and the arc value, so the number and the arc move
		// together.
		@Override
		public final void onAnimationUpdate(ValueAnimator animation) {
			if(animation == null)
				return;
			Integer value = (Integer)animation.getAnimatedValue();
			if(value == null)
				return;
			// Update text
			if(aqiValueText != null) {
				// Example: with dangerThreshold 300 and gaugeCenter set, values 0 to 299 show as
				// numbers, and from 300 up the gauge's center text replaces the number.
				String	text = String.valueOf(value);
				// Replace value with word above threshold
				if(value.intValue() >= dangerThreshold && dataModel != null && gaugeCenter != null)
					text = gaugeCenter;
				aqiValueText.setText(text);
			}
			// Update gauge arc
			if(aqiGauge != null) {
				// gaugeValue sets the arc sweep in onDraw, where reaching maxValue (the danger
				// threshold) gives the full 288 degrees.
				aqiGauge.gaugeValue = value.intValue();
				aqiGauge.invalidate();
			}
		}
	};
	
	private final Animator.AnimatorListener	pollutantAnimListener = new Animator.AnimatorListener() {
		
		@Override
		public final void onAnimationStart(Animator animation)
		{
		}
		
		@Override
		public final void onAnimationRepeat(Animator animation)
		{
		}
		
		// Third stage, run when the AQI count ends. It shows the level text, animates the bars,
		// slides in the two pollutant layouts and reveals the remaining texts and buttons.
		@Override
		public final void onAnimationEnd(Animator animation) {
			// Like the earlier stages, it does nothing when the page is no longer current or the
			// reading is gone.
			if(!dataReady || dataModel == null || airQualityData == null)
				return;
			
			if(aqiDescriptionText != null) {
				int	description = dataModel.getLevelRes();
				if(description > 0)
					aqiDescriptionText .setText(description);
				aqiDescriptionText .setVisibility(View.VISIBLE);
			}
			
			// Animate bars to show pollutants values
			if(pm10ValueText != null) {
				pm10ValueText.setText(R.string._ValueZero);
				// Each bar value runs from 0.0 to the reading over 1.5 s after a 0.5 s delay. The
				// slide-ins below start at once, so each layout is already sliding in before its
				// bar starts moving.
				ValueAnimator	valueAnimator = ValueAnimator.ofFloat(0.0f, airQualityData.pm10);
				if(valueAnimator != null) {
					valueAnimator.addUpdateListener(pm10BarListener);
					valueAnimator.setDuration(1500);
					valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
					valueAnimator.setStartDelay(500);
					valueAnimator.start();
				}
			}
			if(pm25ValueText != null) {
				pm25ValueText.setText(R.string._ValueZero);
				ValueAnimator	valueAnimator = ValueAnimator.ofFloat(0.0f, airQualityData.pm25);
				if(valueAnimator != null) {
					valueAnimator.addUpdateListener(pm25BarListener);
					valueAnimator.setDuration(1500);
					valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
					valueAnimator.setStartDelay(500);
					valueAnimator.start();
				}
			}
			
			// Animate pollutant values
			if(pm10Layout != null && pm10SlideIn != null)
				pm10Layout.startAnimation(pm10SlideIn);
			// The slide listeners make the layouts visible when the animation starts and set the
			// done flags that WaitLoadTask polls when it ends.
			if(pm25Layout != null && pm25SlideIn != null)
				pm25Layout.startAnimation(pm25SlideIn);
			
			// Show remaining data
			if(othersLayout != null)
				othersLayout.setVisibility(View.VISIBLE);
			if(legendsFrame != null)
				legendsFrame.setVisibility(View.VISIBLE);
			if(pollutantText != null) {
				// Show major pollutant if available
				int		pollutant = airQualityData.pollutant;
				String	pollutantName = null;
				// pollutant is a string resource id; an id of zero or less, or a blank name, hides
				// the line.
				if(pollutant > 0)
					pollutantName = getString(pollutant);
				if(pollutantName == null || pollutantName.trim().length() == 0)
					pollutantText.setVisibility(View.GONE);
				else {
					String nameHeader = getString(R.string.Details_MajorPollutant);
					pollutantText.setText(Html.fromHtml(nameHeader + "\t" + pollutantName));
				}
			}
			if(messageText != null) {
				// The impact message is shown even when there is no resource for it, keeping
				// whatever text it had before.
				int	msgRes = dataModel.getImpactRes();
				if(msgRes > 0)
					messageText.setText(msgRes);
				messageText.setVisibility(View.VISIBLE);
			}
			// Update pollutant values
			if(coValueText != null)
				coValueText.setText(String.valueOf(airQualityData.co));
			if(no2ValueText != null)
				no2ValueText.setText(String.valueOf(airQualityData.no2));
			if(o3ValueText != null)
				o3ValueText.setText(String.valueOf(airQualityData.o3));
			if(so2ValueText != null)
				so2ValueText.setText(String.valueOf(airQualityData.so2));
			// Show data source and last update
			if(dataSourceText != null)
				dataSourceText.setVisibility(View.VISIBLE);
			if(lastUpdateText != null) {
				// A null timestamp text becomes an empty line rather than hiding the view.
				String	lastUpdate = airQualityData.formatTimestamp();
				if(lastUpdate == null)
					lastUpdate = "";
				lastUpdateText.setText(lastUpdate);
				lastUpdateText.setVisibility(View.VISIBLE);
			}
			// Show location and refresh buttons
			if(locationButton != null)
				locationButton.setVisibility(View.VISIBLE);
			// The buttons become visible only here or in the no-data branch, and this is what
			// allows location and refresh taps again.
			if(refreshButton != null)
				refreshButton.setVisibility(View.VISIBLE);
		}
		
		@Override
		public final void onAnimationCancel(Animator animation)
		{
		}
	};
	
	private final ValueAnimator.AnimatorUpdateListener	pm10BarListener = new ValueAnimator.AnimatorUpdateListener() {
		
		// Sets the PM10 number and the bar marker on each frame of the PM10 animation.
		@Override
		public final void onAnimationUpdate(ValueAnimator animation) {
			if(animation == null)
				return;
			Float	value = (Float)animation.getAnimatedValue();
			if(value == null)
				return;
			
			if(pm10ValueText != null) {
				try {
					// One decimal in the default locale; 12.345 becomes "12.3", or "12,3" where a
					// comma is the decimal separator.
					String text = String.format(Locale.getDefault(), "%.1f", value);
					if(text != null)
						pm10ValueText.setText(text);
				} catch(IllegalFormatException e) {
					e.printStackTrace();
				} catch(NullPointerException npe) {
					npe.printStackTrace();
				}
			}
			// intValue truncates, so a frame value of 12.9 places the marker at 12.
			if(pm10Bar != null)
				pm10Bar.setValue(value.intValue());
		}
	};
	
	private final Animation.AnimationListener	pm10SlideListener = new Animation.AnimationListener() {
		
		// The layout was set to INVISIBLE by the reload, so it is shown at the start of the slide
		// rather than before it.
		@Override
		public final void onAnimationStart(Animation animation)
		{
			if(pm10Layout != null)
				pm10Layout.setVisibility(View.VISIBLE);
		}
		
		@Override
		public final void onAnimationRepeat(Animation animation)
		{
		}
		
		@Override
		public final void onAnimationEnd(Animation animation)
		{
			// Written on the UI thread and read by WaitLoadTask's pool thread, which is why the
			// field is volatile.
			pm10SlideDone = true;
		}
	};
	
	private final ValueAnimator.AnimatorUpdateListener	pm25BarListener = new ValueAnimator.AnimatorUpdateListener() {
		
		// Same as pm10BarListener, for the PM2.5 number and bar.
		@Override
		public final void onAnimationUpdate(ValueAnimator animation) {
			if(animation == null)
				return;
			Float	value = (Float)animation.getAnimatedValue();
			if(value == null)
				return;
			
			if(pm25ValueText != null) {
				try {
					String text = String.format(Locale.getDefault(), "%.1f", value);
					if(text != null)
						pm25ValueText.setText(text);
				} catch(IllegalFormatException e) {
					e.printStackTrace();
				} catch(NullPointerException npe) {
					npe.printStackTrace();
				}
			}
			if(pm25Bar != null)
				pm25Bar.setValue(value.intValue());
		}
	};
	
	private final Animation.AnimationListener	pm25SlideListener = new Animation.AnimationListener() {
		
		@Override
		public final void onAnimationStart(Animation animation)
		{
			if(pm25Layout != null)
				pm25Layout.setVisibility(View.VISIBLE);
		}
		
		@Override
		public final void onAnimationRepeat(Animation animation)
		{
		}
		
		@Override
		public final void onAnimationEnd(Animation animation)
		{
			// The second condition WaitLoadTask waits for; a share capture needs both flags.
			pm25SlideDone = true;
		}
	};
	
	// Runnables
	//
	private final Runnable layoutRunnable = new Runnable() {
		
		// Makes aqiFrame square by setting its height to its measured width, then has the gauge
		// compute its arc bounds.
		@Override
		public final void run() {
			if(aqiFrame != null) {
				FrameLayout.LayoutParams	frameParams = (FrameLayout.LayoutParams)aqiFrame.getLayoutParams();
				if(frameParams != null) {
					// Example: a measured width of 300 px makes the frame 300 px high; with
					// density 2 the gauge's arc bounds become (20, 20, 280, 280).
					frameParams.height = aqiFrame.getMeasuredWidth();
					aqiFrame.requestLayout();
				}
			}
			if(aqiGauge != null)
				aqiGauge.layout();
		}
	};
	
	private final Runnable reloadRunnable = new Runnable() {
		// Resets the page and starts a new load; it runs from broadcasts, refresh, FetchDataTask
		// and the receiver's location check.
		@Override
		public final void run() {
			// The reading is dropped so that updateRunnable takes the model's reading of now: a
			// read through another page may have replaced the shared one shown before.
			airQualityData = null;
			
			// Clear animations
			clearPm10Animation();
			clearPm25Animation();
			// Both flags are reset so that a share started after this reload waits for the new
			// slide-ins.
			pm10SlideDone = pm25SlideDone = false;
			
			// Hide views
			if(locationButton != null) {
				locationButton.setSelected(false);
				locationButton.setVisibility(View.INVISIBLE);
			}
			if(refreshButton != null)
				refreshButton.setVisibility(View.INVISIBLE);
			if(scrollView != null)
				scrollView.scrollTo(0, 0);
			if(aqiDescriptionText != null)
				aqiDescriptionText.setVisibility(View.INVISIBLE);
			if(aqiLabelText != null)
				aqiLabelText .setVisibility(View.INVISIBLE);
			if(aqiValueText != null)
				aqiValueText.setVisibility(View.INVISIBLE);
			if(dataSourceText != null)
				dataSourceText.setVisibility(View.GONE);
			if(lastUpdateText != null)
				lastUpdateText.setVisibility(View.GONE);
			if(messageText != null)
				messageText.setVisibility(View.GONE);
			if(pollutantText != null)
				pollutantText.setText("");
			if(pm10Layout != null)
				pm10Layout.setVisibility(View.INVISIBLE);
			if(pm25Layout != null)
				pm25Layout.setVisibility(View.INVISIBLE);
			if(othersLayout != null)
				othersLayout.setVisibility(View.GONE);
			if(legendsFrame != null)
				legendsFrame.setVisibility(View.GONE);
			
			if(aqiFrame != null)
				aqiFrame.setVisibility(View.INVISIBLE);
			if(aqiGauge != null)
				aqiGauge.clearValue();
			
			if(pm10Bar != null)
				pm10Bar.clearValue();
			if(pm25Bar != null)
				pm25Bar.clearValue();
			
			// Reset views with current data
			if(dataReady && dataModel != null) {
				// The rest runs only when the page is current; otherwise the page stays hidden. A
				// read-only model is treated as the current-location item.
				boolean	isCurrent = dataModel.isReadOnly();
				
				// For the current location, the heading is a fixed text and the site is hidden;
				// updateViews is not called until updateRunnable finds the model configured.
				if(isCurrent) {
					// Current location
					if(locationButton != null)
						locationButton.setSelected(true);
					if(districtText != null)
						districtText.setText(R.string._CurrentLocation);
					if(siteText != null)
						siteText.setVisibility(View.GONE);
				} else
					// Update views with current data
					updateViews();
				if(pollutantText != null) {
					pollutantText.setText(R.string._Loading);
					pollutantText.setVisibility(View.VISIBLE);
				}
				
				// refreshPending stays set until startRead accepts it, so a forced refresh is
				// retried on the next reload.
				if((refreshPending || isCurrent || dataModel.isAutoConnecting()) && dataModel.startRead(refreshPending ? Boolean.TRUE : null)) {
					refreshPending = false;
				} else if(isCurrent) {
					try {
						// Fetch data
						new FetchDataTask(DetailsFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} catch(IllegalStateException e) {
						e.printStackTrace();
					}
				} else
					// Update gauge (fetched and cached data)
					updateRunnable.run();
			}
		}
	};
	
	private final Runnable updateRunnable = new Runnable() {
		// Shows the model's reading: it fills the names for a configured current-location item,
		// takes the reading, notifies and reschedules, then starts the gauge animation when there
		// is a target.
		@Override
		public final void run() {
			if(dataModel != null) {
				// Update views
				boolean	isCurrent = dataModel.isReadOnly();
				boolean	updated = true;
				
				// A current-location item without a configured station shows the location error
				// and does not take a reading, so the chain ends in the no-data state.
				if(isCurrent) {
					if(dataModel.isConfigured())
						updateViews();
					else {
						// Unable to update gauge
						updated = false;
						if(AppMain.instance != null)
							AppMain.instance.showLocationError(null);
						
						if(pollutantText != null) {
							// Show location unavailable
							pollutantText.setText(R.string._ErrorNoLocationServices);
						}
					}
				}
				
				// Update gauge data
				if(updated && airQualityData == null)
					airQualityData = dataModel.getReading();
				
				// A notification is raised only when the model's reading is up to date; the cache is
				// updated either way.
				boolean	upToDate = dataModel.isUpToDate();
				
				if(upToDate) {
					// Notify action
					WidgetDataManager.notifyAlert(context, dataModel, airQualityData, null, false);
				}
				// Update cache
				if(appService != null)
					appService.setAlarm(WidgetDataManager.getUpdateDelay(upToDate, dataModel.getProviderTimestamp()));
			}
			
			// With a target of zero, no chain runs, the frame stays invisible and the slide flags
			// stay false; the progress indicator is hidden either way.
			if(aqiFrame != null && gaugeTarget > 0) {
				ViewPropertyAnimator	frameAnimator = aqiFrame.animate();
				if(frameAnimator != null) {
					// The frame starts at 20% scale and grows to full size over 300 ms.
					aqiFrame.setScaleX(0.2f);
					aqiFrame.setScaleY(0.2f);
					aqiFrame.setVisibility(View.VISIBLE);
					
					frameAnimator.scaleX(1.0f);
					frameAnimator.scaleY(1.0f);
					frameAnimator.setDuration(300);
					frameAnimator.start();
				}
				
				// Ticks count from 0 to gaugeTarget over 1 s after a 0.5 s delay; when they end,
				// aqiAnimListener starts the second stage.
				ValueAnimator	valueAnimator = ValueAnimator.ofInt(0, gaugeTarget);
				if(valueAnimator != null) {
					valueAnimator.addListener(aqiAnimListener);
					valueAnimator.addUpdateListener(aqiUpdateListener);
					valueAnimator.setDuration(1000);
					valueAnimator.setStartDelay(500);
					valueAnimator.start();
				}
			}
			
			// Hidden even when the model is missing or the gauge did not animate.
			if(AppMain.instance != null)
				AppMain.instance.showProgress(null, null, false);
		}
	};
	
	private final Runnable shareRunnable = new Runnable() {
		
		// Runs on the UI thread 100 ms after WaitLoadTask has switched the layout to its share
		// form, and switches it back after capture.
		@Override
		public final void run() {
			if(AppMain.instance == null)
				return;
			
			// The capture needs all six views; without them it only hides the progress indicator.
			if(shareLayout != null && shareAppTitle != null && othersLayout != null && legendsFrame != null && shareDistrictText != null && shareSiteText != null) {
				// Generate image
				
				// Try to set rounded rectangle background
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					shareLayout.setBackgroundResource(R.drawable.dashboard_bg);
				else {
					// Before Lollipop the background is a gradient of the dashboard's colors, and
					// only when the activity has a dashboard; otherwise the layout keeps its
					// current background.
					AppMain			mainActivity = AppMain.instance;
					GradientDrawable	bgDr = null;
					if(mainActivity.dashboard != null) {
						bgDr = new GradientDrawable();
						bgDr.setColors(mainActivity.dashboard.colors);
					}
					if(bgDr != null)
						shareLayout.setBackground(bgDr);
				}
				
				// Start drawing cache
				shareLayout.setDrawingCacheEnabled(true);
				// The drawing cache holds a bitmap of the whole layout, including the share-only
				// header made visible by WaitLoadTask.
				shareLayout.buildDrawingCache(true);
				
				// Try to convert drawing to bitmap
				Uri	imageUri = null;
				Bitmap	bmp = shareLayout.getDrawingCache(true);
				if(bmp != null) {
					FileOutputStream	stream = null;
					
					try {
						// Create file on cache
						final File	file = new File(AppUtils.cachePath, getString(R.string.AppName) + ".jpg");
						stream = new FileOutputStream(file);
						
						// Convert and write bitmap
						bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
						stream.flush();
						
						// Set URI: a content URI of the app's file provider, which the receiver
						// is allowed to read.
						imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
					} catch(IOException e) {
						e.printStackTrace();
					} catch(NullPointerException | IllegalArgumentException npe) {
						npe.printStackTrace();
					}
					
					if(stream != null) {
						try {
							// Try to close stream
							stream.close();
						} catch(IOException e) {
							e.printStackTrace();
						}
					}
					// The stream is closed and the bitmap recycled whether or not the file was
					// written.
					bmp.recycle();
				}
				
				// Reset views
				shareLayout.setDrawingCacheEnabled(false);
				shareLayout.setBackground(null);
				shareAppTitle.setVisibility(View.GONE);
				shareDistrictText.setVisibility(View.GONE);
				shareSiteText.setVisibility(View.GONE);
				othersLayout.setVisibility(View.VISIBLE);
				legendsFrame.setVisibility(View.VISIBLE);
				
				if(imageUri != null) {
					// Setup share intent
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, imageUri);
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Share_Subject));
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Share_Message));
					intent.setType("image/*");
					// Grants the chosen app read access to the content URI it receives.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(intent, getString(R.string._Share)));
				}
			}
			
			// End progress
			AppMain.instance.showProgress(null, null, false);
		}
	};
	
	/**
	 * This runs for a share request. It polls every 100 ms on a pool thread until both slide-in
	 * animations have ended, or the animation chain has stopped before them. If it had to wait, it allows 3 more seconds for the remaining value
	 * animations before the capture is prepared on the UI thread.
	 */
	private static final class WaitLoadTask extends AsyncTask<Void, Void, Void> {
		
		private WeakReference<DetailsFragment>	fragmentRef;
		
		public WaitLoadTask(DetailsFragment fragment)
		{
			fragmentRef = new WeakReference<DetailsFragment>(fragment);
		}
		
		/**
		 * Polls the volatile slide flags and the dataReady and reading fields from a pool thread;
		 * these are written on the UI thread.
		 */
		@Override
		protected final Void doInBackground(Void... params) {
			if(fragmentRef != null) {
				DetailsFragment	fragment = fragmentRef.get();
				if(fragment != null) {
					boolean	waiting = false;
					
					// Wait until finished loading views, or until the chain stops without them:
					// it stops when the page is no longer current or the reading is gone.
					while((!fragment.pm10SlideDone || !fragment.pm25SlideDone) && fragment.dataReady && fragment.airQualityData != null) {
						waiting = true;
						AppUtils.sleep(100);
					}
					if(waiting) AppUtils.sleep(3000);
				}
			}
			return null;
		}
		
		@Override
		protected final void onPostExecute(final Void result) {
			if(fragmentRef != null) {
				DetailsFragment	fragment = fragmentRef.get();
				if(fragment != null) {
					// Capture view
					if(fragment.shareLayout != null && fragment.shareAppTitle != null && fragment.othersLayout != null && fragment.legendsFrame != null && fragment.shareDistrictText != null && fragment.shareSiteText != null) {
						// The image shows the title, district and site and leaves out the other
						// pollutants and the legends; shareRunnable reverses this after the
						// capture.
						fragment.shareAppTitle.setVisibility(View.VISIBLE);
						fragment.shareDistrictText.setVisibility(View.VISIBLE);
						fragment.shareSiteText.setVisibility(View.VISIBLE);
						fragment.othersLayout.setVisibility(View.GONE);
						fragment.legendsFrame.setVisibility(View.GONE);
						
						// Postpone drawing capture to next UI refresh cycle
						fragment.shareLayout.postDelayed(fragment.shareRunnable, 100);
					}
				}
			}
		}
	}
	
	// Animation
	//
	private final void clearPm10Animation()
	{
		// clearAnimation stops the slide-in on the layout; onPause, locationClick and
		// reloadRunnable call this before a new load.
		if(pm10Layout != null)
			pm10Layout.clearAnimation();
	}
	
	/**
	 * Same as clearPm10Animation, for the PM2.5 layout.
	 */
	private final void clearPm25Animation()
	{
		if(pm25Layout != null) 
			pm25Layout.clearAnimation();
	}
	
	// Sub-views
	//
	private final class PollutantBarView extends View
	{
		/**
		 * The pollutant bar is an inner view that draws with the fragment's density, strokePaint
		 * and textPaint: a vertical line with eleven ticks, labels at top, middle and bottom, and
		 * a triangle marker for the current value.
		 */
		private Align	align		= Align.LEFT;
		private Path	markerPath	= null;
		private Paint	markerPaint	= null;		
		
		int				maxValue		= 0;
		/**
		 * -1 means no marker; any value of zero or more draws one.
		 */
		private int		markerValue		= -1;
		
		public PollutantBarView(Context context, Align progressAlign, int maxPollutant)
		{
			super(context);
			
			// Initialize
			align = progressAlign;
			maxValue = maxPollutant;
			markerValue = -1;
			
			// Set up default values
			markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			if(markerPaint != null) {
				markerPaint.setColor(barColorHover);
				markerPaint.setShadowLayer(2.0f, 0.0f, 1.2f, 0x80000000);
				markerPaint.setStyle(Paint.Style.FILL);
			}
			markerPath = new Path();
			
			// A software layer makes the paints' shadow layers render on lines and paths, which
			// hardware rendering on older platforms supports only for text.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		public final void release()
		{
			markerPaint = null;
			markerPath = null;
		}
		
		/**
		 * Called on each frame of the pollutant animation; clearValue returns the marker to -1 so
		 * it disappears.
		 */
		public final void setValue(int value)
		{
			// Update value
			markerValue = value;
			invalidate();
		}
		
		public final void clearValue()
		{
			// Reset value
			markerValue = -1;
			invalidate();
		}
		
		@Override
		protected final void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if(canvas == null)
				return;
			
			// Draw data
			float	mainPadding		= 15.0f * density;
			float	labelPadding	= 3.0f * density;
			// Example: a height of 400 px and density 2 give a padding of 30 and a barHeight of
			// 340. A width of 120 gives tickSize 15 and baseX 60. width / 8 is integer division,
			// so a width of 100 gives 12, not 12.5.
			int		barHeight		= (int)(getHeight() - 2.0f * mainPadding);
			int		width			= getWidth();
			float	tickSize		= width / 8;
			float	baseX			= width / 2;
			
			// Draw bar
			canvas.drawLine(baseX, mainPadding, baseX, barHeight + mainPadding, strokePaint);
			
			// Marker gap and directions depend on the side of the bar
			float	markerGap;
			float	markerDirection;
			float	labelSide;
			// LEFT puts the labels to the right of the bar and the marker to the left; RIGHT
			// mirrors both.
			if(align == Align.LEFT) {
				markerGap = -labelPadding;
				markerDirection = -tickSize;
				labelSide = tickSize;
			} else {
				markerDirection = tickSize;
				labelSide = -tickSize;
				markerGap = labelPadding;
			}
			float	labelStart		= baseX + labelSide;
			float	labelHOffset	= baseX + markerDirection;
			
			// Draw ticks and labels
			float delta = barHeight / 10.0f;
			// i runs from 0 at the top to 10 at the bottom. Ticks 0, 5 and 10 are major, cross the
			// bar and carry labels maxValue, half of it and 0. With a maxValue of 150 that is 150,
			// 75 and 0, and the integer math gives 12 for half of 25.
			for(int i = 0 ; i <= 10 ; i++ ) {
				float	y = i * delta + mainPadding;
				
				if(i % 5 == 0) {
					// Draw major labels
					canvas.drawLine(labelStart, y, labelHOffset, y, strokePaint);
					textPaint.setTextAlign(align);
					canvas.drawText(String.valueOf((10 - i) * maxValue / 10), labelStart, y + labelPadding, textPaint);
				} else
					// Draw minor labels
					canvas.drawLine(baseX, y, labelStart, y, strokePaint);
			}
			
			if(markerValue >= 0) {
				// Example: barHeight 340, maxValue 150 and value 75 give delta 2.267 and yStart 30
				// + 2.267 × 75 = 200. Nothing clamps the value, so a value above maxValue lands
				// above the top tick.
				delta = (float)barHeight / maxValue;
				
				// Draw marker triangle pointing at the bar
				float	xStart	= markerGap + markerDirection + baseX;
				// The triangle's tip sits one tick plus a small gap from the bar, on the marker
				// side, and its base lies one tick farther out; its height is twice tickSize.
				float	xEnd = xStart + markerDirection;
				float	yStart = mainPadding + delta * (maxValue - markerValue);
				float	yUp = yStart - tickSize;
				float	yDown = yStart + tickSize;
				
				if(markerPath != null) {
					markerPath.reset();
					markerPath.setFillType(Path.FillType.EVEN_ODD);
					markerPath.moveTo(xStart, yStart);
					markerPath.lineTo(xEnd, yUp);
					markerPath.lineTo(xEnd, yDown);
					markerPath.lineTo(xStart, yStart);
					markerPath.close();
					
					canvas.drawPath(markerPath, markerPaint);
				}
			}
		}
	}
	
	/**
	 * The gauge draws ticks around a circle up to tickValue and a progress arc for gaugeValue;
	 * both start at -1, which draws nothing.
	 */
	private final class AqiGaugeView extends View
	{
		/**
		 * Set only by layout(); until then onDraw skips the arc.
		 */
		RectF	arcBounds	= null;
		
		private int		maxValue		= 0;
		private int		gaugeMax		= 0;
		
		String	centerText	= null;
		
		/**
		 * Labels go on every labelInterval-th tick; setData sets it to 10 when the danger
		 * threshold is below 100 and to 20 otherwise.
		 */
		private int		labelInterval	= 10;
		
		/**
		 * Both are written by the fragment's animation listeners, each followed by invalidate.
		 */
		int		tickValue	= -1;
		int		gaugeValue	= -1;
		
		public AqiGaugeView(Context context, int max, int gaugeMaximum, String gaugeDescription)
		{
			super(context);
			
			// Setup data
			setData(max, gaugeMaximum, gaugeDescription);
			// Set up defaults
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		/**
		 * maxValue is the danger threshold, which scales both the tick labels and the arc sweep;
		 * gaugeMax is the tick count.
		 */
		public final void setData(int max, int gaugeMaximum, String gaugeDescription)
		{
			// Set values
			maxValue = max;
			gaugeMax = gaugeMaximum;
			centerText = gaugeDescription;
			if(maxValue < 100)
				labelInterval = 100 / 10;
			else
				labelInterval = 100 / 5;
		}
		
		public final void release()
		{
			arcBounds = null;
			centerText = null;
		}
		
		public final void layout()
		{
			// The 10 dp margin keeps the 10 dp wide arc stroke inside the view.
			float	textSize = 10.0f;
			float	margin = textSize * density;
			
			// Set area
			arcBounds = new RectF(margin, margin, getWidth() - margin, getWidth() - margin);
		}
		
		public final void clearValue()
		{
			tickValue = gaugeValue = -1;
			invalidate();
		}
		
		/**
		 * The arc starts at 126 degrees and sweeps gaugeValue × 288 / maxValue degrees; with
		 * maxValue 300 and gaugeValue 150 that is 144 degrees. It is drawn only when gaugeValue is
		 * positive and layout() has set the bounds.
		 */
		@Override
		protected final void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if(canvas == null)
				return;
			
			// Draw data
			if(tickValue >= 0) {
				// Ticks start at 126 degrees
				float	tickOffset		= gaugeMax * 126.0f / 288.0f;
				// Both x and y are centered on half the height, which matches the width once
				// layoutRunnable has made the frame square.
				float	center			= getHeight() / 2.0f;
				// Angle step in radians: 288 degrees spread over the gauge ticks
				double	factor			= 452.3893421169302 / (gaugeMax * 90);
				float	baseSize		= 20.0f * density;
				float	labelVOffset	= 5.0f * density;
				// Every tenth tick runs from baseSize inside the radius to the edge. Other ticks
				// are shortened by 5 dp at each end.
				for(int i = 0 ; i <= tickValue ; i++ ) {
					// Draw ticks
					double	angle = (i + tickOffset) * factor;
					double	cosVal =  Math.cos(angle);
					double	sinVal = Math.sin(angle);
					float	yOffset = 0.0f;
					
					if(i % 10 != 0)
						yOffset = labelVOffset;
					
					float	radius = center - baseSize + yOffset;
					float	smallRadius = center - yOffset;
					
					float	startX = (float)(radius * cosVal + center);
					float	startY = (float)(radius * sinVal + center);
					float	endX = (float)(cosVal * smallRadius + center);
					float	endY = (float)(smallRadius * sinVal + center);
					
					canvas.drawLine(startX, startY, endX, endY, strokePaint);
					
					// The switch on i / 20 falls through. Bands 1 and 2 move the label down and
					// align it left; bands 3 and 4 move it down and align it right; band 5 aligns
					// right; band 0 and bands 6 and up align left without moving.
					if(i % labelInterval == 0 && textPaint != null) {
						// Draw value or label
						switch(i / 20) {
							case 1:
							case 2:
								startY += labelVOffset;
							default:
								textPaint.setTextAlign(Align.LEFT);
								break;
							case 3:
							case 4:
								startY += labelVOffset;
							case 5:
								textPaint.setTextAlign(Align.RIGHT);
								break;
						}
						// Example: with maxValue 300 and gaugeMax 150, tick 60 reads 120 (integer
						// math). The label at or past the last drawn tick shows centerText when it
						// is set, so during the animation the moving end shows it whenever it
						// falls on a label step.
						String	textLabel = (i >= tickValue && centerText != null) ? centerText : String.valueOf(maxValue * i / gaugeMax);
						canvas.drawText(textLabel, startX, startY, textPaint);
					}							
				}
			}
			// Draw gauge progress
			if(gaugeValue > 0 && arcBounds != null)
				canvas.drawArc(arcBounds, 126.0f, gaugeValue * 288.0f / maxValue, false, arcPaint);
		}
	}
}
