/*
 * A SurfaceView that is its own holder callback and passes surface lifecycle and camera-visibility
 * events to the owning MediaStreamPlayer, drawing each frame bitmap VideoSurface delivers. init
 * must run before surface callbacks arrive, since they use _owner.
 */
package kr.bratato.iMon1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import kr.bratato.base.BitMask32;
import kr.bratato.iMon1.LayoutTransform.Layout;

public class MediaStreamView extends SurfaceView implements SurfaceHolder.Callback, VideoSurface.IVideoSurfaceContext {
	private MediaStreamPlayer _owner = null;
	private SurfaceHolder _surfaceHolder;
	
	public MediaStreamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		_surfaceHolder = getHolder();
		_surfaceHolder.addCallback(this);
	}
	
	/**
	 * Keeps the screen on until cleanup clears it.
	 */
	public void init(MediaStreamPlayer owner) {
		_owner = owner;
		
		this.setKeepScreenOn(true);
	}
	
	public void cleanup() {
		this.setKeepScreenOn(false);
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		_owner.mediaViewSurfaceChanged(width, height);
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		_owner.mediaViewSurfaceCreated();
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	/**
	 * lockCanvas returns null when no surface is available, and that frame is dropped; the bitmap
	 * is drawn unscaled at the top-left.
	 */
	public void surfaceUpdated(Bitmap surface) {
		Canvas c = _surfaceHolder.lockCanvas();
		if (c != null) {
			c.drawBitmap(surface, 0, 0, null);
			_surfaceHolder.unlockCanvasAndPost(c);
		}
	}
	
	public void visibleCameraChanged(int cameraSelected, Layout layout, BitMask32 cameraMask) {
		_owner.onVisibleCameraChanged(cameraSelected, layout, cameraMask);
	}
	
	public boolean shouldCameraDisplayed(int cameraIndex) {
		return _owner.shouldCameraDisplayed(cameraIndex);
	}
}
