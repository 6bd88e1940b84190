package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.session.OfferConfigUpdateObserver;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.VeltenoDependencyException;
import com.velteno.liboffers.utils.OffersLog;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Controller for posting to various telemetry streams, configured by the offersconfig
 * 
 *
 */
public class AnalyticsPostController implements OfferConfigUpdateObserver {
	
	// content ==========================================================
		
	ConversionController conversionController;
	
	UuidManager uuidManager;
	
	AnalyticsPosterProxy posterProxy;
	
	AnalyticsPoster googleAnalyticsPoster;
	
	AnalyticsPoster conversionAnalyticsPoster;
	
	Context rootContext;
	
	/**
	 * Fixed dispatch order for the proxy: the Google Analytics poster first, then the conversion
	 * poster. Active lists built from it keep that order.
	 */
	List<AnalyticsPoster> allTelemetryStreams;
	/**
	 * Holds the last config received. It is null until the first offerConfigUpdated call, so that
	 * first call always builds the stream list.
	 */
	OfferConfig currentOfferConfig;
	
	// ------------------------------------------------------------------
	void afterInject()
	{
		// Both injected posters must be non-null here, since initialiseTelemetryStreams calls
		// methods on every entry.
		allTelemetryStreams = new ArrayList<AnalyticsPoster>(2);
		allTelemetryStreams.add(googleAnalyticsPoster);
		allTelemetryStreams.add(conversionAnalyticsPoster);
		
		// An empty list rather than null, so every proxied call runs an empty loop until a config
		// selects the active posters.
		posterProxy.setPosterImplementations(new ArrayList<AnalyticsPoster>(0)); // default to nothing until the config is known
	}
	
	// ------------------------------------------------------------------
	void checkGoogleAnalyticsAvailability()
	{
		createGoogleAnalyticsInstance();
		// the instance is deliberately ignored, this only bombs out if the dependency is missing
	}
	
	// ------------------------------------------------------------------
	private GoogleAnalytics createGoogleAnalyticsInstance()
	{		
		GoogleAnalytics ga = null;
		
		try
		{
			// A missing class, a missing getInstance(Context), an access failure or an exception
			// thrown inside getInstance all end as VeltenoDependencyException with the same
			// build hint.
			Class<?> gaClz = Class.forName("com.google.android.gms.analytics.GoogleAnalytics");
			Method instanceMethod = gaClz.getMethod("getInstance", Context.class);
			// The receiver is null because getInstance is static. rootContext must already be
			// injected.
			ga = (GoogleAnalytics) instanceMethod.invoke(null, rootContext);
		}
		catch(ClassNotFoundException e)
		{
			throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. Please ensure GoogleAnalytics from the Google Play Services library is being included in the build", e);
		}
		catch (NoSuchMethodException e)
		{
			throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. Please ensure GoogleAnalytics from the Google Play Services library is being included in the build", e);
		}
		catch (IllegalAccessException e)
		{
			throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. Please ensure GoogleAnalytics from the Google Play Services library is being included in the build", e);
		}
		catch (InvocationTargetException e)
		{
			throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. Please ensure GoogleAnalytics from the Google Play Services library is being included in the build", e);
		}
		
		return ga;
	}

	// ------------------------------------------------------------------
	public AnalyticsPoster getAnalyticsPoster()
	{
		return posterProxy;
	}
	
	// ------------------------------------------------------------------
	public OfferGuiTelemetryHandler getOfferGuiTelemetryHandler()
	{
		return posterProxy;
	}
	
	/**
	 * Callback from the OfferConfig being fetched. Here if the telemetry streams have changed,
	 * the active poster needs to be modified
	 */
	// ------------------------------------------------------------------
	@Override
	public void offerConfigUpdated(OfferConfig offerConfig)
	{	
		// Only a change in telemetry streams rebuilds the posters. offerConfig must be non-null,
		// and the stored config must return non-null streams for equals to run.
		if (currentOfferConfig == null || !currentOfferConfig.getTelemetryStreams().equals(offerConfig.getTelemetryStreams()))
		{
			// This must be stored before initialising, because the Google Analytics poster is
			// initialised with currentOfferConfig, not with the parameter.
			currentOfferConfig = offerConfig;
			
			posterProxy.setPosterImplementations(this.initialiseTelemetryStreams(offerConfig));
		}
		else 
		{
			// Still kept, so the next comparison and any later initialisation use the newest
			// config.
			currentOfferConfig = offerConfig;
		}
	}
	
	// ------------------------------------------------------------------
	private List<AnalyticsPoster> initialiseTelemetryStreams(OfferConfig offerConfiguration)
	{
		// Every rebuild calls init again on each active poster, so init may run more than once on
		// the same instance.
		List<AnalyticsPoster> supportedTelemetryStreams = new ArrayList<AnalyticsPoster>(allTelemetryStreams.size());
		
		OffersLog.d("Offers", "AnalyticsPostController - new telemetry streams from OfferConfig [" + offerConfiguration.getTelemetryStreams() + "]");
		
		for (AnalyticsPoster poster : allTelemetryStreams)
		{
			if (poster.isActivatedByOfferConfig(offerConfiguration))
			{
				supportedTelemetryStreams.add(poster);
				
				// The conversion poster gets the proxy as its poster, so conversion events it
				// raises go out through all active streams.
				if (poster instanceof ConversionAnalyticsPoster)
				{
					((ConversionAnalyticsPoster)poster).init(conversionController, posterProxy);
				}
				else if (poster instanceof GoogleAnalyticsPoster)
				{
					// A missing dependency throws VeltenoDependencyException from here
					// unwrapped; only init failures become IllegalStateException. Either way the
					// proxy keeps its previous list.
					GoogleAnalytics ga = createGoogleAnalyticsInstance();
					// init this one as soon as it's enabled, so it's not possible usage of it in flight without init
					try
					{
						((GoogleAnalyticsPoster)poster).init(currentOfferConfig, rootContext, ga);
					}
					catch (Throwable t)
					{
						throw new IllegalStateException("Failed to initialise GoogleAnalyticsPoster", t);
					}
				}
			}
		}
		
		return supportedTelemetryStreams;
	}

}
