// Stand-in for the engine's side of Facebook (stubs/): records each native callback.
package com.velteno.standin.engine;

import com.velteno.micromachines.android.gplay.Facebook;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Facebook.class)
public class ShadowFacebook
{
   @Implementation protected void sessionOpened(String userID, String accessToken, long tokenExpiry, String[] tokenPermissions) { Engine.record("sessionOpened", userID, accessToken, tokenExpiry, tokenPermissions); }
   @Implementation protected void sessionLoginFinished(boolean accepted) { Engine.record("sessionLoginFinished", accepted); }
   @Implementation protected void requestPermissionFinished() { Engine.record("requestPermissionFinished"); }
   @Implementation protected void retrieveUserInfoFinished(String userID, String userName, String userFirstName, String userEmail) { Engine.record("retrieveUserInfoFinished", userID, userName, userFirstName, userEmail); }
   @Implementation protected void retrieveUserImageFinished(String url) { Engine.record("retrieveUserImageFinished", url); }
   @Implementation protected void retrieveFriendsFinished(boolean succeeded, String[] playingFriends) { Engine.record("retrieveFriendsFinished", succeeded, playingFriends); }
   @Implementation protected void textPostFinished(boolean status) { Engine.record("textPostFinished", status); }
   @Implementation protected void uploadImageFinished(String imageURL) { Engine.record("uploadImageFinished", imageURL); }
   @Implementation protected void inviteUIFinished(boolean status) { Engine.record("inviteUIFinished", status); }
}
