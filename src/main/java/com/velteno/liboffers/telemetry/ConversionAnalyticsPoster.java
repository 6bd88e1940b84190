package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.SharedPreferencesUtils;

import java.util.HashMap;

/**
 * Handler to support posting stream events to the conversion reporting server.
 *
 */
public class ConversionAnalyticsPoster implements AnalyticsPoster {

	private ConversionController conversionController;
	/**
	 * Must be set before any appstore open or session start event, since both read the advertising
	 * id from it.
	 */
	UuidManager uuidManager;
	/**
	 * Must be set before init, which reads the app name and version from it, and before session
	 * start, which keeps the posted flag in shared preferences under it.
	 */
	Context context;
	
	/**
	 * Receives the purchase conversion event raised after a successful start post. The controller
	 * passes the proxy here, so the event reaches every active stream.
	 */
	private AnalyticsPoster analyticsPoster;
	
	/**
	 * Preference file and key holding the flag that records a posted session start.
	 */
	private final static String		SHARED_PREFERENCES_NAME = "ConversionAnalyticsPoster";
	private final static String	    SHARED_PREFERENCES_KEY_START = "start";
	
	
	String appName;
	String appVersion;
	
	// ------------------------------------------------------------------
	public void init(ConversionController conversionController, AnalyticsPoster analyticsPoster)
	{
		// Both arguments are checked before any field is assigned, so a failed init leaves the
		// poster unchanged.
		if (conversionController == null)
		{
			throw new IllegalArgumentException("Conversion controller not supplied");
		}
		if (analyticsPoster == null)
		{
			throw new IllegalArgumentException("No analytics poster supplied");
		}
				
		appName = DeviceUtils.getApplicationName(context);
		if (appName == null)
		{
			// Falls back to "Unknown" so the posted app name and version are never null.
			appName = "Unknown";
		}
		
		appVersion = DeviceUtils.getApplicationVersion(context);
		if (appVersion == null)
		{
			appVersion = "Unknown";
		}
		
		this.analyticsPoster = analyticsPoster;	
		this.conversionController = conversionController;
	}
	
	@Override
	public boolean isActivatedByOfferConfig(OfferConfig offerConfig)
	{		
		return offerConfig.telemetryStreamsConversionEnabled();
	}
	
	@Override
	public void logDisplayEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void logReleaseEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void logCloseEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void logActivateEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		// Defaults to icon 0. A stored value must be an Integer: {"iconIndex": 2} selects
		// offerImageName(2), a non-Integer value throws ClassCastException, and a null value
		// throws on unboxing.
		int iconIndex = 0;
		if(data != null && data.containsKey("iconIndex"))
			iconIndex = (Integer)data.get("iconIndex");
		
		String imageName = offer.offerImageName(iconIndex);
		
		String advertisingId = uuidManager.advertisingIdentifier();
		
