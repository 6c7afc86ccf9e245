/*
 * Taiwan air-quality source. It obtains a JSON array of readings from the configured AQI address
 * through HttpUtil and maps Chinese county and station names to the romanized names used by the
 * static station table. Each reading is tagged with its pollutant's label resource, and the result
 * is merged into a static list shared by every instance. The addresses, shared list and color and
 * string tables are static: the first constructor builds them, instanceCount counts users, and the
 * reset that brings the count to zero frees them. setLevel maps an AQI onto six bands, which index
 * all the tables. Update time is kept in epoch seconds and shown in GMT+8.
 */
package com.pelralia.MonAQI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.HttpUtil;

public final class TaiwanAqiSource extends AqiSourceBase {
	/**
	 * 建構子
	 *
	 * @param source 位置項目
	 */
	public TaiwanAqiSource(FavoriteItem source) {
		super(source);
		// Only the first live instance builds the static tables; later ones reuse them. The system
		// property monaqi.tw.url, when set, replaces the default AQI address.
		if (instanceCount++ == 0) {
			aqiUrl = System.getProperty("monaqi.tw.url", "https://opendata2.epa.gov.tw/AQI.json");
			siteUrl = "https://opendata.epa.gov.tw/ws/Data/AQXSite/?$format=json";
			sites = new ArrayList<RegionEntry>();
			// The four color tables and the two string tables are indexed by the band from
			// setLevel. Each must keep six entries in the same band order, low to high.
			bgColors = new int[]{0xFF1FAA00, 0xFFC7A500, 0xFFC56000, 0xFF9B0000, 0xFF5C007A, 0xFF560027};
			textColors = new int[]{0xFF64DD17, 0xFFFFD600, 0xFFFF8F00, 0xFFD50000, 0xFF8E24AA, 0xFF880E4F};
			barColors = new int[]{0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFF000000};
			shadowColors = new int[]{0x80000000, 0x80000000, 0x80000000, 0xBBFFFFFF, 0xBBFFFFFF, 0xBBFFFFFF};
			impactStrings = new int[]{R.string.TW_AQI0_Impact, R.string.TW_AQI1_Impact, R.string.TW_AQI2_Impact, R.string.TW_AQI3_Impact, R.string.TW_AQI4_Impact, R.string.TW_AQI5_Impact};
			levelStrings = new int[]{R.string.TW_AQI0_Level, R.string.TW_AQI1_Level, R.string.TW_AQI2_Level, R.string.TW_AQI3_Level, R.string.TW_AQI4_Level, R.string.TW_AQI5_Level};
		}
	}

