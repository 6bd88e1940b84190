package com.velteno.liboffers.telemetry;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.Tracker;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsPosterTest
{
	@Test
	public void eachEventIsOneHitOnTheTrackerOfTheConfigsTrackingId()
	{
		Tracker.sentHits.clear();
		AnalyticsPostController controller = AnalyticsPostControllerFactory.create(RuntimeEnvironment.getApplication());
		controller.offerConfigUpdated(new OfferConfig(List.of(OfferConfig.STREAM_GOOGLE_ANALYTICS), "UA-7"));

		controller.getOfferGuiTelemetryHandler().offerWasDisplayedWithData(new Offer("Racer", "com.example.racer", null, null, null), null);
		controller.getAnalyticsPoster().logEmbedActivateForTwitter();
		controller.getAnalyticsPoster().logSessionStartEventWithData(null);

		assertEquals(List.of(
				Map.of("&t", "event", "&tid", "UA-7", "&ec", "offers", "&ea", "display", "&el", "Racer"),
				Map.of("&t", "event", "&tid", "UA-7", "&ec", "offers", "&ea", "embed_activate", "&el", "twitter"),
				Map.of("&t", "event", "&tid", "UA-7", "&ec", "offers", "&ea", "session_start")), Tracker.sentHits);
	}
}