		// Nothing is posted on either drop path: a missing advertising id, or a target bundle id
		// that is null or empty.
		if (advertisingId == null)
		{
			// the event is dropped without an advertising id
			OffersLog.w("Offers", "Advertising id unavailable for appstore open event");
		}
		else
		{
			// Logged before the bundle id check, so a dropped event still shows this line.
			OffersLog.d("Offers", "Conversion - posting appstore open event [offer " + offer.getName()
					+ "][target " + offer.getTargetBundleId() + "][id " + advertisingId + "][appName " + appName + "]");
			
			if(offer.getTargetBundleId() == null || offer.getTargetBundleId().isEmpty())
			{
				OffersLog.e("Offers", "Conversion - unable to get target bundle info from offer, dropping out [offer " + offer + "]");
				return;
			}
			CallbackContainer<String> callbackContainer = new CallbackContainer<String>();
			conversionController.postStoreEvent(callbackContainer, advertisingId, appName,
							offer.getTargetBundleId(), imageName, offer.getSplitGroup(), offer.getAffiliateRedirectUrl());
	
			// Success is read from the container right after postStoreEvent returns. A failure is
			// only logged, not retried here.
			if(callbackContainer.getSuccess())
			{
				OffersLog.d("Offers", "Conversion - successfully posted the appstore event");
			}
			else
			{
				OffersLog.e("Offers", "Conversion - failed to post appstore event [err " + callbackContainer.getReason() + "]");
			}
		}
	}	
	
	@Override
	public void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> data)
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void logEmbedOpenForUrl(String url)
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void logEmbedCloseForUrl(String url)
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void logEmbedActivateForGameId(String gameId)
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void logEmbedActivateForUrl(String url)
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void logEmbedActivateForFacebook()
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void logEmbedActivateForTwitter()
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void logSessionStartEventWithData(HashMap<String, String> data)
	{
		if (data != null)
		{
			// The server URL is applied before any drop check, so it takes effect even when the
			// start event is skipped.
			String conversionServerUrl = data.get("conversionServerUrl");
			if(conversionServerUrl != null)
			{
				conversionController.updateConversionServerUrl(conversionServerUrl);
			}
		}
		
		// ensure only sending one start event
		String advertisingId = uuidManager.advertisingIdentifier();
	
		if (advertisingId == null)
		{
			// the event is dropped without an advertising id
			OffersLog.w("Offers", "Advertising id unavailable for session start event");
		}
		else
		{
			// Defaults to false when nothing is stored. Nothing here clears the flag, so once it
			// is set no further start event is posted.
			boolean hasPostedSessionStart = SharedPreferencesUtils.getBoolean(context, SHARED_PREFERENCES_NAME, SHARED_PREFERENCES_KEY_START, false);
			
			if (!hasPostedSessionStart)
			{
				OffersLog.d("Offers", "Conversion - posting session start event [app " + appName + "]");
				CallbackContainer<ConversionResponse> responseCallbackContainer = new CallbackContainer<ConversionResponse>();
				conversionController.postStartEvent(responseCallbackContainer,
							advertisingId, appName);
				
				if(!responseCallbackContainer.getSuccess())
				{
					OffersLog.e("Offers", "Conversion - failed to post session start [err " + responseCallbackContainer.getReason() + "]");
				}
				else
				{
					OffersLog.d("Offers", "Conversion - successfully sent the session start event [isConv " + (responseCallbackContainer.getResult() != null) + "]");
					
					// Set only after a successful post, so a failed post is tried again at the
					// next session start.
					SharedPreferencesUtils.setBoolean(context, SHARED_PREFERENCES_NAME, SHARED_PREFERENCES_KEY_START, true);
					
					// A null result means the start did not count as a conversion, matching the
					// isConv value in the log above.
					if (responseCallbackContainer.getResult() != null)
					{
						HashMap<String, Object> eventdata = new HashMap<String, Object>(); 
						
						String sourceId = responseCallbackContainer.getResult().getSourceId();
						// sourceId is put even when null; imageName and splitGroup are added only
						// when present.
						eventdata.put("sourceId", sourceId);
						
						String imageName = responseCallbackContainer.getResult().getImageName();
						if (imageName != null)
						{
							eventdata.put("imageName", imageName);
						}
						String splitGroup = responseCallbackContainer.getResult().getSplitGroup();
						if (splitGroup != null)
						{
							eventdata.put("splitGroup", splitGroup);
						}
						// Goes through analyticsPoster, not through this class's own empty
						// logPurchaseConversionEventWithData.
						this.analyticsPoster.logPurchaseConversionEventWithData(eventdata);
					}
				}
			}
		}
			
	}

	@Override
	public void logPurchaseConversionEventWithData(HashMap<String, Object> data)
	{
		// This poster is only used for session start and the appstore open events
	}

	@Override
	public void flushEvents()
	{
		// This poster is only used for session start and the appstore open events
	}

}
