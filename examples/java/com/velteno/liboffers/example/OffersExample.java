package com.velteno.liboffers.example;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.telemetry.AnalyticsPostController;
import com.velteno.liboffers.telemetry.AnalyticsPostControllerFactory;
import com.velteno.liboffers.telemetry.AnalyticsPoster;
import com.velteno.standin.conversion.ConversionServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

/**
 * This game shows an offer for another game; the player opens its store page; the other game's
 * first start is then attributed to this one by the conversion server (the stand-in, on 127.0.0.1).
 * Run: mvn -q -B test-compile exec:java -Dexec.mainClass=com.velteno.liboffers.example.OffersExample
 */
public class OffersExample
{
	public static void main(String[] args)
	{
		// the library needs an Android Context: Robolectric gives one to the Run class below
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures())
		{
			System.err.println(failure.getTrace());
		}
		// Robolectric's main thread does not end by itself
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run
	{
		@Test
		public void run() throws Exception
		{
			Context context = RuntimeEnvironment.getApplication();
			String advertisingId = "38400000-8cf0-11bd-b23e-10b96e40000d";
			AdvertisingIdClient.setDevice(advertisingId, false);
			ConversionServer server = ConversionServer.start();
			try
			{
				System.out.println("conversion server on " + server.url());
				AnalyticsPostController controller = AnalyticsPostControllerFactory.create(context);
				controller.offerConfigUpdated(new OfferConfig(Arrays.asList(OfferConfig.STREAM_CONVERSION), null));
				AnalyticsPoster poster = controller.getAnalyticsPoster();

				HashMap<String, String> sessionData = new HashMap<String, String>();
				sessionData.put("conversionServerUrl", server.url());
				poster.logSessionStartEventWithData(sessionData);
				System.out.println("this game's first start: " + (server.starts().get(0).has("conversion") ? "a conversion" : "no conversion"));

				Offer offer = new Offer("Other Game", "com.example.othergame", Arrays.asList("icon_red.png", "icon_blue.png"), "B",
						"https://store.example/othergame");
				HashMap<String, Object> tap = new HashMap<String, Object>();
				tap.put("iconIndex", 1);
				poster.logAppstoreOpenEventForOffer(offer, tap);
				System.out.println("store open stored: " + server.storeOpens().get(0));

				// the other game, on the same device, posts its own first start
				ConversionController otherGame = new ConversionController();
				otherGame.updateConversionServerUrl(server.url());
				CallbackContainer<ConversionResponse> answer = new CallbackContainer<ConversionResponse>();
				otherGame.postStartEvent(answer, advertisingId, "com.example.othergame");
				ConversionResponse conversion = answer.getResult();
				System.out.println("com.example.othergame's first start attributed to " + conversion.getSourceId()
						+ " (icon " + conversion.getImageName() + ", split group " + conversion.getSplitGroup() + ")");
			}
			finally
			{
				server.stop();
			}
		}
	}
}
