/*
 * Hides the title bar and status bar and lets the window extend past the screen insets, but only
 * when the "fullscreen_mode" shared preference is on. The preference defaults to true, so the
 * flags are applied when it has never been set.
 */
package net.garlelia.android.jellysquad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

/**
 * Hides the status bar when the fullscreen preference is enabled.
 */
public class FullscreenHelper {
   public static void applyFullscreen(Activity activity) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      if (!prefs.getBoolean("fullscreen_mode", true)) {
         return;
      }
      // Android requires requestWindowFeature before the activity's content view is set, so this
      // helper must be called early in onCreate.
      activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
      Window window = activity.getWindow();
      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
      window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
   }
}
