/*
 * Declares only an empty constructor, so instances carry no state.
 */
package com.velteno.micromachines.android.gplay.http;

public class DCHttpManager
{
	public DCHttpManager()
	{
	}
}
