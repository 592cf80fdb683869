/*
 * Sizes a TextureView so its content area keeps a requested width-to-height ratio inside the space
 * the parent offers, then multiplies the whole measured size by an extra scale factor. Both
 * setters reject negative values and request a new layout only when the value really changes.
 * Until a positive ratio is set, measurement falls through to the default TextureView behaviour.
 */
package com.gallalio.android.usbcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AspectRatioTextureView extends TextureView {
	/**
	 * Starts at -1 so onMeasure leaves the parent's specs untouched; a ratio of zero, which
	 * setAspectRatio accepts, has the same effect.
	 */
	protected double aspectRatio = -1f;
	private double scale = 1f;

	public AspectRatioTextureView(Context context) {
		super(context);
	}

	public AspectRatioTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAspectRatio(double aspectRatio) {
		if (aspectRatio < 0) {
			throw new IllegalArgumentException();
		}
		if (this.aspectRatio != aspectRatio) {
			this.aspectRatio = aspectRatio;
			requestLayout();
		}
	}

	public final void setScale(double scale) {
		if (scale < 0) {
			throw new IllegalArgumentException();
		}
		if (this.scale != scale) {
			this.scale = scale;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (aspectRatio > 0) {
			int specWidth = MeasureSpec.getSize(widthMeasureSpec);
            int specHeight = MeasureSpec.getSize(heightMeasureSpec);

            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();

            specWidth -= horizontalPadding;
            specHeight -= verticalPadding;

            int desiredWidth = specWidth;
            int desiredHeight = specHeight;

            // Above 1 the content is relatively wider than the free space, so width is kept and
            // height shrinks. Example: 1000x600 free space and ratio 16/9 give 1.778/1.667 ≈ 1.07,
            // so height becomes 1000/1.778 = 562.
            double widthRatio = aspectRatio / ((double) specWidth / (double) specHeight);
            if (widthRatio - 1.d > 0.d) {
                desiredHeight = (int) (desiredWidth / aspectRatio);
            } else {
                desiredWidth = (int) (desiredHeight * aspectRatio);
            }

            // Padding is added back before scaling, and EXACTLY makes super.onMeasure take these
            // sizes as they are, even when a scale above 1 exceeds the offered space.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (scale * (desiredWidth + horizontalPadding)), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (scale * (desiredHeight + verticalPadding)), MeasureSpec.EXACTLY);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
