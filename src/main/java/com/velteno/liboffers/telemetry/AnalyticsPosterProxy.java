/*
 * Fans each telemetry call out to whatever list of posters was last handed to
 * setPosterImplementations, so callers keep one object while the active streams change underneath
 * them. While that list is null or empty, every call is dropped except a session start, which is
 * remembered and replayed once a non-empty list arrives. The offerWas callbacks of the GUI handler
 * interface route to the matching log methods, so GUI events and internal events take one path to
 * the posters.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This will contain the active 'real' analytics poster implementations. The OfferGUI won't have to call
 * each implementation directly, but will call this wrapped version that will then call all the relevant
 * analytics implementations
 *
 */
public class AnalyticsPosterProxy implements OfferGuiTelemetryHandler, AnalyticsPoster {
	
	// content ==========================================================
	
	private boolean				pendingSessionStartEvent = false;
	/**
	 * Data of the most recent session start requested while no posters were set; each such request
	 * overwrites it, so only the last one is replayed.
	 */
	private HashMap<String, String>	pendingSessionStartData = null;
	/**
	 * The list that calls fan out to. When it is null or empty, every call does nothing except
	 * session start, which is kept pending and sent once a list with posters is set.
	 */
	List<AnalyticsPoster>		allTelemetryStreams = new ArrayList<AnalyticsPoster>(3);
	
	// ------------------------------------------------------------------
	public void setPosterImplementations(List<AnalyticsPoster> implList)
	{
		// The caller's list object itself is stored, and it is assigned before the replay below so
		// that the replayed start event reaches the new posters instead of being queued again.
		allTelemetryStreams = implList;
		// Example: afterInject sets an empty list, so a session start logged then only sets the
		// pending flag; when offerConfigUpdated later supplies a list holding the conversion
		// poster, this branch fires and sends the stored data once. A null or empty list leaves
		// the pending event in place.
		if (pendingSessionStartEvent && implList != null && !implList.isEmpty())
		{
			// Cleared before replaying; because the list is now non-empty, the replay goes
			// straight to the posters rather than back into the pending branch.
			pendingSessionStartEvent = false;
			logSessionStartEventWithData(pendingSessionStartData);
		}
	}
	
	// ------------------------------------------------------------------
	@Override
	public boolean isActivatedByOfferConfig(OfferConfig offerConfig)
	{
		// The proxy is never filtered by an offer config itself, so this always throws.
		throw new IllegalStateException("Shouldn't be asking the controller, this is for the concrete implementations");
	}

