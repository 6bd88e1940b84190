// Stand-in for the Facebook SDK's GraphRequest (stubs/): a request to the in-memory Graph; executeAsync
// answers it on the main thread, as the SDK delivers its callbacks.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest
{
	public interface Callback
	{
		void onCompleted(GraphResponse response);
	}
	
	public interface GraphJSONArrayCallback
	{
		void onCompleted(JSONArray objects, GraphResponse response);
	}
	
	private final AccessToken	m_accessToken;
	private final Callback		m_callback;
	final HttpMethod			m_httpMethod;
	final String				m_graphPath;
	Bundle						m_parameters;
	
	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		m_accessToken = accessToken;
		m_graphPath = graphPath;
		m_parameters = parameters != null ? parameters : new Bundle();
		// A null method stays null here, so Graph answers it as unsupported, whereas the SDK takes
		// null as GET.
		m_httpMethod = httpMethod;
		m_callback = callback;
	}
	
	public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback)
	{
		return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, new Callback()
		{
			@Override
			public void onCompleted(GraphResponse response)
			{
				JSONObject result = response.getJSONObject();
				callback.onCompleted(result != null ? result.optJSONArray("data") : null, response);
			}
		});
	}
	
	public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback)
	{
		GraphRequest request = new GraphRequest(accessToken, graphPath, null, HttpMethod.POST, callback);
		
		for (Iterator<String> keys = graphObject != null ? graphObject.keys() : null; keys != null && keys.hasNext(); )
		{
			String key = keys.next();
			request.m_parameters.putString(key, graphObject.optString(key));
		}
		
		return request;
	}
	
	public void setParameters(Bundle parameters)
	{
		m_parameters = parameters;
	}
	
	public AccessToken getAccessToken()
	{
		return m_accessToken;
	}
	
	public void executeAsync()
	{
		if (FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.REQUESTS))
		{
			Log.d("FacebookSDK.Request", m_httpMethod + " " + m_graphPath + " " + m_parameters);
		}
		
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				GraphResponse response = Graph.answer(GraphRequest.this);
				
				if (response.getError() != null && FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.DEVELOPER_ERRORS))
				{
					Log.w("FacebookSDK.Request", m_graphPath + ": " + response.getError().getErrorMessage());
				}
				
				// A request built without a callback fails here, where the SDK simply skips a null
				// callback.
				m_callback.onCompleted(response);
			}
		});
	}
}
