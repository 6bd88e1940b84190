/*
 * Gives callers static access to storage paths, the installed version name and an email chooser,
 * through the single instance that the constructor registers. The constructor must run before any
 * static method other than getExternalStorageDirectory, because the others reach the activity
 * through s_instance. sendEmail decodes its UTF-8 byte arrays, adds device details to the body and
 * hands an ACTION_SEND intent to the system chooser.
 */
package com.velteno.micromachines.android.gplay.Utils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.velteno.micromachines.android.gplay.MainActivity;

import java.io.File;
import java.nio.charset.Charset;

public class UtilsModule 
{
	private MainActivity m_mainActivity;
	/**
	 * Set by the most recent constructor call, so a later instance replaces an earlier one.
	 */
	static UtilsModule  s_instance;
	
	
	
	public UtilsModule(MainActivity mainActivity)
	{
		s_instance = this;
		m_mainActivity = mainActivity;
	}
	
	public static UtilsModule instance()
	{
		return s_instance;
	}
	
	
	public static String getCacheDirectory()
	{
		// Returns the activity's private cache directory as a path string.
		return s_instance.m_mainActivity.getCacheDir().toString();
	}
	
	public static String getExternalStorageDirectory()
	{
		return Environment.getExternalStorageDirectory().toString();
	}
		
	public static String getAppVersion()
	{
		// Stays "Unknown" when the package manager cannot resolve this app's own package name.
		String versionName = "Unknown";
		try {
		    // Flags 0 asks for basic package info only, which is enough to read versionName.
		    PackageInfo pInfo = s_instance.m_mainActivity.getPackageManager().getPackageInfo(s_instance.m_mainActivity.getPackageName(), 0);
		    versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
	
	/**
	 * All four arguments arrive as raw bytes and are decoded as UTF-8. Returns true once the
	 * chooser has started and false if no activity can handle it. The email is only offered to the
	 * user, not sent here.
	 */
	public boolean sendEmail(byte[] addressBA,
			byte[] subjectBA,
			byte[] bodyBA,
			byte[] attachmentPathBA)
	{
		String address = new String(addressBA, Charset.forName("UTF-8"));
		String subject = new String(subjectBA, Charset.forName("UTF-8"));
		String body = new String(bodyBA, Charset.forName("UTF-8"));
		String attachmentPath = new String(attachmentPathBA, Charset.forName("UTF-8"));
		
		// generate version string
		String versionName = "Unknown";
		try {
		    // This is the same lookup as getAppVersion, but it goes through this instance's
		    // activity rather than s_instance.
		    PackageInfo pInfo = m_mainActivity.getPackageManager().getPackageInfo(m_mainActivity.getPackageName(), 0);
		    versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// append system info
		body += "\n";
		// For example, a body "Crash" becomes "Crash", then a blank line, then labelled lines for
		// manufacturer, model, app version and OS release.
		body += "\nManufacturer: " + android.os.Build.MANUFACTURER;
		body += "\nDevice: " + android.os.Build.MODEL;
		body += "\nApp Version: " + versionName;
		body += "\nOS Version: " + android.os.Build.VERSION.RELEASE;
		
		// try to send
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward email apps.
        i.setType("message/rfc822");
        // EXTRA_EMAIL takes an array of recipients, and here it holds only one.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        
        if(attachmentPath != null)
        {
        	File fileIn = new File(attachmentPath);
        	// A missing or unreadable file is skipped silently, and the email is still offered
        	// without an attachment.
        	if (fileIn.exists() && fileIn.canRead()) 
        	{
        		Uri u = Uri.fromFile(fileIn);
        		i.putExtra(Intent.EXTRA_STREAM, u);
        	}
        }
        boolean success = false;
        try {
        	// createChooser makes the system show the app picker every time, titled "E-Mail".
        	m_mainActivity.startActivity(Intent.createChooser(i, "E-Mail"));
        	success = true;
        } catch (android.content.ActivityNotFoundException ex) {
        }
        
        return success;
	}
}
