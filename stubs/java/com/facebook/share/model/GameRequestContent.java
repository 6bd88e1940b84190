// Stand-in for the Facebook SDK's GameRequestContent (stubs/): the title and message of a game request.
package com.facebook.share.model;

public final class GameRequestContent
{
	/**
	 * The SDK's builder also sets recipients, data and more, but this one carries only a title and
	 * a message.
	 */
	public static class Builder
	{
		private String	m_title;
		private String	m_message;
		
		public Builder setTitle(String title)
		{
			m_title = title;
			return this;
		}
		
		public Builder setMessage(String message)
		{
			m_message = message;
			return this;
		}
		
		public GameRequestContent build()
		{
			return new GameRequestContent(m_title, m_message);
		}
	}
	
	private final String	m_title;
	private final String	m_message;
	
	private GameRequestContent(String title, String message)
	{
		m_title = title;
		m_message = message;
	}
	
	public String getTitle()
	{
		return m_title;
	}
	
	public String getMessage()
	{
		return m_message;
	}
}
