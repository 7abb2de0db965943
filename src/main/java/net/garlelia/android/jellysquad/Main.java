/*
 * Hosts the game as an activity: it applies fullscreen before the window is created, then makes a
 * new GameView its whole content. Back goes to the view, pausing pauses the view and the music,
 * and destroying cleans up SoundManager.
 */
package net.garlelia.android.jellysquad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The game's activity: fullscreen, its whole content is the GameView.
 */
public class Main extends Activity {

    GameView gameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FullscreenHelper.applyFullscreen(this);
        super.onCreate(savedInstanceState);
        gameView = new GameView(this);
        setContentView(gameView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            gameView.handleBack();
            // Returning true consumes Back, so the activity's own Back handling, which would
            // finish it, does not run; GameView alone decides what Back does.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        gameView.pause();
        SoundManager.pauseMusic();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SoundManager.cleanup();
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
