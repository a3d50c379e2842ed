package com.ixviRex.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** ImageView subclass that dynamically adjusts its size according to an aspect ratio */
public class AspectRatioImageView extends ImageView {
    /**
     * Both flags come from bits 0 and 1 of one attribute. Both set means fit inside the box and
     * keep the drawable's proportions; one set means derive the other side from it.
     */
    private final boolean useWidthRatio, useHeightRatio;
    private final int parentId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        this.useWidthRatio  = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.useHeightRatio = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor is named, and onMeasure then skips the ancestor lookup.
        this.parentId       = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio     = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio    = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        array.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode    = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode   = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize    = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize   = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical   = getPaddingTop() + getPaddingBottom();
        // The content box is the spec size minus padding. An UNSPECIFIED spec, as in a scrolling
        // container, sets no limit on its side. The ancestor check below can only shrink it.
        double maxWidth            = widthSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSpecSize - paddingHorizontal;
        double maxHeight           = heightSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSpecSize - paddingVertical;

        // This walks up the view tree to the ancestor with parentId. It only runs when a ratio
        // differs from 1. If no ancestor matches, parent ends up null and the spec limits stay as
        // they are.
        if (parentId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) { // намерете родителят, от който да зависят размерите
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null) {
                if (parent.getId() == parentId) break;
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
            if (parent != null) {
                ViewGroup.LayoutParams params = parent.getLayoutParams();
                if (params != null) {
                    double computedWidth = 0;
                    double computedHeight = 0;
                    // A fixed layout width is used first. MATCH_PARENT and WRAP_CONTENT are
                    // negative, so the measured width is used for them. Example: params.width 400,
                    // widthRatio 0.5, padding 20 gives 180.
                    if (params.width > 0) computedWidth = (params.width * this.widthRatio) - paddingHorizontal;
                    else computedWidth = (parent.getMeasuredWidth() * this.widthRatio) - paddingHorizontal;
                    if (params.height > 0) computedHeight = (params.height * this.heightRatio) - paddingVertical;
                    else computedHeight = (parent.getMeasuredHeight() * this.heightRatio) - paddingVertical;
                    // A computed limit of zero or less is ignored, and a larger one never widens
                    // the spec limit.
                    if (computedWidth > 0 && maxWidth > computedWidth) maxWidth = computedWidth;
                    if (computedHeight > 0 && maxHeight > computedHeight) maxHeight = computedHeight;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (useWidthRatio && useHeightRatio) { // съотношение между ширина и височина
                double ow = d.getIntrinsicWidth();
                double oh = d.getIntrinsicHeight();
                // With no limit on either side there is nothing to fit into either.
                if (ow <= 0 || oh <= 0 || (Double.isInfinite(maxWidth) && Double.isInfinite(maxHeight))) super.onMeasure(widthMeasureSpec, heightMeasureSpec); // ако признатият размер не е налице, не е възможно да се компенсират
                else {
                    double width  = maxWidth;
                    double height = maxHeight;
                    double ratio; // изчисли множителя, за да се впишат размерите в максимума
                    // The smaller of the two scale factors is used so both sides fit. Example: max
                    // 300x300 with intrinsic 600x400 gives min(0.5, 0.75) = 0.5, which is 300x200.
                    ratio = Math.abs(width / ow);
                    ratio = Math.min(ratio, Math.abs(height / oh));
                    width  = ow * ratio;
                    height = oh * ratio;
                    // The +0.5 rounds to the nearest pixel before the padding is added back. Both
                    // specs are EXACTLY, so the result is final.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (width  + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingVertical,   MeasureSpec.EXACTLY)
                    );
                }
            } else if (useWidthRatio) { // коригира размерите само въз основа на ширината
                final double ow = d.getIntrinsicWidth();
                if (ow <= 0 || Double.isInfinite(maxWidth)) super.onMeasure(widthMeasureSpec, heightMeasureSpec); // ако признатият размер не е налице, не може да се коригира
                else {
                    // The width spec passes through unchanged, and the height follows the
                    // drawable's proportions at maxWidth. Example: intrinsic 200x100 with maxWidth
                    // 300 gives height 150 plus padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicHeight() * maxWidth / ow + 0.5) + paddingVertical, MeasureSpec.EXACTLY)
                    );
                }
            } else if (useHeightRatio) { // коригира размерите само въз основа на височината
                final double oh = d.getIntrinsicHeight();
                if (oh <= 0 || Double.isInfinite(maxHeight)) super.onMeasure(widthMeasureSpec, heightMeasureSpec); // ако признатият размер не е наличен, не може да се коригира
                else {
                    // This mirrors the width case. Example: intrinsic 200x100 with maxHeight 50
                    // gives width 100 plus padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicWidth() * maxHeight / oh + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                }
            } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec); // няма нарисуван елемент на изглед - не коригирай размерите
    }
}
