/*
 * Shows vibration pattern tiles, grouped by item type, so the user can pick one to assign to the
 * contacts held in ContactsListActivity.selectedContacts. onCreateView sorts every vibe from
 * DataProvider into per-type lists, builds a group of two-per-row tiles for each list, and records
 * each tile in vibeViewTable by vibe id, so later purchase or selection changes repaint single
 * tiles through setListItemImages. A tap plays a pattern. A long press either sends an unbought
 * premium vibe into the purchase dialogs, or saves the vibe for every selected contact in a
 * background task and finishes the activity. Billing callbacks and activity results feed back into
 * injectPurchaseState, updateVibeViews and setGroupVibes, which redraw from the shared tables,
 * while clickedVibe carries the vibe a dialog acts on and is set by each listener before it calls
 * showDialog.
 */
package com.misalor.vibes.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;
import com.b2a.billing.google.GoogleBillingService;
import com.misalor.vibes.AppVersion;
import com.misalor.vibes.BillingClient;
import com.misalor.vibes.DataProvider;
import com.misalor.vibes.DublicateNameException;
import com.misalor.vibes.R;
import com.misalor.vibes.VibrationManager;
import com.misalor.vibes.domain.Contact;
import com.misalor.vibes.domain.Vibe;
import com.misalor.vibes.view.util.UIHelperFunctions;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Also acts as the billing listener for its own BillingClient and as the click listener for each
 * group's instruction button.
 */
public class SelectVibePageFragment extends Fragment implements BillingClient.IBillingClientListener, View.OnClickListener {

	private static final String TAG = SelectVibePageFragment.class.getSimpleName();

	/**
	 * Bundle key for the page kind. DEFAULT shows the standard, premium and default groups; CUSTOM
	 * shows only the custom group plus the floating record button.
	 */
	public static final String ARGUMENT_VIBE_TYPE = "vibe_type";
	public static final int DEFAULT = 1;
	public static final int CUSTOM = 2;

	/**
	 * Request codes for activities started through the host activity; onActivityResult switches on
	 * these and on the billing request code.
	 */
	private static final int ACTIVITY_CUSTOM_VIBE = 10;
	private static final int ACTIVITY_SETTINGS = 11;

	/**
	 * Ids accepted by showDialog; any other id builds no dialog.
	 */
	private static final int DIALOG_ASK_PURCHASE_ALL = 100;
	private static final int DIALOG_ASK_PURCHASE_SECOND = 101;
	private static final int DIALOG_VIBE_DELETE = 102;
	private static final int DIALOG_VIBE_NAME = 103;

	private LayoutInflater classInflater;

	/**
	 * Static, so it is shared by every instance; it is true only between posting the custom-group
	 * redraw after a new recording and that redraw running.
	 */
	static boolean fromActivityResult = false;

	private DataProvider dataService;
	private Vibe userDefaultVibe;
	private VibrationManager vibrationManager;
	private List<Contact> contacts;
	private Vibe contactVibe;
	/**
	 * Vibes bucketed by item type, filled once in onCreateView from dataService.getVibes(); the
	 * CUSTOM list is changed in place when custom vibes are added or deleted.
	 */
	private Hashtable<Vibe.ItemType, List<Vibe>> vibeTypeHt;
	/**
	 * Item type to the inner list container of that group, kept so one group can be cleared and
	 * rebuilt without touching the others.
	 */
	private Hashtable<Vibe.ItemType, ViewGroup> vibeGroupViewTable;
	/**
	 * Vibe id to its tile view; a redraw overwrites the entry, so lookups reach the newest tile
	 * for that id.
	 */
	private Hashtable<String, View> vibeViewTable;
	/**
	 * The vibe that the open dialog or pending purchase acts on; set through setActiveVibe by the
	 * buy, edit and delete listeners.
	 */
	private Vibe clickedVibe = null;

	private CustomVibeClickListener customVibeClickListener;
	private BuyVibeClickListener buyButtonClickListener;
	private VibeListClickListener clickListener;

	private BillingClient billingClient;

	/**
	 * At most one dialog is tracked; showDialog closes the previous one before building the next.
	 */
	private ViBeDialog currentDialog;

	/**
	 * Vibe id to tile picture; ids missing here keep the picture from the tile layout. The
	 * double-brace initializer makes an anonymous subclass, hence the serialVersionUID.
	 */
	private static final Hashtable<String, Integer> VIBE_IMAGES = new Hashtable<String, Integer>() {
		private static final long serialVersionUID = 1L;

		{
			put("weapon_managed", R.drawable.weapon);
			put("ramp_up_managed", R.drawable.rampup);
			put("engine_managed", R.drawable.engine);
			put("explosion_managed", R.drawable.explosion);
			put("bounce_managed", R.drawable.bounce);
			put("alert_managed", R.drawable.alert);
			put("knock_knock", R.drawable.knockknock);
			put("heartbeat", R.drawable.heartbeat);
			put("bee", R.drawable.bee);
			put("ramp_down", R.drawable.rampdown);
			put("crash", R.drawable.crash);
			put(DataProvider.DEFAULT_VIBE, R.drawable.vibe_default);
			put("boss", R.drawable.boss);
		}
	};