	/**
	 * 最大站點數量
	 */
	private static final int maxAqi = 500;
	/**
	 * 空氣品質指標資料網址
	 */
	private static String aqiUrl;
	/**
	 * 空氣品質監測站基本資料檔網址
	 */
	private static String siteUrl;
	/**
	 * AQI等級背景顏色
	 */
	private static int[] bgColors;
	/**
	 * AQI等級文字顏色
	 */
	private static int[] textColors;
	/**
	 * AQI等級條圖顏色
	 */
	private static int[] barColors;
	/**
	 * AQI等級陰影顏色
	 */
	private static int[] shadowColors;
	/**
	 * 描述字串編號
	 */
	private static int[] impactStrings;
	/**
	 * AQI等級字串編號
	 */
	private static int[] levelStrings;
	/**
	 * 站點清單
	 */
	private static List<RegionEntry> sites;
	/**
	 * 預設站點清單是否有資料
	 */
	private static boolean sitesAvailable;
	/**
	 * 實體計數與資料更新時間
	 */
	private static long instanceCount, updateTime;
	/**
	 * 縣市名稱對應表
	 */
	private static final String[] countyNames = new String[]{"彰化縣", "ChanghuaCounty", "嘉義市", "ChiayiCity", "嘉義縣", "ChiayiCounty", "新竹市", "HsinchuCity", "新竹縣", "HsinchuCounty", "花蓮縣", "HualienCounty", "高雄市", "KaohsiungCity", "基隆市", "KeelungCity", "金門縣", "KinmenCounty", "連江縣", "LienchiangCounty", "苗栗縣", "MiaoliCounty", "南投縣", "NantouCounty", "新北市", "NewTaipeiCity", "澎湖縣", "PenghuCounty", "屏東縣", "PingtungCounty", "臺中市", "TaichungCity", "臺南市", "TainanCity", "臺北市", "TaipeiCity", "臺東縣", "TaitungCounty", "桃園市", "TaoyuanCity", "宜蘭縣", "YilanCounty", "雲林縣", "YunlinCounty"};
	/**
	 * 測站名稱對應表
	 */
	private static final String[] siteNames = new String[]{"彰化", "Changhua", "二林", "Erlin", "線西", "Xianxi", "嘉義", "Chiayi", "朴子", "Puzi", "新港", "Xingang", "新竹", "Hsinchu", "湖口", "Hukou", "竹東", "Zhudong", "花蓮", "Hualien", "大寮", "Daliao", "鳳山", "Fengshan", "復興", "Fuxing", "林園", "Linyuan", "美濃", "Meinong", "楠梓", "Nanzi", "前金", "Qianjin", "前鎮", "Qianzhen", "橋頭", "Qiaotou", "仁武", "Renwu", "小港", "Xiaogang", "左營", "Zuoying", "基隆", "Keelung", "金門", "Kinmen", "馬祖", "Matsu", "苗栗", "Miaoli", "三義", "Sanyi", "頭份", "Toufen", "南投", "Nantou", "埔里", "Puli", "竹山", "Zhushan", "板橋", "Banqiao", "菜寮", "Cailiao", "富貴角", "FugueiCape", "林口", "Linkou", "三重", "Sanchong", "淡水", "Tamsui", "土城", "Tucheng", "萬里", "Wanli", "新店", "Xindian", "新莊", "Xinzhuang", "汐止", "Xizhi", "永和", "Yonghe", "馬公", "Magong", "潮州", "Chaozhou", "恆春", "Hengchun", "屏東", "Pingtung", "大里", "Dali", "豐原", "Fengyuan", "沙鹿", "Shalu", "西屯", "Xitun", "忠明", "Zhongming", "安南", "Annan", "善化", "Shanhua", "臺南", "Tainan", "新營", "Xinying", "大同", "Datong", "古亭", "Guting", "士林", "Shilin", "松山", "Songshan", "萬華", "Wanhua", "陽明", "Yangming", "中山", "Zhongshan", "關山", "Guanshan", "臺東", "Taitung", "大園", "Dayuan", "觀音", "Guanyin", "龍潭", "Longtan", "平鎮", "Pingzhen", "桃園", "Taoyuan", "中壢", "Zhongli", "冬山", "Dongshan", "宜蘭", "Yilan", "斗六", "Douliu", "崙背", "Lunbei", "麥寮", "Mailiao", "臺西", "Taixi"};
	/**
	 * 污染物名稱對應表
	 */
	private static final int[] pollutantLabels = new int[]{R.string.Details_COLegend, R.string.Details_NO2Legend, R.string.Details_O3Legend, R.string.Details_PM10Legend, R.string.Details_PM25Legend, R.string.Details_SO2Legend}; // CO NO2 O3 PM10 PM2.5 SO2
	/**
	 * 分析資料使用的污染物前綴關鍵字
	 */
	private static final String[] pollutantPrefixes = new String[]{"一氧化碳", "二氧化氮", "臭氧", "懸浮微粒", "細懸浮微粒", "二氧化\uf9ce"}; // CO NO2 O3 PM10 PM2.5 SO2

