/*
 * Shows a loading screen, then hands off to Main. onCreate builds the view and calls startPreload,
 * which either runs the EULA task or starts a worker thread. That thread waits for 1500 ms without
 * a dialog and then calls launchMain. launchMain sets up sound and scores, starts Main, and
 * finishes this activity. If the user leaves and comes back, onResume runs startPreload again.
 */
package net.garlelia.android.jellysquad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PreloadActivity extends Activity {

    LinearLayout contentLayout = null;
    boolean userLeft = false;
    private long lastKeyTime = System.currentTimeMillis();

    private void startPreload()
    {
        // EULA Task
        if (!EulaTask.canShowDialog(this)) {
            // In this branch no timer is started, so launchMain is reached only through
            // onPreloadDone or another direct call.
            new EulaTask(this).execute(this);
        } else {
            startLoadingTimer();
        }
    }

    private void addLoadingView() {
        contentLayout = new LinearLayout(this);
        contentLayout.setGravity(Gravity.TOP);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addContentView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        contentLayout.setBackgroundResource(R.drawable.bg_droidapps4kids);

        TextView textView = new TextView(this);
        textView.setTextSize(18);
        textView.setTextColor(Color.WHITE);
        String messLoading = getString(R.string.loading);
        textView.setText(messLoading);
        textView.setGravity(Gravity.BOTTOM);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/komiknd.ttf");
        textView.setTypeface(font);
        contentLayout.addView(textView);
    }

    /**
     * Waits 1500 ms of time in which no dialog is showing, then launches the main activity.
     */
    private void startLoadingTimer() {
        Thread th = new Thread() {
            // This is a field of the thread, so the count survives across loop passes. It grows
            // only while no dialog is showing.
            int elapsedMs = 0;
            @Override
            public void run() {
                try {
                    super.run();

                    int timeoutMs = 1500;
                    int interval = 250;

                    // Six 250 ms ticks without a dialog are needed. A tick during which
                    // isDialogShowing is true adds nothing, so an open dialog keeps the loop
                    // sleeping.
                    while (elapsedMs < timeoutMs) {
                        Thread.sleep(interval);
                        if (!EulaTask.isDialogShowing()) {
                            elapsedMs += interval;
                        }
                    }
                }
                catch (Exception exc) {
                    System.out.println("EXc=" + exc);
                }
                finally {
                    // The call sits in finally, so it happens even if the sleep throws. launchMain
                    // is synchronized because this worker thread and onPreloadDone can both reach
                    // it.
                    launchMain();
                }
            }
        };
        th.start();
    }

    public void showStatus(String text) {
        EulaTask.showEula(this, text);
    }

    public void onPreloadDone() {
        launchMain();
    }

    public synchronized void launchMain() {

        // Main is started once, and only while canShowDialog returns true: a second timer, started
        // when the user came back during the wait, finds the activity finishing. finish() below
        // runs either way.
        if (EulaTask.canShowDialog(this) && !isFinishing()) {

            // Init sound manager
            SoundManager.getInstance(this);

            // Initialize the database
            ScoreDatabaseHelper.init(this);

            Intent intent = new Intent(this, Main.class);
            startActivity(intent);

            // userLeft is cleared only here, so a later onResume will not restart the preload.
            userLeft = false;
        }

        // This runs on both branches, so any later timer or onPreloadDone call sees isFinishing
        // true and skips the launch.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);

        // Any configuration change puts the screen back to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window flags are set before any content view is added in addLoadingView.
        FullscreenHelper.applyFullscreen(this);
        super.onCreate(savedInstanceState);

        //add loading view to activity
        addLoadingView();

        startPreload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // All key presses are consumed here
        if (System.currentTimeMillis() - lastKeyTime > 250) {
            // lastKeyTime moves only when more than 250 ms have passed since its last update. The
            // key is consumed either way.
            lastKeyTime = System.currentTimeMillis();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d("PreloadActivity::onResume", "onResume");

        //start again if user left
        if (userLeft)
        {
            // The flag set in onUserLeaveHint makes the EULA check or the wait timer start over.
            startPreload();
        }

        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onUserLeaveHint() {
        Log.d("PreloadActivity::onUserLeaveHint", "onUserLeaveHint");
        userLeft = true;
        super.onUserLeaveHint();
    }
}
