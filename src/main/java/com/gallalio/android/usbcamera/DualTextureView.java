package com.gallalio.android.usbcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.LinearLayout;

import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.usbcamerapro.R;

import app.ui.DualTextureListener;

/**
 * Dual texture view
 */
public final class DualTextureView extends LinearLayout {
	public final Context context;
	public RendererHolder rendererHolder;
	public Surface surface;

    /**
     * 外部变量
     */
	public ZoomableTextureView leftTextureView;
	public ZoomableTextureView rightTextureView;
	public DualTextureListener leftListener;
	public DualTextureListener rightListener;

    /**
     * Dual texture view
     * @param context context
     */
    public DualTextureView(MainActivity context) {
		// Used when the view is built in code rather than inflated.
		super(context);
        this.context = context;
		init();
	}

    /**
     * Dual texture view
     * @param context context
     * @param attrs attrs
     */
	public DualTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
		init();
	}

    /**
     * Dual texture view
     * @param context context
     * @param attrs attrs
     * @param defStyleAttr style attr
     */
	public DualTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
        this.context = context;
		init();
	}

    /**
     * create
     * set layout and callback
     */
	public final void init() {
		// The renderer starts at 640x480 before the layout is inflated; resize changes it later.
		rendererHolder = new RendererHolder(640, 480, null);
		inflate(context, R.layout.dual_texture_view, this);
		leftTextureView = (ZoomableTextureView)findViewById(R.id.uvcCameraTextureViewL);
		rightTextureView = (ZoomableTextureView)findViewById(R.id.uvcCameraTextureViewR);
		// Each half gets its own listener bound to its view and to this container.
		leftListener = new DualTextureListener(this, leftTextureView);
		rightListener = new DualTextureListener(this, rightTextureView);
		// Zoom is kept between 0.2 and 1.0 on both halves.
		leftTextureView.maxScale = rightTextureView.maxScale = 1.0f;
		leftTextureView.minScale = rightTextureView.minScale = 0.2f;
	}

    /**
     * resize
     * @param width width
     * @param height height
     */
	public final synchronized void resize(int width, int height) {
		// release sets rendererHolder to null, so resizing after release does nothing.
		if (rendererHolder != null) {
			rendererHolder.resize(width, height);
		}
	}

    /**
     * release
     * release surface
     * release rendererHolder
     * set surfaceTextureListener null
     */
	public final synchronized void release()
	{
		// Surface and renderer are null-checked, so a second release skips them.
		if (surface != null)
		{
			surface.release();
			surface = null;
		}
		if (rendererHolder != null)
		{
			rendererHolder.release();
			rendererHolder = null;
		}
		// The view may already be gone; clear its listener only if it still exists.
		ZoomableTextureView s = (ZoomableTextureView) leftListener.viewRef.get();
		if (s != null) s.setSurfaceTextureListener(null);
		s = (ZoomableTextureView) rightListener.viewRef.get();
		if (s != null) s.setSurfaceTextureListener(null);
	}

    /**
     * setZoom
     * @param ratio ratio
     * @param animate animate the change
     */
	public final synchronized void setZoom(double ratio, boolean animate) {
		// The same ratio on both halves keeps them matched.
		leftTextureView.setRatio(ratio, animate);
		rightTextureView.setRatio(ratio, animate);
	}
}
