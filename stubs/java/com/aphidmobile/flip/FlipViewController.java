// Stand-in for the FlipView library's com.aphidmobile.flip.FlipViewController (written from the app's calls).
package com.aphidmobile.flip;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one adapter page at a time (the page view is the only child) and flips to the next or
 * previous page, without animation. Flip from code with {@link #flipToNext()},
 * {@link #flipToPrevious()} or {@link #setSelection(int)}, or with a vertical swipe (up = next,
 * down = previous). The adapter's count is read live, so pages it gains appear without a
 * notification; a notification also rebuilds the shown page.
 */
public class FlipViewController extends FrameLayout {

    /** Told after each flip to a new page. */
    public interface ViewFlipListener {
        void onViewFlipped(View view, int position);
    }

    private Adapter adapter;
    private ViewFlipListener flipListener;
    private int currentPage = -1;
    private View currentView;
    private boolean overFlipEnabled = true;
    private boolean resumed = true;
    private float downY;
    private boolean dragging;
    private final int touchSlop;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            int count = adapter.getCount();
            if (count == 0) {
                showPage(-1);
            } else {
                showPage(Math.max(0, Math.min(currentPage, count - 1)));
            }
        }

        @Override
        public void onInvalidated() {
            showPage(-1);
        }
    };

    public FlipViewController(Context context) {
        this(context, null);
    }

    public FlipViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Shows the adapter's first page (if any). */
    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        showPage(adapter != null && adapter.getCount() > 0 ? 0 : -1);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setOnViewFlipListener(ViewFlipListener listener) {
        flipListener = listener;
    }

    /** Index of the shown page, -1 when none is shown. */
    public int getCurrentPage() {
        return currentPage;
    }

    /** The shown page's view, null when none. */
    public View getSelectedView() {
        return currentView;
    }

    public int getPageCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Shows the page at position (clamped to the adapter's range); no listener call. */
    public void setSelection(int position) {
        int count = getPageCount();
        if (count > 0) {
            showPage(Math.max(0, Math.min(position, count - 1)));
        }
    }

    /** Flips to the next page as a swipe would; false when already at the last page. */
    public boolean flipToNext() {
        return flipTo(currentPage + 1);
    }

    /** Flips to the previous page as a swipe would; false when already at the first page. */
    public boolean flipToPrevious() {
        return flipTo(currentPage - 1);
    }

    private boolean flipTo(int position) {
        if (position < 0 || position >= getPageCount() || position == currentPage) {
            return false;
        }
        showPage(position);
        if (flipListener != null) {
            flipListener.onViewFlipped(currentView, currentPage);
        }
        return true;
    }

    /** Redraws the shown page (pages are live views here, so nothing is re-fetched). */
    public void refreshAllPages() {
        if (currentView != null) {
            currentView.requestLayout();
            currentView.invalidate();
        }
        invalidate();
    }

    /** Only stored: the ends are hard stops either way. */
    public void setOverFlipEnabled(boolean enabled) {
        overFlipEnabled = enabled;
    }

    /**
     * Only sets a flag that nothing here reads, whereas the library's onResume and onPause also
     * resume and pause the GL surface that draws its flip animation.
     */
    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    private void showPage(int position) {
        removeAllViews();
        currentView = null;
        currentPage = position;
        if (position >= 0 && adapter != null) {
            // currentPage is set before getView, so an adapter asking for more pages sees it.
            View page = adapter.getView(position, null, this);
            if (page != null) {
                if (page.getParent() instanceof android.view.ViewGroup) {
                    ((android.view.ViewGroup) page.getParent()).removeView(page);
                }
                currentView = page;
                addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                dragging = Math.abs(ev.getY() - downY) > touchSlop;
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - downY;
                if (dragging || Math.abs(dy) > touchSlop) {
                    if (dy < 0) {
                        flipToNext();
                    } else {
                        flipToPrevious();
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
