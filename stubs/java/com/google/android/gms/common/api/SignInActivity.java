// Stand-in for Google Play services' sign-in screen (stubs/): the resolution a SIGN_IN_REQUIRED
// ConnectionResult starts for result. The user signs in (signIn) or backs out (the result stays cancelled).
package com.google.android.gms.common.api;

import android.app.Activity;

public class SignInActivity extends Activity
{
   public void signIn()
   {
      GoogleApiClient.signedIn = true;
      setResult(RESULT_OK);
      finish();
   }
}
