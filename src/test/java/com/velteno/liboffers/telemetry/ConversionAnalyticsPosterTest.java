/*
 * Runs the conversion poster against a ConversionServer that is started before each test and
 * stopped after it, with AdvertisingIdClient set to a fixed advertising ID and tracking allowed.
 * The tests check when a session start counts as a conversion and reaches every stream, which
 * fields an app-store open posts, which events are dropped, and that a start that failed to post
 * is sent at the next start.
 */
package com.velteno.liboffers.telemetry;

import static com.velteno.liboffers.model.OfferConfig.STREAM_CONVERSION;
import static com.velteno.liboffers.model.OfferConfig.STREAM_GOOGLE_ANALYTICS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.Tracker;
import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.standin.conversion.ConversionServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConversionAnalyticsPosterTest
{
	private static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";
	private static final Offer OFFER = new Offer("Racer", "com.example.racer", List.of("icon_a.png", "icon_b.png"), "B", "https://store.example/racer");

	private final Context context = RuntimeEnvironment.getApplication();
	private ConversionServer server;

	@Before
	public void setUp() throws Exception
	{
		// With false as the second argument tracking is not limited, so the ID is given out.
		AdvertisingIdClient.setDevice(AD_ID, false);
		Tracker.sentHits.clear();
		server = ConversionServer.start();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/**
	 * Each call builds a fresh controller; a second call is used below as a restart of the app.
	 */
	private AnalyticsPostController wired(String... streams)
	{
		AnalyticsPostController controller = AnalyticsPostControllerFactory.create(context);
		controller.offerConfigUpdated(new OfferConfig(List.of(streams), "UA-1"));
		return controller;
	}

	private static HashMap<String, String> start(String url)
	{
		return new HashMap<String, String>(Map.of("conversionServerUrl", url));
	}

	@Test
	public void firstStartAfterAStoreOpenForThisAppIsAConversionToEveryStream()
	{
		// another app on this device sent the player to this app's store page
		ConversionController otherApp = new ConversionController();
		otherApp.updateConversionServerUrl(server.url());
		// Posts a store open that targets this app's package, from source com.example.source with
		// icon icon_b.png and split group B. The conversion must report these three values.
		otherApp.postStoreEvent(new CallbackContainer<String>(), AD_ID, "com.example.source", context.getPackageName(), "icon_b.png", "B", null);

		AnalyticsPostController controller = wired(STREAM_CONVERSION, STREAM_GOOGLE_ANALYTICS);
		List<Object> conversions = new ArrayList<Object>();
		// This recording poster is appended straight into the proxy's list, so it also hears the
		// conversion event and keeps its data map.
		controller.posterProxy.allTelemetryStreams.add((AnalyticsPoster) Proxy.newProxyInstance(AnalyticsPoster.class.getClassLoader(),
				new Class<?>[] { AnalyticsPoster.class }, (proxy, method, args) -> {
					if (method.getName().equals("logPurchaseConversionEventWithData"))
					{
						conversions.add(args[0]);
					}
					return null;
				}));
		controller.getAnalyticsPoster().logSessionStartEventWithData(start(server.url()));

		assertEquals(List.of(Map.of("sourceId", "com.example.source", "imageName", "icon_b.png", "splitGroup", "B")), conversions);
		// The analytics stream gets the conversion too: its second hit is a purchase_conversion
		// event labelled with the source app.
		assertEquals(Map.of("&t", "event", "&tid", "UA-1", "&ec", "offers", "&ea", "purchase_conversion", "&el", "com.example.source"),
				Tracker.sentHits.get(1));

		// posted once: not again in this run, nor after a restart
		controller.getAnalyticsPoster().logSessionStartEventWithData(start(server.url()));
		wired(STREAM_CONVERSION).getAnalyticsPoster().logSessionStartEventWithData(start(server.url()));
		assertEquals(1, server.starts().size());
	}

	@Test
	public void appstoreOpenPostsTheOfferWithTheChosenIcon() throws Exception
	{
		AnalyticsPoster poster = wired(STREAM_CONVERSION).getAnalyticsPoster();
		poster.logSessionStartEventWithData(start(server.url()));
		HashMap<String, Object> data = new HashMap<String, Object>();
		// iconIndex 1 picks the second name in the offer's icon list, icon_b.png, as the posted
		// imageName.
		data.put("iconIndex", 1);
		poster.logAppstoreOpenEventForOffer(OFFER, data);

		JSONObject open = server.storeOpens().get(0);
		String[] expected = { "advertisingId", AD_ID, "appName", context.getPackageName(), "targetBundleId", "com.example.racer",
				"imageName", "icon_b.png", "splitGroup", "B", "redirectUrl", "https://store.example/racer" };
		// expected holds key, value pairs, so the loop steps by two.
		for (int i = 0; i < expected.length; i += 2)
		{
			assertEquals(expected[i + 1], open.getString(expected[i]));
		}
		// the start before it found no store open, so it was no conversion
		assertFalse(server.starts().get(0).has("conversion"));
	}

	@Test
	public void eventsWithoutAdvertisingIdOrTargetBundleAreDropped()
	{
		AnalyticsPoster poster = wired(STREAM_CONVERSION).getAnalyticsPoster();
		// With no advertising ID, the start and the store open are dropped. With the ID back, an
		// offer with an empty target bundle is dropped too, so the server sees nothing.
		AdvertisingIdClient.setDevice(null, false);
		poster.logSessionStartEventWithData(start(server.url()));
		poster.logAppstoreOpenEventForOffer(OFFER, null);
		AdvertisingIdClient.setDevice(AD_ID, false);
		poster.logAppstoreOpenEventForOffer(new Offer("Nowhere", "", List.of("icon_a.png"), "A", null), null);
		assertTrue(server.storeOpens().isEmpty());
		assertTrue(server.starts().isEmpty());

		// the dropped start still set the server's address
		poster.logSessionStartEventWithData(null);
		// This is the first start the server ever receives, because the one before it was dropped.
		assertEquals(1, server.starts().size());
	}

	@Test
	public void failedStartIsPostedAgainAtTheNextStart() throws Exception
	{
		// Starting a server and stopping it at once gives an address where nothing answers, so the
		// first start fails to post.
		ConversionServer down = ConversionServer.start();
		down.stop();
		AnalyticsPoster poster = wired(STREAM_CONVERSION).getAnalyticsPoster();
		poster.logSessionStartEventWithData(start(down.url()));
		poster.logSessionStartEventWithData(start(server.url()));
		// The server that is up receives exactly one start.
		assertEquals(1, server.starts().size());
	}
}
