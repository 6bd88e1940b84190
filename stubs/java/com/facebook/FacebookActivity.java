// Stand-in for the Facebook SDK's FacebookActivity (stubs/): the sign-in and game request screen, started
// for result. Sign-in is started with ACTION_LOGIN, EXTRA_PERMISSIONS, EXTRA_AUDIENCE and
// EXTRA_LOGIN_BEHAVIOR, a game request with
// ACTION_GAME_REQUEST, EXTRA_TITLE and EXTRA_MESSAGE. The one playing the user answers: RESULT_CANCELED
// cancels; EXTRA_ERROR reports an error; otherwise a sign-in returns the user as extras named like Graph
// fields ("id" required; "name", "first_name", "email", "picture" (URL), "friends" (String[] of ids)).
package com.facebook;

import android.app.Activity;

public class FacebookActivity extends Activity
{
	public static final String	ACTION_LOGIN		= "com.facebook.LOGIN";
	public static final String	ACTION_GAME_REQUEST	= "com.facebook.GAME_REQUEST";
	public static final String	EXTRA_PERMISSIONS	= "permissions";
	public static final String	EXTRA_AUDIENCE		= "audience";
	public static final String	EXTRA_LOGIN_BEHAVIOR	= "login_behavior";
	public static final String	EXTRA_TITLE			= "title";
	public static final String	EXTRA_MESSAGE		= "message";
	public static final String	EXTRA_ERROR			= "error";
}
