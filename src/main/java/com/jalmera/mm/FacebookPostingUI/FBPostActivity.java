/*
 * Shows a dimmed popup where the player writes a post message, with an optional preview image, and
 * reports the outcome to native code. onCreate reads the intent extras, sizes the window to 80% of
 * the screen, and fills the title, labels and hints from native strings. It then starts one of
 * three background tasks to load the image: a direct URL download, a polled native URL lookup
 * followed by a watermarked download, or a polled native screenshot converted to a bitmap. Each
 * task hands its result back through the callback methods, which reveal the image and hide the
 * busy indicator. The post item, the up arrow and the back key each call the native finished
 * callback and then close the activity.
 */
package com.jalmera.mm.FacebookPostingUI;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmera.mm.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.Charset;

public class FBPostActivity extends Activity {
	
	/**
	 * Returns a UTF-8 URL as bytes; the lookup task treats an empty array as not ready yet and
	 * polls again.
	 */
	private static native byte[] getFacebookUserImageURL(String facebookId);
	
	/**
	 * The screenshot task casts the result to FBPostScreenshotStruct and treats a zero width or
	 * height as not ready yet.
	 */
	private static native Object getScreenshotPostTextureWrapper();
	
	/**
	 * Polls native code for the profile image URL off the UI thread, then hands the URL, or null,
	 * to the owner, which starts a watermarked download.
	 */
	private class GetFacebookUserImageURLTask extends AsyncTask<String, Void, String> 	{
		
		FBPostActivity 		m_ownerActivity;
		
		public GetFacebookUserImageURLTask(FBPostActivity ownerActivity) {
			super();
			
			m_ownerActivity		=	ownerActivity;
		}

		@Override        
		protected String doInBackground(String... facebookUserIDs) {
			String facebookUserId	=	facebookUserIDs[0];
			String resultURL		=	null;
			try {
				// Loops until a non-empty answer arrives, sleeping one second between tries;
				// without an answer it never ends on its own.
				do {
					byte[] userImageURLCString = FBPostActivity.getFacebookUserImageURL(facebookUserId);
					if (userImageURLCString.length > 0) {
						resultURL 		=	new String(userImageURLCString, Charset.forName("UTF-8"));
					} else {
						Thread.sleep(1000);
					}
										
				} while (resultURL == null);
			} catch (Exception e) {
				
				// Any failure, including interruption of the sleep, leaves resultURL null, and
				// that null is still passed to onUserImageURLFetched.
				Log.e("EGO", "[NativeUI] " + e.getMessage());
				
				e.printStackTrace();
			}
			
			return resultURL;
        }
		
		@Override
        protected void onPostExecute(String resultUserURL) {
			m_ownerActivity.onUserImageURLFetched(resultUserURL);
		}
	}
	
	/**
	 * Downloads and decodes one image from a URL; m_hasWatermark is only carried through so the
	 * callback knows whether to show the app name label.
	 */
	private class DownloadBitmapFromURLTask extends AsyncTask<String, Void, Bitmap> 	{
		
		FBPostActivity 		m_ownerActivity;
		
		boolean m_hasWatermark;
		
		public DownloadBitmapFromURLTask(FBPostActivity ownerActivity, boolean hasWatermark) {
			super();
			
			m_ownerActivity	=	ownerActivity;
			m_hasWatermark	=	hasWatermark;
		}

		@Override        
		protected Bitmap doInBackground(String... urls) {
			String url				=	urls[0];
			Bitmap resultBitmap		=	null;
			try {
				InputStream inputStream = new URL(url).openStream();
				// The inner try closes the stream even when decoding throws.
				try {
					// decodeStream returns null for data it can't decode; that null, like any
					// caught failure, reaches onURLImageDownloaded unchanged.
					resultBitmap 		= 	BitmapFactory.decodeStream(inputStream);
				} finally {
					inputStream.close();
				}
				
			} catch (Exception e) {
				
				Log.e("EGO", "[NativeUI] " + e.getMessage());
				
				e.printStackTrace();
			}
			
			return resultBitmap;
        }
		
		@Override
        protected void onPostExecute(Bitmap resultBitmap) {
			m_ownerActivity.onURLImageDownloaded(resultBitmap, m_hasWatermark);
		}
	}
	
	/**
	 * Polls the native side once a second for the screenshot, then builds an ARGB_8888 bitmap from
	 * its bytes.
	 */
	private class GetScreenshotTask extends AsyncTask<Void, Void, Bitmap> 	{
		
		FBPostActivity 		m_ownerActivity;
		
