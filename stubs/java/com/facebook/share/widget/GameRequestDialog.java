// Stand-in for the Facebook SDK's GameRequestDialog (stubs/): starts the request screen (FacebookActivity)
// for result; the result, handed to the CallbackManager, reaches the registered callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.function.BiConsumer;

public class GameRequestDialog
{
	public static final int		REQUEST_CODE = 0xface + 4;
	
	public static final class Result
	{
		private Result()
		{
		}
	}
	
	private final Activity		m_activity;
	
	public GameRequestDialog(Activity activity)
	{
		m_activity = activity;
	}
	
	public static boolean canShow()
	{
		// The SDK falls back to a web dialog, so it can always show.
		return true;
	}
	
	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback)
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
				else if (data != null && data.hasExtra(FacebookActivity.EXTRA_ERROR))
				{
					callback.onError(new FacebookException(data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
				}
				else
				{
					callback.onSuccess(new Result());
				}
			}
		});
	}
	
	public void show(GameRequestContent content)
	{
		Intent intent = new Intent(m_activity, FacebookActivity.class).setAction(FacebookActivity.ACTION_GAME_REQUEST);
		intent.putExtra(FacebookActivity.EXTRA_TITLE, content.getTitle());
		intent.putExtra(FacebookActivity.EXTRA_MESSAGE, content.getMessage());
		
		m_activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