	private ViewGroup classContainer;

	/**
	 * Create a new instance of SelectVibePageFragment showing the given
	 * type of vibes.
	 */
	public static Fragment newInstance(int vibeType) {
		SelectVibePageFragment f = new SelectVibePageFragment();

		// Supply the vibe type as an argument.
		Bundle args = new Bundle();
		args.putInt(ARGUMENT_VIBE_TYPE, vibeType);
		f.setArguments(args);

		return f;
	}

	/**
	 * Created and loaded in onCreate so it has time to load before handleInterstitialAd is called
	 * after a save.
	 */
	private InterstitialAd interstitial;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create the interstitial
		interstitial = new InterstitialAd(getActivity());
		interstitial.setAdUnitId(getString(R.string.admob_unit_id_interstitial));

		// Create ad request
		AdRequest adRequest = UIHelperFunctions.getAdRequest(getActivity());

		// Begin loading your interstitial
		interstitial.loadAd(adRequest);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the returned view is attached by the fragment framework.
		View v = inflater.inflate(R.layout.vibes_select_tab, container, false);
		classContainer = container;

		// With no argument the page falls back to DEFAULT.
		int vibeTypes = getArguments().getInt(ARGUMENT_VIBE_TYPE, DEFAULT);
		Log.v("Vibe", "Showing vibe types " + vibeTypes);