	// ------------------------------------------------------------------
	@Override
	public void logDisplayEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		// The offer's name is read for the log before the list is checked, so a null offer throws
		// here even when no posters are set.
		OffersLog.d("Offers", "PostController - logDisplayEventForOffer [offer " + offer.getName() + "]");
		if (allTelemetryStreams != null)
		{
			// Posters are called in list order; an exception from one propagates, and the posters
			// after it are not called for this event.
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logDisplayEventForOffer(offer, data);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logReleaseEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		OffersLog.d("Offers", "PostController - logReleaseEventForOffer [offer " + offer.getName() + "]");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logReleaseEventForOffer(offer, data);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logCloseEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		OffersLog.d("Offers", "PostController - logCloseEventForOffer [offer " + offer.getName() + "]");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logCloseEventForOffer(offer, data);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logActivateEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		OffersLog.d("Offers", "PostController - logActivateEventForOffer [offer " + offer.getName() + "]");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logActivateEventForOffer(offer, data);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		OffersLog.d("Offers", "PostController - logAppstoreOpenEventForOffer [offer " + offer.getName() + "]");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logAppstoreOpenEventForOffer(offer, data);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		OffersLog.d("Offers", "PostController - logWebpageOpenEventForOffer [offer " + offer.getName() + "]");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logWebpageOpenEventForOffer(offer, data);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		OffersLog.d("Offers", "PostController - logInterstitialOpenEventForOffer [offer " + offer.getName() + "]");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logInterstitialOpenEventForOffer(offer, data);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		OffersLog.d("Offers", "PostController - logInterstitialCloseEventForOffer [offer " + offer.getName() + "]");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logInterstitialCloseEventForOffer(offer, data);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		OffersLog.d("Offers", "PostController - logInterstitialClickThruEventForOffer [offer " + offer.getName() + "]");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logInterstitialClickThruEventForOffer(offer, data);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logEmbedOpenForUrl(String url)
	{
		// The url is logged and passed on as given; a null url prints as null and still reaches
		// each poster.
		OffersLog.d("Offers", "PostController - logEmbedOpenForUrl [url " + url + "]");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logEmbedOpenForUrl(url);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logEmbedCloseForUrl(String url)
	{
		OffersLog.d("Offers", "PostController - logEmbedCloseForUrl [url " + url + "]");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logEmbedCloseForUrl(url);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logEmbedActivateForGameId(String gameId)
	{
		OffersLog.d("Offers", "PostController - logEmbedActivateForGameId [gameId " + gameId + "]");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logEmbedActivateForGameId(gameId);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logEmbedActivateForUrl(String url)
	{
		OffersLog.d("Offers", "PostController - logEmbedActivateForUrl [url " + url + "]");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logEmbedActivateForUrl(url);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logEmbedActivateForFacebook()
	{
		// Events with no arguments are still sent to every active poster; posters that ignore them
		// do so in their own code.
		OffersLog.d("Offers", "PostController - logEmbedActivateForFacebook");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logEmbedActivateForFacebook();
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logEmbedActivateForTwitter()
	{
		OffersLog.d("Offers", "PostController - logEmbedActivateForTwitter");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logEmbedActivateForTwitter();
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logSessionStartEventWithData(HashMap<String, String> data)
	{
		OffersLog.d("Offers", "PostController - logSessionStartEvent");
		// with no streams set yet, only remember that a start event was requested, and its data
		if (allTelemetryStreams == null || allTelemetryStreams.isEmpty())
		{
			// Repeated calls while no posters are set keep the flag true and replace the stored
			// data.
			pendingSessionStartEvent = true;
			pendingSessionStartData = data;
		}
		else
		{
			// With posters set, the data goes to each of them directly and nothing is kept
			// pending.
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.logSessionStartEventWithData(data);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void logPurchaseConversionEventWithData(HashMap<String, Object> data)
	{
		OffersLog.d("Offers", "PostController - logPurchaseConversionEventWithData");
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				// ConversionAnalyticsPoster calls this on the proxy after a successful start event
				// and ignores it itself, so the purchase conversion reaches the other active
				// posters.
				p.logPurchaseConversionEventWithData(data);
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void flushEvents()
	{
		// Unlike the other fan-out methods, this one writes no debug log; with a null list it does
		// nothing.
		if (allTelemetryStreams != null)
		{
			for (AnalyticsPoster p : allTelemetryStreams)
			{
				p.flushEvents();
			}
		}
	}

	// ------------------------------------------------------------------
	@Override
	public void offerWasDisplayedWithData(Offer offer, HashMap<String, Object> data)
	{
		// The GUI handler's display, release, activate and close callbacks reuse the matching log
		// methods, so they share their logging, null handling and fan-out.
		logDisplayEventForOffer(offer, data);
	}

	// ------------------------------------------------------------------
	@Override
	public void offerWasReleasedWithData(Offer offer, HashMap<String, Object> data)
	{
		logReleaseEventForOffer(offer, data);
	}

	// ------------------------------------------------------------------
	@Override
	public void offerWasActivatedWithData(Offer offer, HashMap<String, Object> data)
	{
		logActivateEventForOffer(offer, data);
	}

	// ------------------------------------------------------------------
	@Override
	public void offerWasClosedWithData(Offer offer, HashMap<String, Object> data)
	{
		logCloseEventForOffer(offer, data);
	}

	
}
