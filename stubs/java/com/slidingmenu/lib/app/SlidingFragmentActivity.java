// Stand-in for the SlidingMenu library's com.slidingmenu.lib.app.SlidingFragmentActivity (written from the app's calls).
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

/**
 * A Sherlock fragment activity whose window content is a {@link SlidingMenu}: setContentView
 * fills its above part, setBehindContentView its behind part. Nothing goes into the window
 * before the activity's own setContentView (or onPostCreate when it sets none), so
 * requestWindowFeature still works after setBehindContentView.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {

    private SlidingMenu slidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
        }
        return slidingMenu;
    }

    public void setBehindContentView(int layoutRes) {
        setBehindContentView(getLayoutInflater().inflate(layoutRes, null));
    }

    public void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
    }

    @Override
    public void setContentView(int layoutRes) {
        setContentView(getLayoutInflater().inflate(layoutRes, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getSlidingMenu().setContent(view, params);
        attachSlidingMenu();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Attaches the menu even when no behind view was set, whereas the library's onPostCreate
        // throws IllegalStateException when setBehindContentView was not called in onCreate.
        attachSlidingMenu();
    }

    private void attachSlidingMenu() {
        SlidingMenu menu = getSlidingMenu();
        if (menu.getParent() == null) {
            super.setContentView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Also searches the sliding menu (behind and above views), attached or not. */
    @Override
    public View findViewById(int id) {
        if (slidingMenu != null) {
            View found = slidingMenu.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return super.findViewById(id);
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }

    public void showContent() {
        getSlidingMenu().showContent();
    }

    public boolean isMenuShowing() {
        return getSlidingMenu().isMenuShowing();
    }
}
