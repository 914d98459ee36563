/*
 * Builds and drives the side menu list. resetAdapter fills a MainMenuAdapter from one of two pairs
 * of parallel icon and text arrays, picked by whether a stored login user exists, and
 * onListItemClick maps each row position either to a new content fragment or to a separate
 * activity. Content changes go through switchFragment, which hands the fragment to MainActivity
 * and records curPos, the row that getView highlights. While the login or terms activity is open,
 * previousPos keeps the highlighted row so onStart can restore it. The unread inbox count and the
 * banner are held here and redrawn by invalidating the list views.
 */
package com.ralnozo.android.DDML;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.android.DDML.menuFragment.BrowserFragment;
import com.ralnozo.android.DDML.menuFragment.DataProtectionFragment;
import com.ralnozo.android.DDML.menuFragment.HomeFragment;
import com.ralnozo.android.DDML.menuFragment.InfoFragment;
import com.ralnozo.android.DDML.menuFragment.MyFavouriteFragment;
import com.ralnozo.android.DDML.menuFragment.MyProfileFragment;
import com.ralnozo.android.DDML.object.LoginUser;
import com.ralnozo.android.DDML.object.MenuBanner;
import com.google.gson.Gson;

public class MainMenuListFragment extends ListFragment {
	/**
	 * Marker values placed in the icon arrays in place of a drawable id; isEnabled and getView
	 * compare iconRes against them to choose the kind of row.
	 */
	private final int MENU_SECTION_TITLE = 1000,
			MENU_BANNER = 1001;	
	
	/**
	 * Logged-out menu. The icon and text arrays are parallel, so index i of each forms row i, and
	 * both must keep the same length of seven. The switch in onListItemClick uses these indices,
	 * so reordering entries means changing the matching case labels.
	 */
	private final int[] MENU_ICON_ARRAY = new int[] { R.drawable.icon_home, // home
			R.drawable.icon_login, // login + signup
			R.drawable.icon_history, // history
			MENU_SECTION_TITLE, //
			R.drawable.icon_data_protection, // data protection
			R.drawable.icon_terms, // Terms and Conditions
			R.drawable.icon_help, // Help Centre
	}, MENU_TEXT_ARRAY = new int[] { R.string.home, // home
			R.string.login_signup, // login + signup
			R.string.scan_history, // history
			R.string.others,
			R.string.protection, // data protection
			R.string.tnc, // Terms and Conditions
			R.string.help_center, // Help Centre
	};
	/**
	 * Logged-in menu with nine rows. The section title sits at index 5, so onListItemClick has no
	 * case 5 in this branch and data protection is at 6. Compared with the logged-out menu,
	 * history and the rows after it sit two places lower, which is the shift onStart applies.
	 */
	private final int[] MENU_ICON_AFTER_LOGIN_ARRAY = new int[] {
			R.drawable.icon_home, // home
			R.drawable.icon_my_profile, // my profile
			R.drawable.icon_favourite, // favourite
			R.drawable.icon_inbox,
			R.drawable.icon_history, // history
			MENU_SECTION_TITLE, //
			R.drawable.icon_data_protection, // data protection
			R.drawable.icon_terms, // Terms and Conditions
			R.drawable.icon_help, // Help Centre
	}, MENU_TEXT_AFTER_LOGIN_ARRAY = new int[] { 
			R.string.home, // home
			R.string.profile, // my profile
			R.string.favourite, // favourite
			R.string.inbox, // inbox
			R.string.scan_history, // history
			R.string.others,
			R.string.protection, // data protection
			R.string.tnc, // Terms and Conditions
			R.string.help_center, // Help Centre
	};

	/** to store previous position */
	int previousPos = -1, curPos;
	/**
	 * Unread count shown on the inbox row's badge; getView shows the badge only when this is above
	 * zero.
	 */
	private int unreadInbox = 0;

	/**
	 * Created once by initBanner and then reused; getView asks it for banner views only when it is
	 * non-null.
	 */
	private MenuBanner banners;

