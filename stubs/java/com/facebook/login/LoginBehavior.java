// Stand-in for the Facebook SDK's LoginBehavior (stubs/): how the sign-in screen signs in.
package com.facebook.login;

public enum LoginBehavior
{
	NATIVE_WITH_FALLBACK
}
