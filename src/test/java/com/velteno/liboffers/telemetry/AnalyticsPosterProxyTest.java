/*
 * Drives AnalyticsPosterProxy with recording posters built as dynamic proxies of AnalyticsPoster.
 * The tests check that each event fans out to the active posters in list order, and that a session
 * start logged before any poster exists is replayed once to the first posters that are set.
 */
package com.velteno.liboffers.telemetry;

import static org.junit.Assert.assertEquals;

import com.velteno.liboffers.model.Offer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsPosterProxyTest
{
	private static final Offer OFFER = new Offer("Racer", "com.example.racer", null, null, null);

	/**
	 * Each call on the returned poster appends "tag method" to the shared list and returns null.
	 */
	private static AnalyticsPoster recorder(String tag, List<String> calls)
	{
		return (AnalyticsPoster) Proxy.newProxyInstance(AnalyticsPoster.class.getClassLoader(), new Class<?>[] { AnalyticsPoster.class },
				(proxy, method, args) -> {
					calls.add(tag + " " + method.getName());
					return null;
				});
	}

	@Test
	public void eachEventGoesToTheActivePostersInOrder() throws Exception
	{
		List<String> calls = new ArrayList<String>();
		List<String> expected = new ArrayList<String>();
		AnalyticsPosterProxy proxy = new AnalyticsPosterProxy();
		proxy.setPosterImplementations(List.of(recorder("ga", calls), recorder("conversion", calls)));

		// Every public method except isActivatedByOfferConfig is called as an event with null
		// arguments, with the offer put first in two-argument methods. expected is built in the
		// same loop, so the unspecified order of getMethods does not matter.
		for (Method event : AnalyticsPoster.class.getMethods())
		{
			if (!event.getName().equals("isActivatedByOfferConfig"))
			{
				Object[] args = new Object[event.getParameterCount()];
				if (args.length == 2)
				{
					args[0] = OFFER;
				}
				event.invoke(proxy, args);
				expected.add("ga " + event.getName());
				expected.add("conversion " + event.getName());
			}
		}
		// The offer GUI callbacks should reach each poster as the matching log...EventForOffer
		// calls listed below, with the analytics poster before the conversion poster.
		proxy.offerWasDisplayedWithData(OFFER, null);
		proxy.offerWasReleasedWithData(OFFER, null);
		proxy.offerWasActivatedWithData(OFFER, null);
		proxy.offerWasClosedWithData(OFFER, null);
		for (String event : List.of("logDisplayEventForOffer", "logReleaseEventForOffer", "logActivateEventForOffer", "logCloseEventForOffer"))
		{
			expected.add("ga " + event);
			expected.add("conversion " + event);
		}
		assertEquals(expected, calls);
	}

	@Test
	public void sessionStartBeforeThePostersAreSetReachesThemOnceTheyAre()
	{
		List<Object> heard = new ArrayList<Object>();
		AnalyticsPoster poster = (AnalyticsPoster) Proxy.newProxyInstance(AnalyticsPoster.class.getClassLoader(), new Class<?>[] { AnalyticsPoster.class },
				(proxy, method, args) -> heard.add(method.getName() + " " + args[0]));
		HashMap<String, String> start = new HashMap<String, String>();
		start.put("conversionServerUrl", "http://127.0.0.1:9");
		AnalyticsPosterProxy proxy = new AnalyticsPosterProxy();
		// as the controller starts it, before the config is known
		proxy.setPosterImplementations(new ArrayList<AnalyticsPoster>(0));

		proxy.logSessionStartEventWithData(start);
		// The start logged while the list was empty is kept and replayed once posters arrive.
		// Setting two posters afterwards replays nothing, so heard holds only one entry.
		proxy.setPosterImplementations(List.of(poster));
		proxy.setPosterImplementations(List.of(poster, poster));
		assertEquals(List.of("logSessionStartEventWithData {conversionServerUrl=http://127.0.0.1:9}"), heard);
	}
}
