/*
 * Checks how AnalyticsPostController turns the stream lists of offer configs into the posters its
 * AnalyticsPosterProxy forwards to, reading what the analytics Tracker class collects in its
 * static sentHits list. The tests follow the active posters across configs, reload the library
 * without the analytics classes, and check each hit's fields. sentHits is shared, so the tests
 * that read it clear it first.
 */
package com.velteno.liboffers.telemetry;

import static com.velteno.liboffers.model.OfferConfig.STREAM_CONVERSION;
import static com.velteno.liboffers.model.OfferConfig.STREAM_GOOGLE_ANALYTICS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsPostControllerTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void configStreamsChooseTheActivePosters()
	{
		Tracker.sentHits.clear();
		AnalyticsPostController controller = AnalyticsPostControllerFactory.create(context);
		AnalyticsPosterProxy proxy = controller.posterProxy;
		// Before any config the proxy has no posters, so this display event reaches nothing and
		// records no hit.
		controller.getOfferGuiTelemetryHandler().offerWasDisplayedWithData(new Offer("Racer", "com.example.racer", null, null, null), null);
		assertTrue(proxy.allTelemetryStreams.isEmpty());
		assertTrue(Tracker.sentHits.isEmpty());

		controller.offerConfigUpdated(new OfferConfig(List.of(STREAM_CONVERSION), null));
		assertEquals(List.of(controller.conversionAnalyticsPoster), proxy.allTelemetryStreams);

		controller.offerConfigUpdated(new OfferConfig(List.of(STREAM_CONVERSION, STREAM_GOOGLE_ANALYTICS), "UA-1"));
		List<AnalyticsPoster> both = proxy.allTelemetryStreams;
		// The analytics poster comes first even though this config listed the conversion stream
		// first, so the order is the controller's, not the config's.
		assertEquals(List.of(controller.googleAnalyticsPoster, controller.conversionAnalyticsPoster), both);

		// the same streams in another order, with another tracking id: nothing is rebuilt
		controller.offerConfigUpdated(new OfferConfig(List.of(STREAM_GOOGLE_ANALYTICS, STREAM_CONVERSION), "UA-2"));
		// assertSame shows the list object itself was kept. Since nothing was rebuilt, the next
		// hit still carries the first tracking id, UA-1, not UA-2.
		assertSame(both, proxy.allTelemetryStreams);
		controller.getAnalyticsPoster().logEmbedOpenForUrl("https://example.com");
		assertEquals("UA-1", Tracker.sentHits.get(0).get("&tid"));
	}

	@Test
	public void googleAnalyticsStreamWithoutTheLibraryRaisesDependencyException() throws Exception
	{
		// loads liboffers afresh from a class loader that has no Google Analytics classes
		ClassLoader parent = getClass().getClassLoader();
		// Handles three cases by name: analytics classes are refused, classes outside liboffers
		// come from the parent, and liboffers classes are defined here from the parent's bytecode.
		// Their references then resolve through this loader and meet the refusal.
		ClassLoader noAnalytics = new ClassLoader(parent)
		{
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				if (name.startsWith("com.google.android.gms.analytics."))
				{
					throw new ClassNotFoundException(name);
				}
				if (!name.startsWith("com.velteno.liboffers."))
				{
					return super.loadClass(name, resolve);
				}
				// The per-name lock and the findLoadedClass check stop this loader from defining a
				// class twice, which defineClass would reject with a LinkageError.
				synchronized (getClassLoadingLock(name))
				{
					Class<?> loaded = findLoadedClass(name);
					if (loaded != null)
					{
						return loaded;
					}
					try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class"))
					{
						byte[] bytes = in.readAllBytes();
						return defineClass(name, bytes, 0, bytes.length);
					}
					catch (Exception e)
					{
						throw new ClassNotFoundException(name, e);
					}
				}
			}
		};
		// Reflection is needed from here on, because classes from the new loader are different
		// types from the ones the test was compiled against.
		Object controller = noAnalytics.loadClass(AnalyticsPostControllerFactory.class.getName())
				.getMethod("create", Context.class).invoke(null, context);
		// OfferConfig comes from the same loader so that its type matches the parameter of that
		// controller's offerConfigUpdated.
		Class<?> configClass = noAnalytics.loadClass(OfferConfig.class.getName());
		Object config = configClass.getConstructor(Collection.class, String.class)
				.newInstance(List.of(STREAM_GOOGLE_ANALYTICS), "UA-1");
		try
		{
			controller.getClass().getMethod("offerConfigUpdated", configClass).invoke(controller, config);
			fail("no exception");
		}
		catch (InvocationTargetException e)
		{
			// The thrown exception arrives wrapped in InvocationTargetException. Its class is
			// compared by name because it also comes from the new loader.
			assertEquals("com.velteno.liboffers.utils.VeltenoDependencyException", e.getCause().getClass().getName());
		}
	}

	@Test
	public void googleAnalyticsPosterSendsOneHitPerEventToTheConfigsTracker()
	{
		Tracker.sentHits.clear();
		AnalyticsPostController controller = AnalyticsPostControllerFactory.create(context);
		controller.offerConfigUpdated(new OfferConfig(List.of(STREAM_GOOGLE_ANALYTICS), "UA-7"));

		controller.getOfferGuiTelemetryHandler().offerWasDisplayedWithData(new Offer("Racer", "com.example.racer", null, null, null), null);
		controller.getAnalyticsPoster().logEmbedActivateForTwitter();
		controller.getAnalyticsPoster().logSessionStartEventWithData(null);

		// The hits arrive one per event, in call order, each with category offers and the config's
		// tracking id. The action names the event, the label holds the offer name or network, and
		// session start has no label.
		assertEquals(List.of(
				Map.of("&t", "event", "&tid", "UA-7", "&ec", "offers", "&ea", "display", "&el", "Racer"),
				Map.of("&t", "event", "&tid", "UA-7", "&ec", "offers", "&ea", "embed_activate", "&el", "twitter"),
				Map.of("&t", "event", "&tid", "UA-7", "&ec", "offers", "&ea", "session_start")), Tracker.sentHits);
	}
}
