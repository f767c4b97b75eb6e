/*
 * Sizes an ImageView to its drawable's aspect ratio inside the space the parent offers, optionally
 * capped at a fraction of a chosen ancestor's size. The constructor reads the fit mode, ancestor
 * ID and ratios once from XML attributes. onMeasure then works out the largest content box,
 * shrinks it to the ancestor limit if one is set, and passes EXACTLY specs derived from the
 * drawable's intrinsic size to ImageView.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Set from bits 1 and 2 of aspectFit; when both are set, the image is scaled to fit inside the
     * box on both axes.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * -1 means no ancestor limit; both ratios default to 1, and at 1 the ancestor walk is skipped.
     */
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView (Context context, AttributeSet attrs)
    {
        this (context, attrs, 0);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyleAttr)
    {
        super (context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes (attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // The fit flags: bit 1 = fit width, bit 2 = fit height
        fitWidth = (array.getInt (R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
        fitHeight = (array.getInt (R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
        parentViewId = array.getResourceId (R.styleable.AspectRatioImageView_aspectParentId, -1);
        widthRatio = array.getFloat (R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
        heightRatio = array.getFloat (R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);

        array.recycle ();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthSize = MeasureSpec.getSize (widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize (heightMeasureSpec);

        int pWidth = getPaddingLeft () + getPaddingRight ();
        int pHeight = getPaddingTop () + getPaddingBottom ();
        // Content box is the spec size minus padding; the spec mode is not consulted here.
        double maxWidth = widthSize - pWidth;
        double maxHeight = heightSize - pHeight;

        // Limit the available size to a fraction of the configured ancestor view
        if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1))
        {
            // The walk ends at the root, whose parent is not a view.
            for (ViewParent ancestor = getParent (); ancestor instanceof View; ancestor = ancestor.getParent ())
            {
                View parent = (View)(ancestor);
                if (parent.getId () == parentViewId)
                {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams ();

                    if (lp != null)
                    {
                        double w;

                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width from an earlier pass is
                        // used instead. Example: lp.width 400, widthRatio 0.5, padding 20 gives w
                        // = 180.
                        if (lp.width > 0)
                            w = lp.width * widthRatio - pWidth;
                        else
                            w = parent.getMeasuredWidth () * widthRatio - pWidth;

                        double h;

                        if (lp.height > 0)
                            h = lp.height * heightRatio - pHeight;
                        else
                            h = parent.getMeasuredHeight () * heightRatio - pHeight;

                        // The ancestor limit only ever tightens the box, and a non-positive result
                        // is ignored.
                        if (w > 0 && maxWidth > w)
                            maxWidth = w;

                        if (h > 0 && maxHeight > h)
                            maxHeight = h;
                    }

                    // Only the nearest ancestor with the ID is used, even when it has no layout
                    // params.
                    break;
                }
            }
        }

        Drawable d = getDrawable ();

        if (d != null)
        {
            if (fitWidth && fitHeight)
            {
                double dw = d.getIntrinsicWidth ();
                double dh = d.getIntrinsicHeight ();

                if (dw > 0 && dh > 0)
                {
                    // Uses the smaller scale so both sides fit. Example: box 300x300, drawable
                    // 600x400 gives s = min(0.5, 0.75) = 0.5, so 300x200 plus padding.
                    double s = Math.min (Math.abs (maxWidth / dw), Math.abs (maxHeight / dh));
                    super.onMeasure (MeasureSpec.makeMeasureSpec ((int)(dw * s + .5) + pWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec ((int)(dh * s + .5) + pHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
            }
            else if (fitWidth)
            {
                double dw = d.getIntrinsicWidth ();

                // Width spec is passed through and the height follows the ratio. Example: maxWidth
                // 300, drawable 600x400 gives (int)(0.5 + 300*400/600) = 200, plus vertical
                // padding.
                if (dw > 0)
                    super.onMeasure (widthMeasureSpec, MeasureSpec.makeMeasureSpec ((int)(.5 + maxWidth * d.getIntrinsicHeight () / dw) + pHeight, MeasureSpec.EXACTLY));
                else
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
            }
            else if (fitHeight)
            {
                double dh = d.getIntrinsicHeight ();

                // Mirror of the width case: the height spec is kept and the width is derived from
                // maxHeight.
                if (dh > 0)
                    super.onMeasure (MeasureSpec.makeMeasureSpec ((int)(.5 + maxHeight * d.getIntrinsicWidth () / dh) + pWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                else
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure (widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure (widthMeasureSpec, heightMeasureSpec);
    }
}
