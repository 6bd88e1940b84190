/*
 * Drives FBPostActivity from its intent extras: post text whose [b] markup is shown as bold, a
 * hint and menu title taken from Engine translations, posting or cancelling reported through
 * postInterfaceFinishedCallbackWrapper, and an image taken from Engine's screenshot or downloaded
 * from a URL. open() builds the intent with fixed post data and varies only the image extras.
 * shownPixel waits for the image, because it appears only after setup returns. A local HttpServer
 * serves a one-pixel PNG and is stopped after each test.
 */
package com.velteno.micromachines.android.gplay.FacebookPostingUI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velteno.micromachines.android.gplay.R;
import com.velteno.standin.engine.Engine;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class FBPostActivityTest
{
	/**
	 * Only the download test sets this; tearDown stops it, so the port is freed even when an
	 * assertion fails.
	 */
	private HttpServer	m_server;
	
	@Before
	public void setUp()
	{
		Engine.reset();
	}
	
	@After
	public void tearDown()
	{
		if (m_server != null) m_server.stop(0);
	}
	
	private static FBPostActivity open(boolean hasImage, String imageUrl, boolean isUserImage)
	{
		// The post data id "42" is what getFacebookUserImageURL is later checked to receive.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FBPostActivity.class)
			.putExtra(FBPostActivity.INTENT_POST_STRING_DATA_ID, "42").putExtra(FBPostActivity.INTENT_POST_COMMENT_ID, "[b]Hi[/b]\nthere")
			.putExtra(FBPostActivity.INTENT_HAS_IMAGE_ID, hasImage).putExtra(FBPostActivity.INTENT_IMAGE_COMMENT_ID, "Look")
			.putExtra(FBPostActivity.INTENT_IMAGE_URL_ID, imageUrl).putExtra(FBPostActivity.INTENT_IS_USER_IMAGE_ID, isUserImage);
		return Robolectric.buildActivity(FBPostActivity.class, intent).setup().get();
	}
	
	// Waits for the image tasks to finish and returns the pixel shown at (0, 0).
	private static int shownPixel(FBPostActivity activity) throws InterruptedException
	{
		ImageView image = activity.findViewById(R.id.imageView);
		// Polls for up to 100 × 50 ms, i.e. 5 seconds, running the main looper each time; the
		// drawable is read afterwards whether or not the view turned visible.
		for (int i = 0; i < 100 && image.getVisibility() != View.VISIBLE; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
	}
	
	private static int appNameVisibility(FBPostActivity activity)
	{
		return activity.findViewById(R.id.appNameLabel).getVisibility();
	}
	
	@Test
	public void showsPostTextAndPostsTypedText()
	{
		Engine.playerName = "Ann Lee";
		Engine.translations.put("lng_post_comment_text", "Say something");
		Engine.translations.put("lng_post", "Post it");
		FBPostActivity activity = open(false, null, false);
		
		assertEquals("Ann Lee", activity.getTitle().toString());
		Spanned info = (Spanned) ((TextView) activity.findViewById(R.id.postInfoLabel)).getText();
		// The [b] tags are removed from the text and become a bold span over "Hi", which ends at
		// index 2.
		assertEquals("Hi\nthere", info.toString());
		StyleSpan bold = info.getSpans(0, info.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		assertEquals(2, info.getSpanEnd(bold));
		EditText text = activity.findViewById(R.id.postTextBox);
		assertEquals("Say something", text.getHint().toString());
		// With hasImage false, the image box is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.postImageBox).getVisibility());
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Post it", menu.findItem(R.id.action_post).getTitle().toString());
		
		text.setText("Beat that");
		// Posting sends true and the typed text to Engine, then finishes the activity.
		activity.onOptionsItemSelected(menu.findItem(R.id.action_post));
		assertArrayEquals(new Object[] {true, "Beat that"}, Engine.last("postInterfaceFinishedCallbackWrapper"));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void upAndBackCancel()
	{
		FBPostActivity up = open(false, null, false);
		shadowOf(up).clickMenuItem(android.R.id.home);
		FBPostActivity back = open(false, null, false);
		back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		
		// Home and back both cancel: Engine gets false with no text, once for each activity.
		assertEquals(2, Engine.calls("postInterfaceFinishedCallbackWrapper").size());
		for (Object[] call : Engine.calls("postInterfaceFinishedCallbackWrapper")) assertArrayEquals(new Object[] {false, null}, call);
		assertTrue(up.isFinishing() && back.isFinishing());
	}
	
	@Test
	public void emptyImageUrlShowsEngineScreenshot() throws Exception
	{
		// One red pixel, as RGBA.
		Engine.screenshot = new FBPostScreenshotStruct(new byte[] {(byte) 255, 0, 0, (byte) 255}, 1, 1);
		// An empty URL with hasImage true makes the activity draw Engine's screenshot, a 1×1 RGBA
		// buffer, and show the app name label.
		FBPostActivity activity = open(true, "", false);
		
		assertEquals(Color.RED, shownPixel(activity));
		assertEquals(View.VISIBLE, appNameVisibility(activity));
	}
	
	@Test
	public void downloadsUserImageOrFacebookUserImage() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 1×1 blue PNG is served for any path on a free local port.
		Bitmap.createBitmap(new int[] {Color.BLUE}, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		m_server.start();
		String url = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/me.png";
		
		// With isUserImage true, the URL is fetched directly, and the app name label is made
		// invisible while keeping its layout space.
		FBPostActivity user = open(true, url, true);
		assertEquals(Color.BLUE, shownPixel(user));
		assertEquals(View.INVISIBLE, appNameVisibility(user));
		
		// With isUserImage false, the image URL comes from Engine's getFacebookUserImageURL, which
		// is asked with the post id and here returns the same server URL.
		Engine.facebookImageUrl = url;
		FBPostActivity facebook = open(true, "picture", false);
		assertEquals(Color.BLUE, shownPixel(facebook));
		assertArrayEquals(new Object[] {"42"}, Engine.last("getFacebookUserImageURL"));
		assertEquals(View.VISIBLE, appNameVisibility(facebook));
	}
}
