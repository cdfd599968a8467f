/*
 * Shows the device's contacts in a list and lets the user pick one or several of them for the vibe
 * selection screen, which reads the picks from the static selectedContacts list. Contacts load on
 * a background task whenever none are held. Each contact then gets its vibe attached from the
 * stored relations and is bound to an adapter, which the filter field and the swipe touch listener
 * both use. A contacts observer drops the list on database changes and reloads it at once only
 * while this window has focus. A billing client, created by whichever path needs it first, decides
 * whether banner and interstitial ads appear and drives the premium purchase dialog. At startup at
 * most one of four things is shown: the update dialog, the instruction screen, a tip popup or a
 * hint toast.
 */
package com.misalor.vibes.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.b2a.billing.domain.Purchase;
import com.b2a.billing.google.GoogleBillingService;
import com.misalor.vibes.AppVersion;
import com.misalor.vibes.BillingClient;
import com.misalor.vibes.ContactsObserver;
import com.misalor.vibes.DataProvider;
import com.misalor.vibes.R;
import com.misalor.vibes.domain.Contact;
import com.misalor.vibes.domain.Vibe;
import com.misalor.vibes.view.util.ContactTouchListener;
import com.misalor.vibes.view.util.ContactsListAdapter;
import com.misalor.vibes.view.util.UIHelperFunctions;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * the main screen shows the list of the phones contacts
 */
public class ContactsListActivity extends ActionBarActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener, ContactsObserver.ContactsChangeListener {

	private static final String TAG = ContactsListActivity.class.getSimpleName();

	/**
	 * Id of the managed dialog that offers the premium purchase; onCreateDialog builds it and
	 * several paths show it through showDialog.
	 */
	private static final int DIALOG_ASK_PURCHASE = 100;

	/**
	 * Request code for the vibe selection screen; onActivityResult matches it to reset the
	 * selection and refresh the list.
	 */
	private static final int VIBE_SELECT = 1;

	private static final boolean SHOW_CONSUME_BUTTON = false;

	private AppVersion appVersion;

	// contacts list
	private ListView listView;
	private ContactsListAdapter listAdapter;
	private View emptyListView;

	/**
	 * Null means not loaded yet, or cleared by onContactsChange; onResume uses this null as its
	 * signal to reload.
	 */
	private List<Contact> contacts;

	// the contacts currently selected in the list
	public static List<Contact> selectedContacts = new ArrayList<Contact>();
	private Button okButton;
	/**
	 * Both animations are loaded on first use and then reused for every later show or hide.
	 */
	private Animation showOkButtonAnim = null;
	private Animation hideOkButtonAnim = null;

	private EditText filterTextView;

	private DataProvider dataProvider;

	private View loadingProgress;

	private View noContactsFoundText;

	private ContactsObserver contactsObserver;

	private View infoImage;

	private MenuItem infoItem;

	private InterstitialAd interstitial;

	/**
	 * Non-null only while a tip popup is open; the back key and a touch on the popup dismiss it
	 * and reset it to null.
	 */
	private PopupWindow tipPopup;

	/**
	 * Created only when a load finds at least one contact, and bound to that load's adapter;
	 * onItemClick asks it whether the click ended a swipe.
	 */
	private ContactTouchListener contactTouchListener;

