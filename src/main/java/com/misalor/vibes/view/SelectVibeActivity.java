package com.misalor.vibes.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.b2a.billing.domain.Purchase;
import com.misalor.vibes.BillingClient;
import com.misalor.vibes.DataProvider;
import com.misalor.vibes.R;
import com.misalor.vibes.domain.Contact;
import com.misalor.vibes.domain.Vibe;
import com.misalor.vibes.view.util.UIHelperFunctions;
import com.flurry.android.FlurryAgent;

import java.util.List;

public class SelectVibeActivity extends ActionBarActivity implements ActionBar.TabListener {

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide fragments for each of the
	 * sections. We use a {@link android.support.v4.app.FragmentPagerAdapter} derivative, which will keep every loaded
	 * fragment in memory. If this becomes too memory intensive, it may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	private SelectVibePageAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;

	private static final int ACTIVITY_CUSTOM_VIBE = 10;
	private static final int ACTIVITY_SETTINGS = 11;
	public static final int RESULT_DISPLAY_CHECKOUT_DIALOG = 1000;
	private MenuItem expanderItem;
	private boolean isExpanderExpanded = false;
	private BillingClient billingClient;
	private DataProvider dataProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vibes_select);

		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Create the adapter that will return a fragment for each of the sections of the app.
		mSectionsPagerAdapter = new SelectVibePageAdapter(this);

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// This keeps the tabs in step with swipes. onTabSelected handles the other direction.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// When swiping between different sections, select the corresponding tab.
				// We can also use ActionBar.Tab#select() to do this if we have a reference to the Tab.
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// For each of the sections in the app, add a tab to the action bar.
		int tabCount = mSectionsPagerAdapter.getCount();
		for (int i = 0; i < tabCount; i++) {
			// One tab is added per adapter page, in page order, so tab position always equals
			// pager position.
			actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
		}

		/*
		 * the selected contacts are taken from ContactsListActivity; open the custom tab if their vibe is custom
		 */
		dataProvider = DataProvider.getInstance(SelectVibeActivity.this);
		// The first tab shown depends on the vibe stored for the contacts picked in
		// ContactsListActivity. Tab 1 (custom) opens only when that vibe exists and is CUSTOM.
		Vibe contactVibe = dataProvider.getContactVibe(ContactsListActivity.selectedContacts);
		int tabToSelect;
		if (contactVibe == null || contactVibe.getType() != Vibe.ItemType.CUSTOM) {
			tabToSelect = 0;
		} else {
			tabToSelect = 1;
		}
		// Selecting a tab also calls onTabSelected, which moves the pager to the same position.
		actionBar.setSelectedNavigationItem(tabToSelect);
	}

	@Override
	public void onResume() {
		super.onResume();
		handleBannerAd();
	}

	private void handleBannerAd() {

		if (dataProvider == null) {
			dataProvider = DataProvider.getInstance(SelectVibeActivity.this);
		}

		try {
			/*
			 * we check if we are premium user - initialize billing client if necessary
			 * 
			 * we do NOT wait for the onInitialized callback before deciding about ads.
			 * ads are displayed only if neither the billing client nor the cached premium flag reports a premium user.
			 */
			if (billingClient == null) {
				Log.d("ViBe", "\n\n\n****\nBILLING CLIENT NULL\n******\n\n\n");
				billingClient = new BillingClient(this);
				billingClient.initIfNecessary(new BillingClient.IBillingClientListener() {

					@Override
					public void onInitialized() {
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

			// This does not wait for initialization. Until the billing client finishes, the cached
			// flag from an earlier run decides whether ads are removed.
			if (!billingClient.isPremiumUser() && !dataProvider.getCacheIsPremiumUser()) {
				UIHelperFunctions.loadBannerAd(this);
			} else {
				UIHelperFunctions.removeBannerAd(this);
			}
		} catch (Exception e) {
			// Any failure in the premium check falls back to showing the banner.
			Log.e("ViBe", "exception in premium check " + e.getMessage());
			UIHelperFunctions.loadBannerAd(this);
		}
	}

	/**
	 * This needs expanderItem, so it runs from onCreateOptionsMenu. An empty selection takes the
	 * multiple branch with a count of 0.
	 */
	private void setTitle() {
		List<Contact> contacts = ContactsListActivity.selectedContacts;
		if (contacts.size() == 1) {
			getSupportActionBar().setTitle(String.format(getString(R.string.sel_vib_act_title), getString(R.string.app_name), contacts.get(0).getDisplayName()));
			expanderItem.setVisible(false);
		} else {
			/*
			 * multiple contacts selected
			 */
			getSupportActionBar().setTitle(String.format(getString(R.string.sel_vib_act_title_multiple), getString(R.string.app_name), contacts.size()));

			ScrollView sv = (ScrollView) findViewById(R.id.title_expandable);
			LinearLayout ll = (LinearLayout) sv.findViewById(R.id.title_expandable_content);
			TextView tv;
			for (Contact c : contacts) {
				tv = new TextView(this);
				tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				tv.setText(c.getDisplayName());
				ll.addView(tv);
			}

			// With more than five names, the list height is capped at 170 pixels so it scrolls.
			if (contacts.size() > 5) {
				ViewGroup.LayoutParams svParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 170);
				sv.setLayoutParams(svParams);
			}

			expanderItem.setVisible(true);
			// The expander always starts collapsed.
			isExpanderExpanded = false;

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu contextMenu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, contextMenu);

		expanderItem = contextMenu.findItem(R.id.action_expander);
		setTitle();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = true;

		// Shared menu items are handled by UIHelperFunctions first. Only unhandled items reach
		// this switch.
		if (!UIHelperFunctions.onOptionsItemSelected(this, item, ACTIVITY_SETTINGS)) {
			switch (item.getItemId()) {
			case R.id.action_expander:
				if (isExpanderExpanded) {
					expanderItem.setIcon(R.drawable.expander_ic_minimized);
				} else {
					expanderItem.setIcon(R.drawable.expander_ic_maximized);
				}
				isExpanderExpanded = !isExpanderExpanded;
				findViewById(R.id.title_expandable).setVisibility(isExpanderExpanded ? View.VISIBLE : View.GONE);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		return handled;
	}

	@Override
	protected void onStart() {
		super.onStart();
		UIHelperFunctions.logFlurryPageView(this);
		AppRater.app_launched(this);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the fragment of the visible page. If there is no such fragment, the
		// result is dropped.
		SelectVibePageFragment fr = getCurrentTab();
		Log.i("ViBe", "fr is "+fr);
		if (fr != null) {
			Log.i("ViBe", "reqCode : "+requestCode+" . resCode = "+resultCode);
			fr.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * what is the currently selected tab ?
	 */
	private SelectVibePageFragment getCurrentTab() {
		Log.i("ViBe", "attempting to get currentTab");
		Log.i("ViBe", "currentItem is "+mViewPager.getCurrentItem());
		// This tag follows FragmentPagerAdapter's naming: "android:switcher:" + pager id + ":" +
		// position. It returns null if the current page's fragment has not been created yet.
		return (SelectVibePageFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + mViewPager.getCurrentItem());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// When the tab is selected, switch to the corresponding page in the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// The fragment is found through the tab that was passed in: after a swipe the pager
		// already shows the next page.
		SelectVibePageFragment fr = (SelectVibePageFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab.getPosition());
		if (fr != null) {
			fr.onUnselect();
		}
	}
}
