package com.velteno.liboffers.model;

/**
 * The conversion the server found for a session start: the app whose offer led here, and the icon
 * and split group that offer was shown with.
 */
public class ConversionResponse
{
	private final String sourceId;
	private final String imageName;
	private final String splitGroup;

	public ConversionResponse(String sourceId, String imageName, String splitGroup)
	{
		this.sourceId = sourceId;
		this.imageName = imageName;
		this.splitGroup = splitGroup;
	}

	public String getSourceId()
	{
		return sourceId;
	}

	public String getImageName()
	{
		return imageName;
	}

	public String getSplitGroup()
	{
		return splitGroup;
	}
}
