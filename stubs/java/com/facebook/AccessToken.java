// Stand-in for the Facebook SDK's AccessToken (stubs/): a token the graph issued at sign-in, and the
// current one, kept while the application runs.
package com.facebook;

import java.util.Date;
import java.util.Set;

public final class AccessToken
{
	private static AccessToken	s_current;
	
	private final String		m_token;
	private final String		m_userId;
	private final Set<String>	m_permissions;
	private final Date			m_expires;
	
	AccessToken(String token, String userId, Set<String> permissions, Date expires)
	{
		m_token = token;
		m_userId = userId;
		m_permissions = permissions;
		m_expires = expires;
	}
	
	public static AccessToken getCurrentAccessToken()
	{
		return s_current;
	}
	
	public static void setCurrentAccessToken(AccessToken accessToken)
	{
		s_current = accessToken;
	}
	
	public String getToken()
	{
		return m_token;
	}
	
	public String getUserId()
	{
		return m_userId;
	}
	
	public Set<String> getPermissions()
	{
		return m_permissions;
	}
	
	public Date getExpires()
	{
		return m_expires;
	}
	
	public boolean isExpired()
	{
		return new Date().after(m_expires);
	}
}
