/*
 * Maps each AnalyticsPoster call to one Google Analytics event hit. init builds the tracker from
 * the config's tracking id, and every log method then passes a fixed action name and a label to
 * send. The label is the offer's name for offer events, the URL or game id for embed events, a
 * fixed network name for Facebook and Twitter, and none for session start. None of the data maps
 * is read, except for purchase conversion's sourceId.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Sends each event as one Google Analytics event hit (category "offers", the event as action)
 * on the tracker for the config's tracking id.
 */
public class GoogleAnalyticsPoster implements AnalyticsPoster
{
	private static final String CATEGORY = "offers";

	/**
	 * Null until init runs. Every log method sends through it, so init must come first or the
	 * first send throws a NullPointerException.
	 */
	private Tracker tracker;

	// ------------------------------------------------------------------
	public void init(OfferConfig offerConfig, Context context, GoogleAnalytics googleAnalytics)
	{
		// A config without a tracking id is refused before any tracker is made, and any earlier
		// tracker is kept.
		if (offerConfig.getGoogleAnalyticsTrackingId() == null)
		{
			throw new IllegalArgumentException("No Google Analytics tracking id in the offer config");
		}
		// Each init call makes a new tracker and replaces the one before it.
		tracker = googleAnalytics.newTracker(offerConfig.getGoogleAnalyticsTrackingId());
	}

	// ------------------------------------------------------------------
	private void send(String action, String label)
	{
		tracker.send(new HitBuilders.EventBuilder().setCategory(CATEGORY).setAction(action).setLabel(label).build());
	}

	@Override
	public boolean isActivatedByOfferConfig(OfferConfig offerConfig)
	{
		// Decided by the stream list alone; the tracking id is checked only in init.
		return offerConfig.telemetryStreamsGoogleAnalyticsEnabled();
	}

	@Override
	public void logDisplayEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		send("display", offer.getName());
	}

	@Override
	public void logReleaseEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		send("release", offer.getName());
	}

	@Override
	public void logCloseEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		send("close", offer.getName());
	}

	@Override
	public void logActivateEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		send("activate", offer.getName());
	}

	@Override
	public void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		send("appstore_open", offer.getName());
	}

	@Override
	public void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		send("webpage_open", offer.getName());
	}

	@Override
	public void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		send("interstitial_open", offer.getName());
	}

	@Override
	public void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		send("interstitial_close", offer.getName());
	}

	@Override
	public void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		send("interstitial_clickthru", offer.getName());
	}

	@Override
	public void logEmbedOpenForUrl(String url)
	{
		send("embed_open", url);
	}

	@Override
	public void logEmbedCloseForUrl(String url)
	{
		send("embed_close", url);
	}

	@Override
	public void logEmbedActivateForGameId(String gameId)
	{
		send("embed_activate", gameId);
	}

	@Override
	public void logEmbedActivateForUrl(String url)
	{
		// Shares the action embed_activate with the game id, Facebook and Twitter variants, so
		// only the label tells them apart.
		send("embed_activate", url);
	}

	@Override
	public void logEmbedActivateForFacebook()
	{
		send("embed_activate", "facebook");
	}

	@Override
	public void logEmbedActivateForTwitter()
	{
		send("embed_activate", "twitter");
	}

	@Override
	public void logSessionStartEventWithData(HashMap<String, String> data)
	{
		// Sends no label, and the session data is not sent.
		send("session_start", null);
	}

	@Override
	public void logPurchaseConversionEventWithData(HashMap<String, Object> data)
	{
		// The label is the data's sourceId, which must be a String or the cast throws
		// ClassCastException. A null map or a missing key sends no label.
		send("purchase_conversion", data == null ? null : (String) data.get("sourceId"));
	}

	@Override
	public void flushEvents()
	{
		// Each hit is handed to the tracker as it is logged; nothing is held here.
	}
}
