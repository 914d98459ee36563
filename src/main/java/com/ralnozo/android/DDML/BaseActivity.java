/*
 * Base for screens that carry the app's sliding side menu. onCreate first runs the shared config
 * check, puts a MainMenuListFragment in the menu frame behind the content, and sets the menu's
 * offset. It also turns off fade and touch opening over the content, so the menu opens only
 * through the action bar home button, which toggles it.
 */
package com.ralnozo.android.DDML;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;

import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

public class BaseActivity extends SlidingFragmentActivity {
	
	protected ListFragment mFrag;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IMarkerApplication.checkConfig(this);
	
		setBehindContentView(R.layout.menu_frame);
		// A fresh start creates the menu fragment; after a restore the fragment manager already
		// holds one, so it is looked up instead of adding a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			mFrag = new MainMenuListFragment();
			t.replace(R.id.menu_frame, mFrag);
			t.commit();
		} else {
			mFrag = (ListFragment)this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}
		
		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeEnabled(false);
		// the menu cannot be opened by touching the content
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		
		
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button is the only way to open or close the menu, since touch opening over the
		// content is turned off.
		case android.R.id.home:
			toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
