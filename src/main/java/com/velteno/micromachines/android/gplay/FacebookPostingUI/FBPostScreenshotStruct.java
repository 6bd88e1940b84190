/*
 * Carries a screenshot handed back by native code: a byte array of tightly packed four-byte RGBA
 * pixels, plus its height and width. The screenshot task polls until both dimensions are positive,
 * then reads pixel (x, y) at offset (y * width + x) * 4.
 */
package com.velteno.micromachines.android.gplay.FacebookPostingUI;

// ----------------------------------------------------------------------------

public class FBPostScreenshotStruct 
{
  // ************************************************************************************************
  // Public Member Functions
  // ************************************************************************************************

  public FBPostScreenshotStruct(byte[] data, int height, int width) 
  {
    // Height comes before width in the parameter list, the reverse of the width-first order used
    // elsewhere.
    m_imageData   = data;
    m_imageHeight = height;
    m_imageWidth  = width;
  } 
  
  public int getImageHeight()
  {
    return m_imageHeight;
  }
  public int getImageWidth()
  {
    return m_imageWidth;
  }
  public byte[] getImageData()
  {
    return m_imageData;
  }
  
  // ************************************************************************************************
  // Data
  // ************************************************************************************************

  private byte[] m_imageData;
  private int m_imageHeight;
  private int m_imageWidth;
}

// ----------------------------------------------------------------------------
