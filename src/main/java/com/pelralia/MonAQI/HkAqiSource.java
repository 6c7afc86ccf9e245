/*
 * Supplies air quality data for a fixed set of Hong Kong districts. It downloads one HTML page,
 * finds a shared timestamp and two tables in it by string search, and turns each recognised table
 * row into a reading tagged with a district and a region. The results are merged into a list held
 * in static fields. Every instance shares that static state, and initCount tracks the instances:
 * the first constructor fills the state and the reset that brings the count back to zero clears
 * it. setLevel picks an index from 0 to 4, which the colour, impact and level getters then use.
 */
package com.pelralia.MonAQI;

import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.HttpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public final class HkAqiSource extends AqiSourceBase
{
  private static          String             url;
  private static          String             updateLabel;
  private static          boolean            hasStations;
  private static          long               updateTime;
  private static          List<RegionEntry>  readings;
  private static          int[]              backgroundColors;
  private static          int[]              textColors;
  private static          int[]              highlightColors;
  private static          int[]              shadowColors;
  private static          int[]              impactStringIds;
  private static          int[]              levelStringIds;
  /**
   * Number of instances sharing the static fields. Each constructor increments it and each reset
   * decrements it.
   */
  private static          long               initCount;
  /**
   * District keys grouped by region. regionOf checks these lists in order: this one, then Kowloon,
   * then New Territories.
   */
  private static final    List<String>       hongKongIslandDistricts =
    Arrays.asList(
      "CausewayBay",
      "Central",
      "CentralWestern",
      "Eastern"
    );
  private static final    List<String>       kowloonDistricts =
    Arrays.asList(
      "KwunTong",
      "MongKok",
      "ShamShuiPo"
    );
  private static final    List<String>       newTerritoriesDistricts =
    Arrays.asList(
      "KwaiChung",
      "ShaTin",
      "TaiPo",
      "TapMun",
      "TseungKwanO",
      "TsuenWan",
      "TuenMun",
      "TungChung",
      "YuenLong"
    );
  /**
   * Flat pairs. Each even index holds a district name as it is spelled in a table row, and the
   * next odd index holds the key used by regionOf and the region lists.
   */
  private static final    String[]           districtNames =
  {
    "Causeway Bay",   "CausewayBay",
    "Central",        "Central",
    "Central/Western","CentralWestern",
    "Eastern",        "Eastern",
    "Kwai Chung",     "KwaiChung",
    "Kwun Tong",      "KwunTong",
    "Mong Kok",       "MongKok",
    "Sham Shui Po",   "ShamShuiPo",
    "Sha Tin",        "ShaTin",
    "Tai Po",         "TaiPo",
    "Tap Mun",        "TapMun",
    "Tseung Kwan O",  "TseungKwanO",
    "Tsuen Wan",      "TsuenWan",
    "Tuen Mun",       "TuenMun",
    "Tung Chung",     "TungChung",
    "Yuen Long",      "YuenLong"
  };

  public HkAqiSource(FavoriteItem selectedItem)
  {
    super(selectedItem);
    // Only the first instance, whose count goes from 0 to 1, builds the shared tables; later
    // instances reuse them. The url can be overridden with the monaqi.hk.url system property.
    if (initCount++ == 0)
    {
      url                = System.getProperty("monaqi.hk.url", "http://www.aqhi.gov.hk/mobile/en/aqhi/pollutant-and-aqhi-distribution6217.html?device=xhtml");
      readings           = new ArrayList<RegionEntry>();
      // Each colour and string array has five entries, one for each level index 0 to 4 produced by
      // setLevel.
      backgroundColors   = new int[] {0xFF1FAA00, 0xFFC56000, 0xFF9B0000, 0xFF40241A, 0xFF1B1B1B};
      textColors         = new int[] {0xFF64DD17, 0xFFFF8F00, 0xFFD50000, 0xFF6D4C41, 0xFF424242};
      highlightColors    = new int[] {0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFF000000};
      shadowColors       = new int[] {0x80000000, 0x80000000, 0xBBFFFFFF, 0xBBFFFFFF, 0xBBFFFFFF};
      impactStringIds    = new int[] {R.string.HK_AQI0_Impact, R.string.HK_AQI1_Impact, R.string.HK_AQI2_Impact, R.string.HK_AQI3_Impact, R.string.HK_AQI4_Impact};
      levelStringIds     = new int[] {R.string.HK_AQI0_Level,  R.string.HK_AQI1_Level,  R.string.HK_AQI2_Level,  R.string.HK_AQI3_Level,  R.string.HK_AQI4_Level };
    }
  }

  private static String regionOf(String district)
  {
    // A null district yields null, which callers treat as a signal to skip it. A key found in none
    // of the lists yields "Others". For example, "MongKok" is found in kowloonDistricts and gives
    // "Kowloon".
    return
      district != null ?
        hongKongIslandDistricts.indexOf(district) >= 0 ? "HongKong"        :
        kowloonDistricts.indexOf(district)        >= 0 ? "Kowloon"         :
        newTerritoriesDistricts.indexOf(district) >= 0 ? "NewTerritories"  : "Others"
      :
        null;
  }

  private void addStation(List<RegionEntry> stations, String district, double latitude, double longitude)
  {
    // Stations are only added while source is set. Without it the list stays empty and
    // hasStations stays false.
    if (source != null)
    {
      String region = regionOf(district);
      if (region != null)
      {
        Station station = new Station(1, region, district, latitude, longitude);
        try
        {
          stations.add(station);
        }
        catch (ClassCastException | IllegalArgumentException | UnsupportedOperationException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Finds the table after tablePrefix and skips its header up to the first "</th></tr>". It then
   * reads rows of eight td cells each until a row cannot be completed. Rows whose first cell
   * matches a name in districtNames become readings stamped with timestamp, and unmatched names
   * are dropped. A caught exception is printed and leaves the rows added so far in stations.
   */
  private void parseStations(List<RegionEntry> stations, String document, String tablePrefix, String timestamp)
  {
    if ((source == null) || (document == null))
      return;
    try
    {
      int p = document.indexOf(tablePrefix);
      if (p > 0)
      {
        p = document.indexOf("<strong>", p);
        if (p > 0)
        {
          // 8 is the length of "<strong>", so p now points at the text inside that tag.
          p += 8;
          int t = document.indexOf("<", p);
          if ((t > p) && (document.substring(p, t) != null))
          {
            p = document.indexOf("</th></tr>", t);
            if (p > 0)
            {
              // 10 skips "</th></tr>", so the table string starts at the first data row.
              p += 10;
              t = document.indexOf("</table>", p);
              if (t > p)
              {
                String tableString = document.substring(p, t);
                boolean exists = true;
                // pt carries the search position from cell to cell and from row to row, so each
                // search continues after the previous "</td>".
                int pt = 0;
                String districtValues[];
                while (exists)
                {
                  // A fresh array for each row keeps the values of an earlier row out of the
                  // current one.
                  districtValues = new String[8];
                  // exists only reflects whether the last cell of the row was found
                  for (int i = 0; i < 8; i ++)
                  {
                    exists = false;
                    p = tableString.indexOf("<td>", pt);
                    if (p > 0)
                    {
                      p += 4;
                      pt = tableString.indexOf("</td>", p);
                      if (pt >= p)
                      {
                        districtValues[i] = tableString.substring(p, pt);
                        exists = true;
                      }
                    }
                  }
                  if (exists && (districtValues[0] != null))
                  {
                    String district = null;
                    for (int i = 0; i < districtNames.length; i += 2)
                    {
                      // Only an exact match counts. "Central/Western" maps to "CentralWestern" and
                      // then to region "HongKong", while any difference in spelling leaves
                      // district null and the row is skipped.
                      if (districtValues[0].compareTo(districtNames[i]) == 0)
                      {
                        district = districtNames[i + 1];
                        if (district != null)
                        {
                          // Cell 7 is read as an integer, and cells 4, 1, 2, 5, 6 and 3 are read
                          // as floats, in the order of the constructor arguments.
                          String region = regionOf(district);
                          if (region != null)
                            stations.add(new AirQualityReading(region, district, AppUtils.parseInt(districtValues[7]), AppUtils.parseFloat(districtValues[4]), AppUtils.parseFloat(districtValues[1]), AppUtils.parseFloat(districtValues[2]), AppUtils.parseFloat(districtValues[5]), AppUtils.parseFloat(districtValues[6]), AppUtils.parseFloat(districtValues[3]), timestamp));
                        }
                        break;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    catch (ClassCastException | IllegalArgumentException | IndexOutOfBoundsException | NullPointerException | UnsupportedOperationException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Returns true only when the page was fetched, the timestamp was found and mergeSites reported a
   * change. Any step that fails returns false and leaves readings untouched.
   */
  protected final boolean fetchSites()
  {
    boolean changed = false;
    if (url != null)
    {
      String document = HttpUtil.fetchString(url);
      if (document != null)
      {
        ArrayList<RegionEntry> stations = new ArrayList<RegionEntry>();
        try
        {
          String timestamp;
          int p = document.indexOf("id=\"distribution_Eng\"");
          if (p > 0)
          {
            p = document.indexOf("<p>(At ", p);
            if (p > 0)
            {
              // 7 is the length of "<p>(At ", so the timestamp is the text from here up to the
              // next ")".
              p += 7;
              int t = document.indexOf(")", p);
              if (t > p)
              {
                timestamp = document.substring(p, t);
                if (timestamp != null)
                {
                  // Both tables go into the same list with the same timestamp before a single
                  // merge.
                  parseStations(stations, document, "id=\"tblDistribution_g\"", timestamp);
                  parseStations(stations, document, "id=\"tblDistribution_r\"", timestamp);
                  changed = mergeSites(readings, stations);
                }
              }
            }
          }
        }
        catch (IndexOutOfBoundsException | NullPointerException e)
        {
          e.printStackTrace();
        }
      }
    }
    return changed;
  }

  public final void reset()
  {
     // The count is clamped at zero, so an extra reset cannot leave it negative and stop the next
     // constructor from initialising the shared state.
     if (--initCount <= 0)
    {
      initCount = 0;
      WidgetDataManager.releaseAll(readings);
      readings         = null;
      url              = null;
      updateLabel      = null;
      backgroundColors = null;
      textColors       = null;
      highlightColors  = null;
      shadowColors     = null;
      impactStringIds  = null;
      levelStringIds   = null;
    }
    super.reset();
  }

  /**
   * AQI 0 to 3 gives level 0, 4 to 6 gives 1, 7 gives 2, 8 to 10 gives 3, and 11 or above gives 4.
   * For example, AQI 7 gives level 2 and AQI 10 gives 3. Negative values fall into level 0, so the
   * -1 is always overwritten.
   */
  protected final void setLevel(int AQI)
  {
    level = -1;
    if (AQI < 4)
      level = 0;
    else
    if (AQI < 7)
      level = 1;
    else
    if (AQI < 8)
      level = 2;
    else
    if (AQI < 11)
      level = 3;
    else
      level = 4;
  }

  public final void setUpdateTime(long timestamp)
  {
    updateTime = timestamp;
  }

  public final int getBackgroundRes()
  {
    return R.drawable.app_widget_item_hk_bg;
  }

  /**
   * Fills colorBuffer with the background, text, highlight and shadow colours for the current
   * level and returns it, or returns null when the level is outside the arrays. Each call returns
   * the same buffer, so a later call overwrites the values an earlier caller received.
   */
  public final int[] getColors()
  {
    int[] colors = null;
    if ((level >= 0) && (level < backgroundColors.length))
    {
      colorBuffer[0] = backgroundColors[level];
      colorBuffer[1] = textColors[level];
      colorBuffer[2] = highlightColors[level];
      colorBuffer[3] = shadowColors[level];
      colors = colorBuffer;
    }
    return colors;
  }

  public final int getImpactRes()
  {
    // Returns -1 when the tables have been cleared by reset or the level is out of range.
    // getLevelRes follows the same rule.
    return ((impactStringIds != null) && (level >= 0) && (level < impactStringIds.length)) ? impactStringIds[level] : -1;
  }

  public final int getLabelRes()
  {
    return R.string.HK_Details_AQILabel;
  }

  public final int getLevelRes()
  {
    return ((levelStringIds != null) && (level >= 0) && (level < levelStringIds.length)) ? levelStringIds[level] : -1;
  }

  public final List<RegionEntry> getSites()
  {
    return readings;
  }

  public final int getMaxAqi()
  {
    // 11 is the top AQI value, shown as "10+" by getMaxAqiText, and setLevel maps it to level 4.
    return 11;
  }

  public final String getMaxAqiText()
  {
   return "10+";
  }

  public final int getGaugeMax()
  {
    return 110;
  }

  public final int getDataSourceRes()
  {
    return R.string.HK_Share_DataSource;
  }

  public final long getUpdateTime()
  {
    return updateTime;
  }

  public final String getUpdateTimeText()
  {
    // updateTime is in seconds. Multiplying by 1000 gives milliseconds, which are formatted in
    // GMT+8.
    return AppUtils.formatTimestamp(updateTime * 1000L, null, TimeZone.getTimeZone("GMT+8"));
  }

  public final int getPm10Max()
  {
    return 250;
  }

  public final int getPm25Max()
  {
    return 250;
  }

  public final boolean isSitesAvailable()
  {
    return hasStations;
  }

  /**
   * Builds one station at a fixed position for each of the 16 district keys. hasStations then
   * records whether any station was added, which is false when source is null.
   */
  public final List<RegionEntry> createStaticSites()
  {
    List<RegionEntry> stations = new ArrayList<RegionEntry>();

    addStation(stations, "CausewayBay",        22.280132962, 114.185090095);
    addStation(stations, "Central",            22.281814503, 114.158127433);
    addStation(stations, "CentralWestern",     22.284890888, 114.144420711);
    addStation(stations, "Eastern",            22.282885554, 114.219371561);
    addStation(stations, "KwaiChung",          22.357103981, 114.129601364);
    addStation(stations, "KwunTong",           22.313315402, 114.224828498);
    addStation(stations, "MongKok",            22.32261115,  114.168271764);
    addStation(stations, "ShamShuiPo",         22.330225901, 114.159109129);
    addStation(stations, "ShaTin",             22.376280721, 114.184531611);
    addStation(stations, "TaiPo",              22.450959878, 114.164570224);
    addStation(stations, "TapMun",             22.471316689, 114.360718501);
    addStation(stations, "TseungKwanO",        22.317642409, 114.259561366);
    addStation(stations, "TsuenWan",           22.371741907, 114.114534911);
    addStation(stations, "TuenMun",            22.391143265, 113.976728324);
    addStation(stations, "TungChung",          22.288888867, 113.943659023);
    addStation(stations, "YuenLong",           22.44515508,  114.022648881);

    hasStations = !stations.isEmpty();
    stations.size();
    return stations;
  }

  public final int getLevel()
  {
    return level;
  }
}
