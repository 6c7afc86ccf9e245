/*
 * Models one saved air-quality station as a Device row in the Favorites table. An item is built
 * either from a database cursor or from a country index, district and site. The constructors call
 * disconnect(), which picks the AQI source for the country at the item's vendor index, stores it
 * in session and rebuilds the mac key from that index, district and site. The display getters cast
 * session to AqiSourceBase and read from it, returning -1 or null while there is no session. A
 * read-only item has no fixed station, and locateStation fills its district and site from the
 * nearest active station.
 */
package com.pelralia.MonAQI;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.support.v4.app.NotificationCompat;

import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.Device;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;

public final class FavoriteItem extends Device
{
  /**
   * Country codes by index. The index is the vendor code used in the mac key and passed to the
   * source by getReading and locateStation, so countryNameResIds must keep the same order.
   */
  private static final List<String> countryCodes;
  private static final int[] countryNameResIds = {R.string.Country_CN, R.string.Country_HK, R.string.Country_TW, R.string.Country_US};
  static
  {
    countryCodes = Arrays.asList("CN", "HK", "TW", "US");
  }
  /**
   * Returns the code at a position, so 1 gives "HK". Any index outside 0..3 gives null.
   */
  public static String countryCodeAt(int value)
  {
    if (value >= 0 && value < countryCodes.size()) try
    {
      return countryCodes.get(value);
    }
    catch (IndexOutOfBoundsException ex) { ex.printStackTrace(); }
    
    return null;
  }
  /**
   * Uses the same indexing as countryCodeAt and returns -1 when out of range, which is why callers
   * test for a positive id.
   */
  public static int countryNameResIdAt(int value)
  { 
    return (value >= 0 && value < countryNameResIds.length) ? countryNameResIds[value] : -1;
  }
  /**
   * Reverse of countryCodeAt: "TW" gives 2. Null, empty or unknown codes give -1, and List.indexOf
   * matches with equals, so the match is case-sensitive.
   */
  public static int indexOfCountry(String vendor)
  {
    return ((vendor == null || vendor.isEmpty() || countryCodes == null) ? -1 : countryCodes.indexOf(vendor));
  }
  /**
   * Like countryCodeAt but also tolerates a null list. The constructor uses it, so a bad source
   * index leaves vendorToken null.
   */
  private static String safeCountryCodeAt(int value)
  {
    if (countryCodes != null && value >= 0 && value < countryCodes.size()) try
    {
      return countryCodes.get(value);
    }
    catch (IndexOutOfBoundsException ex) { ex.printStackTrace(); }
    
    return null;
  }
  /**
   * Column order matters: the cursor constructor reads District through AlertVibrate by position,
   * 8 to 16. New columns must therefore go at the end.
   */
  public static String createTableSql()
  {
    return "CREATE TABLE IF NOT EXISTS Favorites (ID INTEGER PRIMARY KEY, Vendor TEXT NOT NULL, DisplayName TEXT NOT NULL, MAC TEXT NOT NULL, Active INTEGER, AutoConnect INTEGER, UIFlags INTEGER, UpdateInterval INTEGER,District TEXT NOT NULL,Sequence INTEGER,ShowOnWidget INTEGER,AlertEnable INTEGER,AlertHigh INTEGER,AlertLow INTEGER,AlertSoundHigh TEXT,AlertSoundLow TEXT,AlertVibrate INTEGER)";
  }
  /**
   * SELECT * returns columns in table order, and the positional reads in the cursor constructor
   * depend on that order.
   */
  public static String selectAllSql()
  {
    return "SELECT * FROM Favorites";
  }
  
  /**
   * Alert settings and list order are saved by toContentValues and read back by the cursor
   * constructor. An alertHigh of 0 means unset and is replaced in disconnect.
   */
  int sequence;
  boolean showOnWidget;
  boolean alertEnable;
  int alertHigh;
  int alertLow;
  String alertSoundHigh;
  String alertSoundLow;
  boolean alertVibrate;
  /**
   * Part of the mac key and of the resource names built by getDistrictLabel.
   */
  private String district;
  
