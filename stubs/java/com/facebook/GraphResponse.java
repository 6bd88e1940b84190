// Stand-in for the Facebook SDK's GraphResponse (stubs/): the graph's answer to one request, either a
// JSON object or an error.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse
{
	private final GraphRequest			m_request;
	private final JSONObject			m_jsonObject;
	private final FacebookRequestError	m_error;
	
	GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error)
	{
		m_request = request;
		m_jsonObject = jsonObject;
		m_error = error;
	}
	
	public GraphRequest getRequest()
	{
		return m_request;
	}
	
	public JSONObject getJSONObject()
	{
		return m_jsonObject;
	}
	
	public FacebookRequestError getError()
	{
		return m_error;
	}
}
