// Stand-in for Facebook's Graph service (stubs/): a small in-memory graph of the users who signed in
// through FacebookActivity (their fields, picture and friends as the sign-in screen returned them), the
// posts made to their feeds and the images staged for upload. A token is good from sign-in until it
// expires or its user logs out.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Graph
{
	private static final long						TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
	
	private static final Map<String, JSONObject>	s_nodes = new HashMap<String, JSONObject>();
	private static final Map<String, String>		s_tokenUsers = new HashMap<String, String>();
	private static final Map<String, Set<String>>	s_granted = new HashMap<String, Set<String>>();
	private static final List<JSONObject>			s_posts = new ArrayList<JSONObject>();
	private static int								s_nextId = 1;
	
	private Graph()
	{
	}
	
	static void reset()
	{
		s_nodes.clear();
		s_tokenUsers.clear();
		s_granted.clear();
		s_posts.clear();
	}
	
	/**
	 * Records the user the sign-in screen returned and issues a token carrying every permission
	 * that user has granted so far.
	 */
	public static AccessToken signIn(Bundle user, Collection<String> permissions)
	{
		JSONObject node = new JSONObject();
		
		try
		{
			for (String key : user.keySet())
			{
				node.put(key, JSONObject.wrap(user.get(key)));
			}
		}
		catch (JSONException e)
		{
			throw new FacebookException(e.getMessage());
		}
		
		String userId = node.optString("id");
		s_nodes.put(userId, node);
		
		Set<String> granted = s_granted.get(userId);
		if (granted == null)
		{
			granted = new HashSet<String>();
			s_granted.put(userId, granted);
		}
		granted.addAll(permissions);
		
		AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId, new HashSet<String>(granted), new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
		s_tokenUsers.put(token.getToken(), userId);
		
		return token;
	}
	
	public static void signOut(AccessToken token)
	{
		if (token != null)
		{
			s_tokenUsers.remove(token.getToken());
		}
	}
	
	static GraphResponse answer(GraphRequest request)
	{
		String userId = s_tokenUsers.get(request.getAccessToken().getToken());
		
		if (userId == null || request.getAccessToken().isExpired())
		{
			return error(request, "Invalid OAuth access token.");
		}
		
		String[] path = request.m_graphPath.split("/");
		String nodeId = path[0].equals("me") ? userId : path[0];
		JSONObject node = s_nodes.get(nodeId);
		
		if (node == null)
		{
			return error(request, "(#803) Some of the aliases you requested do not exist: " + nodeId);
		}
		
		String call = request.m_httpMethod + " " + (path.length > 1 ? path[1] : "");
		Bundle params = request.m_parameters;
		
		try
		{
			JSONObject result = null;
			
			switch (call)
			{
			case "GET ":
				result = node;
				break;
			// The Graph API redirects to the image itself unless redirect is false; this stub
			// always answers with JSON, echoing the asked width and height.
			case "GET picture":
				result = new JSONObject().put("data", new JSONObject().put("url", node.optString("picture")).put("width", params.getInt("width")).put("height", params.getInt("height")));
				break;
			case "GET friends":
				JSONArray friendIds = node.optJSONArray("friends");
				JSONArray friends = new JSONArray();
				// Friends carry only an id here and the list has no paging, while the Graph API
				// also gives each friend's name and pages the list.
				for (int i = 0; friendIds != null && i < friendIds.length() && i < params.getInt("limit", 25); i++)
				{
					friends.put(new JSONObject().put("id", friendIds.getString(i)));
				}
				result = new JSONObject().put("data", friends);
				break;
			case "GET feed":
				JSONArray feed = new JSONArray();
				for (JSONObject post : s_posts)
				{
					if (nodeId.equals(post.optString("from")))
					{
						feed.put(post);
					}
				}
				result = new JSONObject().put("data", feed);
				break;
			// Posts are accepted for any valid token and the granted permissions are not checked,
			// unlike the Graph API, which needs a publishing permission.
			case "POST feed":
				if (params.getString("message", "").isEmpty() && params.getString("link", "").isEmpty())
				{
					return error(request, "(#100) Missing message or attachment");
				}
				JSONObject post = new JSONObject().put("id", nodeId + "_" + s_nextId++).put("from", nodeId);
				for (String key : params.keySet())
				{
					post.put(key, params.getString(key));
				}
				s_posts.add(0, post);
				s_nodes.put(post.getString("id"), post);
				result = new JSONObject().put("id", post.getString("id"));
				break;
			case "POST staging_resources":
				Bitmap image = params.getParcelable("file");
				if (image == null)
				{
					return error(request, "(#100) Missing file");
				}
				JSONObject staged = new JSONObject().put("id", String.valueOf(s_nextId++)).put("width", image.getWidth()).put("height", image.getHeight());
				s_nodes.put(staged.getString("id"), staged);
				result = new JSONObject().put("id", staged.getString("id"));
				break;
			default:
				return error(request, "(#100) Unsupported " + call.trim() + " request");
			}
			
			return new GraphResponse(request, result, null);
		}
		catch (JSONException e)
		{
			return error(request, e.getMessage());
		}
	}
	
	private static GraphResponse error(GraphRequest request, String message)
	{
		return new GraphResponse(request, null, new FacebookRequestError(message));
	}
}
