/*
 * Supplies the two pager pages and tab titles for vibe selection: position 0 is the normal tab and
 * position 1 the custom tab, each backed by a SelectVibePageFragment.
 */
package com.misalor.vibes.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import com.misalor.vibes.R;

public class SelectVibePageAdapter extends FragmentPagerAdapter {

	private final String tab1Name, tab2Name;

	public SelectVibePageAdapter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());

		tab1Name = activity.getString(R.string.sel_vib_act_tab_normal);
		tab2Name = activity.getString(R.string.sel_vib_act_tab_custom);
	}

	@Override
	public Fragment getItem(int position) {
		// The fragment takes a 1-based number, so position 0 gives 1 and position 1 gives 2.
		return SelectVibePageFragment.newInstance(position + 1);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Any position other than 0 or 1 yields a null title.
		String retVal=null;
		switch (position) {
		case 0:
			retVal = tab1Name;
			break;
		case 1:
			retVal = tab2Name;
			break;
		}
		
		return retVal;
	}
}
