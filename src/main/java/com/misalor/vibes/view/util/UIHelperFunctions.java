/*
 * Static helpers shared by the app's screens: Flurry analytics, banner ads, error reporting, sound
 * playback, purchase bookkeeping, dialog building, connectivity checks and teardown of view trees.
 * Analytics calls take their key from getFlurryApiKey, which picks a string resource by
 * Config.RELEASE and caches it. Errors go to logcat and then through a synchronized filter that
 * sends each distinct combined hash to Flurry only once. Three pieces of static state are created
 * lazily: the key, the hash list and a ConnectivityManager. Helpers meant for background callers
 * post their UI work to the activity's UI thread.
 */
package com.misalor.vibes.view.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;
import com.misalor.vibes.Config;
import com.misalor.vibes.DataProvider;
import com.misalor.vibes.R;
import com.misalor.vibes.domain.Vibe;
import com.misalor.vibes.view.InstructionsScreen;
import com.misalor.vibes.view.SettingsDialog;
import com.misalor.vibes.view.ViBeDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UIHelperFunctions {

	private static final String TAG = UIHelperFunctions.class.getSimpleName();

	/**
	 * Callback through which createCustomViBeNameDialog hands the typed name to the caller when OK
	 * is pressed.
	 */
	public static interface SaveViBeListener {

		void saveViBe(String viBeName);
	}

	/**
	 * Filled on the first isConnectedToInternet call from whatever context is passed then, and
	 * reused by every later call.
	 */
	private static ConnectivityManager connectivityManager;

	private static String flurryApiKey = null;

	/**
	 * Synchronized so concurrent first calls don't race on the cached field. If Config.RELEASE
	 * matches no case, the key stays null, the log line still runs, and the next call goes through
	 * the switch again.
	 */
	public static synchronized String getFlurryApiKey(Context ctx) {
		if (flurryApiKey == null) {
			switch (Config.RELEASE) {
			case TEST:
				flurryApiKey = ctx.getString(R.string.flurry_api_key_test);
				break;
			case GOOGLE_MARKET:
				flurryApiKey = ctx.getString(R.string.flurry_api_key_google);
				break;
			case AMAZON:
				flurryApiKey = ctx.getString(R.string.flurry_api_key_amazon);
				break;
			case VERIZON:
				flurryApiKey = ctx.getString(R.string.flurry_api_key_verizon);
				break;
			}

			Log.i(TAG, "Using flurry key for " + Config.RELEASE);
		}
		return flurryApiKey;
	}

	/**
	 * Opens a Flurry session with the release key, then records a page view plus a "page_view"
	 * event whose single parameter is the activity's simple class name; for example, an
	 * InstructionsScreen activity sends page=InstructionsScreen.
	 */
	public static void logFlurryPageView(final Activity page) {
		FlurryAgent.onStartSession(page, UIHelperFunctions.getFlurryApiKey(page));

		FlurryAgent.onPageView();
		// The anonymous HashMap subclass fills itself in an instance initializer. It declares
		// serialVersionUID because HashMap is Serializable.
		FlurryAgent.onEvent("page_view", new HashMap<String, String>() {

			private static final long serialVersionUID = 1L;

			{
				put("page", page.getClass().getSimpleName());
			};
		});
	}

	/**
	 * Loads a bannerAd
	 * 
	 * @param act
	 */
	public static void loadBannerAd(Activity act) {
		// Layouts without R.id.ad_view are skipped without error, so any screen can call this.
		AdView adView = (AdView) act.findViewById(R.id.ad_view);
		if (adView != null) {
			AdRequest adRequest = getAdRequest(act);
			adView.loadAd(adRequest);
		}
	}

	public static void removeBannerAd(Activity act) {
		AdView adView = (AdView) act.findViewById(R.id.ad_view);
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
	}

	/**
	 * In TEST builds, the emulator and every id in R.array.admob_test_devices are registered as
	 * test devices. Other builds send a plain request.
	 */
	public static AdRequest getAdRequest(Context ctx) {
		AdRequest.Builder reqBuilder = new AdRequest.Builder();
		if (Config.RELEASE == Config.Release.TEST) {
			reqBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			for (String dev : ctx.getResources().getStringArray(R.array.admob_test_devices)) {
				reqBuilder.addTestDevice(dev);
			}
		}
		return reqBuilder.build();
	}

	// ============ Logging ==========================
	private static String getExceptionStackTrace(Throwable thr) {
		StringWriter result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		thr.printStackTrace(printWriter);

		return result.toString();
	}

	private static List<Integer> errorHashes;

	/**
	 * Only called from logExceptino, which already holds the class lock, so the lazy creation
	 * can't race.
	 */
	private static synchronized List<Integer> getErrorHashes() {
		if (errorHashes == null) {
			errorHashes = new ArrayList<Integer>();
		}
		return errorHashes;
	}

	/**
	 * Adds three hashCodes into one int key; int overflow just wraps, which is fine for a key. If
	 * the key is already in the list the report is dropped. So an error with the same name, stack
	 * and tag reaches Flurry once per process, and the list grows by one entry per new key.
	 */
	private static synchronized void logExceptino(String name, String stack, String tag) {
		int hc = name.hashCode() + stack.hashCode() + tag.hashCode();
		List<Integer> hashes = getErrorHashes();
		if (!hashes.contains(Integer.valueOf(hc))) {
			FlurryAgent.onError(name, stack, tag);
			hashes.add(Integer.valueOf(hc));
		}
	}

	/**
	 * Writes thr.toString() and the fully printed stack trace to logcat under the caller's tag,
	 * then passes both to the deduplicating Flurry report.
	 */
	public static void logException(Throwable thr, String tag) {
		String name = thr.toString();
		String stackTrace = getExceptionStackTrace(thr);

		Log.e(tag, name);
		Log.e(tag, stackTrace);

		logExceptino(name, stackTrace, tag);
	}

	/**
	 * With no Throwable, the message serves as both name and stack, so a repeated message under
	 * the same tag is reported once.
	 */
	public static void logException(String msg, String tag) {
		Log.e(tag, msg);
		logExceptino(msg, msg, tag);
	}

	public static void showFatalToast(Context ctx) {
		Toast.makeText(ctx, R.string.restart_msg, Toast.LENGTH_SHORT).show();
	}

	public static void showPremiumUnlockMessage(Context ctx) {
		Toast.makeText(ctx, R.string.premium_unlock_message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * MediaPlayer.create returns null when the resource can't be prepared, and then nothing plays.
	 * Each call makes its own player, which the completion listener releases once playback ends.
	 * Any failure is logged and swallowed.
	 */
	public static void playSound(Context ctx, int soundResourceId) {
		try {
			MediaPlayer player = MediaPlayer.create(ctx, soundResourceId);
			if (player != null) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		} catch (Throwable thr) {
			Log.e(TAG, thr.getMessage(), thr);
		}
	}

	/**
	 * Log purchase to flurry
	 * 
	 * @param clickedVibeId
	 *            The vibe id
	 * @param purch
	 *            The purchase details
	 */
	public static void logPurchase(String clickedVibeId, Purchase purch) {
		// A single-item purchase sends only the pattern id. A multi-item purchase also sends the
		// product count as text; for example, three products give count="3".
		HashMap<String, String> flurryMap = new HashMap<String, String>();
		flurryMap.put("vibePattern", clickedVibeId);
		if (!purch.isSingleItem()) {
			flurryMap.put("count", "" + purch.getProducts().size());
		}

		FlurryAgent.onEvent("purchased", flurryMap);

	}

	/**
	 * Update the vibes status in the internal model
	 * 
	 * @param purch
	 *            The purchase details
	 * @param dataService
	 *            The dataservice
	 * @return
	 */
	public static List<String> updateVibeStatus(Purchase purch, DataProvider dataService) {
		// Returns the updated ids in purchase order. Precondition: every product id must already
		// be a key in dataService.getVibes(), because the Vibe found there is used directly.
		List<String> vibeIds = new ArrayList<String>();

		// Both branches give every listed Vibe the purchase's single overall status.
		if (purch.isSingleItem()) {
			String id = purch.getProduct().getId();
			vibeIds.add(id);
			Vibe vibe = dataService.getVibes().get(id);
			vibe.setPurchseStatus(purch.getStatus());
		} else {
			for (Product p : purch.getProducts()) {
				String id = p.getId();
				vibeIds.add(id);
				Vibe vibe = dataService.getVibes().get(id);
				vibe.setPurchseStatus(purch.getStatus());
			}
		}

		return vibeIds;
	}

	/**
	 * Lets background callbacks open a managed dialog by id. The activity's onCreateDialog builds
	 * that dialog on the UI thread.
	 */
	public static void showDialogInUiThread(final Activity act, final int dialogId) {
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				act.showDialog(dialogId);
			}
		});
	}

	/**
	 * Toasts must be shown from the UI thread, so the toast is posted there.
	 */
	public static void showToastinUiThread(final Activity act, final String msg) {
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Creates a Dialog for capturing save Vibe name
	 * 
	 * @param ctx
	 *            The context
	 * @param saveViBeListener
	 *            What to do when save button is pressed
	 * @return vibeNameDialog The newly creatd Dialog
	 */
	public static ViBeDialog createCustomViBeNameDialog(final Context ctx, final SaveViBeListener saveViBeListener) {
		final ViBeDialog vibeNameDialog = new ViBeDialog(ctx, R.layout.custom_vibe_name_dialog);

		View rootView = vibeNameDialog.getView();
		vibeNameDialog.setCancelable(true);
		final EditText nameText = (EditText) rootView.findViewById(R.id.custom_vibe_name_text);

		// Hides the keyboard, then hands the text to the listener. The dialog is not dismissed
		// here, so closing it is up to the listener. Any exception from the listener is logged
		// rather than rethrown.
		rootView.findViewById(R.id.custom_vibe_ok_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(nameText.getWindowToken(), 0);

					saveViBeListener.saveViBe(nameText.getText().toString());
				} catch (Throwable thr) {
					logException(thr, TAG);
				}
			}
		});

		// Cancel hides the keyboard before dismissing, so the keyboard doesn't stay on screen
		// after the dialog closes.
		rootView.findViewById(R.id.custom_vibe_cancel_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(nameText.getWindowToken(), 0);

				vibeNameDialog.dismiss();
			}
		});

		// OK starts disabled, and the watcher below enables it only while the field has at least
		// one character. So a click never delivers an empty name, though a name of only spaces
		// still passes.
		final View okButton = rootView.findViewById(R.id.custom_vibe_ok_button);
		okButton.setEnabled(false);

		// Looks up the same view as nameText again, this time as a TextView.
		TextView tv = (TextView) rootView.findViewById(R.id.custom_vibe_name_text);
		tv.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				okButton.setEnabled(s.toString().length() > 0);
			}
		});

		return vibeNameDialog;
	}

	/*
	 * 
	 * Tells if device is connected to Internet
	 */
	public static boolean isConnectedToInternet(Context ctx) {

		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		// No active network returns false, and so does a network that exists but isn't connected.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * returns a custom vibe dialog with a positive and negative button
	 * 
	 * @param ctx
	 *            Context
	 * @param title
	 *            String resource id for title
	 * @param text
	 *            String resource id for text
	 * @param posButtonText
	 *            String resource id for positive button, use -1 for invisible
	 * @param negButtonText
	 *            String resource id for negative button, use -1 for invisible
	 * @return
	 */
	public static ViBeDialog getVibeDialog(Context ctx, int title, int text, int posButtonText, int negButtonText) {
		// The title and text resource ids are applied unchecked. Only the negative button gets a
		// click handler, which dismisses the dialog. Callers must reach the positive button
		// through getView to attach its action.
		final ViBeDialog dialog = new ViBeDialog(ctx, R.layout.vibe_dialog);
		dialog.setCancelable(true);

		View v = dialog.getView();
		TextView titleView = (TextView) v.findViewById(R.id.title);
		titleView.setText(title);
		TextView textView = (TextView) v.findViewById(R.id.text);
		textView.setText(text);
		Button posButton = (Button) v.findViewById(R.id.positive_button);
		if (posButtonText >= 0) {
			posButton.setText(posButtonText);
		} else {
			posButton.setVisibility(View.GONE);
		}

		Button negButton = (Button) v.findViewById(R.id.negative_button);
		if (negButtonText >= 0) {
			negButton.setText(negButtonText);
			negButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} else {
			negButton.setVisibility(View.GONE);
		}

		return dialog;
	}

	/**
	 * Used to release all resources, find, and unbind them
	 * 
	 * @param act
	 *            the Activity
	 */
	public static void unbindDrawables(Activity act) {
		// Starts from the activity's content root so the whole layout is detached, then asks for a
		// garbage collection.
		View view = act.findViewById(android.R.id.content);
		unbindDrawables(view);

		System.gc();
	}

	/**
	 * Used to release all resources, find, and unbind them
	 * 
	 * @param view
	 *            the view
	 */
	private static void unbindDrawables(View view) {

		if (view == null) {
			return;
		}

		// Clearing the background drawable's callback drops its reference back to the view.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		// Children are visited first and removed only after the loop, so getChildCount stays the
		// same while iterating.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Handles menu items that are common across pages
	 * 
	 * @param act
	 * @param item
	 * @param requestCode
	 * @return true if the item was handled
	 */
	public static boolean onOptionsItemSelected(Activity act, final MenuItem item, int requestCode) {
		// Returns false for ids it doesn't know, so the caller can fall back to its own handling
		// or the framework's. Settings starts SettingsDialog for a result under the caller's
		// requestCode, so the result comes back to that activity's onActivityResult.
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			act.finish();
			break;
		case R.id.action_settings:
			Intent intent = new Intent(act, SettingsDialog.class);
			act.startActivityForResult(intent, requestCode);
			break;
		case R.id.action_instructions:
			InstructionsScreen.showInstructionScreen(act, InstructionsScreen.SOURCE_MENU);
			break;
		default:
			handled = false;		
		}
		return handled;
	}
}