	/**
	 * 新增測站資訊到測站清單
	 *
	 * @param siteList  測站清單
	 * @param county    縣市名稱
	 * @param siteName  測站名稱
	 * @param latitude  緯度
	 * @param longitude 經度
	 */
	private void addSite(List<RegionEntry> siteList, String county, String siteName, double latitude, double longitude) {
		// Stations are added only when this instance has a source. With a null source,
		// createStaticSites returns an empty list and sitesAvailable becomes false.
		if (source != null) {
			// The first argument, 2, is the group id that replaceSites and getSitesByGroup compare
			// through getRegionType().
			Station site = new Station(2, county, siteName, latitude, longitude);
			try {
				siteList.add(site);
			} catch (ClassCastException | IllegalArgumentException | UnsupportedOperationException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void reset() {
		// Only the reset that drops the count to zero or below releases the shared data, after
		// first passing the list to WidgetDataManager.releaseAll. Clamping the count to zero means
		// an extra reset cannot drive it negative, so the next constructor rebuilds the tables.
		// updateTime and sitesAvailable are left unchanged.
		if (--instanceCount <= 0) {
			// 把靜態共用的變數全部清空
			instanceCount = 0;
			WidgetDataManager.releaseAll(sites);
			sites = null;
			aqiUrl = null;
			siteUrl = null;
			bgColors = null;
			textColors = null;
			barColors = null;
			shadowColors = null;
			impactStrings = null;
			levelStrings = null;
		}
		super.reset();
	}

	@Override
	protected final void setLevel(int aqi) {
		level = -1;
		// Bands are 0-50, 51-100, 101-150, 151-200, 201-300 and above 300. For example, 150 gives
		// 2 and 151 gives 3. Negative input lands in band 0, so after this call level is never -1.
		if (aqi < 51) {
			level = 0;
		} else if (aqi < 101) {
			level = 1;
		} else if (aqi < 151) {
			level = 2;
		} else if (aqi < 201) {
			level = 3;
		} else if (aqi < 301) {
			level = 4;
		} else {
			level = 5;
		}
	}

	@Override
	public final void setUpdateTime(long updateTime) {
		// Stored statically, so every instance reports the same time. matches() passes epoch
		// seconds.
		TaiwanAqiSource.updateTime = updateTime;
	}

	@Override
	protected final boolean fetchSites() {
		boolean updated = false; // 作為傳回值的更新旗標
		// aqiUrl is null once the last instance has reset; then nothing is fetched and false is
		// returned.
		if (aqiUrl != null) { // 已成功取得設定值
			JSONArray json = HttpUtil.fetchJsonArray(aqiUrl);
			if (json != null) { // 已成功取得JSON陣列
				try {
					int size = json.length();
					if (size > 0) { // 已成功取得JSON陣列資料
						// 分析JSON陣列資料
						String name, siteName, pollutant;
						JSONObject data;
						List<RegionEntry> buffer = new ArrayList<RegionEntry>();
						for (int index = 0; index < size; ++index) {
							// An element that is not a JSONObject throws ClassCastException. That
							// aborts the whole parse before mergeSites, leaving the shared list
							// untouched.
							data = (JSONObject) json.get(index);
							if (data != null) { // 已成功取得JSON資料
								int labelString = -1;
								if ((name = AppUtils.getString(data, "County")) != null) {
									// countyNames holds pairs, with the Chinese name at an even
									// index and its romanized form at the next index. For example,
									// 臺北市 at 34 becomes TaipeiCity at 35. Matching is exact, so
									// 台北市 or any unknown name is kept as received.
									for (int check = 0; check < countyNames.length; check += 2) {
										if (name.compareTo(countyNames[check]) == 0) {
											name = countyNames[check + 1]; // 藉由名稱對應表找出指定地名
											break;
										}
									}
								}
								if ((siteName = AppUtils.getString(data, "SiteName")) != null) {
									// Same pair layout as countyNames; for example, 士林 becomes
									// Shilin. An unmatched name is kept unchanged.
									for (int check = 0; check < siteNames.length; check += 2) {
										if (siteName.compareTo(siteNames[check]) == 0) {
											siteName = siteNames[check + 1]; // 藉由名稱對應表找出指定測站名稱
											break;
										}
									}
								}
								if ((pollutant = AppUtils.getString(data, "Pollutant")) != null) {
									// The value must start with the prefix, and prefixes are tried
									// in array order. For example, a value beginning 細懸浮微粒
									// contains 懸浮微粒 only at position 1, so it skips index 3 and
									// matches index 4. pollutantPrefixes and pollutantLabels must
									// stay aligned by index, and with no match the label stays -1.
									for (int check = 0; check < pollutantPrefixes.length; ++check) {
										if (pollutant.indexOf(pollutantPrefixes[check]) == 0) { // 藉由污染物前綴字串找出指定污染物名稱
											labelString = pollutantLabels[check];
											break;
										}
									}
								}
								// A reading is still added when County or SiteName is missing;
								// null is passed for that name.
								buffer.add(new AirQualityReading(name, siteName, labelString, data));
							}
						}
						// Only a successful merge counts as an update. An empty array returns
						// false without touching the shared list.
						updated = mergeSites(sites, buffer); // 更新測站資訊
					}
				} catch (ClassCastException | IllegalArgumentException | JSONException | NullPointerException | UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
		}
		return updated;
	}

	@Override
	public final int getBackgroundRes() {
		return R.drawable.app_widget_item_tw_bg;
	}

	@Override
	public final int[] getColors() {
		int[] colors = null; // 作為傳回值的緩衝區
		// Returns the same per-instance colorBuffer each time, so an array from an earlier call
		// changes when the level changes and this is called again. Returns null when no level is
		// set.
		if (level >= 0 && level < bgColors.length) { // 已取得有效的AQI等級
			colors = colorBuffer;
			colors[0] = bgColors[level];
			colors[1] = textColors[level];
			colors[2] = barColors[level];
			colors[3] = shadowColors[level];
		}
		return colors;
	}

	@Override
	public final int getImpactRes() {
		// Returns -1 when the tables have been released or no band is set; getLevelRes follows the
		// same rule.
		return (impactStrings != null && level >= 0 && level < impactStrings.length) ? impactStrings[level] : -1;
	}

	@Override
	public final int getLabelRes() {
		return R.string.TW_Details_AQILabel;
	}

	@Override
	public final int getLevelRes() {
		return (levelStrings != null && level >= 0 && level < levelStrings.length) ? levelStrings[level] : -1;
	}

	@Override
	public final List<RegionEntry> getSites() {
		return sites;
	}

	@Override
	public final int getMaxAqi() {
		return maxAqi;
	}

	@Override
	public final String getMaxAqiText() {
		// There is no text form of the maximum; callers get null.
		return null;
	}

	@Override
	public final int getGaugeMax() {
		return 100;
	}

	@Override
	public final int getDataSourceRes() {
		return R.string.TW_Share_DataSource;
	}

	@Override
	public final long getUpdateTime() {
		return updateTime;
	}

	@Override
	public final String getUpdateTimeText() {
		// updateTime is in seconds, so it is scaled to milliseconds before formatting in GMT+8.
		return AppUtils.formatTimestamp(updateTime * 1000, null, TimeZone.getTimeZone("GMT+8"));
	}

	@Override
	public final int getPm10Max() {
		return 600;
	}

	@Override
	public final int getPm25Max() {
		return 500;
	}

	@Override
	public final boolean isSitesAvailable() {
		// Set only by createStaticSites and shared by all instances. It is false until that method
		// has run.
		return sitesAvailable;
	}

	@Override
	public final List<RegionEntry> createStaticSites() {
		// This local list hides the static shared list, so the shared readings are not changed
		// here. Each call builds a fresh list of group-2 stations. Their romanized county and
		// station names are the targets of fetchSites' name mapping, and the coordinates are
		// latitude and longitude in degrees.
		List<RegionEntry> sites = new ArrayList<RegionEntry>();
		addSite(sites, "ChanghuaCounty", "Changhua", 24.066, 120.541519);
		addSite(sites, "ChanghuaCounty", "Erlin", 23.925175, 120.409653);
		addSite(sites, "ChanghuaCounty", "Xianxi", 24.131672, 120.469061);
		addSite(sites, "ChiayiCity", "Chiayi", 23.462778, 120.440833);
		addSite(sites, "ChiayiCounty", "Puzi", 23.465308, 120.24735);
		addSite(sites, "ChiayiCounty", "Xingang", 23.554839, 120.345531);
		addSite(sites, "HsinchuCity", "Hsinchu", 24.805619, 120.972075);
		addSite(sites, "HsinchuCounty", "Hukou", 24.900142, 121.038653);
		addSite(sites, "HsinchuCounty", "Zhudong", 24.740644, 121.088903);
		addSite(sites, "HualienCounty", "Hualien", 23.971306, 121.599769);
		addSite(sites, "KaohsiungCity", "Daliao", 22.564136, 120.425311);
		addSite(sites, "KaohsiungCity", "Fengshan", 22.627392, 120.358083);
		addSite(sites, "KaohsiungCity", "Fuxing", 22.608711, 120.312017);
		addSite(sites, "KaohsiungCity", "Linyuan", 22.4795, 120.41175);
		addSite(sites, "KaohsiungCity", "Meinong", 22.883583, 120.530542);
		addSite(sites, "KaohsiungCity", "Nanzi", 22.733667, 120.328289);
		addSite(sites, "KaohsiungCity", "Qianjin", 22.632567, 120.288086);
		addSite(sites, "KaohsiungCity", "Qianzhen", 22.605386, 120.307564);
		addSite(sites, "KaohsiungCity", "Qiaotou", 22.757506, 120.305689);
		addSite(sites, "KaohsiungCity", "Renwu", 22.689056, 120.332631);
		addSite(sites, "KaohsiungCity", "Xiaogang", 22.565833, 120.337736);
		addSite(sites, "KaohsiungCity", "Zuoying", 22.674861, 120.292917);
		addSite(sites, "KeelungCity", "Keelung", 25.129167, 121.760056);
		addSite(sites, "KinmenCounty", "Kinmen", 24.432133, 118.312256);
		addSite(sites, "LienchiangCounty", "Matsu", 26.160469, 119.949875);
		addSite(sites, "MiaoliCounty", "Miaoli", 24.565269, 120.8202);
		addSite(sites, "MiaoliCounty", "Sanyi", 24.382942, 120.758833);
		addSite(sites, "MiaoliCounty", "Toufen", 24.696969, 120.898572);
		addSite(sites, "NantouCounty", "Nantou", 23.913, 120.685306);
		addSite(sites, "NantouCounty", "Puli", 23.968842, 120.967903);
		addSite(sites, "NantouCounty", "Zhushan", 23.756389, 120.677306);
		addSite(sites, "NewTaipeiCity", "Banqiao", 25.012972, 121.458667);
		addSite(sites, "NewTaipeiCity", "Cailiao", 25.06895, 121.481028);
		addSite(sites, "NewTaipeiCity", "FugueiCape", 25.294147, 121.539141);
		addSite(sites, "NewTaipeiCity", "Linkou", 25.07857, 121.365703);
		addSite(sites, "NewTaipeiCity", "Sanchong", 25.072611, 121.493806);
		addSite(sites, "NewTaipeiCity", "Tamsui", 25.1645, 121.449239);
		addSite(sites, "NewTaipeiCity", "Tucheng", 24.982528, 121.451861);
		addSite(sites, "NewTaipeiCity", "Wanli", 25.179667, 121.689881);
		addSite(sites, "NewTaipeiCity", "Xindian", 24.977222, 121.537778);
		addSite(sites, "NewTaipeiCity", "Xinzhuang", 25.037972, 121.4325);
		addSite(sites, "NewTaipeiCity", "Xizhi", 25.065669, 121.6408);
		addSite(sites, "NewTaipeiCity", "Yonghe", 25.017, 121.516306);
		addSite(sites, "PenghuCounty", "Magong", 23.569031, 119.566158);
		addSite(sites, "PingtungCounty", "Chaozhou", 22.523108, 120.561175);
		addSite(sites, "PingtungCounty", "Hengchun", 21.958069, 120.788928);
		addSite(sites, "PingtungCounty", "Pingtung", 22.673081, 120.488033);
		addSite(sites, "TaichungCity", "Dali", 24.099611, 120.677689);
		addSite(sites, "TaichungCity", "Fengyuan", 24.256586, 120.741711);
		addSite(sites, "TaichungCity", "Shalu", 24.225628, 120.568794);
		addSite(sites, "TaichungCity", "Xitun", 24.162197, 120.616917);
		addSite(sites, "TaichungCity", "Zhongming", 24.151958, 120.641092);
		addSite(sites, "TainanCity", "Annan", 23.048333, 120.218333);
		addSite(sites, "TainanCity", "Shanhua", 23.115097, 120.297142);
		addSite(sites, "TainanCity", "Tainan", 22.984581, 120.202617);
		addSite(sites, "TainanCity", "Xinying", 23.305633, 120.31725);
		addSite(sites, "TaipeiCity", "Datong", 25.0632, 121.513311);
		addSite(sites, "TaipeiCity", "Guting", 25.020608, 121.529556);
		addSite(sites, "TaipeiCity", "Shilin", 25.105917, 121.5145);
		addSite(sites, "TaipeiCity", "Songshan", 25.05, 121.578611);
		addSite(sites, "TaipeiCity", "Wanhua", 25.046503, 121.507972);
		addSite(sites, "TaipeiCity", "Yangming", 25.182722, 121.529583);
		addSite(sites, "TaipeiCity", "Zhongshan", 25.062361, 121.526528);
		addSite(sites, "TaitungCounty", "Guanshan", 23.045083, 121.161933);
		addSite(sites, "TaitungCounty", "Taitung", 22.755358, 121.15045);
		addSite(sites, "TaoyuanCity", "Dayuan", 25.060344, 121.201811);
		addSite(sites, "TaoyuanCity", "Guanyin", 25.035503, 121.082761);
		addSite(sites, "TaoyuanCity", "Longtan", 24.863869, 121.21635);
		addSite(sites, "TaoyuanCity", "Pingzhen", 24.954208, 121.204981);
		addSite(sites, "TaoyuanCity", "Taoyuan", 24.994789, 121.319964);
		addSite(sites, "TaoyuanCity", "Zhongli", 24.953278, 121.221667);
		addSite(sites, "YilanCounty", "Dongshan", 24.632203, 121.792928);
		addSite(sites, "YilanCounty", "Yilan", 24.747917, 121.746394);
		addSite(sites, "YunlinCounty", "Douliu", 23.711853, 120.544994);
		addSite(sites, "YunlinCounty", "Lunbei", 23.757547, 120.348742);
		addSite(sites, "YunlinCounty", "Mailiao", 23.753506, 120.251825);
		addSite(sites, "YunlinCounty", "Taixi", 23.717533, 120.202842);
		// Records whether any station was added, which is false only when there is no source.
		sitesAvailable = !sites.isEmpty();
		sites.size();
		return sites;
	}

	@Override
	public final int getLevel() {
		return level;
	}
}
