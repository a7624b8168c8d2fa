package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView which constrains its output to constant aspect ratio image and
 * to a given fraction of the width/height of its parent view.
 * 
 * This is not guaranteed to completely fill the parent image if there is
 * any padding.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Bit 1 of the first styled attribute turns on width adjustment. Bit 2 turns on height
     * adjustment. A value of 3 sets both, and the drawable is then scaled to fit inside both
     * limits. A missing attribute reads as 0, so neither flag is set.
     */
    private final boolean adjustWidth;
	private final boolean adjustHeight;
    /**
     * View.NO_ID means no ancestor was named, and then only the measure spec limits the size.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView (Context context, AttributeSet attrs)
    {
        this (context, attrs, 0);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle)
    {
        super (context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes (attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Each attribute is read at its generated R.styleable.AspectRatioImageView_* index in the
        // styled array.
        this.adjustWidth = ((a.getInt (R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        this.adjustHeight = ((a.getInt (R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        this.parentId = a.getResourceId (R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = a.getFloat (R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat (R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // All attribute reads must come before recycle(), because the TypedArray must not be used
        // afterwards.
        a.recycle ();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        int ws = MeasureSpec.getSize (widthMeasureSpec);
        int hs = MeasureSpec.getSize (heightMeasureSpec);

        int hp = getPaddingLeft () + getPaddingRight ();
        int vp = getPaddingTop () + getPaddingBottom ();

        // Determine our maximum dimensions
        double w = (double)ws - hp;
        double h = (double)hs - vp;
        // The ancestor is looked up only when an id is given and at least one ratio differs from
        // 1.0. With both ratios at 1.0 the parent id is ignored.
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0f || this.heightRatio != 1.0f))
        {
            ViewParent p = getParent ();
            while (p instanceof View)
            {
                // The walk ends at the first ancestor whose id matches, or at the first parent
                // that is not a View, such as the window's root.
                View v = (View)p;
                if (v.getId () == this.parentId)
                {
                    ViewGroup.LayoutParams vlp = v.getLayoutParams ();
                    if (vlp != null)
                    {
                        // A positive layout size is used directly. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so for those the ancestor's last measured size is used.
                        // Example: width 400, ratio 0.5, padding 20 gives mw = 180.
                        double mw, mh;

                        // Determine maximum width from parent view.
                        if (vlp.width > 0)
                        {
                            mw = vlp.width * this.widthRatio - hp;
                        }
                        else
                        {
                            // Wrap parent so use calculated dimensions for constraint.
                            mw = v.getMeasuredWidth () * this.widthRatio - hp;
                        }

                        // Determine maximum height from parent view.
                        if (vlp.height > 0)
                        {
                            mh = vlp.height * this.heightRatio - vp;
                        }
                        else
                        {
                            // Wrap parent so use calculated dimensions for constraint.
                            mh = v.getMeasuredHeight () * this.heightRatio - vp;
                        }

                        // Pick appropriate dimensions according to their ratio to parent.
                        // Note: if no ratio was given that is equivalent to 1.0
                        if (mh > 0 && h > mh)
                        {
                            h = mh;
                        }
                        if (mw > 0 && w > mw)
                        {
                            w = mw;
                        }
                    }
                    // Only the first matching ancestor is used, even if its layout params are
                    // null.
                    break;
                }
                p = v.getParent ();
            }
        }
        
        // Resize to fit requested constraints.
        Drawable d = getDrawable ();
        if (d != null)
        {
            if (this.adjustWidth && this.adjustHeight)
            {
                double dw = d.getIntrinsicWidth ();
                double dh = d.getIntrinsicHeight ();

                // Drawables without an intrinsic size report -1, so they fall back to normal
                // measuring.
                if (dw > 0 && dh > 0)
                {
                    // Compute the amount to scale the image by.
                    double wr = Math.abs (w / dw);
                    double hr = Math.abs (h / dh);
                    // The smaller ratio is used so the image fits both limits. Example: limits
                    // 300x300 and drawable 600x400 give ratios 0.5 and 0.75, so sr = 0.5 and the
                    // result is 300x200 plus padding. Adding 0.5 rounds to the nearest pixel.
                    double sr = Math.min (wr, hr);
                    super.onMeasure (
                        MeasureSpec.makeMeasureSpec (
                            (int)(dw * sr + 0.5) + hp, MeasureSpec.EXACTLY
                            ),
                        MeasureSpec.makeMeasureSpec (
                            (int)(dh * sr + 0.5) + vp, MeasureSpec.EXACTLY
                            )
                        );
                }
                else
                {
                    // Bad drawable dimensions.
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.adjustWidth)
            {
                double dw = d.getIntrinsicWidth ();
                if (dw > 0)
                {
                    double dh = d.getIntrinsicHeight ();
                    // newHeight is the exact height that keeps the aspect ratio for the available width.
                    // Example: w = 300 with a 600x400 drawable gives 200 plus vertical padding.
                    // The width spec is passed through unchanged.
                    int newHeight = (int)(w * dh / dw + 0.5) + vp;
                    super.onMeasure (
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec (newHeight, MeasureSpec.EXACTLY)
                        );
                }
                else
                {
                    // Bad drawable dimensions.
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.adjustHeight)
            {
                double dh = d.getIntrinsicHeight ();
                if (dh > 0)
                {
                    double dw = d.getIntrinsicWidth ();
                    // newWidth is the exact width derived from the available height. The height spec is
                    // passed through unchanged.
                    int newWidth = (int)(h * dw / dh + 0.5) + hp;
                    super.onMeasure (
                        MeasureSpec.makeMeasureSpec (newWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                        );
                }
                else
                {
                    // Bad drawable dimensions.
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // No constraints.
                super.onMeasure (widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            // No drawable.
            super.onMeasure (widthMeasureSpec, heightMeasureSpec);
        }
    }
}
