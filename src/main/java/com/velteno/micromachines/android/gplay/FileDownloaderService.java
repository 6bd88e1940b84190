package com.velteno.micromachines.android.gplay;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

// ----------------------------------------------------------------------------
/**
  
  Service that handles downloading additional data for the application.

 */

public class FileDownloaderService extends DownloaderService
{
  // ************************************************************************************************
  // Public Member Functions
  // ************************************************************************************************

  // You must use the public key belonging to your publisher account
  @Override
  public String getPublicKey()
  {
    // The key is rebuilt from the byte tables on every call and never cached.
    return getBase64PublicKey();
  }

  // Salt used to obfuscate the stored licensing data
  @Override
  public byte[] getSALT()
  {
    return SALT;
  }

  // Alarm receiver class used to restart the download service
  @Override
  public String getAlarmReceiverClassName()
  {
    // Taken from the class literal, so renaming the receiver class keeps this name in step.
    return FileDownloaderAlarmReceiver.class.getName();
  }

  // ************************************************************************************************
  // Public Static Functions
  // ************************************************************************************************

  // Rebuilds the licensing public key by XOR-ing the two byte tables
  public static String getBase64PublicKey()
  {
    // Output length follows SOURCE_BYTES, so RANDOM_BYTES must be at least as long or the loop
    // throws ArrayIndexOutOfBoundsException.
    byte[] finalBytes = new byte[SOURCE_BYTES.length];

    for (int i = 0; i < SOURCE_BYTES.length; i++)
      finalBytes[i] = (byte)(SOURCE_BYTES[i] ^ RANDOM_BYTES[i]);

    // Decoded with the platform default charset, so the XOR result must be plain ASCII text to
    // come out unchanged.
    return new String(finalBytes);
  }

  // ************************************************************************************************
  // Static Fields
  // ************************************************************************************************

  // Placeholder salt, replace with your own values
  public static final byte[] SALT = new byte[] {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  // Placeholder: XOR-obfuscated bytes of the licensing public key
  private static final byte[] SOURCE_BYTES = new byte[] {
    0 };
  
  // Placeholder: XOR mask for SOURCE_BYTES, must have the same length
  private static final byte[] RANDOM_BYTES = new byte[] {
    0 };
}

// ----------------------------------------------------------------------------
