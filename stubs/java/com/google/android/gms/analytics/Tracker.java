// Stand-in for Google Play services' analytics Tracker (stubs/): send records each hit, with the
// tracker's id under "&tid", in Tracker.sentHits, the analytics service's side of the wire.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
	public static final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final String m_trackingId;

	Tracker(String trackingId)
	{
		m_trackingId = trackingId;
	}

	public void send(Map<String, String> params)
	{
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", m_trackingId);
		sentHits.add(hit);
	}
}
