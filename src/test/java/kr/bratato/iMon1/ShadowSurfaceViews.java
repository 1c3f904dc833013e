package kr.bratato.iMon1;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * SurfaceView as the system runs it: once layout gives the view its size, the view has a surface
 * of that size (a bitmap here), and its holder's callbacks hear surfaceCreated, then
 * surfaceChanged; lockCanvas draws onto the surface until unlockCanvasAndPost shows it.
 * Robolectric's own holder has no surface and gives no canvas. Set in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceViews extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;

	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		boolean changed = reflector(SurfaceViewReflector.class, view).setFrame(left, top, right, bottom);
		holder.resize(right - left, bottom - top);
		return changed;
	}

	/** A copy of what the surface shows, or null while the view has no surface. */
	public Bitmap picture() {
		holder.lock.lock();
		try {
			return holder.surface == null ? null : holder.surface.copy(Bitmap.Config.ARGB_8888, false);
		} finally {
			holder.lock.unlock();
		}
	}

	private static class Holder implements SurfaceHolder {
		final ReentrantLock lock = new ReentrantLock();
		final Set<Callback> callbacks = new CopyOnWriteArraySet<Callback>();
		Bitmap surface;

		/** On the main thread, from layout: a new surface, and the callbacks hear of it. */
		void resize(int width, int height) {
			if (width <= 0 || height <= 0 || surface != null && surface.getWidth() == width && surface.getHeight() == height) {
				return;
			}
			boolean created = surface == null;
			lock.lock();
			surface = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			lock.unlock();
			for (Callback callback : callbacks) {
				if (created) {
					callback.surfaceCreated(this);
				}
				callback.surfaceChanged(this, PixelFormat.RGB_565, width, height);
			}
		}

		@Override
		public Canvas lockCanvas() {
			lock.lock();
			if (surface == null) {
				lock.unlock();
				return null;
			}
			return new Canvas(surface);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			lock.unlock();
		}

		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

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
		public Rect getSurfaceFrame() {
			return surface == null ? new Rect() : new Rect(0, 0, surface.getWidth(), surface.getHeight());
		}

		@Override
		public android.view.Surface getSurface() {
			return null;
		}
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