		final FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
		// Only the CUSTOM page offers the floating button, tied to the scroll view; other pages
		// keep it invisible.
		if (vibeTypes == CUSTOM) {
			ObservableScrollView osv = (ObservableScrollView) v.findViewById(R.id.obsscroll_view);
			fab.setVisibility(View.VISIBLE);
			fab.attachToScrollView(osv);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), CustomViBeRecorderActivity.class);
					// Started on the activity, so the result arrives in the activity's
					// onActivityResult rather than directly in this fragment.
					getActivity().startActivityForResult(intent, ACTIVITY_CUSTOM_VIBE);
				}
			});
		} else {
			fab.setVisibility(View.INVISIBLE);
		}

		try {
			dataService = DataProvider.getInstance(getActivity());
			userDefaultVibe = dataService.getDefaultVibe();

			vibrationManager = new VibrationManager(getActivity());
			// Contacts come from a static field of ContactsListActivity; with none selected the
			// host activity is asked to finish.
			contacts = ContactsListActivity.selectedContacts;
			if (contacts == null || contacts.size() == 0) {
				getActivity().finish();
			}
			contactVibe = dataService.getContactVibe(contacts);

			// Each type gets its list the first time a vibe of that type is seen, so the lists
			// hold vibes in the iteration order of getVibes().
			vibeTypeHt = new Hashtable<Vibe.ItemType, List<Vibe>>();
			for (Vibe vibe : dataService.getVibes().values()) {
				if (!vibeTypeHt.containsKey(vibe.getType())) {
					vibeTypeHt.put(vibe.getType(), new ArrayList<Vibe>());
				}

				vibeTypeHt.get(vibe.getType()).add(vibe);
			}

			clickListener = new VibeListClickListener();
			buyButtonClickListener = new BuyVibeClickListener();
			customVibeClickListener = new CustomVibeClickListener();

			vibeGroupViewTable = new Hashtable<Vibe.ItemType, ViewGroup>();
			vibeViewTable = new Hashtable<String, View>();

			ViewGroup vibesGroupsView = (ViewGroup)v.findViewById(R.id.vibes_select_groups_list);
			// On the DEFAULT page the groups appear as standard, premium, default, and only the
			// first one gets the instruction button.
			if(vibeTypes == DEFAULT) {
				addVibeGroup(vibesGroupsView, Vibe.ItemType.STANDARD, getString(R.string.sel_vib_act_group_standard), true, inflater);
				addVibeGroup(vibesGroupsView, Vibe.ItemType.PREMIUM, getString(R.string.sel_vib_act_group_premium), false, inflater);
				addVibeGroup(vibesGroupsView, Vibe.ItemType.DEFAULT, getString(R.string.sel_vib_act_group_default), false, inflater);
			} else {
				Log.i(TAG, "adding vibe group custom");
				addVibeGroup(vibesGroupsView, Vibe.ItemType.CUSTOM, getString(R.string.sel_vib_act_group_custom), true, inflater);
			}

			billingClient = new BillingClient(getActivity());
			// Registers this fragment for billing callbacks; a user already known as premium gets
			// every premium tile marked bought now instead of waiting for onDatabaseReady.
			billingClient.initIfNecessary(this);
			if (billingClient.isPremiumUser()) {
				injectPurchaseState();
			}
		} catch (Throwable thr) {
			UIHelperFunctions.logException(thr, TAG);
			UIHelperFunctions.showFatalToast(getActivity());
		}

		// Kept for redraws that run outside onCreateView: the posted custom-group redraw, saveViBe
		// and deleteCustomViBe.
		classInflater = inflater;
		return v;
	}

	/**
	 * Stops whatever pattern this page is playing.
	 */
	public void onUnselect() {
		vibrationManager.stop();
	}

	@Override
	public void onStop() {
		super.onStop();
		vibrationManager.stop();

		if (billingClient != null) {
			billingClient.dismissLoadingDialog();
		}
	}

	/**
	 * Inflates one group, adds it to parent, optionally shows the instruction button wired to this
	 * fragment's onClick, fills the tiles and stores the inner list under type for later redraws.
	 */
	private void addVibeGroup(ViewGroup parent, Vibe.ItemType type, String title, boolean isButton, LayoutInflater inflater) {
		List<Vibe> vibes = vibeTypeHt.get(type);

		// Inflated without a parent and then added explicitly with addView.
		ViewGroup groupView = (ViewGroup)inflater.inflate(R.layout.vibes_select_group, null);

		parent.addView(groupView);

		if(isButton) {
			View infoButton = groupView.findViewById(R.id.vibes_select_instruction_button);
			infoButton.setVisibility(View.VISIBLE);
			infoButton.setOnClickListener(this);
		}
		
		((TextView) groupView.findViewById(R.id.vibes_select_title)).setText(title);
		ViewGroup vibesSelectList = (ViewGroup) groupView.findViewById(R.id.vibes_select_list);
		setGroupVibes(vibesSelectList, vibes, inflater);

		vibeGroupViewTable.put(type, vibesSelectList);
	}

	/**
	 * Rebuilds a group's tiles from scratch: clears parent, sorts the list, then lays the vibes
	 * out two per row and wires each tile and its buy, edit and delete buttons.
	 */
	private void setGroupVibes(ViewGroup parent, List<Vibe> vibes, LayoutInflater inflater) {
		Log.i(TAG, "a group vibes");
		Log.i(TAG, "vibeGroupViewTable is " + vibeGroupViewTable);
		Log.i(TAG, "vibeGroupViewTable.get(ItemType.CUSTOM) is " + vibeGroupViewTable.get(Vibe.ItemType.CUSTOM));
		Log.i(TAG, "parent is " + parent);
		try {
			// If clearing the list container throws, the code falls back to clearing its parent;
			// failures of both are only logged.
			parent.removeAllViews();
		}
		catch(Exception e) {
			Log.i(TAG, "couldn't remove views " + e.getMessage());
			try {
				ViewGroup parrentParrent = (ViewGroup) parent.getParent();
				parrentParrent.removeAllViews();
			}
			catch(Exception e2) {
				Log.i(TAG, "couldn't remove views" + e2.getMessage());	
			}

		}

		// Sorts the caller's list in place, so the stored vibeTypeHt list keeps the sorted order
		// afterwards.
		Collections.sort(vibes);

		Log.i(TAG, "Size of Vibes is " + vibes.size());

		View vibeTileRow = null;
		// With five vibes, i = 0, 2, 4 each inflate a row and fill its first slot, i = 1, 3 fill
		// the second slot of the current row, and the third row's second slot is left as the
		// layout defines it.
		for (int i = 0; i < vibes.size(); i++) {
			Vibe vibe = vibes.get(i);
			Log.i(TAG, "Drawing vibe : " + vibe.getId() + "   iteration = " + i + " text = " + vibe.getText() + " type = " + vibe.getType());
			// two tiles per row: even items start a new row
			View vibeTile;
			if (i % 2 == 0) {
				// Inflated against parent for its layout params but attached manually so the row
				// is added exactly once.
				vibeTileRow = inflater.inflate(R.layout.vibe_tile_row, parent, false);
				parent.addView(vibeTileRow);
				vibeTile = vibeTileRow.findViewById(R.id.vibe_tile_layout_view1);
			} else {
				vibeTile = vibeTileRow.findViewById(R.id.vibe_tile_layout_view2);
				// The second slot is made visible explicitly when a vibe fills it.
				vibeTile.setVisibility(View.VISIBLE);
			}
			vibeTile.setTag(vibe);
			vibeTile.setOnClickListener(clickListener);
			vibeTile.setOnLongClickListener(clickListener);
			vibeViewTable.put(vibe.getId(), vibeTile);

			TextView tv = (TextView) vibeTile.findViewById(R.id.vibe_name);
			// The default tile shows the user's chosen default in brackets when that choice is not
			// the built-in default, for example "Default (Heartbeat)"; the same rule is repeated
			// in onActivityResult.
			if (vibe.getType() == Vibe.ItemType.DEFAULT && userDefaultVibe.getType() != Vibe.ItemType.DEFAULT) {
				tv.setText(vibe.getText() + " (" + userDefaultVibe.getText() + ")");
			} else {
				tv.setText(vibe.getText());
			}

			View buyButton = vibeTile.findViewById(R.id.buy);
			buyButton.setOnClickListener(buyButtonClickListener);

			View editButton = vibeTile.findViewById(R.id.edit);
			editButton.setTag(vibe);
			editButton.setOnClickListener(customVibeClickListener);

			View deleteButton = vibeTile.findViewById(R.id.delete);
			deleteButton.setTag(vibe);
			deleteButton.setOnClickListener(customVibeClickListener);

			ImageView imageView = (ImageView) vibeTile.findViewById(R.id.vibe_image);
			
			// Custom tiles get a green and premium tiles a blue background; other types keep the
			// layout's.
			if(vibe.getType() == Vibe.ItemType.CUSTOM) {
				imageView.setBackgroundColor(getResources().getColor(R.color.green));
			} else if(vibe.getType() == Vibe.ItemType.PREMIUM) {
				imageView.setBackgroundColor(getResources().getColor(R.color.blue));
			}

			// set checkbox if needed
			setListItemImages(vibeTile, vibe);
		}
	}

	/**
	 * Repaints a tile's check, buy, edit/delete and picture state from the vibe.
	 */
	private void setListItemImages(View view, Vibe vibe) {
		// The check mark follows contactVibe by id, so only the tile matching the contacts'
		// current vibe shows it.
		if (contactVibe != null && contactVibe.getId().equals(vibe.getId())) {
			view.findViewById(R.id.check).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.check).setVisibility(View.GONE);
		}

		View buyButton = view.findViewById(R.id.buy);

		// The buy button appears only for premium vibes that have a product and are not yet
		// purchased; its tag carries the vibe for BuyVibeClickListener.
		if (vibe.getType() == Vibe.ItemType.PREMIUM && vibe.getProduct() != null
				&& vibe.getPurchseStatus() != Purchase.PurchaseStatus.PURCHASED) {
			buyButton.setTag(vibe);

			buyButton.setFocusable(false);
			buyButton.setVisibility(View.VISIBLE);
		} else {
			buyButton.setVisibility(View.GONE);
		}

		// CREATE_CUSTOM_VIBE is the tile that opens the recorder, so it never gets edit or delete.
		if (vibe.getType() == Vibe.ItemType.CUSTOM && !vibe.getId().equals(DataProvider.CREATE_CUSTOM_VIBE)) {
			// These buttons are only ever made visible here, never hidden again by this method.
			view.findViewById(R.id.delete).setVisibility(View.VISIBLE);
			view.findViewById(R.id.edit).setVisibility(View.VISIBLE);
		}

		// Only ids listed in VIBE_IMAGES get their picture set and shown.
		if (VIBE_IMAGES.containsKey(vibe.getId())) {
			ImageView vibeImage = (ImageView) view.findViewById(R.id.vibe_image_image);
			vibeImage.setImageResource(VIBE_IMAGES.get(vibe.getId()).intValue());
			vibeImage.setVisibility(View.VISIBLE);
		}
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "fragment actresult. reqCode = " + requestCode + " . resCode = " + resultCode);
		try {
			// The whole switch is wrapped so a failing result is logged and never reaches the
			// caller.
			switch (requestCode) {
			case ACTIVITY_SETTINGS:
				// only the default vibe can change here
				View listItem = vibeViewTable.get(DataProvider.DEFAULT_VIBE);
				// The first vibe of the DEFAULT list is taken as the built-in default shown on the
				// tile stored under DEFAULT_VIBE.
				Vibe defaultVibe = vibeTypeHt.get(Vibe.ItemType.DEFAULT).get(0);
				// Re-read because the settings screen may have changed the user's default choice.
				userDefaultVibe = dataService.getDefaultVibe();

				TextView tv = (TextView) listItem.findViewById(R.id.vibe_name);
				if (userDefaultVibe.getType() != Vibe.ItemType.DEFAULT) {
					tv.setText(defaultVibe.getText() + " (" + userDefaultVibe.getText() + ")");
				} else {
					tv.setText(defaultVibe.getText());
				}
				break;
			case ACTIVITY_CUSTOM_VIBE:

				// A new recording is only added on RESULT_OK; an id the data service cannot
				// resolve adds nothing.
				if (resultCode == Activity.RESULT_OK) {
					// custom vibe added, let's update UI
					Log.i(TAG, "Custom ViBe added");
					String nvid = data.getStringExtra(CustomViBeRecorderActivity.EXTRA_VIBE_ID);
					final Vibe newVibe = dataService.getCustomVibe(nvid);
					Log.i(TAG, "nv is " + newVibe);
					if(newVibe != null) {
						// Appended at the end; setGroupVibes sorts the list again when it redraws.
						vibeTypeHt.get(Vibe.ItemType.CUSTOM).add(newVibe);
						Log.i(TAG, "vibeTypeHt is " + vibeTypeHt);
						Log.i(TAG, "vibeTypeHt.get(ItemType.CUSTOM) is " + vibeTypeHt.get(Vibe.ItemType.CUSTOM));

						// redraw the custom group in the next handler iteration;
						// fromActivityResult is set until then
						fromActivityResult = true;
						Handler handler = new Handler();
						handler.post(new Runnable() {
							@Override
							public void run() {
								Log.i(TAG, "In handler");
								setGroupVibes(vibeGroupViewTable.get(Vibe.ItemType.CUSTOM), vibeTypeHt.get(Vibe.ItemType.CUSTOM), classInflater);
								fromActivityResult = false;
							}
						});
					}
				}
				// Checked whatever the result code was; data can be null, for example when the
				// recorder was cancelled.
				if (data != null && data.getBooleanExtra(CustomViBeRecorderActivity.EXTRA_PURCHASE_CHANGE, false)) {
					// refresh purchase state of premium items
					injectPurchaseState();
				}
				break;
			case GoogleBillingService.BILLING_REQUEST_CODE:
				// Purchase flow results are passed on to the billing client, which reports back
				// through the listener callbacks.
				billingClient.handleActivityResult(requestCode, resultCode, data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}

		} catch (Throwable thr) {
			UIHelperFunctions.logException(thr, TAG);
		}
	}

	// ****************************************** Dialogs
	private void dismissDialog() {
		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}
	}

	/**
	 * Builds the dialog for id, wires its buttons to act on getActiveVibe(), and shows it; every
	 * button handler closes the dialog first.
	 */
	private void showDialog(int id) {
		dismissDialog();
		switch (id) {
		case DIALOG_ASK_PURCHASE_ALL:
			// The positive button buys all premium vibes, the negative button buys only the
			// clicked vibe.
			currentDialog = UIHelperFunctions.getVibeDialog(getActivity(), R.string.buy_all_dialog_title, R.string.buy_all_dialog_text,
					R.string.buy_all_dialog_positive_button, R.string.buy_all_dialog_negative_button);

			currentDialog.getView().findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog();
					try {

						billingClient.setShowInitError(true);
						// The clicked vibe's id, or an empty string when none is set, goes with
						// the premium purchase request.
						final String activeVibeId = getActiveVibe() != null ? getActiveVibe().getId() : "";

						billingClient.purchasePremium(activeVibeId, getActivity());

					} catch (Throwable thr) {
						UIHelperFunctions.logException(thr, TAG);
					}
				}
			});

			currentDialog.getView().findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dismissDialog();
						billingClient.setShowInitError(true);
						purchaseItem(getActiveVibe());
					} catch (Throwable thr) {
						UIHelperFunctions.logException(thr, TAG);
					}
				}
			});
			break;
		case DIALOG_ASK_PURCHASE_SECOND:
			currentDialog = UIHelperFunctions.getVibeDialog(getActivity(), R.string.buy_second_dialog_title,
					R.string.buy_second_dialog_text, R.string.buy_second_dialog_positive_button, -1);

			currentDialog.getView().findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog();
					try {
						billingClient.setShowInitError(true);
						purchaseItem(getActiveVibe());
					} catch (Throwable thr) {
						UIHelperFunctions.logException(thr, TAG);
					}
				}
			});
			break;
		case DIALOG_VIBE_DELETE:
			currentDialog = UIHelperFunctions.getVibeDialog(getActivity(), R.string.delete_vibe_dialog_title,
					R.string.delete_vibe_dialog_text, R.string.delete_vibe_dialog_positive_button,
					R.string.delete_vibe_dialog_negative_button);
			currentDialog.getView().findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog();
					try {
						deleteCustomViBe(getActiveVibe());
					} catch (Throwable thr) {
						UIHelperFunctions.logException(thr, TAG);
						UIHelperFunctions.showToastinUiThread(getActivity(), getString(R.string.sel_vib_act_deletion_error));
					}
				}
			});

			// When contacts still use the vibe, the text gains a warning: one contact gives the
			// singular warning, three contacts format the plural warning with "<b>3</b>", rendered
			// through Html.fromHtml; with none the plain text stays.
			Vibe v = getActiveVibe();
			if (v != null) {
				try {
					List<Long> contacts = dataService.getVibeContacts(v.getId());
					int size = contacts.size();
					if (size > 0) {
						String warn = getString(R.string.delete_vibe_dialog_text)
								+ "<br/>"
								+ (size == 1 ? getString(R.string.delete_vibe_dialog_warning) : String.format(
										getString(R.string.delete_vibe_dialog_warning_multiple), "<b>" + size + "</b>"));
						TextView tv = (TextView) currentDialog.getView().findViewById(R.id.text);
						tv.setText(Html.fromHtml(warn));
					}
				} catch (Throwable thr) {
					UIHelperFunctions.logException(thr, TAG);
				}
			}

			break;
		case DIALOG_VIBE_NAME:
			// The name dialog reports the entered name to saveViBe; its failures are logged only.
			currentDialog = UIHelperFunctions.createCustomViBeNameDialog(getActivity(), new UIHelperFunctions.SaveViBeListener() {
				@Override
				public void saveViBe(String name) {
					try {
						SelectVibePageFragment.this.saveViBe(name);
					} catch (Throwable thr) {
						UIHelperFunctions.logException(thr, TAG);
					}
				}
			});

			// The field starts with the current name and the cursor placed after its last
			// character.
			Vibe activeVibe = getActiveVibe();
			if (activeVibe != null) {
				EditText tv = ((EditText) currentDialog.getView().findViewById(R.id.custom_vibe_name_text));
				tv.setText(activeVibe.getText());
				tv.setSelection(activeVibe.getText().length());
			}
			// Forces the soft keyboard open so the name can be typed at once.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		default:
			break;
		}

		if (currentDialog != null)
			currentDialog.show();
	}

	private void setActiveVibe(Vibe v) {
		clickedVibe = v;
	}

	private Vibe getActiveVibe() {
		return clickedVibe;
	}

	/**
	 * Writes only when the name changed, then relabels the vibe and redraws the custom group. A
	 * duplicate name thrown by setCustomVibeName skips dismissDialog, so the dialog stays open
	 * beside the toast.
	 */
	private void saveViBe(String name) {
		Vibe v = getActiveVibe();
		try {
			if (v != null) {
				if (!v.getText().equals(name)) {
					dataService.setCustomVibeName(v.getId(), name);

					v.setText(name);
					setGroupVibes(vibeGroupViewTable.get(Vibe.ItemType.CUSTOM), vibeTypeHt.get(Vibe.ItemType.CUSTOM), classInflater);
				}
			}

			dismissDialog();
		} catch (DublicateNameException e) {
			UIHelperFunctions.showToastinUiThread(getActivity(), String.format(getString(R.string.custom_vibe_duplicate_name), name));
		}

	}

	/**
	 * Deletes from storage first, then from the in-memory custom list, then redraws the group; a
	 * null vibe does nothing.
	 */
	private void deleteCustomViBe(Vibe v) {

		if (v != null) {
			List<Vibe> custVibes = vibeTypeHt.get(Vibe.ItemType.CUSTOM);

			dataService.deleteCustomVibe(v.getId());

			custVibes.remove(v);
			setGroupVibes(vibeGroupViewTable.get(Vibe.ItemType.CUSTOM), custVibes, classInflater);
		}
	}

	/**
	 * Does nothing until the billing service reports initialised; otherwise records an analytics
	 * event for a single-item click and starts the purchase when the vibe has a product.
	 */
	private void purchaseItem(final Vibe item) {
		billingClient.setShowInitError(true);
		if (billingClient.checkBillingServerInitialisation()) {
			final String activeVibeId = getActiveVibe() != null ? getActiveVibe().getId() : "";

			FlurryAgent.onEvent("purchase_dialog_click", new HashMap<String, String>() {
				private static final long serialVersionUID = 1L;

				{
					put("vibePattern", activeVibeId);
					put("button", "single");
				}
			});

			if (item.getProduct() != null) {
				billingClient.purchaseProduct(item.getProduct(), getActivity());
			}
		}
	}

	@Override
	public void onInitialized() {
		// not interested
	}

	/**
	 * Purchase data is ready, so tile purchase states are refreshed from it.
	 */
	@Override
	public void onDatabaseReady() {
		injectPurchaseState();
	}

	/**
	 * Logs the purchase against the clicked vibe, then refreshes every premium tile if the user is
	 * now premium, or only the vibes this purchase touched otherwise.
	 */
	@Override
	public void onBillingSuccess(Purchase purch) {
		if (getActiveVibe() != null) {
			UIHelperFunctions.logPurchase(getActiveVibe().getId(), purch);
		}

		if (billingClient.isPremiumUser()) {
			injectPurchaseState();
		} else {
			List<String> vibeIds = UIHelperFunctions.updateVibeStatus(purch, dataService);
			updateVibeViews(vibeIds);
		}
	}

	// ******************* Update purchase state
	private void injectPurchaseState() {
		List<String> vibeIds = new ArrayList<String>();
		if (billingClient.isPremiumUser()) {
			for (Vibe v : dataService.getVibes().values()) {
				if (v.getType() == Vibe.ItemType.PREMIUM) {
					v.setPurchseStatus(Purchase.PurchaseStatus.PURCHASED);
					vibeIds.add(v.getId());
				}
			}
		} else {
			List<Purchase> purchases = billingClient.getPurchases();
			for (Purchase p : purchases) {
				if (p.isSingleItem()) {
					String id = p.getProduct().getId();
					vibeIds.add(id);
					// Each purchased product id is expected to be a key of getVibes().
					dataService.getVibes().get(id).setPurchseStatus(p.getStatus());
				} else {
					for (Product product : p.getProducts()) {
						String id = product.getId();
						vibeIds.add(id);
						dataService.getVibes().get(id).setPurchseStatus(p.getStatus());
					}
				}
			}
		}

		updateVibeViews(vibeIds);
	}

	/**
	 * Repaints the listed tiles on the UI thread, reading each vibe back from the tile's tag; a
	 * failure stops the loop and is logged.
	 */
	private void updateVibeViews(final List<String> vibeIds) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					for (String id : vibeIds) {
						View v = vibeViewTable.get(id);
						Log.i(TAG, "custom vibe id " + id);
						Vibe vibe = (Vibe) v.getTag();
						setListItemImages(v, vibe);
					}
				} catch (Throwable thr) {
					UIHelperFunctions.logException(thr, TAG);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the groups' instruction buttons are handled here.
		switch(v.getId()) {
		case R.id.vibes_select_instruction_button:
			InstructionsScreen.showInstructionScreen(getActivity(), InstructionsScreen.SOURCE_BUTTON);
			break;
		}
	}

	// ********************************************* Buying a vibe

	private class BuyVibeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				billingClient.setShowInitError(true);
				if (billingClient.checkBillingServerInitialisation()) {
					Object tagObject = v.getTag();
					if (tagObject != null && tagObject instanceof Vibe) {
						Vibe clickedVibe = (Vibe) tagObject;
						setActiveVibe(clickedVibe);

						final String vibeId = clickedVibe.getId();
						FlurryAgent.onEvent("purchase_button_click", new HashMap<String, String>() {
							private static final long serialVersionUID = 1L;

							{
								put("vibePattern", vibeId);
							}
						});

						if (billingClient.getPurchasedProducts().size() == 0) {
							showDialog(DIALOG_ASK_PURCHASE_ALL);
						} else {
							showDialog(DIALOG_ASK_PURCHASE_SECOND);
						}
					}
				}
			} catch (Throwable thr) {
				UIHelperFunctions.logException(thr, TAG);
				UIHelperFunctions.showFatalToast(getActivity());
			}
		}
	}

	/**
	 * Edit and delete buttons carry their vibe as tag, set in setGroupVibes, which becomes the
	 * active vibe for the dialog.
	 */
	private class CustomVibeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			setActiveVibe((Vibe) v.getTag());

			switch (v.getId()) {
			case R.id.edit:
				showDialog(DIALOG_VIBE_NAME);
				break;
			case R.id.delete:
				showDialog(DIALOG_VIBE_DELETE);
				break;
			}
		}
	}

	// ************************************** Setting up a vibe
	private class VibeListClickListener implements View.OnClickListener, View.OnLongClickListener {
		@Override
		public void onClick(View view) {
			try {
				Vibe vibe = (Vibe) view.getTag();
				// The create tile opens the recorder instead of playing anything.
				if (vibe.getId().equals(DataProvider.CREATE_CUSTOM_VIBE)) {
					vibrationManager.stop();
					Intent intent = new Intent(getActivity(), CustomViBeRecorderActivity.class);
					getActivity().startActivityForResult(intent, ACTIVITY_CUSTOM_VIBE);
				} else {
					// The default tile previews the pattern the user chose as default.
					if (vibe.getType() == Vibe.ItemType.DEFAULT) {
						vibe = userDefaultVibe;
					}
					
                    vibrationManager.play(vibe, true);

                    ImageView imageView = (ImageView) view.findViewById(R.id.vibe_image);
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_button_in);
                    imageView.startAnimation(myFadeInAnimation);
				}
			} catch (Throwable thr) {
				UIHelperFunctions.logException(thr, TAG);
			}
		}

		@Override
		public boolean onLongClick(View view) {
			// Returns false only when an exception is caught, so the long press then counts as
			// unhandled.
			boolean handled = true;

			try {
				Vibe vibe = (Vibe) view.getTag();

				// An unbought premium vibe starts the purchase flow instead of being assigned.
				if (vibe.getType() == Vibe.ItemType.PREMIUM && vibe.getPurchseStatus() != Purchase.PurchaseStatus.PURCHASED) {
					buyButtonClickListener.onClick(view);
					return true;
				} else if (!vibe.getId().equals(DataProvider.CREATE_CUSTOM_VIBE)) {
					vibrationManager.play(vibe, 1);

					// Compared by reference: pressing the vibe the contacts already have closes
					// the screen without saving.
					if (contactVibe == vibe) {
						// unchanged
						getActivity().finish();
						return true;
					} else {
						// The new vibe is checked and the old tile, if shown, is repainted without
						// its check mark.
						Vibe oldVibe = contactVibe;
						contactVibe = vibe;
						setListItemImages(view, contactVibe);

						// removing old
						if (oldVibe != null && vibeViewTable.containsKey(oldVibe.getId())) {
							View oldView = vibeViewTable.get(oldVibe.getId());
							setListItemImages(oldView, oldVibe);
						}
					}

					// Progress runs from 0 to the number of contacts and cannot be cancelled by
					// the user.
					final ProgressDialog progressDialog = new ProgressDialog(getActivity());
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

					progressDialog.setMessage(getString(R.string.sel_vib_act_save_dialog_text));
					progressDialog.setCancelable(false);
					progressDialog.setMax(contacts.size());
					progressDialog.show();

					new AsyncTask<Vibe, Integer, Void>() {

						@Override
						protected Void doInBackground(Vibe... params) {
							Vibe newVibe = params[0];
							int i = 0;
							for (Contact c : contacts) {
								try {
									// Progress is published before each save, so three contacts
									// report 1, 2 and 3.
									publishProgress(++i);
									dataService.saveContactVibe(c.getId(), newVibe.getId());
								} catch (Throwable thr) {
									UIHelperFunctions.logException(thr, TAG);
								}
								// The contact object gets the new vibe even when saving it failed.
								c.setVibe(newVibe);
							}

							return null;
						}

						@Override
						protected void onProgressUpdate(Integer... values) {
							progressDialog.setProgress(values[0]);
						}

						@Override
						protected void onPostExecute(Void result) {
							progressDialog.dismiss();
							
							int numVibesSet = AppVersion.getInstance(getActivity()).incrementNumberVibesSet();
							// Exactly the second vibe set by a non-premium user returns
							// RESULT_DISPLAY_CHECKOUT_DIALOG and skips the toast. Every other count
							// returns RESULT_OK.
							if(numVibesSet == 2 && !billingClient.isPremiumUser()) {
								getActivity().setResult(SelectVibeActivity.RESULT_DISPLAY_CHECKOUT_DIALOG);
							} else {
								getActivity().setResult(Activity.RESULT_OK);
								Toast.makeText(
										getActivity(),
										contacts.size() == 1 ? String.format(getString(R.string.sel_vib_act_saved), contactVibe.getText())
												: String.format(getString(R.string.sel_vib_act_saved_multiple), contactVibe.getText(),
														contacts.size()), Toast.LENGTH_SHORT).show();
							}
							// The ad is shown before the activity finishes.
							handleInterstitialAd();
							getActivity().finish();

							// Custom vibes are reported to analytics as "custom", all others by
							// their id.
							final String s = contactVibe.getType() == Vibe.ItemType.CUSTOM ? "custom" : contactVibe.getId();
							final String count = "" + contacts.size();
							FlurryAgent.onEvent("setVibe", new HashMap<String, String>() {
								private static final long serialVersionUID = 1L;

								{
									put("vibePattern", s);
									put("numContacts", count);
								}
							});
						}

					}.execute(vibe);

				}
			} catch (Throwable thr) {
				UIHelperFunctions.logException(thr, TAG);
				handled = false;
			}
			return handled;
		}
	}

	/**
	 * Shows the loaded interstitial only when neither the billing client nor the cached flag marks
	 * the user premium; if that check throws, the ad is shown anyway.
	 */
	private void handleInterstitialAd() {
		if (interstitial != null) {
			if (interstitial.isLoaded()) {

				try {
					if (!billingClient.isPremiumUser() && !dataService.getCacheIsPremiumUser()) {
						interstitial.show();
					}
				}
				catch (Exception e) {
					Log.e("ViBe", "exception in premium check " + e.getMessage());
					interstitial.show();
				}
			}
		}
	}

}