	/**
	 * Created lazily by handleBannerAd, showStartupNotification or onActivityResult, whichever
	 * runs first.
	 */
	private BillingClient billingClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_frame);

		// The selection list is static and outlives this instance, so a new activity must start
		// with it empty.
		selectedContacts.clear();

		// Any failure in this setup is logged and shown as a fatal toast, but the action bar line
		// below still runs.
		try {

			// initialize app version
			appVersion = AppVersion.getInstance(this);
			dataProvider = DataProvider.getInstance(this);

			// initialize contact list
			listView = (ListView) findViewById(android.R.id.list);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);

			FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
			fab.attachToListView(listView);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ContactsListActivity.this, CustomViBeRecorderActivity.class);
					// Request code 10 differs from VIBE_SELECT, so this screen's result skips the
					// selection reset in onActivityResult.
					startActivityForResult(intent, 10);
				}
			});

			emptyListView = findViewById(android.R.id.empty);
			okButton = (Button) findViewById(R.id.ok_button);
			okButton.setOnClickListener(this);

			// filter text
			filterTextView = (EditText) findViewById(R.id.filter_contacts_text);
			filterTextView.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						// filterList does nothing until a load has created the adapter, so typing
						// before then has no effect.
						filterList(s);
					} catch (Throwable thr) {
						UIHelperFunctions.logException(thr, TAG);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// do nothing
				}

				@Override
				public void afterTextChanged(Editable s) {
					// do nothing
				}
			});
			loadingProgress = findViewById(R.id.contacts_progress);
			noContactsFoundText = findViewById(R.id.contacts_empty);

			// Registered here and unregistered in onDestroy; changes reach onContactsChange.
			contactsObserver = ContactsObserver.register(this);
			contactsObserver.addContactsChangeListener(this);

			// Needs appVersion, set above, to read the app start count.
			showStartupNotification();

		} catch (Throwable thr) {
			UIHelperFunctions.logException(thr, TAG);
			UIHelperFunctions.showFatalToast(this);
		}
		getSupportActionBar().setHomeButtonEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		UIHelperFunctions.logFlurryPageView(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Loads on the first resume, or after a contacts change cleared the list while another
			// screen had focus.
			if (contacts == null) {
				loadContacts();
			}

			// A new interstitial is requested on every resume; handleInterstitialAd shows it only
			// once it has loaded.
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(getString(R.string.admob_unit_id_interstitial));
			AdRequest adRequest = UIHelperFunctions.getAdRequest(this);
			// Begin loading your interstitial.
			interstitial.loadAd(adRequest);

			handleBannerAd();

		} catch (Throwable thr) {
			UIHelperFunctions.logException(thr, TAG);
			UIHelperFunctions.showFatalToast(this);
		}
	}

	private void handleBannerAd() {
		try {

			// check premium user
			if (billingClient == null) {
				Log.d("ViBe", "\n\n\n****\nBILLING CLIENT NULL\n******\n\n\n");
				// Reached only if the startup dialog path did not already create the client.
				billingClient = new BillingClient(this);

				billingClient.initIfNecessary(new BillingClient.IBillingClientListener() {

					@Override
					public void onInitialized() {
						// The callback can arrive after the check below has run, so the premium
						// result is cached in DataProvider for later resumes.
						if (billingClient.isPremiumUser()) {
							dataProvider.setCacheIsPremiumUser(true);
						}
					}

					@Override
					public void onDatabaseReady() {
					}

					@Override
					public void onBillingSuccess(Purchase purch) {
					}
				});
			}
			// A banner is loaded only when neither the live billing state nor the cached flag
			// reports premium; otherwise any banner is removed.
			if (!billingClient.isPremiumUser() && !dataProvider.getCacheIsPremiumUser()) {
				UIHelperFunctions.loadBannerAd(this);
			} else {
				UIHelperFunctions.removeBannerAd(this);
			}
		} catch (Exception e) {
			Log.e("ViBe", "exception in premium check " + e.getMessage());
			// If the premium check throws, the code falls back to showing the banner.
			UIHelperFunctions.loadBannerAd(this);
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
		try {
			// Releases the data provider and the observer set up in onCreate, and closes any open
			// tip popup.
			dataProvider.closeAndRemoveInstance();
			contactsObserver.unregister();
			if (tipPopup != null) {
				tipPopup.dismiss();
			}
		} catch (Throwable thr) {
			UIHelperFunctions.logException(thr, TAG);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Defaults to handled; only keys other than back-with-popup and search are passed to the
		// superclass.
		boolean consumed = true;

		// While a tip popup is open, back closes the popup instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && tipPopup != null) {

			try {
				tipPopup.dismiss();
			} catch (Throwable thr) {
				UIHelperFunctions.logException(thr, TAG);
			}
			tipPopup = null;

		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			showHideFilter();
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);

		infoItem = menu.findItem(R.id.action_notification);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchItem.setVisible(true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		// The shared helper handles the common menu items first; only items it leaves unhandled
		// reach this switch.
		if (!UIHelperFunctions.onOptionsItemSelected(this, item, -1)) {
			switch (item.getItemId()) {
			case R.id.action_notification:
				// Hides the info item and shows the swipe tip. It then records the swipe, so
				// onActivityResult keeps the item hidden from then on.
				item.setVisible(false);
				showTipPopup(R.string.contact_list_swipe_tip, R.drawable.light_bulp);
				dataProvider.setSwiped();
				// An anonymous HashMap with an instance initializer builds the one-entry event
				// parameter map.
				FlurryAgent.onEvent("adviceButton", new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;

					{
						put("screen", "contacts");
					}
				});
				break;

			case R.id.action_search:
				showHideFilter();
				break;

			default:
				consumed = super.onOptionsItemSelected(item);
			}
		}
		return consumed;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ASK_PURCHASE:
			// Managed dialogs are built once here and reused by later showDialog calls, so this
			// click listener is attached only once.
			ViBeDialog vibeDialog = UIHelperFunctions.getVibeDialog(this, R.string.update_buy_dialog_title,
					R.string.update_buy_dialog_text, R.string.update_buy_dialog_positive_button,
					R.string.update_buy_dialog_negative_button);
			dialog = vibeDialog;
			vibeDialog.getView().findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The dialog closes first; the purchase flow starts only if the billing server
					// reports it is initialised.
					dismissDialog(DIALOG_ASK_PURCHASE);
					try {
						if (billingClient.checkBillingServerInitialisation()) {
							// The purchase result returns through onActivityResult under the
							// billing request code.
							billingClient.purchasePremium("update_dialog", ContactsListActivity.this);
						}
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

	private void filterList(CharSequence s) {
		if (listAdapter != null) {
			listAdapter.getFilter().filter(s);
		}
	}

	/**
	 * show or hide the progress spinner while loading the contacts list
	 * 
	 * @param show
	 */
	private void switchEmptyList(boolean show) {
		// True shows the spinner and hides the "no contacts" text; false does the reverse.
		this.loadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		this.noContactsFoundText.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * loads the contacts list from the contacts db and updates the UI.
	 */
	private void loadContacts() {
		// The spinner goes on before the task starts, and onPostExecute turns it off whether the
		// load succeeded or failed.
		switchEmptyList(true);
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					// Runs off the UI thread, so fields are assigned here but every view change is
					// posted with runOnUiThread.
					contacts = dataProvider.getContacts();
					injectContactVibes();
					listAdapter = new ContactsListAdapter(ContactsListActivity.this, contacts);

					runOnUiThread(new Runnable() {
						public void run() {
							try {
								// With contacts, the list is shown and bound, and a swipe listener
								// is attached for this adapter; with none, only the empty view
								// shows.
								if (contacts.size() > 0) {
									listView.setVisibility(View.VISIBLE);
									emptyListView.setVisibility(View.GONE);
									listView.setAdapter(listAdapter);
									contactTouchListener = new ContactTouchListener(listView, listAdapter);
									listView.setOnTouchListener(contactTouchListener);
								} else {
									listView.setVisibility(View.GONE);
									emptyListView.setVisibility(View.VISIBLE);
								}
							} catch (Throwable thr) {
								UIHelperFunctions.logException(thr, TAG);
							}
						}
					});
				} catch (Throwable thr) {
					UIHelperFunctions.logException(thr, TAG);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On any load failure the user gets the crash toast, and the spinner
							// is still hidden by onPostExecute.
							Toast.makeText(ContactsListActivity.this, R.string.crash_msg, Toast.LENGTH_LONG).show();
						}
					});
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				switchEmptyList(false);
			}
		}.execute();
	}

	/**
	 * Attaches a vibe to every contact through two lookups: contact id to vibe id, then vibe id to
	 * Vibe. Example: with relations {42 → "a"} and vibes {"a" → V}, contact 42 gets V and contact
	 * 7 gets null. A null clears any vibe left over from before. This runs after loading and after
	 * returning from vibe selection.
	 */
	private void injectContactVibes() {
		Hashtable<String, Vibe> vibes = dataProvider.getVibes();
		Hashtable<Long, String> contactVibeRelations = dataProvider.getContactVibeRelations();
		for (Contact c : contacts) {
			String vibeId = contactVibeRelations.get(c.getId());
			c.setVibe(vibeId != null ? vibes.get(vibeId) : null);
		}
	}

	private void showStartupNotification() {

		// If tip were 3 and msg 5, then start 1 shows the instruction screen, start 3 the tip
		// popup, starts 2, 4 and 5 the toast, and start 6 onward nothing. The update dialog
		// overrides all of these when it applies.
		int startCount = appVersion.getAppStartCount();
		int tip = getResources().getInteger(R.integer.contact_tip_show_after_x_times);
		int msg = getResources().getInteger(R.integer.contact_message_show_x_times);

		// show only one of the following

		// show update info dialog after update
		if (UIHelperFunctions.isConnectedToInternet(this) && appVersion.showUpdateInfo()) {
			// show update buy dialog
			if (billingClient == null) {
				// With no client yet, the dialog waits until initialisation finishes. It is posted
				// to the UI thread so showDialog runs there whichever thread calls onInitialized.
				billingClient = new BillingClient(this);
				billingClient.initIfNecessary(new BillingClient.IBillingClientListener() {

					@Override
					public void onInitialized() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showDialog(DIALOG_ASK_PURCHASE);
							}
						});
					}

					@Override
					public void onDatabaseReady() {
					}

					@Override
					public void onBillingSuccess(Purchase purch) {
					}
				});
			} else {
				// The client already exists, so the dialog is shown at once.
				showDialog(DIALOG_ASK_PURCHASE);
			}
		}
		// show full screen info on very first app start
		else if (startCount == 1) {
			InstructionsScreen.showInstructionScreen(this, InstructionsScreen.SOURCE_FIRST);
		}
		// show advice on the configured app start
		else if (startCount == tip) {
			showTipPopup(R.string.contact_mult_select_tip, R.drawable.light_bulp);
		}
		// show hint during the first app starts
		else if (startCount <= msg) {
			showToast(R.string.contact_list_message, R.drawable.info, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * handle long click on list item to allow multi selection without swipe
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long arg3) {
		// A long press always toggles the selection, even when nothing is selected yet, unlike a
		// plain click.
		multiSelectClick(view, position);
		return true;
	}

	/**
	 * handle click on list item
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
		// don't handle if it was a swipe
		if (!contactTouchListener.hasRecentSwipe()) {
			// when there are no contacts selected yet, go directly to vibe
			// selection when
			// clicking on one contact
			if (selectedContacts.size() == 0) {
				// A single tap with nothing selected picks that contact and goes straight to vibe
				// selection. Every such tap raises the view count, and an interstitial is tried
				// only on even counts: 1 no ad, 2 ad, 3 no ad, 4 ad.
				selectedContacts.add(listAdapter.getItem(position));
				// show interstitial add every 2nd time
				int viewCount = DataProvider.getInstance(this).incrementContactPageViewCount();
				Log.v("ViBe", "\n\nviewCount is " + viewCount + "\n\n");
				startVibeSelection();
				if (viewCount % 2 == 0) {
					handleInterstitialAd();
				}
			} else {
				// Once one or more contacts are selected, a tap toggles selection instead of
				// opening vibe selection.
				multiSelectClick(view, position);
			}
		}
	}

	/**
	 * make the contact list item multi selectable
	 * 
	 * @param view
	 * @param position
	 */
	private void multiSelectClick(View view, int position) {
		// change contact status to/from selected
		Contact c = listAdapter.getItem(position);
		// Flips the contact's flag, redraws its row through the view holder tag and keeps
		// selectedContacts in step. The OK button animates only when the count changes between 0
		// and 1.
		c.setSelected(!c.isSelected());

		// change view status to/from selected
		ContactsListAdapter.ListItemValues tag = (ContactsListAdapter.ListItemValues) view.getTag();
		tag.adjustViewToContact(c);

		// collect selected contacts
		if (c.isSelected()) {
			selectedContacts.add(c);
			if (selectedContacts.size() == 1) {
				showOkButton();
			}
		} else {
			selectedContacts.remove(c);
			if (selectedContacts.size() == 0) {
				hideOkButton();
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {

			// The OK button opens vibe selection for everything in selectedContacts.
			if (v == okButton) {
				startVibeSelection();
			}
			// info image clicked
			else if (v == infoImage) {
				appVersion.updateInfoShown();
				v.clearAnimation();
				v.setVisibility(View.GONE);
				InstructionsScreen.showInstructionScreen(this, InstructionsScreen.SOURCE_MENU);
			}

		} catch (Throwable thr) {
			UIHelperFunctions.logException(thr, TAG);
		}
	}

	/**
	 * called when the observer on the contacts noticed a change in the contacts db
	 */
	@Override
	public void onContactsChange() {
		Log.i(TAG, "Contacts DB changes. Clear contacts list.");
		// The observer may call in from another thread, so the reset is posted to the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				listView.setAdapter(null);
				listAdapter = null;
				contacts = null;
				// trigger reload of the contacts if user is in the
				// ContactsListActiviy
				if (hasWindowFocus()) {
					// Without focus the reload waits: contacts is now null, so the next onResume
					// loads them.
					loadContacts();
				}
			}
		});
		// or let app reload db when user resides to ContactsListActiviy
	}

	/**
	 * start the user interface to select a ViBe
	 */
	private void startVibeSelection() {
		Intent intent = new Intent(this, SelectVibeActivity.class);
		startActivityForResult(intent, VIBE_SELECT);
	}

	private void showHideFilter() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (filterTextView.getVisibility() == View.VISIBLE) {
			// Clearing the text fires onTextChanged, which passes the empty text through
			// filterList before the field is hidden.
			filterTextView.setText("");
			filterTextView.setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(filterTextView.getWindowToken(), 0);
		} else {
			filterTextView.setVisibility(View.VISIBLE);
			filterTextView.requestFocus();
			imm.showSoftInput(filterTextView, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * handle results of started activities
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {

			// returning from vibe selection (make sure to handle correctly when
			// such intent is fired from elsewhere)
			if (requestCode == VIBE_SELECT) {

				// set all selected contacts to not selected
				for (Contact contact : selectedContacts) {
					// Clears every selection flag and the shared list and hides the OK button
					// without animation. It then re-reads the vibes so rows show newly assigned
					// ones.
					contact.setSelected(false);
				}
				selectedContacts.clear();
				// set ok button as invisible
				okButton.setVisibility(View.GONE);
				if (listAdapter != null) {
					injectContactVibes();
					listAdapter.notifyDataSetChanged();
				}
				// result code requesting the premium purchase dialog
				if (resultCode == SelectVibeActivity.RESULT_DISPLAY_CHECKOUT_DIALOG) {
					if (billingClient == null) {
						billingClient = new BillingClient(this);
						billingClient.initIfNecessary(null);
					}
					showDialog(DIALOG_ASK_PURCHASE);
				}

				// The info item shows only after a successful selection and until the user has
				// opened the swipe tip; infoItem comes from onCreateOptionsMenu.
				if (resultCode == Activity.RESULT_OK && !dataProvider.hasSwiped()) {
					infoItem.setVisible(true);
				} else {
					infoItem.setVisible(false);
				}

			} else if (requestCode == GoogleBillingService.BILLING_REQUEST_CODE) {
				// Billing results are passed to the client so it can finish the purchase.
				billingClient.handleActivityResult(requestCode, resultCode, data);
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Throwable thr) {
			UIHelperFunctions.logException(thr, TAG);
		}
	}

	/**
	 * show the ok button
	 */
	private void showOkButton() {
		if (showOkButtonAnim == null) {
			// The start listener makes the button visible as the fade-in begins, so the animation
			// can be seen.
			showOkButtonAnim = AnimationUtils.loadAnimation(this, R.anim.fade_button_in);
			showOkButtonAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation anim) {
					// make the ok button visible when the animation starts
					okButton.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
					// Do nothing
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					// Do nothing
				}
			});
		}
		okButton.startAnimation(showOkButtonAnim);
	}

	private void hideOkButton() {
		// set the ok button to invisible at the end of the
		// animation so that it won't get focus during animation when user
		// deselects a contact to fast
		if (hideOkButtonAnim == null) {
			hideOkButtonAnim = AnimationUtils.loadAnimation(this, R.anim.fade_button_out);
			hideOkButtonAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// Do nothing
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// Do nothing
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					okButton.setVisibility(View.GONE);
				}
			});
		}
		okButton.startAnimation(hideOkButtonAnim);
	}

	private View getToastView(int text, int image) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the same view layout serves both the custom toast and the tip
		// popup.
		View view = inflater.inflate(R.layout.information_toast, null);
		ImageView iv = (ImageView) view.findViewById(R.id.toast_image);
		TextView tv = (TextView) view.findViewById(R.id.toast_text);

		iv.setImageResource(image);
		tv.setText(text);
		return view;
	}

	private void showToast(final int text, final int image, int duration) {

		Toast toast = new Toast(this);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(duration);
		toast.setView(getToastView(text, image));
		toast.show();
	}

	private void showTipPopup(final int text, final int image) {
		// After 500 ms the popup opens only if the window still has focus, sized to cover the
		// whole root layout.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (hasWindowFocus()) {

						View rootView = findViewById(R.id.root_layout);
						View view = getToastView(text, image);
						tipPopup = new PopupWindow(view, rootView.getWidth(), rootView.getHeight());
						tipPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);

						// Any touch on the popup closes it and is consumed; touches after that are
						// not consumed.
						view.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								boolean consumed = false;
								if (tipPopup != null) {
									try {
										tipPopup.dismiss();
									} catch (Throwable thr) {
										UIHelperFunctions.logException(thr, TAG);
									}
									tipPopup = null;
									consumed = true;
								}
								return consumed;
							}
						});
					}
				} catch (Throwable thr) {
					UIHelperFunctions.logException(thr, TAG);
				}
			}
		}, 500);
	}

	/**
	 * show interstitial add if device isn't a premium user
	 */
	private void handleInterstitialAd() {
		// Shows only an interstitial that has finished loading, and only to non-premium users; if
		// the premium check throws, the ad is shown anyway.
		if (interstitial != null && interstitial.isLoaded()) {

			try {

				// check premium user
				if (!billingClient.isPremiumUser() && !DataProvider.getInstance(this).getCacheIsPremiumUser()) {
					interstitial.show();
				}
			} catch (Exception e) {
				Log.e("ViBe", "exception in premium check " + e.getMessage());
				interstitial.show();
			}
		}

	}
}
