/*
 * Measures and drives three custom views built in code under Robolectric. AspectRatioImageView
 * must fit its drawable within fractions of an ancestor found by id, and fall back to the measure
 * spec when no ancestor has that id. NestedScrollWebView must offer a drag to its parent before
 * scrolling itself, then report what it used. MaxTextureSizeLinearLayout must copy a canvas's
 * bitmap limits into TextureSize's static fields only when that canvas is hardware-accelerated.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewFitsDrawableInFractionOfNamedAncestor() {
        // adjust lets both dimensions change, parentId names the ancestor to measure against, and
        // the two ratios are taken of that ancestor's width and height.
        AspectRatioImageView image = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@id/podcast_pref_content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25")
                .build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(600, 400);
        image.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.podcast_pref_content);
        // The ancestor is never measured or laid out, so its 400 x 800 can only come from these
        // layout params: 400 * 0.5 = 200 and 800 * 0.25 = 200.
        ancestor.setLayoutParams(new LayoutParams(400, 800));
        LinearLayout parent = new LinearLayout(app);
        ancestor.addView(parent);
        parent.addView(image);

        // Limits 200 x 200 (half the width, a quarter of the height): 600x400 scales by 1/3.
        int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // An AT_MOST bound of 1000 is above both limits, so the ancestor's limits decide the size,
        // not the spec.
        image.measure(spec, spec);
        assertEquals(200, image.getMeasuredWidth());
        // 400 / 3 = 133.3, measured as 133.
        assertEquals(133, image.getMeasuredHeight());

        // No ancestor of a window's view has the id: the walk ends at the window, the spec rules.
        ancestor.setId(View.NO_ID);
        ancestor.removeView(parent);
        // setContentView puts the parent under the activity's window. None of that window's views
        // carries the id, because it was cleared above.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        image.measure(spec, spec);
        assertEquals(1000, image.getMeasuredWidth());
    }

    @Test
    public void nestedScrollWebViewLetsParentScrollFirstAndReportsTheRest() {
        // Slot 0 holds the dy offered before scrolling, slots 1 and 2 the consumed and unconsumed
        // dy after it, and slot 3 counts onNestedScroll calls.
        final int[] seen = new int[4];
        FrameLayout parent = new FrameLayout(app) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) {
                // Accepting only the vertical axis is what lets the web view's nested scroll find
                // this parent as a partner.
                return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
            }
            @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                seen[0] = dy;
                // The parent keeps 10 px of every pre-scroll it is offered.
                consumed[1] = 10;
            }
            @Override public void onNestedScroll(View target, int dxC, int dyC, int dxU, int dyU) {
                seen[1] = dyC;
                seen[2] = dyU;
                seen[3]++;
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(app, null);
        parent.addView(web);
        web.scrollTo(0, 100);

        long t = SystemClock.uptimeMillis();
        web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 500, 0));
        // The events go straight to onTouchEvent, bypassing dispatch. Moving from y 500 to y 460
        // gives dy = 500 - 460 = 40.
        web.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 460, 0));

        // A 40 px drag up: the parent takes 10 first, the web view scrolls the other 30.
        assertEquals(40, seen[0]);
        assertEquals(1, seen[3]);
        assertEquals(30, seen[1]);
        // Nothing is left unconsumed, so the web view itself took all 30 px.
        assertEquals(0, seen[2]);
    }

    @Test
    public void maxTextureSizeIsRecordedOnlyFromHardwareCanvas() {
        // The fields are static and keep their values between draws, so presetting them shows
        // whether a draw changed them.
        TextureSize.maxWidth = 2048;
        TextureSize.maxHeight = 2048;
        // A bitmap-backed canvas is not hardware-accelerated, so the 2048 values must survive this
        // draw.
        new MaxTextureSizeLinearLayout(app, null).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(2048, TextureSize.maxWidth);

        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
        // This bare Canvas reports hardware acceleration and its own limits. Only those three
        // methods are overridden.
        layout.draw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 8192; }
        });
        assertEquals(4096, TextureSize.maxWidth);
        // The width and height differ, so a swapped width and height would fail one of these two
        // checks.
        assertEquals(8192, TextureSize.maxHeight);
    }
}
