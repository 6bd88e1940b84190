/*
 * Declares the calls every telemetry stream answers: a config check, offer events that carry the
 * offer and a free-form data map, embed events keyed by URL, game id or social network, session
 * start, purchase conversion, and a flush.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.HashMap;

/**
 * One telemetry stream: receives every offer, embed, session and conversion event.
 */
public interface AnalyticsPoster
{
	/**
	 * Lets a caller ask whether a given config switches this stream on; GoogleAnalyticsPoster
	 * answers from the googleanalytics stream flag alone.
	 */
	boolean isActivatedByOfferConfig(OfferConfig offerConfig);

	void logDisplayEventForOffer(Offer offer, HashMap<String, Object> data);

	void logReleaseEventForOffer(Offer offer, HashMap<String, Object> data);

	void logCloseEventForOffer(Offer offer, HashMap<String, Object> data);

	void logActivateEventForOffer(Offer offer, HashMap<String, Object> data);

	void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> data);

	void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> data);

	void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> data);

	void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> data);

	void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> data);

	void logEmbedOpenForUrl(String url);

	void logEmbedCloseForUrl(String url);

	void logEmbedActivateForGameId(String gameId);

	void logEmbedActivateForUrl(String url);

	void logEmbedActivateForFacebook();

	void logEmbedActivateForTwitter();

	/**
	 * Session data maps text to text, unlike the object values of the offer events; the example
	 * passes conversionServerUrl in it.
	 */
	void logSessionStartEventWithData(HashMap<String, String> data);

	void logPurchaseConversionEventWithData(HashMap<String, Object> data);

	/**
	 * GoogleAnalyticsPoster leaves this empty because it hands each hit over as it is logged.
	 */
	void flushEvents();
}
