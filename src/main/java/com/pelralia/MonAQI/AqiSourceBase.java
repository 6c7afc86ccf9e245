/*
 * Keeps a list of station readings shared by instances of a subclass up to date, and gives the
 * reading and level of one chosen station. matches() decides when a refresh is due. It seeds the
 * service's history list with the subclass's static stations when the source's region type is
 * absent, then calls the subclass fetchSites(). On success it stores the update time, cut to the
 * start of the hour in GMT+8. findSite() looks up a reading by a key prefix, caches it in
 * currentSite, and calls setLevel, whose level index drives the color and resource getters.
 */
package com.pelralia.MonAQI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import com.pelralia.MTLib.BaseFilter;

public abstract class AqiSourceBase extends BaseFilter {
	/**
	 * 應用程式服務實體
	 */
	private AppService appService;
	/**
	 * 再利用的顏色緩衝區
	 */
	protected int[] colorBuffer;
	/**
	 * 目前AQI等級
	 */
	protected int level;
	/**
	 * 目前測站節點
	 */
	AirQualityReading currentSite;
	/**
	 * 建構子
	 *
	 * @param source 位置項目
	 */
	public AqiSourceBase(FavoriteItem source) {
		super(source);
		// appService is captured only if AppMain.instance exists at construction. Otherwise it
		// stays null, and the history-list fallbacks in replaceSites, containsSite,
		// getSitesByGroup and matches have no list to use.
		if (AppMain.instance != null) {
			appService = AppMain.instance.service;
		}
		// Four slots, one each for the background, text, indicator and shadow colors that
		// getColors fills. A level of -1 means no level has been set yet.
		colorBuffer = new int[4];
		level = -1;
	}

