// Stand-in for the Facebook SDK's LoginManager (stubs/): starts the sign-in screen (FacebookActivity)
// for result; the result, handed to the CallbackManager, signs the returned user in to the Graph and
// makes the issued token the current one.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BiConsumer;

public class LoginManager
{
	public static final int		REQUEST_CODE = 0xface;
	
	private static LoginManager	s_instance;
	
	private DefaultAudience		m_defaultAudience = DefaultAudience.FRIENDS;
	private LoginBehavior		m_loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
	private ArrayList<String>	m_permissions = new ArrayList<String>();
	
	/**
	 * The SDK creates its single instance under a lock, but this stub creates it lazily without
	 * any synchronization.
	 */
	public static LoginManager getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new LoginManager();
		}
		return s_instance;
	}
	
	public void setDefaultAudience(DefaultAudience defaultAudience)
	{
		m_defaultAudience = defaultAudience;
	}
	
	public void setLoginBehavior(LoginBehavior loginBehavior)
	{
		m_loginBehavior = loginBehavior;
	}
	
	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
	{
		callbackManager.registerCallback(REQUEST_CODE, new BiConsumer<Integer, Intent>()
		{
			@Override
			public void accept(Integer resultCode, Intent data)
			{
				if (resultCode == Activity.RESULT_CANCELED)
				{
					callback.onCancel();
				}
				else if (data == null || data.hasExtra(FacebookActivity.EXTRA_ERROR) || data.getStringExtra("id") == null)
				{
					callback.onError(new FacebookException(data != null && data.hasExtra(FacebookActivity.EXTRA_ERROR) ? data.getStringExtra(FacebookActivity.EXTRA_ERROR) : "The sign-in screen returned no user"));
				}
				else
				{
					AccessToken accessToken = Graph.signIn(data.getExtras(), m_permissions);
					AccessToken.setCurrentAccessToken(accessToken);
					callback.onSuccess(new LoginResult(accessToken));
				}
			}
		});
	}
	
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		logIn(activity, permissions, false);
	}
	
	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions)
	{
		logIn(activity, permissions, true);
	}
	
	/**
	 * The SDK's logOut also clears the current Profile, while this stub calls Graph and then
	 * clears only the current access token.
	 */
	public void logOut()
	{
		Graph.signOut(AccessToken.getCurrentAccessToken());
		AccessToken.setCurrentAccessToken(null);
	}
	
	private void logIn(Activity activity, Collection<String> permissions, boolean publish)
	{
		for (String permission : permissions)
		{
			// The SDK also treats ads_management, create_event and rsvp_event as publish
			// permissions, but this stub looks only at the publish and manage prefixes.
			if (publish != (permission.startsWith("publish") || permission.startsWith("manage")))
			{
				throw new FacebookException("Cannot pass a " + (publish ? "read" : "publish or manage") + " permission (" + permission + ") to a request for " + (publish ? "publish" : "read") + " authorization");
			}
		}
		
		m_permissions = new ArrayList<String>(permissions);
		
		Intent intent = new Intent(activity, FacebookActivity.class).setAction(FacebookActivity.ACTION_LOGIN);
		intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, m_permissions);
		intent.putExtra(FacebookActivity.EXTRA_AUDIENCE, m_defaultAudience.name());
		intent.putExtra(FacebookActivity.EXTRA_LOGIN_BEHAVIOR, m_loginBehavior.name());
		
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
