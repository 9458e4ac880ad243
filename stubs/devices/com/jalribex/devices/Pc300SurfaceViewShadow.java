// Host stand-in for SurfaceView (PC-300 wave view): a Robolectric shadow whose holder draws on a real Canvas over a bitmap the size of the view.
package com.jalribex.devices;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's own SurfaceView holder gives a null Canvas. Here the surface exists once the view
 * is laid out: callbacks get surfaceCreated and surfaceChanged with the view size, and
 * lockCanvas returns a Canvas over the surface bitmap (clipped to the dirty rect).
 */
@Implements(SurfaceView.class)
public class Pc300SurfaceViewShadow extends ShadowSurfaceView {
	@RealObject
	private SurfaceView surfaceView;

	private final CanvasHolder holder = new CanvasHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				holder.resize(r - l, b - t);
			}
		});
	}

	private static class CanvasHolder implements SurfaceHolder {
		private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
		private volatile Bitmap bitmap;

		void resize(int width, int height) {
			if (width <= 0 || height <= 0) {
				return;
			}
			if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) {
				return;
			}
			boolean created = bitmap == null;
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (Callback c : callbacks) {
				if (created) {
					c.surfaceCreated(this);
				}
				c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		@Override
		public void addCallback(Callback callback) {
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		/**
		 * Always false, unlike Android, where it is true while the creation callbacks run.
		 */
		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Canvas lockCanvas() {
			return bitmap == null ? null : new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			Canvas canvas = lockCanvas();
			if (canvas != null && dirty != null) {
				canvas.clipRect(dirty);
			}
			return canvas;
		}

		/**
		 * Does nothing, unlike Android, which posts the frame and unlocks the surface; drawing
		 * here already lands in the bitmap.
		 */
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}

		@Override
		public Rect getSurfaceFrame() {
			Bitmap b = bitmap;
			return b == null ? new Rect() : new Rect(0, 0, b.getWidth(), b.getHeight());
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