	/**
	 * Returns the cached reading if there is one. Otherwise it returns null when district or
	 * siteName is null, or when nothing matches.
	 */
	public final AirQualityReading findSite(final int regionType, final String district, final String siteName) {
		new StringBuilder("Country.").append(": ").append(String.valueOf(regionType)).append("\n").append("* District: ").append(district == null ? "<null>" : district).append("\n").append("* Site....: ").append(siteName == null ? "<null>" : siteName).append("\n").append("* HasAQI..: ").append(currentSite != null);
		// A found site is cached in currentSite. Later calls return it without searching until
		// mergeSites or reset() clears it, or until a fetch through another instance replaces the
		// shared list, which releases the cached reading and clears its key.
		if (currentSite != null && currentSite.getKey() == null) {
			currentSite = null;
		}
		if (currentSite == null && district != null && siteName != null) {
			List<RegionEntry> sites = getSites();
			if (sites != null) {
				// A null element in the list throws on getKey() and ends the search, leaving
				// currentSite null.
				try {
					// The prefix has a trailing underscore. For example, 2, TaipeiCity, Shi gives
					// "2_TaipeiCity_Shi_", which cannot match a key for site Shilin. The first
					// entry whose key starts with the prefix wins.
					String keyName = String.valueOf(regionType) + "_" + district + "_" + siteName + "_";
					String itemName;
					for (RegionEntry entry : sites) {
						itemName = entry.getKey();
						if (itemName != null && itemName.startsWith(keyName)) {
							currentSite = (AirQualityReading) entry;
							// The level is recomputed only on a fresh match; a cached reading is
							// returned with the level it already set.
							setLevel(currentSite.aqi); // 變更AQI等級
							break;
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
		return currentSite;
	}

	@Override
	public void reset() {
		// Clears the per-instance state before the base reset runs. Subclasses that share static
		// state release it before calling this.
		appService = null;
		currentSite = null;
		colorBuffer = null;
		super.reset();
	}

	/**
	 * 設定目前空氣品質指標(Air Quality Index)。
	 *
	 * @param aqi 空氣品質指標
	 */
	protected abstract void setLevel(int aqi);

	/**
	 * 移除收藏清單中指定分類的站點，再把新站點附加到清單尾端。
	 *
	 * @param regionType 區域分類
	 * @param favorites  目標資料清單
	 * @param sites      新站點清單
	 */
	public final void replaceSites(int regionType, List<RegionEntry> favorites, List<RegionEntry> sites) {
		// Passing null edits the service's history list in place.
		if (favorites == null && appService != null) {
			favorites = appService.history; // 取得應用程式內部的喜愛項目備份資料
		}
		if (favorites != null && sites != null) {
			// 一般刪除的作法由後往前掃描，可以一次刪除多筆資料。
			try {
				RegionEntry item;
				for (int index = favorites.size() - 1; index >= 0; --index) {
					item = favorites.get(index);
					// Null elements are skipped and so are kept in the list.
					if (item != null && ((Station) item).getRegionType() == regionType) {
						favorites.remove(index);
					}
				}
			} catch (IndexOutOfBoundsException | UnsupportedOperationException e) {
				e.printStackTrace();
			}
			try {
				// The group is re-added at the tail. For example, [A1, B2, A1'] with regionType 1
				// and sites [N1] becomes [B2, N1].
				favorites.addAll(sites);
			} catch (ClassCastException | IllegalArgumentException | NullPointerException | UnsupportedOperationException e) {
				e.printStackTrace();
			}
		}
	}

	public abstract void setUpdateTime(long updateTime);

	/**
	 * 檢查收藏清單之中是否已包括指定的 region 資料。
	 *
	 * @param regionType 區域分類
	 * @param favorites  收藏清單
	 * @return 如果在收藏清單中找到資料的話，傳回true，如果清單不存在或者無法找到資料的話，傳回false。
	 */
	public final boolean containsSite(int regionType, List<RegionEntry> favorites) {
		if (favorites == null && appService != null) {
			// 直接尋找服務的收藏清單
			favorites = appService.history;
		}
		if (favorites == null) {
			// 找不到存放資料的清單
			return false;
		}
		for (RegionEntry item : favorites) {
			if (item.getRegionType() == regionType) {
				return true;
			}
		}
		// 找不到符合的資料
		return false;
	}

	@Override
	public final boolean matches(Object state) {
		// 1.檢查參數狀態
		boolean hasState = (state != null);
		// Only a Boolean true forces a refresh; any other object counts as not forced.
		boolean forced = (hasState && state instanceof Boolean && (Boolean) state);
		new StringBuilder("HasObjectParam: ").append(String.valueOf(hasState)).append("\n").append("* IsObjectParam.: ").append(String.valueOf(forced));

		// 2.檢查是否需要更新。
		if (source != null) {
			// 1.1 檢查站點資料是否存在
			List<RegionEntry> sites = getSites();
			// A refresh is due when the list is empty, when forced, or when 3600 or more seconds
			// have passed since the stored update time. For example, 1000000 stored against a
			// clock of 1003600 qualifies. A null list means no refresh and a false result.
			if (sites != null && (sites.isEmpty() || forced || (System.currentTimeMillis() / 1000 - getUpdateTime()) >= 60 * 60)) {
				// 1.2 取得收藏清單資料
				List<RegionEntry> favorites;
				if (appService == null) {
					favorites = null;
				} else {
					favorites = appService.history;
				}
				if (favorites != null) {
					// 1.3 更新該縣市行政區對應表列項目
					int regionType = source.vendorCode(null);
					// Seeding happens only when that type is negative or has no entries in the
					// history, so an existing group is not replaced on every refresh.
					if (regionType < 0 || !containsSite(regionType, favorites)) {
						sites = createStaticSites(); // 使用預設站點資訊
						// The seed list is written only when sortAndDedupe returns true.
						if (RegionEntry.sortAndDedupe(sites)) {
							replaceSites(regionType, favorites, sites);
							new StringBuilder("\n").append("* NewSiteCount..: ").append(String.valueOf(sites.size())).append("\n").append("* TotalSiteCount: ").append(String.valueOf(favorites.size()));
						}
					}
				}

				// 3.從網路取得資料
				if (fetchSites()) {
					// 取得時間
					Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
					if (calendar != null) {
						// Cuts the current GMT+8 time down to the hour in epoch seconds. For
						// example, 14:37:22.500 becomes 14:00:00.000.
						calendar.set(Calendar.MILLISECOND, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						try {
							setUpdateTime(calendar.getTimeInMillis() / 1000);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
					// True is returned even if setUpdateTime threw, because the fetch itself
					// succeeded.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true only when dest is non-null, sortAndDedupe accepts sites and replaceContents
	 * reports success. The cached currentSite is then dropped so the next findSite searches the
	 * new data.
	 */
	protected final boolean mergeSites(List<RegionEntry> dest, List<RegionEntry> sites) {
		if (dest == null) {
			return false;
		}
		if (RegionEntry.sortAndDedupe(sites)) {
			// 共用 WidgetDataManager 內的處理程序。
			if (WidgetDataManager.replaceContents(dest, sites)) {
				currentSite = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a new list with the history entries of one group, or null when there is no service,
	 * no history or no match. A caller therefore never gets an empty list.
	 */
	public final List<RegionEntry> getSitesByGroup(int regionType) {
		List<RegionEntry> ret = null; // 作為傳回值的緩衝區
		if (appService != null) {
			List<RegionEntry> all = appService.history; // 目前的收藏項目清單內容
			ret = new ArrayList<RegionEntry>(); // 建立存放項目的清單
			if (all != null) { // 複製指定分組的站臺到回傳值
				for (RegionEntry item : all) {
					if (((Station) item).getRegionType() == regionType) {
						try {
							ret.add(item);
						} catch (ClassCastException | IllegalArgumentException | UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
				}
				if (ret.isEmpty()) { // 沒有資料需要還原成null
					ret = null;
				}
			} else {
				ret = null;
			}
		}
		if (ret != null) {
			ret.size();
		}
		return ret;
	}

	/**
	 * 取得所有測站的空氣品質指標資訊。
	 *
	 * @return 如果有更新成功就傳回true值，否則傳回false值。
	 */
	protected abstract boolean fetchSites();

	public abstract int getBackgroundRes();

	/**
	 * 顏色資料陣列，由背景顏色、文字顏色、指標顏色、陰影顏色依序組成的陣列。
	 *
	 * @return 取得顏色資訊陣列，等級無效時傳回null。
	 */
	public abstract int[] getColors();

	/**
	 * 取得所有等級的效應字串資源編號。例如：空氣污染物對健康的影響。
	 *
	 * @return 等級有效時傳回相對應的資源編號，無法取得有效資料時傳回-1。
	 */
	public abstract int getImpactRes();

	/**
	 * 取得空氣品質指標項目的名稱資源編號。
	 *
	 * @return 指標項目的名稱資源編號。
	 */
	public abstract int getLabelRes();

	/**
	 * 取得目前AQI等級的名稱字串資源編號。
	 *
	 * @return 等級有效時傳回相對應的資源編號，無法取得有效資料時傳回-1。
	 */
	public abstract int getLevelRes();

	public abstract List<RegionEntry> getSites();

	public abstract int getMaxAqi();

	public abstract String getMaxAqiText();

	public abstract int getGaugeMax();

	public abstract int getDataSourceRes();

	public abstract long getUpdateTime();

	public abstract String getUpdateTimeText();

	public abstract int getPm10Max();

	public abstract int getPm25Max();

	public abstract boolean isSitesAvailable();

	public abstract List<RegionEntry> createStaticSites();

	public abstract int getLevel();
}