		public GetScreenshotTask(FBPostActivity ownerActivity) {
			super();
			
			m_ownerActivity	=	ownerActivity;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap postBitmap	=	null;
			try {
				//	Poll the native side until the screenshot is available
				do {
					FBPostScreenshotStruct screenshotStruct = (FBPostScreenshotStruct)FBPostActivity.getScreenshotPostTextureWrapper();
					// Both dimensions must be positive; otherwise the loop sleeps and asks again.
					if (screenshotStruct.getImageHeight() > 0 && screenshotStruct.getImageWidth() > 0) {
						// Four bytes per pixel, so a 640x480 screenshot needs 1,228,800 bytes; the
						// source data is read with the same layout.
						byte[] adjustedImageBytes	= new byte[screenshotStruct.getImageWidth()*screenshotStruct.getImageHeight()*4];
						
						for(int x = 0; x < screenshotStruct.getImageWidth(); x++) {
							for(int y = 0; y < screenshotStruct.getImageHeight(); y++) {
								// Row-major layout.
								int basePixelIndex = (y * screenshotStruct.getImageWidth()+x) * 4;
								//	Convert RGBA to ARGB
								
								byte origRed	=	screenshotStruct.getImageData()[basePixelIndex+0];
								byte origGreen	=	screenshotStruct.getImageData()[basePixelIndex+1];
								byte origBlue	=	screenshotStruct.getImageData()[basePixelIndex+2];
								byte origAlpha	=	screenshotStruct.getImageData()[basePixelIndex+3];
								
								// Each pixel is rotated from R,G,B,A to A,R,G,B; for example, the
								// bytes 10 20 30 FF become FF 10 20 30.
								adjustedImageBytes[basePixelIndex+0]	=	origAlpha;
								adjustedImageBytes[basePixelIndex+1]	=	origRed;
								adjustedImageBytes[basePixelIndex+2]	=	origGreen;
								adjustedImageBytes[basePixelIndex+3]	=	origBlue;
								
							}
						}
						
						// ByteBuffer is big-endian by default, so each group of four bytes reads
						// as one int 0xAARRGGBB, for example 0xFF102030, which is the packing
						// setPixels expects.
						IntBuffer intBuffer 	=	ByteBuffer.wrap(adjustedImageBytes).asIntBuffer();
						int[]     array 		=	new int[intBuffer.remaining()];
						intBuffer.get(array);
						
						postBitmap = Bitmap.createBitmap(screenshotStruct.getImageWidth(), screenshotStruct.getImageHeight(), Bitmap.Config.ARGB_8888);
						// The stride equals the width because the rows are packed with no padding.
						postBitmap.setPixels(array, 0, screenshotStruct.getImageWidth(), 0, 0, screenshotStruct.getImageWidth(), screenshotStruct.getImageHeight());
						
						// break leaves the polling loop; a caught exception instead returns null.
						break;
					}
					
					Thread.sleep(1000);
				} while (true);
			
			} catch (Exception e) {
				Log.e("EGO", "[NativeUI] " + e.getMessage());
				e.printStackTrace();
			}
			
			return postBitmap;
		}
		
		@Override
        protected void onPostExecute(Bitmap screenshotBitmap) {
			m_ownerActivity.onScreenshotImageReady(screenshotBitmap);
	     }
	 }
	
	/**
	 * Tells native code whether the user posted and with which text; the cancel and post handlers
	 * each call it just before finish.
	 */
	private native void postInterfaceFinishedCallbackWrapper(boolean doPost, String postMessage);
	
	private native byte[] uiSupportGetTranslationWrapper(String textTag);
	
	private native byte[] getPlayerFullNameWrapper();
			
	private ImageView	m_imageView;
	
	private TextView	m_postInfoLabel;
	
	private TextView	m_postImageLabel;
	
	private TextView	m_appNameLabel;
	
	/**
	 * Holds the preview image and its labels; it is hidden entirely when the intent has no image.
	 */
	private RelativeLayout m_postImageBox;
	
	private EditText 	m_postTextBox;
	
	/**
	 * Busy indicator, shown until one of the image callbacks hides it.
	 */
	private ProgressBar	m_imageBusy;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Intent intent 			= getIntent();
	    String postStringData	= intent.getStringExtra("POST_STRING_DATA");						//	Facebook user ID used to fetch the user image URL
	    String postComment		= intent.getStringExtra("POST_COMMENT");
	    boolean hasImage		= intent.getBooleanExtra("HAS_IMAGE", false);
	    String imageComment		= intent.getStringExtra("IMAGE_COMMENT");
	    String imageURL			= intent.getStringExtra("IMAGE_URL");
	    boolean isUserImage		= intent.getBooleanExtra("IS_USER_IMAGE", false);			//	If TRUE then the image is downloaded directly from IMAGE_URL
	    
