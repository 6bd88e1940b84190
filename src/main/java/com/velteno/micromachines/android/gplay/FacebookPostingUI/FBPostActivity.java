package com.velteno.micromachines.android.gplay.FacebookPostingUI;

import android.app.ActionBar;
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

import com.velteno.micromachines.android.gplay.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.Charset;

// ----------------------------------------------------------------------------

public class FBPostActivity extends Activity 
{
  // ************************************************************************************************
  // Public type definitions
  // ************************************************************************************************

  // Intent extra keys
  public final static String INTENT_POST_STRING_DATA_ID = "POST_STRING_DATA";
  public final static String INTENT_POST_COMMENT_ID     = "POST_COMMENT";
  public final static String INTENT_HAS_IMAGE_ID        = "HAS_IMAGE";
  public final static String INTENT_IMAGE_COMMENT_ID    = "IMAGE_COMMENT";
  public final static String INTENT_IMAGE_URL_ID        = "IMAGE_URL";
  public final static String INTENT_IS_USER_IMAGE_ID    = "IS_USER_IMAGE";

  // Log tag and message prefix
  private final static String OUTPUT_NAME   = "EGO";
  private final static String OUTPUT_PREFIX = "[NativeUI] ";

  // ************************************************************************************************
  // Public Member Functions
  // ************************************************************************************************
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Initialise UI
    Intent callingIntent = getIntent();
    String postStringData = callingIntent.getStringExtra(INTENT_POST_STRING_DATA_ID);
    String postComment    = callingIntent.getStringExtra(INTENT_POST_COMMENT_ID);
    boolean hasImage      = callingIntent.getBooleanExtra(INTENT_HAS_IMAGE_ID, false);
    String imageComment   = callingIntent.getStringExtra(INTENT_IMAGE_COMMENT_ID);
    String imageUrl       = callingIntent.getStringExtra(INTENT_IMAGE_URL_ID);
    boolean isUserImage   = callingIntent.getBooleanExtra(INTENT_IS_USER_IMAGE_ID, false);

    // Touching outside must not dismiss the popup, so that it only closes through post or cancel,
    // which always report to the native side.
    setFinishOnTouchOutside(false);
    // Must run before setContentView below, or Android throws when the window feature is
    // requested.
    requestWindowFeature(Window.FEATURE_ACTION_BAR);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    // Fill out the typical dimension of the popup, so Android knows how to place the popup although it already is fullscreen
    WindowManager.LayoutParams windowDimensions = getWindow().getAttributes();

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int maxWidth   = metrics.widthPixels;
    int maxHeight  = metrics.heightPixels;
    // Each dimension is 80% of the display, rounded to the nearest pixel.
    int windowW    = (int) (0.8f * maxWidth + 0.5f);
    int windowH    = (int) (0.8f * maxHeight + 0.5f);
    windowDimensions.width = windowW;
    windowDimensions.height = windowH;

    windowDimensions.alpha = 1.0f;

    windowDimensions.dimAmount = 0.5f;
    getWindow().setAttributes(windowDimensions);

    setContentView(R.layout.activity_fb_post);

    // Get references to the various UI widgets
    m_postInfoLabel  = (TextView) findViewById(R.id.postInfoLabel);
    m_postTextBox    = (EditText)findViewById(R.id.postTextBox);
    m_postImageBox   = (RelativeLayout)findViewById(R.id.postImageBox);    
    m_imageView      = (ImageView)findViewById(R.id.imageView);    
    m_postImageLabel = (TextView)findViewById(R.id.postImageLabel);
    m_appNameLabel   = (TextView)findViewById(R.id.appNameLabel);
    m_imageBusy      = (ProgressBar)findViewById(R.id.imageBusy);

    // Enable up navigation, with cancel the equivalent to clicking back to get to the previous level
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    // Use logged in user's full name as the title
    byte[] playerNameCString = getPlayerFullNameWrapper();
    // The native side hands back UTF-8 bytes, not a Java string.
    String playerNameJString = new String(playerNameCString, Charset.forName("UTF-8"));
    setTitle(playerNameJString);

    // Initialise the values in the text fields
    String tempString = postComment.replace("[b]", "<b>");
    tempString        = tempString.replace("[/b]", "</b>");    
    String formattedInfo = tempString.replace("\n", "<br>");
    m_postInfoLabel.setText(Html.fromHtml(formattedInfo));
    m_postTextBox.setHint(getUILoctagTranslation("lng_post_comment_text"));

