/*
 * Unity player activity that, on creation, adds a 1-by-1 pixel FrameLayout over its content and
 * keeps it in a public field so other code can place a web view in it.
 */
package info.applike.mobilesupportlib;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
  /**
   * invisible container for the webview.
   */
  public FrameLayout adjoeWebViewContainer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    adjoeWebViewContainer = new FrameLayout(this);
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(1, 1);
    addContentView(adjoeWebViewContainer, layoutParams);
  }
}
