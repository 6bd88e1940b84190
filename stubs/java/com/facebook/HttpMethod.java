// Stand-in for the Facebook SDK's HttpMethod (stubs/).
package com.facebook;

public enum HttpMethod
{
	GET,
	POST
}
