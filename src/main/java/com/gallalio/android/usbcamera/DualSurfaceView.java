package com.gallalio.android.usbcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.UI.ZoomableSurfaceView;
import com.gallalio.android.usbcamerapro.R;

import app.ui.SurfaceHolderCallback;

/**
 * Dual SurfaceView
 */
public final class DualSurfaceView extends LinearLayout {
	public final Context context;
	public RendererHolder rendererHolder;
	public Surface surface;

	/**
	 * 外部变量
	 */
	public ZoomableSurfaceView leftSurfaceView;
	public ZoomableSurfaceView rightSurfaceView;
	public SurfaceHolderCallback leftCallback;
	public SurfaceHolderCallback rightCallback;

    /**
     * Dual SurfaceView
     * @param context context
     */
	public DualSurfaceView(MainActivity context) {
		super(context);
        this.context = context;
		init();
	}

    /**
     * Dual SurfaceView
     * @param context context
     * @param attrs attrs
     */
	public DualSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
		init();
	}

    /**
     * Dual SurfaceView
     * @param context context
     * @param attrs attrs
     * @param defStyleAttr style attr
     */
	public DualSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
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
		inflate(context, R.layout.dual_surface_view, this);
		leftSurfaceView = (ZoomableSurfaceView)findViewById(R.id.uvcCameraSurfaceViewL);
		rightSurfaceView = (ZoomableSurfaceView)findViewById(R.id.uvcCameraSurfaceViewR);
		// Each half gets its own callback bound to its view and to this container.
		leftCallback = new SurfaceHolderCallback(this, leftSurfaceView);
		rightCallback = new SurfaceHolderCallback(this, rightSurfaceView);
		// Zoom is kept between 0.2 and 1.0 on both halves.
		leftSurfaceView.maxScale = rightSurfaceView.maxScale = 1.0f;
		leftSurfaceView.minScale = rightSurfaceView.minScale = 0.2f;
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
     * remove leftCallback and rightCallback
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
		// The view may already be gone; detach the callback only if it still exists.
		SurfaceView s = (SurfaceView) leftCallback.viewRef.get();
		if (s != null) s.getHolder().removeCallback(leftCallback);
		s = (SurfaceView) rightCallback.viewRef.get();
		if (s != null) s.getHolder().removeCallback(rightCallback);
	}

    /**
     * setZoom
     * @param ratio ratio
     * @param animate animate the change
     */
	public final synchronized void setZoom(double ratio, boolean animate) {
		// The same ratio on both halves keeps them matched.
		leftSurfaceView.setRatio(ratio, animate);
		rightSurfaceView.setRatio(ratio, animate);
	}
}