	    // Touches outside the popup don't close it, so the native callback can only come from the
	    // post, up or back handlers.
	    setFinishOnTouchOutside(false);
	    
	    // requestWindowFeature must be called before setContentView.
	    requestWindowFeature(Window.FEATURE_ACTION_BAR);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                
        WindowManager.LayoutParams 	params 			= getWindow().getAttributes();
        
        DisplayMetrics dm = new DisplayMetrics();	
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // The popup is 80% of the screen, rounded to the nearest pixel.
        float popupWidth 	= (float)dm.widthPixels * 0.8f;
        float popupHeight 	= (float)dm.heightPixels * 0.8f;
        
        // Adding 0.5 before truncation rounds the size; a width of 1001 pixels gives 800.8, which
        // becomes 801.
        int    iPopupWidth 			= (int)(popupWidth + 0.5f);
        int    iPopupHeight 		= (int)(popupHeight + 0.5f);
        
        params.width 	=	iPopupWidth;
        params.height 	=	iPopupHeight;
        params.alpha 	= 	1.0f;
        params.dimAmount=	0.5f;
        
        getWindow().setAttributes(params); 
	    
	    setContentView(R.layout.activity_fb_post);
	    
	    m_postInfoLabel		=	(TextView) 		findViewById(R.id.postInfoLabel);
	    m_postTextBox		=	(EditText) 		findViewById(R.id.postTextBox);
	    m_postImageBox		=	(RelativeLayout) findViewById(R.id.postImageBox);
	    m_imageView 		= 	(ImageView) 	findViewById(R.id.imageView);
	    m_postImageLabel	=	(TextView) 		findViewById(R.id.postImageLabel);
	    m_appNameLabel		=	(TextView) 		findViewById(R.id.appNameLabel);
	    m_imageBusy			=	(ProgressBar)	findViewById(R.id.imageBusy);
	    
	    // The up arrow arrives as android.R.id.home and is treated as cancel.
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    //	Set the title
	    byte[] playerNameCString	=	getPlayerFullNameWrapper();
	    String playerNameJString	=	new String(playerNameCString, Charset.forName("UTF-8"));
	    setTitle(playerNameJString);
	    
	    //	Set the post info
	    String tempString		=	postComment.replace("[b]", "<b>");
	    String tempString2		=	tempString.replace("[/b]", "</b>");
	    String parsedPostComment=	tempString2.replace("\n", "<br>");
	    m_postInfoLabel.setText(Html.fromHtml(parsedPostComment));
	    
	    //	Setup post text box
	    m_postTextBox.setHint(getUILoctagTranslation("lng_post_comment_text"));
	    
	    //	Process image bits if we have the image
	    if (!hasImage) {
	    	m_postImageBox.setVisibility(View.GONE);
	    } else{
	    	//	Set the image label
	    	String tempImageString	=	imageComment.replace("[b]", "<b>");
	    	String tempImageString2	=	tempImageString.replace("[/b]", "</b>");
	    	String parsedImageComment=	tempImageString2.replace("\n", "<br>");
	    	m_postImageLabel.setText(Html.fromHtml(parsedImageComment));
	    	// The label, image and app name stay invisible until an image callback reveals them.
	    	m_postImageLabel.setVisibility(View.INVISIBLE);
	    	m_imageView.setVisibility(View.INVISIBLE);
	    	m_appNameLabel.setVisibility(View.INVISIBLE);
	    	
	    	//	Get the bitmap for this image
	    	if (isUserImage) {
	    		// A direct image is downloaded without the watermark; otherwise a non-empty
	    		// IMAGE_URL selects the native URL lookup keyed by POST_STRING_DATA, and an empty
	    		// or missing one selects the native screenshot.
	    		new DownloadBitmapFromURLTask(this, false).execute(imageURL);
	    	} else {
	    		//	This may either be the Facebook user image or the screenshot.
					if (imageURL != null && imageURL.length() != 0) {
		    			//	Fetch the user image URL, then download the image
		    			new GetFacebookUserImageURLTask(this).execute(postStringData);
		    			
					} else {
						//	Require the screenshot image from the C++ side.
						//	This task will wait within the background thread.
						new GetScreenshotTask(this).execute();
					}
	    	}
	    }
	    
