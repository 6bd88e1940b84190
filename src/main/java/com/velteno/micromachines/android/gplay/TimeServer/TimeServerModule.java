package com.velteno.micromachines.android.gplay.TimeServer;

import com.velteno.micromachines.android.gplay.MainActivity;

public class TimeServerModule
{
	private static TimeServerModule s_instance;							// The static instance of this class
	private MainActivity m_mainActivity;								// The main activity handle

	public TimeServerModule(MainActivity mainActivity)
	{
		m_mainActivity = mainActivity;
		s_instance = this;
	}

	public static TimeServerModule instance()
	{
		return s_instance;
	}
}
