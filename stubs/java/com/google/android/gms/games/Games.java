// Stand-in for Google Play services' Games entry point (stubs/): the API and scope a client asks for.
package com.google.android.gms.games;

public final class Games
{
   public static final String API = "Games.API";
   public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

   private Games() {}
}