	public MainMenuListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Starts with row 0 (home) highlighted, since getView compares each position with curPos.
		curPos = 0;
		View mainMenuList = inflater.inflate(R.layout.main_menu_list, null);
		return mainMenuList;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter is filled here rather than in onCreateView because resetAdapter reads
		// preferences and the application object through getActivity().
		resetAdapter();
	}

	@Override
	public void onStart() {
		super.onStart();

		// previousPos is set only when a row opened a separate activity; -1 means there is nothing
		// to restore. After a login from the logged-out login row (curPos 1), a saved position from
		// history on is moved down the two rows the logged-in menu adds. It is then cleared, so the
		// restore runs once per return.
		if (previousPos != -1) {
			if (((IMarkerApplication) getActivity().getApplication()).isLogin() && curPos == 1 && previousPos > 1)
				previousPos += 2;
			curPos = previousPos;
			previousPos = -1;
			resetAdapter();
		}
	}

	/**
	 * Stores and shows a new unread inbox count, and returns true when it equals the count already
	 * saved under "inboxCount" (a missing count reads as 0). For example, saved 3 and count 3
	 * returns true; saved 0 and count 2 returns false, and the badge then shows 2.
	 */
	public boolean updateInbox(int count) {
		boolean unchanged = false;
		if (MainActivity.activity.appSharedPrefs.getInt("inboxCount", 0) == count)
			unchanged = true;

		// commit writes synchronously, so the next call compares against this value.
		MainActivity.activity.appSharedPrefs.edit()
				.putInt("inboxCount", count).commit();

		unreadInbox = count;

		// Redraws the visible rows so getView picks up the new badge number.
		getListView().invalidateViews();

		return unchanged;
	}

	/**
	 * Clears the inbox count through MainActivity and returns a browser fragment aimed at the
	 * configured inbox URL; the caller still has to switch to it.
	 */
	public Fragment inboxSetup() {
		// reset inbox count
		MainActivity.activity.resetInboxCount();

		// inbox
		Fragment newContent = new BrowserFragment(R.layout.browser);
		((BrowserFragment) newContent)
				.setUrl(IMarkerApplication.config.getButton_urls()
						.getMenu_my_inbox());

		return newContent;
	}

	public void initBanner() {
		// Does nothing unless banners are enabled. The banner object is built on the first call,
		// and later calls only redraw the list.
		if (MainActivity.bannerEnable) {
			if (banners == null)
				banners = new MenuBanner((MainActivity) getActivity(),
						getListView());
			getListView().invalidateViews();
		}
	}

	public void resetAdapter() {
		// Reuses the adapter already on the list and empties it, so calls from both
		// onActivityCreated and onStart rebuild the rows in place.
		MainMenuAdapter adapter = (MainMenuAdapter) getListAdapter();
		if (adapter == null)
			adapter = new MainMenuAdapter(getActivity());
		else
			adapter.clear();

		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this.getActivity());
		Gson gson = new Gson();
		// Gson returns null for the empty default, so a missing "loginUser" entry leads to the
		// logged-out menu.
		String json = appSharedPrefs.getString("loginUser", "");
		LoginUser user = gson.fromJson(json, LoginUser.class);

		// Rows are added only when banners are disabled; with banners enabled the adapter stays
		// empty. This branch also sets the application's login flag, which onStart and
		// onListItemClick read afterwards.
		if (!MainActivity.bannerEnable) {
			if (user != null) {
				((IMarkerApplication) getActivity().getApplication())
						.setLogin(true);
				for (int i = 0; i < MENU_ICON_AFTER_LOGIN_ARRAY.length; i++)
					adapter.add(new MainMenuItem(MENU_ICON_AFTER_LOGIN_ARRAY[i],
							MENU_TEXT_AFTER_LOGIN_ARRAY[i]));
			} else {
				((IMarkerApplication) getActivity().getApplication())
						.setLogin(false);
				for (int i = 0; i < MENU_ICON_ARRAY.length; i++)
					adapter.add(new MainMenuItem(MENU_ICON_ARRAY[i],
							MENU_TEXT_ARRAY[i]));
			}
		}

		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// Stays null for rows that open an activity or have no case, such as the disabled section
		// title, so the fragment switch below is skipped for them.
		Fragment newContent = null;

		if (!MainActivity.bannerEnable) {
			// Positions in this branch follow MENU_TEXT_AFTER_LOGIN_ARRAY, and those in the other
			// branch follow MENU_TEXT_ARRAY.
			if (((IMarkerApplication) getActivity().getApplication()).isLogin()) {
				switch (position) {
	
				case 0: // home
					newContent = new HomeFragment(R.layout.home_fragment);
					break;
				case 1: // my profile
					newContent = new MyProfileFragment(R.layout.my_profile);
					break;
				case 2: // favourite
					// The favourite row opens either a web page or a native list, depending on
					// MainActivity.nativeFavourite.
					if (!MainActivity.nativeFavourite) {
						newContent = new BrowserFragment(R.layout.browser);
						((BrowserFragment) newContent)
								.setUrl(IMarkerApplication.config
										.getButton_urls().getMenu_my_favorite());
					} else {
						newContent = new MyFavouriteFragment(
								R.layout.native_my_favourites);
					}
					break;
				case 3: // my Inbox
					newContent = inboxSetup();
					break;
				case 4: // scanning history
					newContent = new BrowserFragment(R.layout.browser);
					((BrowserFragment) newContent).setUrl(IMarkerApplication.config
							.getButton_urls().getMenu_scanning_history());
					break;
				case 6: // data protection
					newContent = new DataProtectionFragment(
							R.layout.data_protection);
					break;
				case 7: // terms n conditions
					Intent intent = new Intent(this.getActivity(),
							TNCActivity.class);
					intent.putExtra("haveAgreeButton", false);
					startActivity(intent);
					// The terms activity replaces no fragment, so the current highlight is saved
					// in previousPos for onStart to restore on return, and curPos marks this row
					// in the meantime.
					previousPos = curPos;
					curPos = position;
					break;
				case 8: // help center
					newContent = new InfoFragment(R.layout.info);
					break;
				}
			} else {
				// Logged-out positions: 3 is the section title and has no case.
				switch (position) {
	
				case 0: // home
					newContent = new HomeFragment(R.layout.home_fragment);
					break;
				case 1: // login + signup 
					MainActivity.loginCallback = "";				
				    Intent intent = new Intent(getActivity(), LoginActivity.class);
				    // The request code identifies the login result; loginCallback is cleared
				    // first.
				    startActivityForResult(intent, MainActivity.LOGIN_ACTIVITY);	
				    // Keeps the row that was highlighted before login, so onStart can restore it
				    // when the fragment starts again.
				    previousPos = curPos;
				    curPos = position;
				    break;	
				case 2: // scanning history
					newContent = new BrowserFragment(R.layout.browser);
					((BrowserFragment) newContent).setUrl(IMarkerApplication.config
							.getButton_urls().getMenu_scanning_history());
					break;	
				case 4: // data protection
					newContent = new DataProtectionFragment(
							R.layout.data_protection);
					break;
				case 5: // terms n conditions
					intent = new Intent(this.getActivity(),
							TNCActivity.class);
					intent.putExtra("haveAgreeButton", false);
					startActivity(intent);
					previousPos = curPos;
					curPos = position;
					break;
				case 6: // help center
					newContent = new InfoFragment(R.layout.info);
					break;
				}
			}
		}

		// Only fragment rows reach this point; switchFragment stores the position in curPos again
		// and redraws the list.
		if (newContent != null) {
			curPos = position;
			switchFragment(newContent, curPos, false);
		}

		// Redraws the rows so the highlight follows curPos, including after an activity row set
		// it.
		lv.invalidateViews();
	}

	/**
	 * Overloads that take no position pass -1, which matches no row, so no menu row stays
	 * highlighted.
	 */
	public void switchFragment(Fragment fragment) {
		switchFragment(fragment, -1, false);
	}

	public void switchFragment(Fragment fragment, boolean addBack) {
		switchFragment(fragment, -1,addBack);
	}

	public void switchFragment(Fragment fragment, int curPos) {
		switchFragment(fragment, curPos, false);
	}

	/**
	 * Returns early when the fragment is detached, because both the cast to MainActivity and
	 * getListView need a host activity.
	 */
	public void switchFragment(Fragment fragment, int curPos, boolean addBack) {
		if (getActivity() == null)
			return;

		// Stored before the switch so the invalidate below draws the new highlight.
		this.curPos = curPos;

		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.switchContent(fragment, addBack);

		getListView().invalidateViews();
	}
	
	/** class main menu item */
	private class MainMenuItem {
		/**
		 * A drawable id, or MENU_SECTION_TITLE or MENU_BANNER for the special rows.
		 */
		public int iconRes;
		public int textRes;

		/** main menu item constructor */
		public MainMenuItem(int icon, int text) {
			iconRes = icon;
			textRes = text;
		}
	}

	/** class main menu adapter */
	public class MainMenuAdapter extends ArrayAdapter<MainMenuItem> {
		/** class main menu adapter constructor */
		public MainMenuAdapter(Context context) {
			super(context, 0);
		}

		/**
		 * section titles are not selectable
		 */
		@Override
		public boolean isEnabled(int position) {
			// Section titles report themselves as disabled, so the list does not treat them as
			// clickable rows.
			return (getItem(position).iconRes == MENU_SECTION_TITLE) ? false
					: super.isEnabled(position);
		}

		/**
		 * get main menu adapter view
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (getItem(position).iconRes == MENU_SECTION_TITLE) {
				LayoutInflater mInflater = LayoutInflater.from(getContext());
				view = mInflater.inflate(R.layout.main_menu_list_title, null);
			} else if (getItem(position).iconRes == MENU_BANNER) {
				LayoutInflater mInflater = LayoutInflater.from(getContext());
				view = mInflater.inflate(R.layout.menu_banner, null);
				if (banners != null) {
					// Gives the banner view its row position as id before passing it to
					// MenuBanner, whose returned view is shown.
					view.setId(position);
					view = banners.addBannerView(view);
				}
			} else {
				LayoutInflater mInflater = LayoutInflater.from(getContext());
				view = mInflater.inflate(R.layout.main_menu_list_cell, null);

				// Home and data protection start a group and get the top background; every other
				// cell row gets the bottom one. The _on variants mark the row at curPos. For
				// example, when logged in with curPos 6, the data protection row gets
				// menu_bg_top_on.
				if (position == 0
						|| getItem(position).textRes == R.string.protection) {
					if (curPos == position)
						view.findViewById(R.id.menu_cell_layout)
								.setBackgroundResource(R.drawable.menu_bg_top_on);
					else
						view.findViewById(R.id.menu_cell_layout)
								.setBackgroundResource(
										R.layout.btn_main_menu_top_cell);
				}else {
					if (curPos == position)
						view.findViewById(R.id.menu_cell_layout)
								.setBackgroundResource(R.drawable.menu_bg_btm_on);
					else
						view.findViewById(R.id.menu_cell_layout).setBackgroundResource(
								R.layout.btn_main_menu_btm_cell);
				}

				ImageView icon = (ImageView) view.findViewById(R.id.menu_icon);
				icon.setImageResource(getItem(position).iconRes);
			}
			if (getItem(position).textRes != MENU_BANNER) {
				TextView menuText = (TextView) view
						.findViewById(R.id.menu_text);
				menuText.setText(getItem(position).textRes);

				Button countIcon = (Button) view.findViewById(R.id.menu_count);
				// The badge appears only on the inbox row when the count is positive and is hidden
				// on all others; the null checks cover row layouts that have no count button.
				if (getItem(position).textRes == R.string.inbox
						&& unreadInbox > 0) {
					if (countIcon != null) {
						countIcon.setVisibility(View.VISIBLE);
						countIcon.setText(unreadInbox + "");
					}
				} else {
					if (countIcon != null)
						countIcon.setVisibility(View.GONE);
				}
			}
			return view;
		}
	}
}