  /**
   * Builds an unsaved item from a chosen country, district and site. With both district and site
   * null it becomes read-only and waits for locateStation. For example, sourceIndex 2 gives "TW",
   * so disconnect creates a TaiwanAqiSource.
   */
  public FavoriteItem(Context context, String action, int sourceIndex, String district, String site)
  {
    super(context, null, null);
    
    this.action = action;
    this.vendorToken = safeCountryCodeAt(sourceIndex);
    this.displayName = site;
    this.district = district;
    readOnly = this.district == null && this.displayName == null;
    
    disconnect();
  }
  /**
   * Loads a saved row. Text columns are trimmed and null becomes "", so after a successful read
   * district is never null and the item is not read-only. Boolean columns count as true only when
   * stored as 1. If a read throws, the exception is logged and disconnect is not called from here.
   */
  public FavoriteItem(Context context, String action, Cursor cursor)
  {
    super(context, action, cursor);
    
    if (cursor != null) try
    {
      String txt = cursor.getString(8);
      district = (txt == null) ? "" : txt.trim();
      sequence = cursor.getInt(9);
      showOnWidget = cursor.getInt(10) == 1;
      alertEnable = (cursor.getInt(11) == 1);
      alertHigh = cursor.getInt(12);
      alertLow = cursor.getInt(13);
      txt = cursor.getString(14);
      alertSoundHigh = (txt == null) ? "" : txt.trim();
      txt = cursor.getString(15);
      alertSoundLow = (txt == null) ? "" : txt.trim();
      alertVibrate = (cursor.getInt(16) == 1);
      
      readOnly = (district == null && displayName == null);
      disconnect();
    }
    catch (IllegalArgumentException ex) { ex.printStackTrace(); }
    catch (IllegalStateException ex) { ex.printStackTrace(); }
    
    new StringBuilder("\n* Sequence......: ").append(String.valueOf(sequence))
    .append("\n* Country/Vendor: ").append(vendorToken)
    .append("\n* Site..........: ").append(displayName)
    .append("\n* District......: ").append(district)
    .append("\n* UniqueID/MAC..: ").append(mac)
    .append("\n* ShowOnWidget..: ").append(String.valueOf(showOnWidget))
    .append("\n* AlertEnable...: ").append(String.valueOf(alertEnable))
    .append("\n* AlertHigh.....: ").append(String.valueOf(alertHigh))
    .append("\n* AlertLow......: ").append(String.valueOf(alertLow))
    .append("\n* AlertSoundHigh: ").append(alertSoundHigh)
    .append("\n* AlertSoundLow.: ").append(alertSoundLow)
    .append("\n* AlertVibrate..: ").append(String.valueOf(alertVibrate));
  }
  
  /**
   * The getters below share one pattern. Each casts session to AqiSourceBase and returns -1 for
   * numbers and ids, or null for text and arrays, when there is no session.
   */
  public int getBackgroundRes()
  {
    return (session == null) ? -1 : ((AqiSourceBase) session).getBackgroundRes();
  }
  public String getMaxAqiText()
  {
    return (session == null) ? null : ((AqiSourceBase) session).getMaxAqiText();
  }
  public String getLevelText()
  {
    String text = null;
    if (session != null)
    {
      AqiSourceBase source = (AqiSourceBase) session;
      if (source.currentSite != null)
      {
        int aqi = source.currentSite.aqi;
        int max = source.getMaxAqi();
        text = String.valueOf(aqi);
        // at or above the scale's maximum the source's own text replaces the number
        if (aqi >= max)
        {
          String limitText = source.getMaxAqiText();
          if (limitText != null)
            text = limitText;
        }
      }
    }
    
    return text;
  }
  public long getProviderTimestamp()
  {
    return (session == null) ? -1 : ((AqiSourceBase) session).getUpdateTime();
  }
  public int getGaugeMax()
  {
    return (session == null) ? -1 : ((AqiSourceBase) session).getGaugeMax();
  }
  public int getImpactRes()
  {
    return (session == null) ? -1 : ((AqiSourceBase) session).getImpactRes();
  }
  public int getLabelRes()
  {
    return (session == null) ? -1 : ((AqiSourceBase) session).getLabelRes();
  }
  public int getLevelIndex()
  {
    return (session == null) ? -1 : ((AqiSourceBase) session).getLevel();
  }
  public int getLevelRes()
  {
    return (session == null) ? -1 : ((AqiSourceBase) session).getLevelRes();
  }
  /**
   * The default alert threshold is the top of the source's AQI scale. disconnect uses it when
   * alertHigh is 0, and the list row scales its gauge to it.
   */
  public int getDefaultAlertHigh()
  {
    return (session == null) ? -1 : ((AqiSourceBase) session).getMaxAqi();
  }
  public int[] getColors()
  {
    return (session == null) ? null : ((AqiSourceBase) session).getColors();
  }
  public String getUpdateTimeText()
  {
    return (session == null) ? null : ((AqiSourceBase) session).getUpdateTimeText();
  }
  public int getPm10Max()
  {
    return (session == null) ? -1 : ((AqiSourceBase) session).getPm10Max();
  }
  public int getPm25Max()
  {
    return (session == null) ? -1 : ((AqiSourceBase) session).getPm25Max();
  }
  public int getDataSourceRes()
  {
    return (session == null) ? -1 : ((AqiSourceBase) session).getDataSourceRes();
  }
  
