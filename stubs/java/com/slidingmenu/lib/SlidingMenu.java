// Stand-in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu (written from the app's calls).
package com.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A frame holding a behind view (the menu) and an above view (the content). While the menu
 * shows, the behind part is VISIBLE and the above part is shifted right so that only
 * {@link #getBehindOffset()} pixels of it remain on screen; while it is closed the behind part
 * is GONE and the above part sits at x = 0. No animation: state changes at once.
 */
public class SlidingMenu extends FrameLayout {

    /** Touch modes for {@link #setTouchModeAbove(int)}. */
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout behindFrame;
    private final FrameLayout aboveFrame;
    private boolean menuShowing;
    private int behindOffset;
    private boolean fadeEnabled = true;
    private int touchModeAbove = TOUCHMODE_MARGIN;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        behindFrame = new FrameLayout(context);
        aboveFrame = new FrameLayout(context);
        addView(behindFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(aboveFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyState();
    }

    /** Puts the view into the behind (menu) part, replacing what was there. */
    public void setMenu(View view) {
        behindFrame.removeAllViews();
        if (view != null) {
            detach(view);
            behindFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setMenu(int layoutRes) {
        setMenu(inflate(getContext(), layoutRes, null));
    }

    public View getMenu() {
        return behindFrame.getChildCount() > 0 ? behindFrame.getChildAt(0) : null;
    }

    /** Puts the view into the above (content) part, replacing what was there. */
    public void setContent(View view) {
        setContent(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view, ViewGroup.LayoutParams params) {
        aboveFrame.removeAllViews();
        if (view != null) {
            detach(view);
            aboveFrame.addView(view, params != null ? params
                    : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setContent(int layoutRes) {
        setContent(inflate(getContext(), layoutRes, null));
    }

    public View getContent() {
        return aboveFrame.getChildCount() > 0 ? aboveFrame.getChildAt(0) : null;
    }

    public void showMenu() {
        menuShowing = true;
        applyState();
    }

    public void showContent() {
        menuShowing = false;
        applyState();
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /** Width in pixels of the content strip left visible while the menu shows. */
    public void setBehindOffset(int pixels) {
        behindOffset = Math.max(0, pixels);
        LayoutParams lp = (LayoutParams) behindFrame.getLayoutParams();
        lp.rightMargin = behindOffset;
        behindFrame.setLayoutParams(lp);
        applyState();
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset(getContext().getResources().getDimensionPixelSize(resId));
    }

    public int getBehindOffset() {
        return behindOffset;
    }

    /** Only stored: the state changes at once, so there is nothing to fade. */
    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    /** Only stored: this stand-in never opens the menu by dragging the content. */
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyState();
    }

    /** While the menu shows, a tap on the visible strip of content closes it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return menuShowing && ev.getX() >= aboveFrame.getTranslationX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!menuShowing) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getX() >= aboveFrame.getTranslationX()) {
            showContent();
        }
        return true;
    }

    private void applyState() {
        behindFrame.setVisibility(menuShowing ? VISIBLE : GONE);
        aboveFrame.setTranslationX(menuShowing ? Math.max(0, getWidth() - behindOffset) : 0);
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
