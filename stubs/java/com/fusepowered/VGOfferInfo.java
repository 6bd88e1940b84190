// Stand-in for the Fuse ads SDK's VGOfferInfo (stubs/): a virtual goods offer (the app takes none).
package com.fusepowered;

public class VGOfferInfo
{
}
