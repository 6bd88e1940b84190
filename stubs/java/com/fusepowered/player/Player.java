// Stand-in for the Fuse ads SDK's Player (stubs/): a friend-list entry (the app reads none).
package com.fusepowered.player;

public class Player
{
}