  /**
   * Up to date when the current site's timestamp is at or past the source's update time. Returns
   * false with no session or no current site.
   */
  public boolean isUpToDate()
  {
    if (session != null)
    {
      AqiSourceBase source = (AqiSourceBase) session;
      if (source.currentSite != null && source.currentSite.timestamp >= source.getUpdateTime())
        return true;
    }
   
    return false;
  }
  /**
   * Maps the item's own vendorToken through vendorCode, so a null or unknown token gives -1.
   */
  public int getCountryNameResId()
  {
    int index = vendorCode(null);
    
    return (index >= 0 && index < countryNameResIds.length) ? countryNameResIds[index] : -1;
  }
  /**
   * Builds a name from the token and district and passes it to AppUtils.getStringResource. For
   * example, token "HK" and district "X" give "HK_District_X". Returns null without a context or
   * token.
   */
  public String getDistrictLabel()
  {
    return (context == null || vendorToken == null) ? null : AppUtils.getStringResource(context, vendorToken + "_District_" + district);
  }
  /**
   * Fills the Details_DistrictAndCountry format with the district label and the country name.
   * Returns null when either piece is missing or formatting throws, and the list row shows null as
   * empty text.
   */
  public String getDistrictDescription()
  {
    if (context != null)
    {
      String district = getDistrictLabel();
      int resource = getCountryNameResId();
      if (district != null && resource > 0) try
      {
        return String.format(context.getString(R.string.Details_DistrictAndCountry), district, context.getString(resource));
      }
      catch (IllegalFormatException ex)  { ex.printStackTrace(); }
      catch (NullPointerException ex) { ex.printStackTrace(); }
    }

    return null;
  }
  /**
   * Same scheme as getDistrictLabel with the site name: token "HK" and site "Y" give "HK_Site_Y".
   */
  public String getSiteLabel()
  {
    return (context == null || vendorToken == null) ? null : AppUtils.getStringResource(context, vendorToken + "_Site_" + displayName);
  }
  /**
   * Asks the source for the site that matches this item's vendor index, district and site name. It
   * returns null without a session or when nothing matches, and the list row then shows its
   * loading state.
   */
  public AirQualityReading getReading()
  {
    return (session == null) ? null : ((AqiSourceBase) session).findSite(vendorCode(null), district, displayName);
  }
  
  /**
   * A non-read-only item always counts as configured. A read-only one counts only once
   * locateStation has set district and site, a session exists and the source reports its sites as
   * available.
   */
  public boolean isConfigured()
  {
    return (!isReadOnly() || (this.district != null && this.displayName != null && this.session != null && ((AqiSourceBase) this.session).isSitesAvailable()));
  }
  /**
   * With a null argument the lookup uses the item's own vendorToken, so vendorCode(null) is the
   * item's current country index.
   */
  @Override
  public int vendorCode(String vendor)
  {
    if (vendor == null)
      vendor = this.vendorToken;
    return ((vendor == null || vendor.isEmpty() || countryCodes == null) ? -1 : countryCodes.indexOf(vendor));
  }
  
  /**
   * Adjusts the builder made by Device: content text and title become the district description and
   * site label, and the notification is not ongoing. Returns null when the base made no builder.
   */
  @Override
  public NotificationCompat.Builder buildNotification(Intent clickIntent)
  {
    super.buildNotification(clickIntent);
    
    if (notificationBuilder != null)
    {
      notificationBuilder.setContentText(getDistrictDescription());
      notificationBuilder.setContentTitle(getSiteLabel());
      notificationBuilder.setOngoing(false);
    }
    
    return notificationBuilder;
  }
  
