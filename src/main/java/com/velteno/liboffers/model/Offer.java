package com.velteno.liboffers.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One offer shown by the offer GUI: the app it promotes and the icons it can be shown with.
 */
public class Offer
{
	private final String name;
	private final String targetBundleId;
	private final List<String> imageNames;
	private final String splitGroup;
	private final String affiliateRedirectUrl;

	// ------------------------------------------------------------------
	public Offer(String name, String targetBundleId, List<String> imageNames, String splitGroup, String affiliateRedirectUrl)
	{
		this.name = name;
		this.targetBundleId = targetBundleId;
		this.imageNames = imageNames == null ? new ArrayList<String>(0) : new ArrayList<String>(imageNames);
		this.splitGroup = splitGroup;
		this.affiliateRedirectUrl = affiliateRedirectUrl;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The package name of the promoted app.
	 */
	public String getTargetBundleId()
	{
		return targetBundleId;
	}

	/**
	 * The image name of the icon at iconIndex, or null when the offer has no such icon.
	 */
	public String offerImageName(int iconIndex)
	{
		return iconIndex >= 0 && iconIndex < imageNames.size() ? imageNames.get(iconIndex) : null;
	}

	public String getSplitGroup()
	{
		return splitGroup;
	}

	public String getAffiliateRedirectUrl()
	{
		return affiliateRedirectUrl;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
