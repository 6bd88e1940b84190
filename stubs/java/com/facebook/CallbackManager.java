// Stand-in for the Facebook SDK's CallbackManager (stubs/): hands each activity result to whatever was
// registered for its request code (the login manager, the game request dialog).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class CallbackManager
{
	public static class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager();
		}
	}
	
	private final Map<Integer, BiConsumer<Integer, Intent>>	m_callbacks = new HashMap<Integer, BiConsumer<Integer, Intent>>();
	
	private CallbackManager()
	{
	}
	
	public void registerCallback(int requestCode, BiConsumer<Integer, Intent> callback)
	{
		m_callbacks.put(requestCode, callback);
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		BiConsumer<Integer, Intent> callback = m_callbacks.get(requestCode);
		
		if (callback == null)
		{
			return false;
		}
		
		callback.accept(resultCode, data);
		
		return true;
	}
}
