/*
 * Runs the custom ViBe screen. A touch record view feeds its start, magnitude and stop callbacks
 * to the display view, this activity and a CustomViBeRecorder. newVibe clears both views, enables
 * recording and disables the buttons; a recording's start hides the hint, and its stop enables the
 * play, save and new buttons again. Play runs the display replay and the recorder's playback on a
 * background task. Save asks for a name and stores the record, but only after the premium purchase
 * is unlocked. The result intent carries a saved ViBe's id with RESULT_OK; a back press returns it
 * with RESULT_CANCELED, so a purchase flag set here still reaches the caller.
 */
package com.misalor.vibes.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.b2a.billing.domain.Purchase;
import com.b2a.billing.google.GoogleBillingService;
import com.misalor.vibes.BillingClient;
import com.misalor.vibes.CustomViBeRecorder;
import com.misalor.vibes.DataProvider;
import com.misalor.vibes.DublicateNameException;
import com.misalor.vibes.R;
import com.misalor.vibes.domain.Vibe;
import com.misalor.vibes.view.util.UIHelperFunctions;
import com.flurry.android.FlurryAgent;

import java.io.IOException;

/**
 * Activity for control custom ViBe differecnt touch heights represent different intensities
 * 
 * 
 */
public class CustomViBeRecorderActivity extends ActionBarActivity implements View.OnClickListener,
		CustomViBeRecordView.ViBeRecordListener, BillingClient.IBillingClientListener {
	/**
	 * Ids for the managed dialog calls showDialog, onCreateDialog and dismissDialog.
	 */
	private static final int DIALOG_UNLOCK = 1;
	private static final int DIALOG_VIBE_NAME = 100;
	private final static String TAG = CustomViBeRecorderActivity.class.getSimpleName();
	public final static String EXTRA_PURCHASE_CHANGE = "purchase_change";
	public final static String EXTRA_VIBE_ID = "vibe_id"; // vibe id
	private final static int MAX_VIBE_LENGTH = 5; // seconds
	private Button playButton;
	private Button saveButton;
	private Button newButton;
	private String playText;
	private String stopText;
	private CustomViBeRecorder recorder;
	private DataProvider dataProvider;
	private CustomViBeRecordView recordView;
	private CustomViBeDisplayView displayView;
	private View infoText;
	private BillingClient billingClient;
    /**
     * Shared result data; extras added by a purchase or a save stay until the activity ends.
     */
    private Intent result = new Intent();
	private boolean isPlaying = false;
	/**
	 * Set by the premium check in onCreate or by a successful purchase; it gates saving and the
	 * play count dialog.
	 */
	private boolean unlocked = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_vibe_screen);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		try {
			dataProvider = DataProvider.getInstance(this);
			recorder = new CustomViBeRecorder(this);
			
			playText = getString(R.string.custom_vibe_play);
			stopText = getString(R.string.custom_vibe_stop);
			
			recordView = (CustomViBeRecordView) findViewById(R.id.recordView);
			displayView = (CustomViBeDisplayView) findViewById(R.id.recordDisplayView);
			
			// Both views use the same limit, so the recording's automatic stop matches the chart's
			// full width.
			displayView.setMaxVibeLength(MAX_VIBE_LENGTH);
			recordView.setMaxVibeLength(MAX_VIBE_LENGTH);

			// Listeners are called in this order, so the display updates before the activity and
			// the recorder.
			recordView.addRecordListener(displayView);
			recordView.addRecordListener(this);
			recordView.addRecordListener(recorder);

			playButton = (Button) findViewById(R.id.playButton);
			saveButton = (Button) findViewById(R.id.saveButton);
			newButton = (Button) findViewById(R.id.newButton);

			playButton.setOnClickListener(this);
			saveButton.setOnClickListener(this);
			newButton.setOnClickListener(this);

			infoText = findViewById(R.id.infoText);
			infoText.setVisibility(View.VISIBLE);
			
			billingClient = new BillingClient(this);
			billingClient.initIfNecessary(this);
			if (billingClient.isPremiumUser()) {
				unlocked = true;
				// change save text
				saveButton.setText(R.string.custom_vibe_save);
			}

			// initiate recorder
			newVibe();
		} catch (Throwable thr) {
			UIHelperFunctions.logException(thr, TAG);
			UIHelperFunctions.showFatalToast(this);
		}
		// Runs even after a failed setup, so leaving the screen without a save or back press
		// reports cancel without data.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with recordView.stop in onStop.
		recordView.start();
		UIHelperFunctions.logFlurryPageView(this);
	}

	protected void onStop() {
		super.onStop();
		
		try {
			billingClient.dismissLoadingDialog();
			
			recorder.stopPlayback();
			if (recorder.isRecording()) {
				// recordView.stop cancels its scheduled stops without telling listeners, so an
				// unfinished recording is ended on the recorder directly and the buttons are
				// enabled again here.
				recorder.onRecordStop(null);
				setAllButtonsEnabled(true);
			}
			recordView.stop();
			displayView.stopPlaying();
		} catch (Throwable thr) {
			UIHelperFunctions.logException(thr, TAG);
		}
		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UIHelperFunctions.unbindDrawables(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Uses the shared result intent, so a purchase flag set here is returned even when
			// cancelling.
			setResult(Activity.RESULT_CANCELED, result);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Falls back to the default handling when the helper does not take the item.
		return UIHelperFunctions.onOptionsItemSelected(this, item, -1) ? true : super.onOptionsItemSelected(item);
	}
	
	/**
	 * Updates only the save button text, posted to the UI thread.
	 */
	private void checkLock() {
		// check if user purchased
		if (billingClient.isPremiumUser()) {
			runOnUiThread(new Runnable() {
				public void run() {
					// change save text
					saveButton.setText(R.string.custom_vibe_save);
				}
			});
		}
	}

	private void playVibe() {
		// The same button toggles: while playing, a press only asks the recorder to stop, and the
		// background task restores the buttons once playback returns.
		if (!isPlaying) {
			isPlaying = true;
			playButton.setText(stopText);
			saveButton.setEnabled(false);
			newButton.setEnabled(false);
			// Playback runs off the UI thread. The display replay starts before recorder.playback
			// and stops after it, so the cursor runs exactly as long as that call.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// start displaying
						displayView.startPlaying();
						// start vibrating
						recorder.playback();
						// stop displaying
						displayView.stopPlaying();

						isPlaying = false;
						// Button changes are posted back to the UI thread from the worker.
						runOnUiThread(new Runnable() {
							public void run() {
								playButton.setText(playText);
								saveButton.setEnabled(true);
								newButton.setEnabled(true);
							};
						});
					} catch (Throwable thr) {
						UIHelperFunctions.logException(thr, TAG);
					}
					return null;
				}
			}.execute();

			// Locked users get one free play. The count is kept by dataProvider, so from the
			// second play on, a return of 2 or more shows the unlock dialog while playback still
			// runs.
			if (!unlocked) {
				// check if playcount is exeeded
				int playCount = dataProvider.incrementCustomViewPlayCount();
				if (playCount > 1) {
					// show upgrade dialog
					showDialog(DIALOG_UNLOCK);
				}
			}
		} else {
			// stop playing
			recorder.stopPlayback();
		}
	}

	private void saveVibe() {
		// Without the purchase, save opens the unlock dialog instead of the name dialog.
		if (unlocked) {
			UIHelperFunctions.showDialogInUiThread(this, DIALOG_VIBE_NAME);
		} else {
			UIHelperFunctions.showDialogInUiThread(this, DIALOG_UNLOCK);
		}
	}

	private void newVibe() {
		recordView.clear();
		recordView.enableRecording();
		
		// The buttons stay off until the next recording ends and onRecordStop enables them.
		setAllButtonsEnabled(false);
		infoText.setVisibility(View.VISIBLE);
		// delete display path
		displayView.clear();
	}
	
	private void setAllButtonsEnabled(boolean enable) {
		playButton.setEnabled(enable);
		saveButton.setEnabled(enable);
		newButton.setEnabled(enable);
	}
	
	/**
	 * Util function on enable/disable all button from UI thread
	 * @param enable true if enable, false if disable
	 */
	private void setAllButtonsEnabledOnUithread(final boolean enable) {
		runOnUiThread(new Runnable() {
			public void run() {
				setAllButtonsEnabled(enable);
			};
		});
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs are built once per id and reused; onPrepareDialog runs before each
		// showing.
		switch (id) {
			case DIALOG_UNLOCK:
				ViBeDialog vibeDialog = UIHelperFunctions.getVibeDialog(this, R.string.unlock_dialog_title,
						R.string.unlock_dialog_text, R.string.unlock_dialog_positive_button, -1);

				// add onclick listener
				vibeDialog.getView().findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// dismiss vibe dialog
						dismissDialog(DIALOG_UNLOCK);
						try {
							startUnluckProcess();
						} catch (Throwable thr) {
							UIHelperFunctions.logException(thr, TAG);
						}
					};
				});

				dialog = vibeDialog;
				break;
			case DIALOG_VIBE_NAME:
				dialog = UIHelperFunctions.createCustomViBeNameDialog(this, new UIHelperFunctions.SaveViBeListener() {
					@Override
					public void saveViBe(String name) {
						try {
							// The outer reference is explicit because the listener's own method
							// has the same name.
							CustomViBeRecorderActivity.this.saveViBe(name);
						} catch (Throwable thr) {
							UIHelperFunctions.logException(thr, TAG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_VIBE_NAME:
				// show keyboard if showing dialog
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Forces the soft keyboard open each time the name dialog is shown, so the name
				// can be typed at once.
				mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);

				break;
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}

	/**
	 * save vibe to vibe data database
	 * 
	 * @param name vibe name
	 * @throws IOException 
	 */
	private void saveViBe(String name) throws IOException {
		try {
			Log.i(TAG, "saving vibe with name: " + name);
			// A name already in use throws DublicateNameException; the name dialog then stays open
			// and a toast shows the name, so another can be entered. An IOException goes to the
			// caller, which logs it.
			Vibe newVibe = dataProvider.saveCustomVibe(name, recorder.getRecord());
			result.putExtra(EXTRA_VIBE_ID, newVibe.getId());
			Log.i(TAG, "saving vibe with ID: " + newVibe.getId());
			setResult(Activity.RESULT_OK, result);
			// The result is set before finish so the caller receives the new id.
			finish();
			// dismiss old dialog
			dismissDialog(DIALOG_VIBE_NAME);
		} catch (DublicateNameException e) {
			// show name exists dialog
			UIHelperFunctions.showToastinUiThread(this, String.format(getString(R.string.custom_vibe_duplicate_name), name));
		}
	}
	
	private void startUnluckProcess() {
		// start payment process
		billingClient.setShowInitError(true);
		// The init error flag is set before the check, and the purchase starts only when the check
		// returns true.
		if (billingClient.checkBillingServerInitialisation()) {
			billingClient.purchasePremium("custom", this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Purchase results come back here and are handed to billingClient; other request codes
			// get the default handling.
			case GoogleBillingService.BILLING_REQUEST_CODE:
				// payment result
				billingClient.handleActivityResult(requestCode, resultCode, data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	@Override
	public void onClick(View v) {
		try {
			// Buttons are compared by reference against the fields set in onCreate.
			if (v == playButton) {
				playVibe();
			} else if (v == saveButton) {
				saveVibe();
			} else if (v == newButton) {
				newVibe();
			}
		} catch (Throwable thr) {
			UIHelperFunctions.logException(thr, TAG);
		}
	}

	/**
	 * Arrives from the record view's touch handling; the buttons stay disabled for the whole
	 * recording.
	 */
	@Override
	public void onRecordStart(View source, int magnitude, int maxMagnitude) {
		// disable buttons
		setAllButtonsEnabledOnUithread(false);
		// hide instruction text
		infoText.setVisibility(View.GONE);
	}

	/**
	 * Can arrive on the record view's pool thread when a scheduled stop fires, so the buttons are
	 * enabled on the UI thread.
	 */
	@Override
	public void onRecordStop(View source) {
		// enable all buttons
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setAllButtonsEnabled(true);
			}
		});
	}

	/**
	 * Magnitudes matter only to the display view and the recorder; the activity needs just start
	 * and stop.
	 */
	@Override
	public void onMagnitudeChange(View source, int magnitude) {		
	}

	@Override
	public void onDatabaseReady() {
		try {
		// check if purchase is done
		checkLock();
		} catch (Throwable thr) {
			UIHelperFunctions.logException(thr, TAG);
		}
	}

	@Override
	public void onInitialized() {
	}

	@Override
	public void onBillingSuccess(Purchase purch) {
		try {
			// log event
			UIHelperFunctions.logPurchase("custom", purch);
			// Unlocks saving and ends the play count dialog for the rest of this screen, and flags
			// the purchase in the result so the caller learns of it.
			unlocked = true;
			// set new result
			result.putExtra(EXTRA_PURCHASE_CHANGE, true);
			// change save text
			runOnUiThread(new Runnable() {
				public void run() {
					saveButton.setText(R.string.custom_vibe_save);
				}
			});
		} catch (Throwable thr) {
			UIHelperFunctions.logException(thr, TAG);
		}
	}
}
