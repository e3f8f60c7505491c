/*
 * Stand-in for the Unity engine's activity (a host program, not rebuilt here): it sets a plain
 * black view where the engine would render the game and makes itself the current activity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        FrameLayout engineView = new FrameLayout(this);
        engineView.setBackgroundColor(Color.BLACK);
        setContentView(engineView);
    }
}
