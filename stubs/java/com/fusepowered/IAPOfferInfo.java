// Stand-in for the Fuse ads SDK's IAPOfferInfo (stubs/): an in-app purchase offer (the app takes none).
package com.fusepowered;

public class IAPOfferInfo
{
}