	    //	Size this activity accordingly
	    TypedValue tv = new TypedValue();
	    // Stays 0 when the theme doesn't resolve actionBarSize.
	    int actionBarHeight = 0;
	    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
	        actionBarHeight =	TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics()); 
	    }
	    
	    // Measured with UNSPECIFIED so the label reports its natural height before layout; the
	    // margins are added because getMeasuredHeight excludes them.
	    m_postInfoLabel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	    ViewGroup.MarginLayoutParams postInfoLabelLayoutParams	= (ViewGroup.MarginLayoutParams)m_postInfoLabel.getLayoutParams();
	    int postInfoLabelHeight 								= m_postInfoLabel.getMeasuredHeight()+postInfoLabelLayoutParams.topMargin+postInfoLabelLayoutParams.bottomMargin;
	    
	    int postImageBoxHeight									=	0;
	    if (hasImage) {
		    m_postImageBox.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		    ViewGroup.MarginLayoutParams postImageBoxLayoutParams	= (ViewGroup.MarginLayoutParams)m_postImageBox.getLayoutParams();
		    ViewGroup.MarginLayoutParams postImageViewLayoutParams	= (ViewGroup.MarginLayoutParams)m_imageView.getLayoutParams();		//	Make sure that this is the image view inside the relative layout
		    // Adds the box's own margins and the inner image view's margins; the height stays 0
		    // when there is no image.
		    postImageBoxHeight	= m_postImageBox.getMeasuredHeight()+postImageBoxLayoutParams.topMargin+postImageBoxLayoutParams.bottomMargin+postImageViewLayoutParams.topMargin+postImageViewLayoutParams.bottomMargin;
	    }
	    
	    //	Resize the min size of edit box
	    int desiredTextBoxHeight	=	iPopupHeight-(actionBarHeight+postInfoLabelHeight+postImageBoxHeight);
	    m_postTextBox.setMinHeight(desiredTextBoxHeight);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar
	    getMenuInflater().inflate(R.menu.menu_fb_post, menu);
	    
	    menu.findItem(R.id.action_post).setTitle(getUILoctagTranslation("lng_post"));
	    
	    return true;
	}
	
	//	Task callbacks
	
	public void onURLImageDownloaded(Bitmap bitmap, boolean hasWatermark) {
		
		// A null bitmap from a failed download clears the image view; the busy indicator is hidden
		// either way.
		m_imageView.setImageBitmap(bitmap);
		m_postImageLabel.setVisibility(View.VISIBLE);
	 	m_imageView.setVisibility(View.VISIBLE);
	 	m_imageBusy.setVisibility(View.INVISIBLE);
	 	
	 	if (hasWatermark) {
	 		m_appNameLabel.setVisibility(View.VISIBLE);
	 	} else {
	 		m_appNameLabel.setVisibility(View.INVISIBLE);
	 	}
	}
	
	/**
	 * Always downloads with the watermark flag set.
	 */
	public void onUserImageURLFetched(String userImageURL) {
		new DownloadBitmapFromURLTask(this, true).execute(userImageURL);
	}
	
	/**
	 * A screenshot always shows the app name label.
	 */
	public void onScreenshotImageReady(Bitmap screenshotBitmap) {
		m_imageView.setImageBitmap(screenshotBitmap);
		m_postImageLabel.setVisibility(View.VISIBLE);
	 	m_imageView.setVisibility(View.VISIBLE);
	 	m_appNameLabel.setVisibility(View.VISIBLE);
	 	m_imageBusy.setVisibility(View.INVISIBLE);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on action bar items
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        onCancelPressed();
	        return true;
	        
	    case R.id.action_post:
	        onPostPressed();
	        return true;
	        
	    default:
	        return super.onOptionsItemSelected(item);
	    
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		boolean bEventConsumed	=	false;
	    // Back is consumed here and treated as cancel, so the default back handling never runs.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    		        
	    	//	Try to discard only!
	    	onCancelPressed();
	    	bEventConsumed	=	true;
	    }
	    
	    if (!bEventConsumed)  {
	    	bEventConsumed = super.onKeyDown(keyCode, event);
	    }
	    
	    return  bEventConsumed;
	}
	
	//	Button handlers
	private void onPostPressed() {
		
		Editable postMessageEditable	=	m_postTextBox.getText();
		// Sends the typed text with doPost true; a null Editable is sent as null.
		postInterfaceFinishedCallbackWrapper(true, postMessageEditable == null ? null : postMessageEditable.toString());
		
		finish();
	}
	
	private void onCancelPressed() {
		// Cancel reports no post and no text.
		postInterfaceFinishedCallbackWrapper(false, null);
		
		finish();
	}
	
	//	Helper functions
	private String getUILoctagTranslation(String loctag) {
		byte[] translationCString	= uiSupportGetTranslationWrapper(loctag);
		return new String(translationCString, Charset.forName("UTF-8"));
	}
		
}
