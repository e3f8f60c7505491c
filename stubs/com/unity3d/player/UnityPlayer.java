/*
 * Stand-in for the Unity engine's player (a host program, not rebuilt here): it only holds the
 * activity the engine runs in, which the game's scripts and this plugin read.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
