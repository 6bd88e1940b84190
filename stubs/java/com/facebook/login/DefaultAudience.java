// Stand-in for the Facebook SDK's DefaultAudience (stubs/): who sees what the app publishes.
package com.facebook.login;

public enum DefaultAudience
{
	FRIENDS
}
