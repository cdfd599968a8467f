/*
 * Start-up screen that vibrates the device and shakes the icon for a configured time. It then
 * either opens the contact list or first asks the user about system vibration. onCreate sets up
 * the billing client and Tapjoy tracking. onStart, guarded by the started flag, launches the
 * vibration task and the animation and updates the app start counters. When the background loop
 * ends, onPostExecute runs checkSystemVibration, which opens VibrationInformation for a result or
 * goes straight to finishSplash.
 */
package com.misalor.vibes.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import com.misalor.vibes.AppVersion;
import com.misalor.vibes.BillingClient;
import com.misalor.vibes.R;
import com.misalor.vibes.VibrationManager;
import com.misalor.vibes.domain.Vibe;
import com.misalor.vibes.view.util.UIHelperFunctions;
import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;

public class Splash
    extends Activity {

  private static final String TAG = Splash.class.getSimpleName();
  /**
   * Request code for the VibrationInformation screen, matched again in onActivityResult.
   */
  private static final int ACTIVITY_VIBRATION_INFO = Menu.FIRST;

  private VibrationManager vibrationManager;
  /**
   * Set on the first onStart and kept by the instance while VibrationInformation is shown.
   */
  private boolean started;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Failures here are only logged, so the splash is still shown.
    try {
      setContentView(R.layout.splashscreen);
      vibrationManager = new VibrationManager(this);
      
      // Initialize BillingClient
      new BillingClient(this).initIfNecessary(null);

      // Register for Tapjoy usage tracking
      TapjoyConnect.requestTapjoyConnect(this, getString(R.string.tapjoy_app_id), getString(R.string.tapjoy_app_secret));
    } catch (Throwable thr) {
      UIHelperFunctions.logException(thr, TAG);
    }
  }
  
  @Override
  protected void onStart() {
    super.onStart();
     UIHelperFunctions.logFlurryPageView(this);
     // Returning from VibrationInformation starts the splash again; it plays and counts only once.
     if (started) {
       return;
     }
     started = true;
     try {
       // The same duration drives both the vibration loop and the animation, so both run for the
       // same length of time.
       final int duration = getResources().getInteger(R.integer.splash_screen_time_ms);
       playVibration(duration);
       playShakeAnimation(duration);
       
       final AppVersion appVersion = AppVersion.getInstance(this);
       appVersion.updateIfNecessary();
       appVersion.incrementAppStartCount();
     } catch (Throwable thr) {
       UIHelperFunctions.logException(thr, TAG);
     }
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    UIHelperFunctions.unbindDrawables(this);
  }
  
  /**
   * Runs the loop on an AsyncTask background thread because it busy-waits until the whole duration
   * has passed.
   */
  private void playVibration(int duration) {
    new AsyncTask<Integer, Void, Void>() {

      @Override
      protected Void doInBackground(Integer... durations) {
        try {
            final Vibe fakeVibe = new Vibe("splash_screen", "Splash Screen", Vibe.ItemType.STANDARD, 84, 1, 200, 0, false);
            final long startTime = System.currentTimeMillis();
            // Replays the short fake vibe until durations[0] milliseconds have passed since
            // startTime, then stops playback.
            while ((System.currentTimeMillis() - startTime) < durations[0]) {
                vibrationManager.play(fakeVibe, false);
            }
            Log.d(TAG, "Stop VibrationManager");
            vibrationManager.stop();
        } catch (Throwable thr) {
          UIHelperFunctions.logException(thr, TAG);
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Runs on the UI thread after the loop. If the check throws, the app still goes on to the
        // contact list.
        try {
          checkSystemVibration();
        } catch (Throwable thr) {
          UIHelperFunctions.logException(thr, TAG);
          finishSplash();
        }
      }
    }.execute(duration);
  }
  
  private void playShakeAnimation(int duration) {
      // Moves the icon toward 5 px to the right. CycleInterpolator(20) makes this 20 sine swings
      // between -5 and +5 px over the duration; for example, a 2000 ms duration gives 100 ms per
      // swing.
      final Animation shakeAnimation = new TranslateAnimation(0, 5, 0, 0);
      shakeAnimation.setDuration(duration);
      shakeAnimation.setInterpolator(new CycleInterpolator(20));
      
      final View splashIconView = findViewById(R.id.splash_icon);
      splashIconView.startAnimation(shakeAnimation);
  }
  
  private void checkSystemVibration() {
    // The information screen appears only when the app's vibes are on and system vibration is also
    // on.
    if (vibrationManager.isVibeOn()
        && vibrationManager.isSystemVibrationOn()) {
      Log.w(TAG, "System vibration is on");
      final Intent vibIntent = new Intent(Splash.this, VibrationInformation.class);
      startActivityForResult(vibIntent , ACTIVITY_VIBRATION_INFO);
    } else {
      finishSplash();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case ACTIVITY_VIBRATION_INFO:
        // On RESULT_OK, system vibration is switched off and the app continues even if that fails.
        // Any other result, such as leaving with Back, closes the splash without opening the
        // contact list.
        if (resultCode == RESULT_OK) {
          try {
            Log.i(TAG, "Switching off system fibration");
            vibrationManager.turnSystemVibrationOff();
            finishSplash();
          } catch (Throwable thr) {
            UIHelperFunctions.logException(thr, TAG);
            finishSplash();
          }
        } else {
          finish();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  private void finishSplash() {
    Log.d(TAG, "Finish Splash and start ContactListActivity");
    // Calling finish() after starting the list keeps the splash out of the back stack.
    startActivity(new Intent(this, ContactsListActivity.class));
    finish();
  }
  
}
