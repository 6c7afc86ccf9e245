/*
 * Base for district-and-site entries identified by a string key that subclasses build.
 * sortAndDedupe orders a list by key and thins it to one entry per key. The name getters turn
 * region type, district and site into string resource names.
 */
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
			// For example, keys null and "1_A" give -1 + 0 = -1, so the null one sorts first; two
			// null keys give -1 + 1 = 0.
			return (key1 == null || key2 == null ? (key1 == null ? -1 : 0) + (key2 == null ? 1 : 0) : o1.compareKey(key2));
		}
	};

	/**
	 * Passed to FavoriteItem.countryCodeAt to pick the country prefix of resource names.
	 */
	protected int regionType;

	protected String district, site;
	protected String key;

	////////////////////////////////////////////////////////////////////////////////
	//  Implementation  ////////////////////////////////////////////////////////////

	public static boolean sortAndDedupe(final List<RegionEntry> list)
	{
		boolean result = false;
		if ((list != null) && !list.isEmpty())
		{
			try
			{
				// Sorting places equal keys next to each other and entries with null keys at the
				// front.
				Collections.sort(list, RegionEntry.KEY_ORDER);

				String lastKey = "";
				RegionEntry entry;
				// Walks from the end, so removals only shift entries already visited. Keys [a, b,
				// b, c] leave [a, b, c]: at the first b, the copy at j + 1 is removed.
				for (int j = list.size() - 1; j >= 0; j--)
				{
					entry = list.get(j);
					if (entry != null)
					{
						final String entryKey = entry.key;
						if (entryKey != null)
						{
							if (entryKey.compareTo(lastKey) == 0)
							{
								list.remove(j + 1);
							}
							else lastKey = entryKey;
						}
						else
						{
							// Entries with a null key are removed; null entries themselves stay in
							// the list.
							list.remove(entry);
						}
					}
				}
				// False for a list that ends up empty, or when one of the caught exceptions was
				// thrown.
				result = !list.isEmpty();
			}
			catch (ClassCastException | IndexOutOfBoundsException|NullPointerException|UnsupportedOperationException ex) { ex.printStackTrace(); }
		}

		return result;
	}

	/**
	 * Returns 0 when either key is null, which is why KEY_ORDER handles nulls itself before
	 * calling this.
	 */
	public final int compareKey(final String other)
	{
		int result = 0;
		if (this.key != null && other != null)
		{
			try { result = this.key.compareTo(other); } catch (NullPointerException npe) { npe.printStackTrace(); }
		}

		return result;
	}

	/**
	 * With country code "AB" and district "North", the resource looked up is "AB_District_North".
	 * Returns null without a context or a country code.
	 */
	public final String getDistrictName(final Context context)
	{
		String result = null;
		if (context != null)
		{
			final String countryCode = FavoriteItem.countryCodeAt(this.regionType);
			if (countryCode != null)
			{
				result = AppUtils.getStringResource(context, countryCode + "_" + "District" + "_" + this.district);
			}
		}

		return result;
	}
	public final String getSiteName(final Context context)
	{
		String result = null;
		if (context != null)
		{
			final String countryCode = FavoriteItem.countryCodeAt(this.regionType);
			if (countryCode != null)
			{
				result = AppUtils.getStringResource(context, countryCode + "_" + "Site" + "_" + this.site);
			}
		}

		return result;
	}

	/**
	 * After this the entry has no key, so sortAndDedupe removes it.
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