  /**
   * After the base disconnect, rebuilds the item: it picks the source for the vendor index, marks
   * the item active only when a session exists, and rebuilds the mac key. Only index 2 (TW) and
   * index 1 (HK) create a source here. Example: index 1, district null and site "S" give mac
   * "1_-_S".
   */
  @Override
  public boolean disconnect()
  {
    super.disconnect();
    
    int vendorIndex = vendorCode(null);
    switch (vendorIndex)
    {
      case 2:
          session = new TaiwanAqiSource(this);
      break;
      case 1:
          session = new HkAqiSource(this);
      break;
    }
    // state is set only when a session exists; otherwise it keeps whatever value the base left.
    boolean valid = (session != null);
    if (valid)
      state = 1001;
    active = valid;
    writable = false;
    mac = vendorIndex + "_" + ((district == null) ? "-" : district) + "_" + ((displayName == null) ? "-" : displayName);
    
    // Read-only items always get sequence 0, whatever value was loaded.
    if (readOnly)
      sequence = 0;

    // An unset alert threshold takes the scale maximum. Without a session it is -1, which the
    // settings page shows and saves as the top of the scale of the station found later.
    if (this.alertHigh == 0)
      this.alertHigh = getDefaultAlertHigh();
      
    return valid;
  }
  /**
   * Fills a read-only item that lacks a station with the nearest active station. A known vendor
   * code narrows the scan to that one country, so "HK" scans only index 1; otherwise every country
   * index is tried. Each pass sets vendorToken and calls disconnect to build that country's
   * source, then compares the distances of its active stations.
   */
  public void locateStation(String vendor, Location location)
  {
    new StringBuilder("CountryCode: ").append(vendor).append("\n* Location...: ").append((location == null) ? "<null>": location.toString());
    
    if (isReadOnly() && (this.session == null || this.district == null || this.displayName == null))
    {
      String nearestVendor = null;
      int endIndex = countryCodes.size();
      int startIndex = 0;
      Station nearest = null;
      int vendorIndex = (vendor == null) ? -1 : vendorCode(vendor);
      if (vendorIndex >= 0)
      {
        startIndex = vendorIndex;
        endIndex = vendorIndex + 1;
      }
      if (location != null)
      {
        // Starts above any expected distance, so the first active station becomes the nearest one.
        float nearestDistance = 10000000;
        for (int i = startIndex; i < endIndex; i++) try
        {
          new StringBuilder("i=").append(String.valueOf(i)).append(", m=").append(String.valueOf(startIndex)).append(", n=").append(String.valueOf(endIndex));
          vendorToken = countryCodes.get(i);
          if (vendorToken != null && disconnect())
          {
            new StringBuilder("Vendor: ").append(vendorToken);
            AqiSourceBase source = (AqiSourceBase) session;
            List<RegionEntry> stations;
            // Reuses the station list the source already holds for this index. Otherwise it builds
            // the static list, sorts and dedupes it, and stores it so later calls skip this step.
            if (source.containsSite(i, null))
              stations = source.getSitesByGroup(i);
            else
            {
              stations = source.createStaticSites();
              RegionEntry.sortAndDedupe(stations);
              source.replaceSites(i, null, stations);
            }
            if (stations != null)
              for (RegionEntry entry: stations)
              {
                Station station = (Station) entry;
                if (station.active)
                {
                  float distance = station.distanceTo(location);
                  if (distance < nearestDistance)
                  {
                    nearestDistance = distance;
                    nearest = station;
                    displayName = station.getSite();
                    district = station.getDistrict();
                    // Uses the loop index i, in the same key format that disconnect builds.
                    mac = i + "_" + ((district == null) ? "-" : district) + "_" + ((displayName == null) ? "-" : displayName);
                    nearestVendor = vendorToken;
                    new StringBuilder("MAC...: ").append((mac == null) ? "<null>": mac);
                  }
                }
              }
          }
        }
        catch (IndexOutOfBoundsException ex) { ex.printStackTrace(); }
        // If the last pass left no session, goes back to the country of the nearest station and
        // rebuilds its source.
        if (session == null)
        {
          vendorToken = nearestVendor;
          disconnect();
        }
      }
      // Nothing was found, which includes a null location: the country is cleared and the session
      // dropped, so the item is left without a country.
      if (nearest == null)
      {
        vendorToken = null;
        disconnectSession();
      }
    }

    new StringBuilder("Vendor..: ").append((vendorToken == null) ? "<null>": vendorToken).append("\n* District: ").append((this.district == null) ? "<null>":district).append("\n* Site....: ").append((this.displayName == null) ? "<null>":this.displayName).append("\n* MAC.....: ").append((mac == null) ? "<null>": mac).append("\n* LoadIO..: ").append(String.valueOf(session != null));
  }
  
  @Override
  public String getTableName()
  {
    return "Favorites";
  }
  /**
   * Adds this class's columns to the base values under the names used in createTableSql. Booleans
   * are stored as 1 or 0, matching how the cursor constructor reads them.
   */
  @Override
  public ContentValues toContentValues()
  {
    ContentValues base = super.toContentValues();

    if (base != null)
    {
      base.put("District", district);
      base.put("Sequence", sequence);
      base.put("ShowOnWidget", showOnWidget ? 1 : 0);
      base.put("AlertEnable", alertEnable ? 1 : 0);
      base.put("AlertHigh", alertHigh);
      base.put("AlertLow", alertLow);
      base.put("AlertSoundHigh", alertSoundHigh);
      base.put("AlertSoundLow", alertSoundLow);
      base.put("AlertVibrate", alertVibrate ? 1 : 0);
    }

    return base;
  }
  @Override
  public void release()
  {
    super.release();

    district = null;
  }
}
