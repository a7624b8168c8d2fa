/*
 * A WebView that shares vertical drag distance with a nested-scrolling parent through
 * NestedScrollingChildHelper. On a drag, the parent may consume part of the distance first, the
 * WebView scrolls by the rest, and any distance left over goes back to the parent. The
 * NestedScrollingChild methods forward to the helper, which is created in both constructors. Down
 * starts a nested scroll, and up, cancel or a pointer change stops it.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * <p>{@link WebView} that takes part in nested scrolling.</p>
 */
public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private android.support.v4.view.NestedScrollingChildHelper childHelper;
    /**
     * Y of the previous touch in view coordinates, corrected for any window shift caused by the
     * parent.
     */
    private int lastTouchY;
    /**
     * Total window shift applied by the parent during the current gesture, reset on each down
     * event.
     */
    private int nestedOffsetY;
    /**
     * Reused output arrays for the helper; index 1 holds the vertical value.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.initNestedScrolling();
    }

    /**
     * Extracted common initialization to this method
     */
    private void initNestedScrolling() {
        this.childHelper = new android.support.v4.view.NestedScrollingChildHelper(NestedScrollWebView.this);
        this.setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // A copy that can be shifted by the parent's offsets without changing the caller's event.
        final MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int actionMasked = event.getActionMasked();

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // Reset the nested offset
            this.nestedOffsetY = 0;
        }

        final int eventY = (int) event.getY();
        // Moves the incoming event by the shift so far, so coordinates stay in the frame the
        // gesture started in.
        event.offsetLocation(0, this.nestedOffsetY);

        switch (actionMasked) {
        case MotionEvent.ACTION_DOWN:
            this.lastTouchY = eventY;

            // Start the nested scroll
            this.startNestedScroll(View.SCROLL_AXIS_VERTICAL);

            result = super.onTouchEvent(event);
            break;

        case MotionEvent.ACTION_MOVE:
            // Positive when the finger moves up, which scrolls the content down.
            int deltaY = this.lastTouchY - eventY;

            // Start with nested pre scrolling
            if (this.dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
                // The parent took part of the drag first, so only the rest is left for the
                // WebView.
                deltaY -= this.scrollConsumed[1];
                trackedEvent.offsetLocation(0, this.scrollOffset[1]);
                this.nestedOffsetY += this.scrollOffset[1];
            }

            // Scroll WebView Content
            final int oldY = this.getScrollY();
            // Subtracts the window shift so the next delta is measured against where the view now
            // sits.
            this.lastTouchY = eventY - this.scrollOffset[1];
            // Scroll cannot go above the top. For example, with oldY 5 and deltaY -20, newScrollY
            // is 0, dyConsumed -5 and dyUnconsumed -15, which goes to the parent.
            final int newScrollY = Math.max(0, oldY + deltaY);
            final int dyConsumed = newScrollY - oldY;
            final int dyUnconsumed = deltaY - dyConsumed;

            // Finish with nested scrolling
            if (this.dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollOffset)) {
                // The parent moved the view again, so the reference Y and the gesture offset are
                // both corrected.
                this.lastTouchY -= this.scrollOffset[1];
                trackedEvent.offsetLocation(0, this.scrollOffset[1]);
                this.nestedOffsetY += this.scrollOffset[1];
            }

            // The WebView gets the shifted copy, so its own scrolling matches the parent's
            // movement.
            result = super.onTouchEvent(trackedEvent);

            // Recycle tracked event
            trackedEvent.recycle();
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        // A second finger ends the nested scroll as well, just like up or cancel.
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
            // End the NestedScroll
            this.stopNestedScroll();

            result = super.onTouchEvent(event);
            break;

        default:
            break;
        }

        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll();
    }
}
