/*
 * Sizes an image view so its drawable keeps its aspect ratio inside the space it is given. The
 * constructor reads the XML attributes once into final fields. onMeasure then works out the free
 * width and height, less padding, and may cap them by the size of a chosen ancestor scaled by the
 * width and height ratios. Finally it picks a branch from the adjust flags and passes the derived
 * sizes to ImageView.onMeasure as EXACTLY specs.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final double heightRatio;
    private final double widthRatio;
    private final int targetViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttributes = context
                .obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                        defStyle, 0);
        // The adjust attribute is read as bit flags: 1 sets adjustWidth, 2 sets adjustHeight, and
        // 3 sets both. The default of 0 sets neither, so onMeasure keeps ImageView's own
        // measuring.
        adjustWidth = (styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // View.NO_ID means no target ancestor, and onMeasure then skips the ancestor search.
        targetViewId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
        // Both ratios default to 1.0, and when both stay at 1.0 onMeasure skips the ancestor
        // search even if a target id is set.
        widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute must be read into a field before this recycle, because the TypedArray
        // can't be used after it.
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // Get padding
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // These limits exclude padding, so they go negative when the padding is larger than the
        // spec size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (targetViewId != View.NO_ID && (widthRatio != 1.0d || heightRatio != 1.0d)) {
            ViewParent ancestor = getParent();
            View targetView = null;
            // The topmost parent of an attached hierarchy is not a View
            while (ancestor instanceof View) {
                targetView = (View) ancestor;
                if (targetView.getId() == targetViewId) {
                    ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout size is preferred. MATCH_PARENT and WRAP_CONTENT are
                        // negative constants, so for those the ancestor's last measured size is
                        // used instead. Example: target 400 px wide, widthRatio 0.5, horizontal
                        // padding 20 gives tw = 180, and maxWidth drops to 180 only if it was
                        // larger.
                        final int targetWidth = layoutParams.width > 0 ? layoutParams.width : targetView.getMeasuredWidth();
                        final int targetHeight = layoutParams.height > 0 ? layoutParams.height : targetView.getMeasuredHeight();

                        double tw = targetWidth * widthRatio - paddingWidth;
                        double th = targetHeight * heightRatio - paddingHeight;

                        // A cap applies only if it is positive and smaller than the current limit,
                        // so the ancestor can shrink the space but never widen it.
                        if (tw > 0.0d && maxWidth > tw) {
                            maxWidth = tw;
                        }
                        if (th > 0.0d && maxHeight > th) {
                            maxHeight = th;
                        }
                    }
                    // The search stops at the first ancestor whose id matches, even when that
                    // ancestor has no layout params.
                    break;
                }
                ancestor = ancestor.getParent();
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // A drawable with no intrinsic size reports -1, so any non-positive size falls
                // back to the default measure.
                if (intrinsicWidth > 0.0d && intrinsicHeight > 0.0d) {
                    // Fits inside both limits. A 200x100 drawable in 300x300 gets scale = min(1.5, 3)
                    // = 1.5, so 300x150 plus padding. Adding 0.5 before the cast rounds to
                    // nearest.
                    double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5d + intrinsicWidth * scale) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (0.5d + intrinsicHeight * scale) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    // Width stays as given and height follows the drawable's ratio. Example:
                    // maxWidth 300 with a 200x100 drawable gives height 150, plus vertical
                    // padding. The width spec passed on is the original one, not any ancestor cap.
                    double height = maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5d + height) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (adjustHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    // This mirrors the width-driven case: height stays as given and width is
                    // scaled by the drawable's ratio, plus horizontal padding.
                    double width = maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5d + width) + paddingWidth,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
