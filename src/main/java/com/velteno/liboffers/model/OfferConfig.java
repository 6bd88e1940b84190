package com.velteno.liboffers.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The offers configuration: which telemetry streams are on, and the Google Analytics tracking id.
 */
public class OfferConfig
{
	public static final String STREAM_CONVERSION = "conversion";
	public static final String STREAM_GOOGLE_ANALYTICS = "googleanalytics";

	private final Set<String> telemetryStreams;
	private final String googleAnalyticsTrackingId;

	// ------------------------------------------------------------------
	public OfferConfig(Collection<String> telemetryStreams, String googleAnalyticsTrackingId)
	{
		this.telemetryStreams = telemetryStreams == null ? Collections.<String>emptySet()
				: Collections.unmodifiableSet(new HashSet<String>(telemetryStreams));
		this.googleAnalyticsTrackingId = googleAnalyticsTrackingId;
	}

	/**
	 * A set, never null, so two configs naming the same streams in any order are equal.
	 */
	public Set<String> getTelemetryStreams()
	{
		return telemetryStreams;
	}

	public boolean telemetryStreamsConversionEnabled()
	{
		return telemetryStreams.contains(STREAM_CONVERSION);
	}

	public boolean telemetryStreamsGoogleAnalyticsEnabled()
	{
		return telemetryStreams.contains(STREAM_GOOGLE_ANALYTICS);
	}

	public String getGoogleAnalyticsTrackingId()
	{
		return googleAnalyticsTrackingId;
	}
}
