package com.pelralia.MonAQI;

import android.content.Context;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.pelralia.MTLib.AppUtils;

public abstract class RegionEntry
{
	/**
	 * Orders entries by key. A null entry, or an entry with a null key, comes before all others,
	 * so that the order stays consistent.
	 */
	private static final Comparator<RegionEntry> KEY_ORDER = new Comparator<RegionEntry>()
	{
		public final int compare(final RegionEntry o1, final RegionEntry o2)
		{
			final String key1 = (o1 == null ? null : o1.getKey()), key2 = (o2 == null ? null : o2.getKey());
			return (key1 == null || key2 == null ? (key1 == null ? -1 : 0) + (key2 == null ? 1 : 0) : o1.compareKey(key2));
		}
	};

	protected int regionType;

	protected String district, site;
	protected String key;

	////////////////////////////////////////////////////////////////////////////////
	//  Implementation  ////////////////////////////////////////////////////////////

	public static boolean sortAndDedupe(final List<RegionEntry> list_)
	{
		// Sorts by key, keeps the first entry of each run of equal keys and removes entries whose
		// key is null. Returns true only if entries remain. Null or empty input, or a caught
		// exception, gives false, and an exception may leave the list partly changed. The list
		// must allow removal.
		boolean result_ = false;
		if ((list_ != null) && !list_.isEmpty())
		{
			try
			{
				Collections.sort(list_, RegionEntry.KEY_ORDER);

				String lastKey = "";
				RegionEntry regEnt;
				// Walking from the end means a removal never shifts the indexes still to visit.
				// For example, keys A, B, B, B leave A and the B at index 1.
				for (int j = list_.size() - 1; j >= 0; j--)
				{
					regEnt = list_.get(j);
					if (regEnt != null)
					{
						final String entryKey = regEnt.key;
						if (entryKey != null)
						{
							if (entryKey.compareTo(lastKey) == 0)
							{
								// j + 1 is the entry visited just before, which carried the same
								// key.
								list_.remove(j + 1);
							}
							else lastKey = entryKey;
						}
						else
						{
							list_.remove(regEnt);
						}
					}
				}
				result_ = !list_.isEmpty();
			}
			catch (ClassCastException | IndexOutOfBoundsException|NullPointerException|UnsupportedOperationException npe) { npe.printStackTrace(); }
		}

		return result_;
	}

	public final int compareKey(final String other_)
	{
		int result_ = 0;
		if (this.key != null && other_ != null)
		{
			try { result_ = this.key.compareTo(other_); } catch (NullPointerException npe) { npe.printStackTrace(); }
		}

		return result_;
	}

	public final String getDistrictName(final Context context_)
	{
		// The resource name is the country code, "District", then the district, e.g. C_District_D.
		// Returns null when there is no context or no code for regionType.
		String result_ = null;
		if (context_ != null)
		{
			final String countryCode = FavoriteItem.countryCodeAt(this.regionType);
			if (countryCode != null)
			{
				result_ = AppUtils.getStringResource(context_, countryCode + "_" + "District" + "_" + this.district);
			}
		}

		return result_;
	}
	public final String getSiteName(final Context context_)
	{
		String result_ = null;
		if (context_ != null)
		{
			final String countryCode = FavoriteItem.countryCodeAt(this.regionType);
			if (countryCode != null)
			{
				result_ = AppUtils.getStringResource(context_, countryCode + "_" + "Site" + "_" + this.site);
			}
		}

		return result_;
	}

	/**
	 * With key null, a later sortAndDedupe removes this entry.
	 */
	public final void clearKeys()
	{
		this.district = null;
		this.site = null;
		this.key = null;
	}

	////////////////////////////////////////////////////////////////////////////////
	//  Accessors  /////////////////////////////////////////////////////////////////

	public final int getRegionType()
	{
		return this.regionType;
	}

	public final String getDistrict()
	{
		return this.district;
	}

	public final String getSite()
	{
		return this.site;
	}

	public final String getKey()
	{
		return this.key;
	}

	////////////////////////////////////////////////////////////////////////////////
	//  **********************************  ////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
}
