package com.velteno.liboffers.utils;

/**
 * Thrown when a library the offers code depends on is missing from the build.
 */
public class VeltenoDependencyException extends RuntimeException
{
	public VeltenoDependencyException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
