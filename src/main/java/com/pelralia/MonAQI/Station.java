/*
 * Represents a monitoring station at a fixed latitude and longitude. Its key holds region type,
 * district and site with no time part, so sortAndDedupe keeps one station per site.
 */
package com.pelralia.MonAQI;

import android.location.Location;

@SuppressWarnings("RedundantIfStatement")
public final class Station extends RegionEntry
{
	private double latitude, longitude;

	boolean districtStart, selected, active;

	////////////////////////////////////////////////////////////////////////////////
	//  Constructors  //////////////////////////////////////////////////////////////

	public Station(final int regionType, final String district, final String site, final double latitude, final double longitude)
	{
		this.regionType = regionType;

		this.district = district;
		this.site = site;

		this.latitude = latitude;
		this.longitude = longitude;

		// Region type 1, district "A" and a null site give the key "1_A_-".
		this.key = String.valueOf(regionType) + "_" + (this.district == null ? "-" : this.district) + "_" + (this.site == null ? "-" : this.site);

		// New stations start active, with districtStart and selected false.
		this.active = true;
	}

	////////////////////////////////////////////////////////////////////////////////
	//  Implementation  ////////////////////////////////////////////////////////////

	public final float distanceTo(final Location location)
	{
		// Returns the distance in metres from Location.distanceBetween, or 0 for a null location
		// or when that call rejects its arguments.
		float distance = 0;
		if (location != null)
		{
			float[] results = { distance };
			try
			{
				Location.distanceBetween(this.latitude, this.longitude, location.getLatitude(), location.getLongitude(), results);

				distance = results[0];
			}
			catch (IllegalArgumentException iae) { iae.printStackTrace(); }
		}

		return distance;
	}

	////////////////////////////////////////////////////////////////////////////////
	//  **********************************  ////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
}
