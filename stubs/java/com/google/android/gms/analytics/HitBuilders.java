// Stand-in for Google Play services' analytics HitBuilders (stubs/): EventBuilder builds an event
// hit's parameters under the Measurement Protocol names (&t, &ec, &ea, &el).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
	public static class EventBuilder
	{
		private final Map<String, String> m_params = new HashMap<String, String>();

		public EventBuilder()
		{
			m_params.put("&t", "event");
		}

		public EventBuilder setCategory(String category)
		{
			return set("&ec", category);
		}

		public EventBuilder setAction(String action)
		{
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label)
		{
			return set("&el", label);
		}

		public Map<String, String> build()
		{
			return new HashMap<String, String>(m_params);
		}

		private EventBuilder set(String name, String value)
		{
			if (value != null)
			{
				m_params.put(name, value);
			}
			return this;
		}
	}
}