    // Get a screenshot texture if required
    if (!hasImage)
    {
      m_postImageBox.setVisibility(View.GONE);
    }
    else
    {
      // Format the image comment to have a bit of HTML
      tempString = imageComment.replace("[b]", "<b>");
      tempString = tempString.replace("[/b]", "</b>");    
      formattedInfo = tempString.replace("\n", "<br>");
      m_postImageLabel.setText(Html.fromHtml(formattedInfo));
      
      // Make image/label hidden until we get it
      m_postImageLabel.setVisibility(View.INVISIBLE);
      m_imageView.setVisibility(View.INVISIBLE);
      m_appNameLabel.setVisibility(View.INVISIBLE);

      // A user image is downloaded as given, with no watermark. An empty URL means a screenshot.
      // Otherwise POST_STRING_DATA is looked up as a Facebook user id, and that image shows the
      // app name watermark.
      if (isUserImage)
      {
        // We already have the URL, so wonderful, access it on a background thread
        new DownloadBitmapFromURLTask(this, false).execute(imageUrl);
      }
      // If this is empty, then we take a screenshot instead
      else if ((imageUrl == null) || (imageUrl.length() == 0))
      {
        // Get the screenshot (asynchronously)
        new GetScreenshotTask(this).execute();
      }
      // We got a non-empty string, so get the Facebook user image URL and then download that on another thread (if we can)
      else
      {
        // Grab user's facebook image URL first
        new GetFacebookUserImageURLTask(this).execute(postStringData);
      }
    }

    // Calculate the desired height of the text box, so this is the window size minus the other components that don't need to grow
    int otherHeight = 0;
    TypedValue tv   = new TypedValue();
    // Starts from the action bar height when the theme defines one, and 0 otherwise.
    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
    {
      otherHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
    }

