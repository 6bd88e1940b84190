/*
 * Holds a screenshot's width, height and RGBA bytes, returned by the native screenshot call and
 * read by the polling task.
 */
package com.jalmera.mm.FacebookPostingUI;

public class FBPostScreenshotStruct {
	
	private int m_imageHeight;
	
	public int getImageHeight() {
		return m_imageHeight;
	}
	
	public int getImageWidth() {
		return m_imageWidth;
	}
	
	public byte[] getImageData() {
		return m_imageData;
	}
	
	private int m_imageWidth;
	
	//	RGBA color data.
	private byte[] m_imageData;
	
}
