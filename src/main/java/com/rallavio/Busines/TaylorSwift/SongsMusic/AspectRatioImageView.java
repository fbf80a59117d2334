/*
 * An ImageView that sizes itself from its drawable's intrinsic proportions. The constructor reads
 * a fit mask, a reference view id and two ratios from XML attributes. During measurement, the
 * parent's offered space minus padding may first be capped by a fraction of a matching ancestor's
 * size. The mask then decides whether width, height or both are derived from the drawable before
 * ImageView's own measurement runs.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Set by bit value 1 of fitMask; on its own it keeps the offered width and computes the height
	 * from it.
	 */
	private final boolean widthFromRatio;
	/**
	 * Set by bit value 2 of fitMask; on its own it keeps the offered height and computes the
	 * width. With both bits the image is fitted inside both bounds.
	 */
	private final boolean heightFromRatio;
	/**
	 * Stays -1 when the attribute is absent, which turns off the ancestor cap.
	 */
	private final int referenceViewId;
	/**
	 * Multiplies the reference view's width; the defaults of 1.0 for both ratios also skip the
	 * ancestor cap.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The default of 0 sets neither bit, so the view measures like a plain ImageView.
		int mask = attributes.getInt(R.styleable.AspectRatioImageView_fitMask, 0);
		widthFromRatio = (mask & 1) == 1;
		heightFromRatio = (mask & 2) == 2;
		
		referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, -1);
		
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Recycling must follow the last attribute read.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int padding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		
		// Ratios apply to the content area, e.g. a 300 spec with 10+10 padding leaves 280.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
		if(referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			// Walks up the parent views and stops at the first one whose id matches. The window's
			// root has a parent that is not a View, where the walk ends.
			while(parent instanceof View) {
				final View view = (View) parent;
				if(view.getId() == referenceViewId) {					
					ViewGroup.LayoutParams params = view.getLayoutParams();
					if(params != null) {
						// A fixed positive layout width wins over the measured one, since
						// match_parent and wrap_content are negative. For example, width 400 with
						// widthRatio 0.5 and padding 20 gives a limit of 180.
						double viewWidthLimit = (params.width > 0 ? params.width : view.getMeasuredWidth()) * widthRatio;
						viewWidthLimit -= padding;
						double viewHeightLimit = (params.height > 0 ? params.height : view.getMeasuredHeight()) * heightRatio;
						viewHeightLimit -= vPadding;
						// The cap can only shrink the available size, and it is ignored when the
						// limit is not positive.
						if(viewWidthLimit > 0 && availableWidth > viewWidthLimit) availableWidth = viewWidthLimit;
						if(viewHeightLimit > 0 && availableHeight > viewHeightLimit) availableHeight = viewHeightLimit;
					}
					// The walk stops at the first matching id even when that view has no layout
					// params.
					break;
				}
				parent = parent.getParent();
			}
		}
		
		Drawable drawable = getDrawable();
		if(drawable != null) {
			if(widthFromRatio && heightFromRatio) {
				//Tentar encaixar na área disponível (letterbox)
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				if(drawableWidth > 0 && drawableHeight > 0) {
					// The smaller scale lets both sides fit. For example, 280x500 available and a
					// 100x50 drawable give 2.8 and 10, so the content becomes 280x140. Math.abs
					// keeps the factor non-negative when padding exceeds the offered size.
					double unitMultiplier = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
		            // Adding 0.5 before the int cast rounds to the nearest pixel.
		            int newWidth = (int) (drawableWidth * unitMultiplier + 0.5) + padding;
		            int newHeight = (int) (drawableHeight * unitMultiplier + 0.5) + vPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(widthFromRatio) {
				//Definir a largura para que a altura seja calculada
				double drawableWidth = drawable.getIntrinsicWidth();
				if(drawableWidth > 0) {
					double drawableHeight = drawable.getIntrinsicHeight();
		            // For example, 280 available width and a 100x50 drawable give a height of 140
		            // plus vertical padding. The width spec passes through unchanged.
		            int newHeight = (int) (availableWidth * drawableHeight / drawableWidth + 0.5) + vPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(heightFromRatio) {
				//Definir a altura para que a largura seja calculada
				double drawableHeight = drawable.getIntrinsicHeight();
				if(drawableHeight > 0) {
					double drawableWidth = drawable.getIntrinsicWidth();
		            int newWidth = (int) (availableHeight * drawableWidth / drawableHeight + 0.5) + padding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