    // Now work out the other components
    m_postInfoLabel.measure(0, 0);
    // The cast needs the layout to give this view margin-capable params.
    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) m_postInfoLabel.getLayoutParams();
    otherHeight += m_postInfoLabel.getMeasuredHeight() + mlp.topMargin + mlp.bottomMargin;

    // Now for the image component
    if (hasImage)
    {
      m_postImageBox.measure(0, 0);
      mlp = (ViewGroup.MarginLayoutParams) m_postImageBox.getLayoutParams();
      ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams) m_imageView.getLayoutParams();      
      // Adds both the box's margins and the inner image view's margins.
      otherHeight += m_postImageBox.getMeasuredHeight() + mlp.topMargin + mlp.bottomMargin + mlp1.topMargin + mlp1.bottomMargin;
    }

    // Set the minimum height of the text box component (will be scrollable if short of content)
    int desiredHeight = windowH - otherHeight;
    m_postTextBox.setMinHeight(desiredHeight);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_fb_post, menu);

    // Apply the translations here
    MenuItem postMenuItem = menu.findItem(R.id.action_post);
    postMenuItem.setTitle(getUILoctagTranslation("lng_post"));

    return true;
  }
  
  /**
   * Runs on the UI thread from onPostExecute. The bitmap is null when the download failed, which
   * leaves the image view empty.
   */
  public void onURLImageDownloaded(Bitmap imageBitmap, boolean hasWatermark)
  {
    // Display bitmap in UI
    m_imageView.setImageBitmap(imageBitmap);
    m_postImageLabel.setVisibility(View.VISIBLE);
    m_imageView.setVisibility(View.VISIBLE);
    m_imageBusy.setVisibility(View.INVISIBLE); 
    if (hasWatermark)
      m_appNameLabel.setVisibility(View.VISIBLE);
    else
      m_appNameLabel.setVisibility(View.INVISIBLE);
  }
  
  /**
   * imageUrl is null if the lookup failed. The download task then fails to build a URL and
   * delivers a null bitmap.
   */
  public void onUserImageURLFetched(String imageUrl)
  {
    // Grab the image URL on another thread
    new DownloadBitmapFromURLTask(this, true).execute(imageUrl);    
  }  
  
  /**
   * Screenshots always show the app name label, unlike user images.
   */
  public void onScreenshotImageReady(Bitmap imageBitmap)
  {
    // Display bitmap in UI
    m_imageView.setImageBitmap(imageBitmap);
    m_postImageLabel.setVisibility(View.VISIBLE);
    m_imageView.setVisibility(View.VISIBLE);
    m_appNameLabel.setVisibility(View.VISIBLE);
    m_imageBusy.setVisibility(View.INVISIBLE);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle action bar item clicks
    boolean showResult = true;
    switch (item.getItemId())
    {
      // The Up arrow enabled in onCreate counts as cancel.
      case android.R.id.home:
        // Up (Cancel) button press
        onCancelPressed();
        break;

      case R.id.action_post:
        // Post button press
        onPostPressed();
        break;

      default:
        // Do default behaviour
        showResult = super.onOptionsItemSelected(item);
        break;
    }
    return showResult;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Handle back keypress
    boolean showResult = true;
    // Back is consumed rather than passed to super, so the native callback fires before the
    // activity closes.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      onCancelPressed();
    }
    else
    {
      showResult = super.onKeyDown(keyCode, event); 
    } 
    return showResult;
  }  
  
  // ************************************************************************************************
  // Private Member Functions
  // ************************************************************************************************

  private void onPostPressed()
  {
    // Get the text box text
    String comment;
    // A null Editable is passed on as a null comment, not an empty one.
    Editable editable = m_postTextBox.getText();
    if (editable == null)
      comment = null;
    else
      comment = editable.toString();

    // Call C++ code
    postInterfaceFinishedCallbackWrapper(true, comment);

    // Finish activity
    finish();
  }
  
  private void onCancelPressed()
  {
    // Call C++ back-end directly, no input
    postInterfaceFinishedCallbackWrapper(false, null);

    // Finish activity
    finish();
  }

  private String getUILoctagTranslation(String loctag) 
  {
    // Get the values
    byte[] cString = uiSupportGetTranslationWrapper(loctag);

    // Convert to Java strings
    return new String(cString, Charset.forName("UTF-8"));
  } 

  // ************************************************************************************************
  // Java --> C++ JNI functions
  // ************************************************************************************************

  native private void postInterfaceFinishedCallbackWrapper(boolean hasPost, String comment);
  native private byte[] uiSupportGetTranslationWrapper(String loctag);
  native private byte[] getPlayerFullNameWrapper();
  /**
   * Returns an empty array until the URL is available, so callers poll.
   */
  native private static byte[] getFacebookUserImageURL(String fbUserId);
  /**
   * Returns an FBPostScreenshotStruct whose width or height stays 0 until the screenshot is ready.
   */
  native private static Object getScreenshotPostTextureWrapper();
  
  // ************************************************************************************************
  // Private Class
  // ************************************************************************************************

  private class GetFacebookUserImageURLTask extends AsyncTask<String, Void, String> 
  {
    public GetFacebookUserImageURLTask(FBPostActivity ownerActivity)
    {
      m_ownerActivity = ownerActivity;      
    }
    
    @Override
    protected String doInBackground(String... facebookUserIDs)
    {
      // Only the first argument is used.
      String facebookUserId = facebookUserIDs[0];
      String result = null;
      
      try 
      {
        // Polls once a second with no attempt limit. The loop ends only when bytes arrive or an
        // exception escapes, and then null is returned.
        do
        {
          // Ask the C++ back-end for the user's image URL
          byte[] userImageUrlCString = getFacebookUserImageURL(facebookUserId);
          if (userImageUrlCString.length > 0)
          {
            // Convert to a Java String
            result = new String(userImageUrlCString, Charset.forName("UTF-8"));
          }
          else // need to wait for the URL to become available
          {
            Thread.sleep(1000);
          }
          // Keep trying until we get it
        } while (result == null);
      } 
      catch (Exception e) 
      {
        Log.e(OUTPUT_NAME, OUTPUT_PREFIX + e.getMessage());
        e.printStackTrace();
      }
      return result;
    }
    
    @Override
    protected void onPostExecute(String userUrlResult) 
    {
      // Runs on the UI thread, so the next task can be started from here.
      m_ownerActivity.onUserImageURLFetched(userUrlResult);
    }    

    private FBPostActivity m_ownerActivity;
  }
  
  private class DownloadBitmapFromURLTask extends AsyncTask<String, Void, Bitmap> 
  {
    public DownloadBitmapFromURLTask(FBPostActivity ownerActivity, boolean hasWatermark)
    {
      m_ownerActivity = ownerActivity;
      m_hasWatermark  = hasWatermark;
    }
    
    @Override
    protected Bitmap doInBackground(String... urls) 
    {
      String urlString = urls[0];
      Bitmap result = null;
      try 
      {
        // A bad or null URL, a network error or undecodable data all end with a null bitmap.
        // decodeStream also returns null for data it cannot read.
        URL url = new URL(urlString);
        InputStream in = url.openStream();
        try
        {
          result = BitmapFactory.decodeStream(in);
        }
        finally
        {
          in.close();
        }
      } 
      catch (Exception e) 
      {
        Log.e(OUTPUT_NAME, OUTPUT_PREFIX + e.getMessage());
        e.printStackTrace();
      }
      return result;
    }

    @Override
    protected void onPostExecute(Bitmap bitmapResult) 
    {
      m_ownerActivity.onURLImageDownloaded(bitmapResult, m_hasWatermark);
    }
    
    private FBPostActivity m_ownerActivity;
    private boolean m_hasWatermark;
  }  
  
  private class GetScreenshotTask extends AsyncTask<Void, Void, Bitmap> 
  {
    public GetScreenshotTask(FBPostActivity ownerActivity)
    {
      m_ownerActivity = ownerActivity;      
    }
    
    @Override
    protected Bitmap doInBackground(Void... args) 
    {
      Bitmap result = null;
      
      try 
      {
        FBPostScreenshotStruct screenshotData = null;
        boolean okToProceed = false;
        
        // Wait until the app has reached a stage where a screenshot can be taken
        do
        {
          // Call C++ back-end for it to fill in its various members, then fetch them all        
          screenshotData = (FBPostScreenshotStruct)getScreenshotPostTextureWrapper();
          // Both dimensions must be positive before the pixel data is trusted to be present.
          if ((screenshotData.getImageHeight() > 0) && (screenshotData.getImageWidth() > 0))
          {
            okToProceed = true;
          }
          else // need to wait for the screenshot to be in app RAM
          {
            Thread.sleep(1000);
          }
          // Keep trying until we get it
        } while (!okToProceed);

        // Process rest of method knowing we have a valid structure
        byte[] byteArray = new byte[screenshotData.getImageWidth() * screenshotData.getImageHeight() * 4];
        
        for (int x = 0; x < screenshotData.getImageWidth(); x++)
        {
          for (int y = 0; y < screenshotData.getImageHeight(); y++)
          {
            // Rows are packed tightly, row after row.
            int cIndex = (y * screenshotData.getImageWidth() + x) * 4;
        
            // Split RGBA out from the char array and reorder it as ARGB
            byte r = screenshotData.getImageData()[cIndex];
            byte g = screenshotData.getImageData()[cIndex + 1];
            byte b = screenshotData.getImageData()[cIndex + 2];
            byte a = screenshotData.getImageData()[cIndex + 3];
        
            // Written back at the same offset, reordered to A, R, G, B.
            byteArray[cIndex]     = a;
            byteArray[cIndex + 1] = r;
            byteArray[cIndex + 2] = g;
            byteArray[cIndex + 3] = b;
          }
        }
        
        // First convert the array into an int array for Bitmap
        IntBuffer intBuffer = ByteBuffer.wrap(byteArray).asIntBuffer();
        int[] array = new int[intBuffer.remaining()];
        intBuffer.get(array);

        // Generate a Bitmap based on this data
        Bitmap imageBitmap = Bitmap.createBitmap(screenshotData.getImageWidth(), screenshotData.getImageHeight(), Bitmap.Config.ARGB_8888);
        // The stride equals the width because the rows have no padding.
        imageBitmap.setPixels(array, 0 , screenshotData.getImageWidth(), 0, 0, screenshotData.getImageWidth(), screenshotData.getImageHeight());   
        
        // Return from method, with the screenshot as the result
        result = imageBitmap;
      } 
      catch (Exception e) 
      {
        Log.e(OUTPUT_NAME, OUTPUT_PREFIX + e.getMessage());
        e.printStackTrace();
      }
      return result;
    }
    
    @Override
    protected void onPostExecute(Bitmap bitmapResult) 
    {
      m_ownerActivity.onScreenshotImageReady(bitmapResult);
    }    

    private FBPostActivity m_ownerActivity;
  }  
  
  // ************************************************************************************************
  // Data
  // ************************************************************************************************

  private TextView m_postInfoLabel;
  private EditText m_postTextBox;
  private RelativeLayout m_postImageBox;
  private ImageView m_imageView;
  private ProgressBar m_imageBusy;
  private TextView m_postImageLabel;
  private TextView m_appNameLabel;
}

// ----------------------------------------------------------------------------
