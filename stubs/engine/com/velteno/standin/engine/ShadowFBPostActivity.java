// Stand-in for the engine's side of FBPostActivity (stubs/): records each native call and answers with the
// player name, translations, Facebook image URL and screenshot set in Engine.
package com.velteno.standin.engine;

import com.velteno.micromachines.android.gplay.FacebookPostingUI.FBPostActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(FBPostActivity.class)
public class ShadowFBPostActivity extends ShadowActivity
{
   @Implementation
   protected void postInterfaceFinishedCallbackWrapper(boolean hasPost, String comment)
   {
      Engine.record("postInterfaceFinishedCallbackWrapper", hasPost, comment);
   }

   @Implementation
   protected byte[] uiSupportGetTranslationWrapper(String loctag)
   {
      Engine.record("uiSupportGetTranslationWrapper", loctag);
      String text = Engine.translations.get(loctag);
      return Engine.utf8(text != null ? text : loctag);
   }

   @Implementation
   protected byte[] getPlayerFullNameWrapper()
   {
      Engine.record("getPlayerFullNameWrapper");
      return Engine.utf8(Engine.playerName);
   }

   @Implementation
   protected static byte[] getFacebookUserImageURL(String fbUserId)
   {
      Engine.record("getFacebookUserImageURL", fbUserId);
      return Engine.utf8(Engine.facebookImageUrl);
   }

   @Implementation
   protected static Object getScreenshotPostTextureWrapper()
   {
      Engine.record("getScreenshotPostTextureWrapper");
      return Engine.screenshot;
   }
}
