// Stand-in for the Fuse ads SDK's FuseError (stubs/): why a session failed.
package com.fusepowered;

public enum FuseError
{
   NOT_CONNECTED,
   REQUEST_FAILED
}
