/*
 * Bridges native game code to the Facebook Android SDK through one instance, which is built with
 * the host activity and reached by getInstance. It covers login, Graph API requests and the
 * game-request dialog. init must succeed first, because it sets up the SDK, the callback manager
 * and the login manager that the other methods use. The activity must pass its results to
 * onActivityResult so that login and dialog callbacks fire. Results arrive asynchronously and go
 * back through the native methods declared at the end, where empty strings, false or null mean
 * failure.
 */
package com.velteno.micromachines.android.gplay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Facebook
{
	/**
	 * Set by the most recent constructor call, so constructing a second instance replaces the one
	 * the native side reaches through getInstance.
	 */
	private static Facebook						m_instance;
	
	private Activity							m_activity;
	
	private String								m_applicationID;
	/**
	 * Token for all Graph requests. Callbacks compare it by reference with the token their request
	 * carried, so replacing or clearing it makes results of requests still in flight be reported
	 * as failures.
	 */
	private AccessToken							m_accessToken;
	private LoginManager						m_loginManager;
	/**
	 * Receives the activity results passed in by onActivityResult and routes them to the login
	 * callback registered in init and to any invite dialog callback.
	 */
	private CallbackManager						m_callbackManager;
	
	/**
	 * Changed only by login outcomes, a valid cached token or logout; a token that later expires
	 * leaves it true.
	 */
	private boolean								m_isLoggedIn;
	/**
	 * Becomes true only when init completes without an exception; only testSessionOpen checks it.
	 */
	private boolean								m_isInitialised;
	private boolean								m_logErrors;
	
	/**
	 * Stores the activity and publishes the instance; no SDK work happens until init is called.
	 */
	public Facebook(Activity activity)
	{
		// Access the activity for other purposes
		m_activity = activity;
		
		// Initialise instance
		m_instance = this;
		
		m_logErrors = false;
		m_isLoggedIn = false;
		m_isInitialised = false;
	}
	
	/**
	 * Returns false if any SDK step throws, leaving the object uninitialised and the managers
	 * possibly null. Later calls then either fail inside their own catch blocks or, in
	 * onActivityResult, throw.
	 */
	public boolean init(String applicationID, String clientToken, boolean enableLogActivity, boolean enableLogErrors)
	{
		try
		{
			m_applicationID = applicationID;
			
			FacebookSdk.setApplicationId(applicationID);
			FacebookSdk.sdkInitialize(m_activity.getApplicationContext());
			FacebookSdk.setClientToken(clientToken);
			
			AppEventsLogger.activateApp(m_activity);
			
			// Clears existing logging behaviours first, so only those turned on by the two flags
			// stay active.
			FacebookSdk.clearLoggingBehaviors();
			
			if (enableLogActivity)
			{
				FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
			}
			
			if (enableLogErrors)
			{
				FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
			}
			
			m_callbackManager = CallbackManager.Factory.create();
			
			// Picks up a token cached from an earlier session so Graph requests can run without a
			// new login; it may be null or expired, and init does not check.
			m_accessToken = AccessToken.getCurrentAccessToken();
			
			m_loginManager = LoginManager.getInstance();
			
			// Fires later, from onActivityResult, for logins started by sessionLogin and for
			// permission requests started by requestPermission. Each outcome therefore reports
			// both login-finished and permission-finished to native code.
			m_loginManager.registerCallback(m_callbackManager, new FacebookCallback<LoginResult>()
			{
                @Override
                public void onSuccess(LoginResult loginResult)
                {
                	m_accessToken = loginResult.getAccessToken();

            		// Expiry is passed as milliseconds since the epoch via Date.getTime, and the
            		// granted permission set is passed as an array.
            		sessionOpened(m_accessToken.getUserId(), m_accessToken.getToken(), m_accessToken.getExpires().getTime(), m_accessToken.getPermissions().toArray(new String[0]));

                	sessionLoginFinished(true);
        			
        			requestPermissionFinished();
    				
    				m_isLoggedIn = true;
                }

                @Override
                public void onCancel()
                {
                	// Cancel and error are both reported as a refused login; the exception is not
                	// logged.
                	sessionLoginFinished(false);
        			
        			requestPermissionFinished();
    				
    				m_isLoggedIn = false;
                }

                @Override
                public void onError(FacebookException exception)
                {
                	sessionLoginFinished(false);
    				
        			requestPermissionFinished();
    				
    				m_isLoggedIn = false;
                }
			});
			
			// Set only at the end of the try block, so a failure in this call is logged only if an
			// earlier init call turned logging on.
			m_logErrors = enableLogErrors;
		}
		catch (Exception e)
		{
			if (m_logErrors)
			{
				Log.e("Ego-Facebook", "Facebook::init Java exception: " + e.getMessage());
			}
			return false;
		}			
		
		m_isInitialised = true;
		
		return true;
	}
	
	public boolean isLoggedIn()
	{
		return m_isLoggedIn;
	}
	
	/**
	 * With a valid cached token, reports the session at once and in the same native order as the
	 * login success callback. Otherwise starts the interactive login, whose outcome arrives later
	 * through the callback. Returns false only if starting the login throws.
	 */
	public boolean sessionLogin()
	{
		boolean status = false;
		
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		
		if (accessToken != null && !accessToken.isExpired())
		{
			m_accessToken = accessToken;

    		sessionOpened(m_accessToken.getUserId(), m_accessToken.getToken(), m_accessToken.getExpires().getTime(), m_accessToken.getPermissions().toArray(new String[0]));
			
	    	sessionLoginFinished(true);
			
			requestPermissionFinished();
	    				
			m_isLoggedIn = true;
			
			status = true;
		}
		else
		{
			try
			{
				m_loginManager.setDefaultAudience(DefaultAudience.FRIENDS);
				m_loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
				
				// Asks for read permissions only; publish permissions go through
				// requestPermission.
				m_loginManager.logInWithReadPermissions(m_activity, Arrays.asList("public_profile", "email", "user_friends"));
				
				status = true;
			}
			catch (Exception e)
			{
				if (m_logErrors)
				{
					Log.e("Ego-Facebook", "Facebook::sessionLogin Java exception: " + e.getMessage());
				}
			}			
		}
		
		return status;
	}	
	
	/**
	 * Unlike sessionLogin, this never shows a login screen and reports only sessionOpened, without
	 * the finished callbacks. It returns false when init has not succeeded or there is no valid
	 * cached token, and leaves m_isLoggedIn as it was.
	 */
	public boolean testSessionOpen()
	{
		boolean status = false;
		
		if (m_isInitialised)
		{
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			
			if (accessToken != null && !accessToken.isExpired())
			{
				m_accessToken = accessToken;

	    		sessionOpened(m_accessToken.getUserId(), m_accessToken.getToken(), m_accessToken.getExpires().getTime(), m_accessToken.getPermissions().toArray(new String[0]));
				
				m_isLoggedIn = true;
				
				status = true;
			}
		}
		
		return status;
	}
	
	public boolean sessionLogout()
	{
		boolean status = false;
		
		try
		{
			// The cached token goes too, so no Graph request is made for the logged-out user.
			m_loginManager.logOut();
			// Clearing the field also makes callbacks of requests still in flight fail their token
			// identity check.
			m_accessToken = null;
			
			m_isLoggedIn = false;
			
			status = true;
		}
		catch (Exception e)
		{
			if (m_logErrors)
			{
				Log.e("Ego-Facebook", "Facebook::sessionLogout Java exception: " + e.getMessage());
			}
		}
		
		return status;
	}
	
	/**
	 * The result comes back through the login callback from init: a grant calls sessionOpened
	 * again with the new permission list. True means only that the request was started.
	 */
	public boolean requestPermission(String permission)
	{
		boolean status = true;
		
		try
		{
			m_loginManager.logInWithPublishPermissions(m_activity, Arrays.asList(permission));
		}
		catch (Exception e)
		{
			if (m_logErrors)
			{
				Log.e("Ego-Facebook", "Facebook::requestPermission Java exception: " + e.getMessage());
			}
			status = false;
		}
		
		return status;
	}
	
	/**
	 * Uses the user ID as the Graph path with no fields parameter, so the response holds the
	 * fields the API returns by default; missing ones become empty strings. Returns false without
	 * any native callback when there is no token.
	 */
	public boolean retrieveUserInfo(String userId)
	{
		boolean status = true;

		try
		{
			if (m_accessToken == null)
			{
				status = false;
			}
			else
			{
				GraphRequest request = new GraphRequest(m_accessToken, userId, null, HttpMethod.GET, new RetrieveUserInfoCallback());
				request.executeAsync();
			}
		}
		catch (Exception e)
		{
			if (m_logErrors)
			{
				Log.e("Ego-Facebook", "Facebook::retrieveUserInfo Java exception: " + e.getMessage());
			}			
			status = false;
		}		
		
		return status;
	}

	/**
	 * Returns an empty string when the field is missing, is not convertible, or the object is
	 * null, because every exception is swallowed.
	 */
	public String getJsonString(JSONObject jsonObject, String fieldName)
	{
		String result = "";
		
		try
		{
			result = jsonObject.getString(fieldName);
		}
		catch (Exception e)
		{	
		}
		
		return result;
	}
	
	/**
	 * For example, nodeId "me" with 100 by 100 requests "me/picture" with width=100, height=100
	 * and redirect=false. redirect=false makes the API return JSON holding data.url instead of the
	 * image bytes.
	 */
	public boolean retrieveUserImage(String nodeId, int width, int height)
	{
		boolean status = true;
		
		try
		{
			if (m_accessToken == null)
			{
				status = false;
			}
			else
			{
				String targetNodeId = nodeId + "/picture";

				Bundle params = new Bundle();
				params.putInt("width", width);
				params.putInt("height", height);
				params.putBoolean("redirect", false);
				
				GraphRequest request = new GraphRequest(m_accessToken, targetNodeId, params, HttpMethod.GET, new RetrieveUserImageCallback());
				request.executeAsync();
			}
		}
		catch (Exception e)
		{
			if (m_logErrors)
			{
				Log.e("Ego-Facebook", "Facebook::retrieveUserImage Java exception: " + e.getMessage());
			}			
			status = false;
		}		
		
		return status;
	}
	
	/**
	 * fields=id and limit=1000 replace the request's default parameters. Only the first page, at
	 * most 1000 friends, is read, because the callback does not follow paging.
	 */
	public boolean retrieveFriends()
	{
		boolean status = false;
		
		try
		{
			if (m_accessToken != null)
			{
				Bundle params = new Bundle();
				params.putString("fields", "id");
				params.putInt("limit", 1000);
				
				GraphRequest request = GraphRequest.newMyFriendsRequest(m_accessToken, new RetrieveFriendsCallback());			
				request.setParameters(params);
				request.executeAsync();
				
				status = true;
			}
		}
		catch (Exception e)
		{
			if (m_logErrors)
			{
				Log.e("Ego-Facebook", "Facebook::retrieveFriends Java exception: " + e.getMessage());
			}			
		}			
		
		return status;
	}
	
	/**
	 * Every string argument must be non-null; a null one throws inside the try block and the
	 * method returns false. Empty strings are left out of the request.
	 */
	public boolean textPost(String message, String pictureURL, String linkURL, String linkURLSummary, String linkName, String linkDescription, String actionName, String actionURL)
	{
		boolean status = true;
		
		try
		{
			if (m_accessToken == null)
			{
				status = false;
			}
			else
			{
				Bundle params = new Bundle();
				
				params.putString("message", message);
				
				if (!pictureURL.isEmpty()) params.putString("picture", pictureURL);
				if (!linkURL.isEmpty()) params.putString("link", linkURL);
				if (!linkURLSummary.isEmpty()) params.putString("caption", linkURLSummary);
				if (!linkName.isEmpty()) params.putString("name", linkName);
				if (!linkDescription.isEmpty()) params.putString("description", linkDescription);
				
				// The action is added only when both name and URL are non-empty.
				if (!actionName.isEmpty() && !actionURL.isEmpty())
				{
					// Build the JSON properly so quotes in the values are escaped
					JSONObject action = new JSONObject();
					action.put("name", actionName);
					action.put("link", actionURL);
					// With name "A" and link "B", the result is a one-element JSON array holding
					// an object with name "A" and link "B".
					String actions = new JSONArray().put(action).toString();
					
					params.putString("actions", actions);
				}
				
				// No graph object is passed here; the message fields are attached through
				// setParameters instead.
				GraphRequest request = GraphRequest.newPostRequest(m_accessToken, "me/feed", null, new TextPostCallback());			
				request.setParameters(params);
				request.executeAsync();
			}
		}
		catch (Exception e)
		{
			if (m_logErrors)
			{
				Log.e("Ego-Facebook", "Facebook::textPost Java exception: " + e.getMessage());
			}			
			status = false;
		}			
		
		return status;
	}
	
	public boolean openGraphAction(String actionType, String objectType, String[] paramNames, String[] paramValues, boolean shareUI)
	{		
		return false;
	}
	
	public boolean uploadOpenGraphObject(String ogObjectType, String ogObjectName, String ogObjectDescription, String ogObjectImageURL, boolean resourceCacheEnable, String[] customPropertyNames, String[][] customPropertyValues)
	{
		return false;
	}	
	
	public boolean uploadImage(int[] pixelData, int width, int height)
	{
		boolean status = true;
		
		try
		{
			if (m_accessToken == null)
			{
				status = false;
			}
			else
			{
				// pixelData must hold at least width * height ARGB values; fewer makes
				// createBitmap throw, and the method returns false.
				Bitmap image = Bitmap.createBitmap(pixelData, width, height, Bitmap.Config.ARGB_8888);
				
				Bundle params = new Bundle();
				// The bitmap goes in as the file parameter of a POST to me/staging_resources; the
				// callback reports the returned id.
				params.putParcelable("file", image);
				
				GraphRequest request = new GraphRequest(m_accessToken, "me/staging_resources", params, HttpMethod.POST, new UploadImageCallback());
				request.executeAsync();
			}
		}
		catch (Exception e)
		{
			if (m_logErrors)
			{
				Log.e("Ego-Facebook", "Facebook::uploadImage Java exception: " + e.getMessage());
			}			
			status = false;
		}		
		
		return status;
	}
	
	/**
	 * Returns false without showing anything when the dialog cannot be shown. The dialog's result
	 * is delivered later through the shared callback manager, so onActivityResult must be
	 * forwarded.
	 */
	public boolean inviteUI(String title, String message)
	{
		boolean status = false;
		
		if (GameRequestDialog.canShow())
		{
			try
			{
				GameRequestContent content = new GameRequestContent.Builder().setTitle(title).setMessage(message).build();
				
				GameRequestDialog gameRequestDialog = new GameRequestDialog(m_activity);
				
				gameRequestDialog.registerCallback(m_callbackManager, new FacebookCallback<GameRequestDialog.Result>()
				{
		             @Override
		             public void onSuccess(GameRequestDialog.Result result)
		             {
		            	 inviteUIFinished(true);
		             }

		             @Override
		             public void onCancel()
		             {
		            	 inviteUIFinished(false);          
		             }

		             @Override
		             public void onError(FacebookException exception)
		             {
		            	 inviteUIFinished(false);         	 
		             }
		         });
				
				gameRequestDialog.show(content);
				
				status = true;
			}
			catch (Exception e)
			{
				if (m_logErrors)
				{
					Log.e("Ego-Facebook", "Facebook::inviteUI Java exception: " + e.getMessage());
				}			
			}			
		}
		
		return status;
	}
	
	/**
	 * Must be called from the activity's own onActivityResult so that login and invite callbacks
	 * fire; it throws if init never created the callback manager.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		m_callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Each Graph callback below follows the same order: check the token identity, then the
	 * response error, then parse. Every path, including exceptions, ends in exactly one native
	 * call.
	 */
	private class RetrieveUserInfoCallback implements GraphRequest.Callback
	{
		@Override
		public void onCompleted(GraphResponse response)
		{
			try
			{
				// This is a reference comparison. If login or logout replaced m_accessToken after
				// the request was issued, the result is discarded and reported as empty.
				if (m_accessToken != response.getRequest().getAccessToken())
				{
					retrieveUserInfoFinished("", "", "", "");					
				}
				else
				{
					FacebookRequestError error = response.getError();

					if (error != null)
					{
						if (m_logErrors)
						{
							Log.e("Ego-Facebook", "RetrieveUserInfoCallback Facebook error: " + error.getErrorMessage());
						}			
	
						retrieveUserInfoFinished("", "", "", "");					
					}
					else
					{
						JSONObject jsonObject = response.getJSONObject();
						
						String userId = getJsonString(jsonObject, "id");
						String userName = getJsonString(jsonObject, "name");
						String userEmail = getJsonString(jsonObject, "email");
						String userFirstName = getJsonString(jsonObject, "first_name");

						retrieveUserInfoFinished(userId, userName, userFirstName, userEmail);
					}				
				}
			}
			catch (Exception e)
			{
				if (m_logErrors)
				{
					Log.e("Ego-Facebook", "RetrieveUserInfoCallback Java exception: " + e.getMessage());
				}			

				retrieveUserInfoFinished("", "", "", "");
			}					
		}
	}
	
	private class RetrieveUserImageCallback implements GraphRequest.Callback
	{
		@Override
		public void onCompleted(GraphResponse response)
		{
			try
			{
				if (m_accessToken != response.getRequest().getAccessToken())
				{
					retrieveUserImageFinished("");						
				}
				else
				{
					FacebookRequestError error = response.getError();
	
					if (error != null)
					{
						if (m_logErrors)
						{
							Log.e("Ego-Facebook", "RetrieveUserImageCallback Facebook error: " + error.getErrorMessage());
						}			
	
						retrieveUserImageFinished("");						
					}
					else
					{
						JSONObject jsonObject = response.getJSONObject();
						
						// A response without data is reported as an empty URL, the same as an
						// error.
						if (jsonObject.has("data"))
						{
							JSONObject data = jsonObject.getJSONObject("data");
							
							String imageURL = data.getString("url");

							retrieveUserImageFinished(imageURL);						
						}
						else
						{
							retrieveUserImageFinished("");						
						}				
					}
				}				
			}
			catch (Exception e)
			{
				if (m_logErrors)
				{
					Log.e("Ego-Facebook", "RetrieveUserImageCallback Java exception: " + e.getMessage());
				}			

				retrieveUserImageFinished("");						
			}					
		}
	}

	private class RetrieveFriendsCallback implements GraphRequest.GraphJSONArrayCallback
	{
		@Override
		public void onCompleted(JSONArray array, GraphResponse response)
		{
			try
			{
				if (m_accessToken != response.getRequest().getAccessToken())
				{
					retrieveFriendsFinished(false, null);						
				}
				else
				{
					FacebookRequestError error = response.getError();
	
					if (error != null)
					{
						if (m_logErrors)
						{
							Log.e("Ego-Facebook", "RetrieveFriendsCallback Facebook error: " + error.getErrorMessage());
						}			
	
						retrieveFriendsFinished(false, null);						
					}
					else if (array.length() <= 0)
					{
						retrieveFriendsFinished(false, null);					
					}
					else
					{
						// For example, the array [{"id":"1"},{"id":"2"}] becomes {"1","2"}; an
						// entry without an id throws and is reported as a failure.
						String[] playingFriends = new String[array.length()];
						
						for (int i = 0; i < array.length(); i++)
						{
							playingFriends[i] = array.getJSONObject(i).getString("id");
						}
						
						retrieveFriendsFinished(true, playingFriends);
					}
				}
			}
			catch (Exception e)
			{
				if (m_logErrors)
				{
					Log.e("Ego-Facebook", "RetrieveFriendsCallback Java exception: " + e.getMessage());
				}			

				retrieveFriendsFinished(false, null);						
			}					
		}
	}
	
	private class TextPostCallback implements GraphRequest.Callback
	{
		@Override
		public void onCompleted(GraphResponse response)
		{
			try
			{
				if (m_accessToken != response.getRequest().getAccessToken())
				{
					textPostFinished(false);						
				}
				else
				{
					FacebookRequestError error = response.getError();
	
					if (error != null)
					{
						if (m_logErrors)
						{
							Log.e("Ego-Facebook", "TextPostCallback Facebook error: " + error.getErrorMessage());
						}			
	
						textPostFinished(false);						
					}
					else
					{
						textPostFinished(true);					
					}
				}
			}
			catch (Exception e)
			{
				if (m_logErrors)
				{
					Log.e("Ego-Facebook", "TextPostCallback Java exception: " + e.getMessage());
				}			

				textPostFinished(false);						
			}					
		}
	}
	
	private class UploadImageCallback implements GraphRequest.Callback
	{
		@Override
		public void onCompleted(GraphResponse response)
		{
			try
			{
				if (m_accessToken != response.getRequest().getAccessToken())
				{
					uploadImageFinished("");					
				}
				else
				{
					FacebookRequestError error = response.getError();
	
					if (error != null)
					{
						if (m_logErrors)
						{
							Log.e("Ego-Facebook", "uploadImage Facebook error: " + error.getErrorMessage());
						}			
	
						uploadImageFinished("");
					}
					else
					{
						JSONObject jsonObject = response.getJSONObject();
						
						// The id of the staged resource is passed as the image URL; if it is
						// missing, an empty string is passed.
						String uri = getJsonString(jsonObject, "id");

						uploadImageFinished(uri);
					}				
				}
			}
			catch (Exception e)
			{
				if (m_logErrors)
				{
					Log.e("Ego-Facebook", "uploadImage Java exception: " + e.getMessage());
				}			

				uploadImageFinished("");
			}					
		}
	}
	
	/**
	 * These methods are implemented in native code, so their library must be loaded before any of
	 * them runs, or the call throws UnsatisfiedLinkError.
	 */
	private native void sessionOpened(String userID, String accessToken, long tokenExpiry, String[] tokenPermissions);
	private native void sessionLoginFinished(boolean accepted);
	private native void requestPermissionFinished();
	
	private native void retrieveUserInfoFinished(String userID, String userName, String userFirstName, String userEmail);
	private native void retrieveUserImageFinished(String url);
	private native void retrieveFriendsFinished(boolean succeeded, String[] playingFriends);
	
	private native void textPostFinished(boolean status);
	private native void uploadImageFinished(String imageURL);
	
	private native void inviteUIFinished(boolean status);
	
	/**
	 * Returns null until the constructor has run once.
	 */
	public static Facebook getInstance()
	{
		return m_instance;
	}
}
