/*
 * Records the canvas's maximum bitmap width and height in TextureSize the first time this layout
 * draws, then turns its own drawing back off.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// LinearLayout normally skips onDraw, so this flag must be cleared for the size probe to
		// run.
		setWillNotDraw(false);
	}
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Get maximum bitmap sizes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
			TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
		}
		
		// Set after the first draw whether or not the sizes were read, so later frames skip
		// onDraw.
		setWillNotDraw(true);
	}
}
