/*
 * Holds one air-quality reading for a district and site: pollutant values, AQI and wind, plus a
 * publish time kept in whole seconds. The first constructor takes the values directly and marks
 * the entry with region type 1, while the second reads them from a JSON object and marks region
 * type 2. Both build the key from region type, district, site and timestamp.
 * RegionEntry.sortAndDedupe therefore keeps one reading per site and publish time.
 */
package com.pelralia.MonAQI;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelralia.MTLib.AppUtils;

@SuppressWarnings("RedundantIfStatement")
public final class AirQualityReading extends RegionEntry
{
	/**
	 * Set only by the JSON constructor; readings made from plain values keep 0.
	 */
	int pollutant;
	int aqi;

	float co, no2, o3, pm10, pm25, so2;
	/**
	 * Filled only from the JSON fields WindDirec and WindSpeed; the value constructor leaves both
	 * at 0.
	 */
	private float windDirection, windSpeed;
	/**
	 * Publish time in seconds: the parsed value is divided by 1000 here and multiplied back by
	 * 1000 in formatTimestamp.
	 */
	long timestamp;

	////////////////////////////////////////////////////////////////////////////////
	//  Constructors  //////////////////////////////////////////////////////////////

	public AirQualityReading(final String district, final String site, final int aqi, final float co, final float no2, final float o3, final float pm10, final float pm25, final float so2, final String publishTime)
	{
		this.regionType = 1;

		this.district = district;
		this.site = site;

		this.aqi = aqi;

		this.co = co;
		this.no2 = no2;
		this.o3 = o3;
		this.pm10 = pm10;
		this.pm25 = pm25;
		this.so2 = so2;

		// The publish time is read as "yyyy-MM-dd HH:mm" in GMT+8, whatever the device time zone
		// is.
		this.timestamp = AppUtils.parseTimestamp(publishTime, "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("GMT+8")) / 1000;

		// A null district or site becomes "-". For example, district "A", a null site and
		// timestamp 1700 give the key "1_A_-_1700".
		this.key = String.valueOf(regionType) + "_" + (this.district == null ? "-" : this.district) + "_" + (this.site == null ? "-" : this.site) + "_" + String.valueOf(this.timestamp);

		this.logValues();
	}
	/**
	 * district and site, when not null, take precedence over County and SiteName from the JSON.
	 * If PublishTime is missing, getString throws, every field keeps its default and key stays
	 * null, so sortAndDedupe drops the reading.
	 */
	public AirQualityReading(final String district, final String site, final int pollutant, final JSONObject jsonObject)
	{
		try
		{
			if (jsonObject != null)
			{
				final String publishTime = jsonObject.getString("PublishTime");
				if (publishTime != null)
				{
					this.timestamp = AppUtils.parseTimestamp(publishTime, "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("GMT+8")) / 1000;

					this.regionType = 2;

					this.district = (district == null ? AppUtils.getString(jsonObject, "County") : district);
					this.site = (site == null ? AppUtils.getString(jsonObject, "SiteName") : site);

					this.pollutant = pollutant;

					this.co = AppUtils.getFloat(jsonObject, "CO");
					this.no2 = AppUtils.getFloat(jsonObject, "NO2");
					this.o3 = AppUtils.getFloat(jsonObject, "O3");
					// PM10 and PM2.5 are read with getInt, unlike the other pollutants, and then
					// widened to float.
					this.pm10 = AppUtils.getInt(jsonObject, "PM10");
					this.pm25 = AppUtils.getInt(jsonObject, "PM2.5");
					this.so2 = AppUtils.getFloat(jsonObject, "SO2");
					this.windDirection = AppUtils.getFloat(jsonObject, "WindDirec");
					this.windSpeed = AppUtils.getFloat(jsonObject, "WindSpeed");
					this.aqi = AppUtils.getInt(jsonObject, "AQI") ;

					// Uses the same key layout as the other constructor but starts with 2, so
					// readings from the two constructors never share a key.
					this.key = String.valueOf(regionType) + "_" + (this.district == null ? "-" : this.district) + "_" + (this.site == null ? "-" : this.site) + "_" + String.valueOf(timestamp);
				}
			}
		}
		catch (JSONException je) { je.printStackTrace(); }

		this.logValues();
	}

	////////////////////////////////////////////////////////////////////////////////
	//  Internals  /////////////////////////////////////////////////////////////////

	private void logValues()
	{
		///////////////////////
		// DEBUGGING
		new StringBuilder().append("\n").append("* Country..: ").append(String.valueOf(this.regionType))
				.append("\n").append("* District.: ").append(this.district)
				.append("\n").append("* Site.....: ").append(this.site)
				.append("\n").append("* Pollutant: ").append(String.valueOf(this.pollutant))
				.append("\n").append("* TimeStamp: ").append(this.formatTimestamp()).append(" (").append(this.timestamp).append(")")
				.append("\n").append("* AQI......: ").append(String.valueOf(this.aqi))
				.append("\n").append("* CO.......: ").append(String.valueOf(this.co))
				.append("\n").append("* O3.......: ").append(String.valueOf(this.o3))
				.append("\n").append("* NO2......: ").append(String.valueOf(this.no2))
				.append("\n").append("* PM10.....: ").append(String.valueOf(this.pm10))
				.append("\n").append("* PM2.5....: ").append(String.valueOf(this.pm25))
				.append("\n").append("* SO2......: ").append(String.valueOf(this.so2))
				.append("\n").append("* WindDir..: ").append(String.valueOf(this.windDirection))
				.append("\n").append("* WindSpeed: ").append(String.valueOf(this.windSpeed));
		///////////////////////
	}

	/**
	 * Turns the stored seconds back into milliseconds and formats them in GMT+8; the null argument
	 * is passed through to AppUtils as the format.
	 */
	public final String formatTimestamp()
	{
		return AppUtils.formatTimestamp(this.timestamp * 1000L, null, TimeZone.getTimeZone("GMT+8"));
	}

	////////////////////////////////////////////////////////////////////////////////
	//  **********************************  ////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
}
