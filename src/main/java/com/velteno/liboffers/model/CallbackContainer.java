package com.velteno.liboffers.model;

/**
 * Carries the outcome of a synchronous call: success, the reason for a failure, and the result.
 */
public class CallbackContainer<T>
{
	private boolean success;
	private String reason;
	private T result;

	public void succeeded(T result)
	{
		this.success = true;
		this.result = result;
	}

	public void failed(String reason)
	{
		this.success = false;
		this.reason = reason;
	}

	public boolean getSuccess()
	{
		return success;
	}

	public String getReason()
	{
		return reason;
	}

	public T getResult()
	{
		return result;
	}
}
