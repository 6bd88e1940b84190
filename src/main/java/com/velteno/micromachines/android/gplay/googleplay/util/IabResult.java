package com.velteno.micromachines.android.gplay.googleplay.util;

/**
 * Outcome of an IabHelper operation: a billing response code (0 is OK) or one of IabHelper's own
 * negative codes.
 */
public class IabResult
{
	private final int m_response;
	private final String m_message;


	public IabResult(int response, String message)
	{
		m_response = response;
		m_message = message;
	}


	public int getResponse()
	{
		return m_response;
	}


	public boolean isSuccess()
	{
		return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}


	public boolean isFailure()
	{
		return !isSuccess();
	}


	@Override
	public String toString()
	{
		return "IabResult: " + m_message + " (response " + m_response + ")";
	}
}
