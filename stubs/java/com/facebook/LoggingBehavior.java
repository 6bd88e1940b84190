// Stand-in for the Facebook SDK's LoggingBehavior (stubs/): what GraphRequest writes to the log.
package com.facebook;

public enum LoggingBehavior
{
	REQUESTS,
	DEVELOPER_ERRORS
}
