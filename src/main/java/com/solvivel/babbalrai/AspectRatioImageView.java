/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio, using XML attributes
 * that are read once in the constructor. onMeasure first works out the space left inside the
 * padding. It may then narrow that space to a fraction of a chosen ancestor's size. It picks a
 * scale from the drawable's intrinsic size and hands exact specs to ImageView's own measuring. If
 * there is no drawable, no adjust flag is set, or an intrinsic size is not positive, the incoming
 * specs go through unchanged.
 */
package com.solvivel.babbalrai;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	//> ==============================================================
	//> PRIVATE MEMBERS
	//> ==============================================================
	final private boolean adjustWidth;
	final private boolean adjustHeight;
	/**
	 * Id of the ancestor whose size caps the image, found by walking up the parent chain on each
	 * measure pass.
	 */
	final private int parentViewId;
	/**
	 * Fraction of the ancestor's height that may be used; the attribute defaults to 1.0.
	 */
	final private double heightRatio;
	/**
	 * Fraction of the ancestor's width that may be used. The ancestor search runs only when this
	 * ratio or heightRatio differs from 1.0, so a parentViewId with both ratios at 1.0 has no
	 * effect.
	 */
	final private double widthRatio;

	//> ==============================================================
	//> PUBLIC METHODS
	//> ==============================================================
	public AspectRatioImageView(Context context, AttributeSet attributes) {
		// Inflation from XML arrives here and continues with no default style attribute.
		this(context, attributes, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attributes, int defaultStyle) {
		super(context, attributes, defaultStyle);

		TypedArray styledAttrs = context.obtainStyledAttributes(
			attributes, R.styleable.AspectRatioImageView, defaultStyle, 0);

		// adjust is a bit flag: bit 1 adjusts width, bit 2 adjusts height, so 3 sets both.
		adjustWidth = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		adjustHeight = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		// NO_ID means no ancestor limit; onMeasure skips the ancestor search for it.
		parentViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// The TypedArray goes back to a shared pool, so every attribute must be read before this
		// call.
		styledAttrs.recycle();
	}

	//> ==============================================================
	//> PROTECTED METHODS
	//> ==============================================================
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthIn = MeasureSpec.getSize(widthMeasureSpec);
		int heightIn = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Space left for the image after padding, e.g. 300 wide with 10+10 padding gives 280. With
		// both adjustments, an unspecified size (a scrolling container) sets no bound on its side.
		boolean both = adjustWidth && adjustHeight;
		double widthMax = (both && widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : widthIn - paddingWidth;
		double heightMax = (both && heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : heightIn - paddingHeight;

		// With both ratios at 1.0 the ancestor limit is skipped entirely, even when parentViewId
		// is set.
		if ((parentViewId != View.NO_ID) && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = this.getParent();
			while (parent instanceof View) {
				// The walk stops at the first matching id, or at the window's root, which is not
				// a View.
				View v = (View)parent;
				if (v.getId() == parentViewId) {
					ViewGroup.LayoutParams layout = v.getLayoutParams();
					double maxWidth = -1.0;
					double maxHeight = -1.0;
					if (layout != null) {
						// A positive explicit layout size wins. Otherwise (MATCH_PARENT,
						// WRAP_CONTENT or 0) the ancestor's last measured size is used. For
						// example, a width of 400 with widthRatio 0.5 and padding 10+10 gives 180.
						if (layout.width > 0) {
							maxWidth = layout.width * widthRatio - paddingWidth;
						} else {
							maxWidth = v.getMeasuredWidth() * widthRatio - paddingWidth;
						}
						if (layout.height > 0) {
							maxHeight = layout.height * heightRatio - paddingHeight;
						} else {
							maxHeight = v.getMeasuredHeight() * heightRatio - paddingHeight;
						}
					}
					// The ancestor limit can only shrink a bound. A non-positive result, such as
					// from null layout params or an ancestor not yet measured, leaves the bound as
					// it was.
					if ((maxWidth > 0) && (widthMax > maxWidth)) {
						widthMax = maxWidth;
					}
					if ((maxHeight > 0) && (heightMax > maxHeight)) {
						heightMax = maxHeight;
					}
					// Only the nearest ancestor with the matching id counts, even if a farther one
					// has the same id.
					break;
				}
				parent = parent.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if ((adjustWidth) && (adjustHeight)) {
				double drawableWidthD = (double)drawable.getIntrinsicWidth();
				double drawableHeightD = (double)drawable.getIntrinsicHeight();
				if ((drawableWidthD > 0) && (drawableHeightD > 0)){
					// The smaller of the two scales makes the drawable fit both bounds. For
					// example, a 200x100 drawable with bounds 280 and 100 gives scales 1.4 and
					// 1.0, so it is drawn at 200x100. If one bound is infinite, the other one
					// decides.
					double scale = Math.min(Math.abs(widthMax / drawableWidthD), Math.abs(heightMax / drawableHeightD));
					// Adding 0.5 before the int cast rounds a non-negative size to the nearest
					// pixel, so 199.6 becomes 200.
					int scaledWidth = (int)((drawableWidthD * scale) + 0.5);
					int scaledHeight = (int)((drawableHeightD * scale) + 0.5);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(paddingWidth + scaledWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(paddingHeight + scaledHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				// The width spec is kept as the parent gave it and only the height is forced. For
				// example, a 100x50 drawable with widthMax 280 has scale 2.8, giving a height of
				// 140 plus the vertical padding.
				double drawableWidthD = (double)drawable.getIntrinsicWidth();
				if (drawableWidthD > 0) {
					double drawableHeightD = (double)drawable.getIntrinsicHeight();
					double scale = widthMax / drawableWidthD;
					int scaledHeight = (int)((drawableHeightD * scale) + 0.5);
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(paddingHeight + scaledHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				// This mirrors the width-only case: the height spec is kept and the width is
				// derived from heightMax.
				double drawableHeightD = (double)drawable.getIntrinsicHeight();
				if (drawableHeightD > 0) {
					double drawableWidthD = (double)drawable.getIntrinsicWidth();
					double scale = heightMax / drawableHeightD;
					int scaledWidth = (int)((drawableWidthD * scale) + 0.5);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(paddingWidth + scaledWidth, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
