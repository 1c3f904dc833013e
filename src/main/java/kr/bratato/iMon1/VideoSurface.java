/*
 * Singleton that turns network media messages into a composited camera view. Live video frames are
 * decoded into pooled AVFrames and passed through a one-slot BlockingQueue to a DrawingThread,
 * which scales each frame into its camera's rectangle on a shared display bitmap and notifies the
 * bound IVideoSurfaceContext. Audio for the selected camera goes to AudioPlayer. init must run
 * before bind or any frame arrives, and cleanup stops the thread before freeing buffers.
 * _contextLock guards the context, while the LayoutTransform lock keeps layout changes and canvas
 * drawing from overlapping.
 */
package kr.bratato.iMon1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

import kr.bratato.base.BitMask32;
import kr.bratato.base.BlockingQueue;
import kr.bratato.iMon1.networkservice.CommonService;
import kr.bratato.iMon1.networkservice.INetworkListener;
import kr.bratato.iMon1.networkservice.NetworkServiceBinder;
import kr.bratato.media.AVFrame;
import kr.bratato.media.AVFramePool;
import kr.bratato.media.AudioPlayer;
import kr.bratato.media.BitmapBufferFactory;
import kr.bratato.media.MediaFrame;
import kr.bratato.media.VideoDecoder;

public class VideoSurface implements INetworkListener {
	
	/**
	 * Decoded frames are copied into the top-left corner of a frame buffer of this fixed size, and
	 * _frameRect marks the part in use.
	 */
	private static final int MAX_FRAME_BUFFER_WIDTH = 2048;
	private static final int MAX_FRAME_BUFFER_HEIGHT = 1536;
	
	private static ReentrantLock _instanceLock = new ReentrantLock(); 
	private static VideoSurface _instance = null;
	
	/**
	 * The lock makes concurrent first calls create and share a single instance.
	 */
	public static VideoSurface instance() {
		_instanceLock.lock();
		if (_instance == null) {
			_instance = new VideoSurface();
		}
		_instanceLock.unlock();
		return _instance;
	}

	private int _width = 0;
	private int _height = 0;

	private Bitmap _displayBuffer;
	private Canvas _displayCanvas;
	private Rect _layoutRect;
	private Rect _frameRect;
	private Bitmap _frameBuffer;
	
	private BlockingQueue<AVFrame> _frameQueue;
	private DrawingThread _drawingThread = null; 
	private LayoutTransform _layoutTransform = new LayoutTransform();
	
	private ReentrantLock _contextLock = new ReentrantLock();	
	private IVideoSurfaceContext _context;
	
	private Bitmap _eraser;
	private Rect _eraserRect ;
	
	/**
	 * The 1x1 eraser pixel is stretched over a camera's rectangle by clearSurface(int).
	 */
	private VideoSurface() {
		int[] buf = new int[1];
		_eraser = Bitmap.createBitmap(buf, 1, 1, Bitmap.Config.RGB_565); 
		_eraserRect = new Rect(0, 0, 1, 1);
	}

	private class DrawingThread extends Thread {
		private static final int PRIORITY = 8;

		private boolean _stopRequested = false;
		
		public DrawingThread() {
			setPriority(PRIORITY);
		}
		
		public void run() {
			_frameRect = new Rect();
			_layoutRect = new Rect();

			// pop blocks until a frame arrives or requestStop calls wakeup, and it yields null on
			// wakeup.
			while (_stopRequested == false) {
				AVFrame frame = _frameQueue.pop();
				if (frame != null) {
					// Holding the layout lock across the visibility check and the draw stops page,
					// layout or size changes from landing mid-render.
					_layoutTransform.lock();
					if (shouldCameraDisplayed(frame.channel())) {
						_frameRect.set(0, 0, frame.width(), frame.height());
						// The stride equals the frame width, so rows are packed into the top-left
						// of _frameBuffer.
						_frameBuffer.setPixels(frame.data(), 0, frame.width(), 0, 0, frame.width(), frame.height());
						render(frame.channel());
						
						fireSurfaceUpdated();
					}
					_layoutTransform.unlock();
					// The frame goes back to the pool whether it was drawn or skipped.
					AVFramePool.release(frame);
				}
			}
		}
		
		/**
		 * Setting the flag and waking the queue lets the loop exit, and join waits for the last
		 * render to finish.
		 */
		public void requestStop() {
			_stopRequested = true;
			_frameQueue.wakeup();
			try {
				join();
			} catch (InterruptedException e) {}
		}
	};
	

	private void eraseBackground(Canvas canvas) {
		Log.d("frame", "background erased");
		canvas.drawRGB(0, 0, 0);
	}
	
	/**
	 * Callers hold the layout lock. Clearing the queue returns pending frames to the pool through
	 * onClear, and a zero-width _frameRect makes render skip until a new frame arrives.
	 */
	private void clearSurfaceAll() {
		_frameQueue.clear();
		_frameRect.set(0, 0, 0, 0);
		eraseBackground(_displayCanvas);
		fireSurfaceUpdated();
	}

	public interface IVideoSurfaceContext {
		void surfaceUpdated(Bitmap bitmap);
		void visibleCameraChanged(int selectedCamera, LayoutTransform.Layout layout, BitMask32 visibleCameras);
		boolean shouldCameraDisplayed(int camera);
	};
	
	private void fireSurfaceUpdated() {
		_contextLock.lock();
		if (_context != null) {
			_context.surfaceUpdated(_displayBuffer);
		}
		_contextLock.unlock();
	}

	private void fireVisibleCameraChanged() {
		if (_context != null) {				
			_context.visibleCameraChanged(_layoutTransform.cameraSelected(), _layoutTransform.currentLayout(), _layoutTransform.visibleCameraMask());
		}
	}
	
	/**
	 * With no bound context every frame is decoded; once bound, only cameras that are visible and
	 * accepted by the context are decoded.
	 */
	private boolean shouldDecode(int camera) {
		if (_context == null) {
			return true;
		}
		else {
			return shouldCameraDisplayed(camera);
		}
	}
	
	/**
	 * Returns false while no context is bound, so the drawing thread drops frames after unbind.
	 */
	private boolean shouldCameraDisplayed(int camera) {
		_contextLock.lock();

		boolean display = false;
		if (_context != null) {
			display = _layoutTransform.isCameraVisible(camera) && _context.shouldCameraDisplayed(camera);
		}

		_contextLock.unlock();
		return display;
	}
	
	/**
	 * When onlyKeyFrame is true, non-key frames are dropped before decoding. The queue lock is
	 * held across pool consume, decode and push, so the decode stays serialized with queue
	 * changes. If the pool is empty, the decoder is told the frame was lost. A decoded frame is
	 * owned by the queue only when it is visible and the push succeeds; otherwise it is released
	 * here.
	 */
	public void handleVideoFrameReceived(MediaFrame mediaFrame, boolean visible, boolean onlyKeyFrame) {
		if (shouldDecode(mediaFrame.firstChannel()) == false) return;
		
		if (mediaFrame.isKey() || onlyKeyFrame == false) {
			_frameQueue.lock();
	
			AVFrame videoFrame = AVFramePool.consume();
			if (videoFrame != null) {
				videoFrame.setChannel(mediaFrame.firstChannel());
				boolean decoded = _videoDecoder.decodeMediaFrame(mediaFrame, videoFrame, 0, 0); 
				if (decoded == false) {
					AVFramePool.release(videoFrame);
				}
				else {
					if (visible && _frameQueue.push(videoFrame)) {
						// the drawing thread releases the frame after rendering
					} else {
						Log.d("frame", "push frame failed");
						AVFramePool.release(videoFrame);
					}
					
				}
			} else {
				Log.d("frame", "frame thrown away");
				_videoDecoder.frameLost(mediaFrame.firstChannel());
			}
			_frameQueue.unlock();
		}
		else {
			Log.d("frame", "p frame waste without decoding in HD");
		}
	}

	private void handleAudioFrameReceived(final MediaFrame mediaFrame) {
		// Audio plays only when its channel mask includes the selected camera, and
		// IllegalStateException from the player is ignored.
		if (mediaFrame.relatedChannelMask().isSet(currentCamera())) {
			try {
				AudioPlayer.instance().play(
						mediaFrame.dataAsByteBuffer(), 
						(int) mediaFrame.mediaSize(),
						mediaFrame.codecInfo(),
						_layoutTransform.cameraCount());
			} 
			catch (IllegalStateException e) {
			}
		}
	}

	private VideoDecoder _videoDecoder;

	/**
	 * The used part of _frameBuffer is scaled into the camera's layout rectangle; a zero width
	 * means nothing has been decoded since the last clear.
	 */
	private void render(int camera) {
		if (_frameRect.width() > 0) {
			_layoutRect = _layoutTransform.layoutRectByCamera(camera);
			_displayCanvas.drawBitmap(_frameBuffer, _frameRect, _layoutRect, null);
		}				
	}
	
	private boolean equalConvasSize(int width, int height) {
		return _width == width && _height == height;
	}
	
	/**
	 * The old display buffer is freed before the new one is taken from the factory.
	 */
	private void reCreateCanvas(int width, int height) {
		BitmapBufferFactory.instance().free(_displayBuffer);
		
		_displayBuffer = BitmapBufferFactory.instance().consume(
				width, 
				height,
				Bitmap.Config.RGB_565);
		_displayCanvas = new Canvas(_displayBuffer);
		_width = width;
		_height = height;
	}
	
	public void init(int width, int height) {
		_videoDecoder = new VideoDecoder();
		_videoDecoder.initVideoDecoder();
		
		// The queue holds one frame, and frames dropped by clear are returned to the pool.
		_frameQueue = new BlockingQueue<AVFrame>(1);
		_frameQueue.setListener(new BlockingQueue.OnBlockingQueueListener<AVFrame>() {

			public void onClear(AVFrame element) {
				AVFramePool.release(element);
			}
		});

		_frameBuffer = BitmapBufferFactory.instance().consume(
				MAX_FRAME_BUFFER_WIDTH, 
				MAX_FRAME_BUFFER_HEIGHT, 
				Bitmap.Config.RGB_565);

		_width = width;
		_height = height;
		_displayBuffer = BitmapBufferFactory.instance().consume(
				width, 
				height, 
				Bitmap.Config.RGB_565);
		_displayCanvas = new Canvas(_displayBuffer);

		_drawingThread = new DrawingThread();
		_drawingThread.start();
	}
	
	public void registerMediaStream(NetworkServiceBinder networkService) {
		networkService.setListener(this);
	}

	public void unregisterMediaStream(CommonService networkService) {
		networkService.removeListener(this);
	}

	public void bind(IVideoSurfaceContext context, int width, int height, LayoutTransform.Layout currentLayout, int camera, int maxCamera) {
		_contextLock.lock();

		// The display bitmap is rebuilt only when the size differs, so binding again at the same
		// size keeps the current picture.
		if (equalConvasSize(width, height) == false) {
			reCreateCanvas(width, height);
		}
		
		_context = context;
		
		_contextLock.unlock();

		_layoutTransform.lock();
		_layoutTransform.init(width, height, currentLayout, camera, maxCamera);
		_layoutTransform.unlock();

		// Both callbacks run after the locks are released, with the new layout already in place.
		fireVisibleCameraChanged();
		fireSurfaceUpdated();
	}
	
	public void unbind() {
		_layoutTransform.lock();
		// The surface is cleared while the layout is still locked, and only then is the context
		// dropped.
		_layoutTransform.reset();
		clearSurfaceAll();
		_layoutTransform.unlock();

		_contextLock.lock();
		_context = null;
		_contextLock.unlock();
	}

	
	public void changeScreenDimension(int width, int height) {
		_layoutTransform.lock();
		_layoutTransform.changeScreenDimension(width, height);
		// This redraws the last decoded frame, still held in _frameBuffer, into the selected
		// camera's rectangle for the new dimensions.
		render(_layoutTransform.cameraSelected());
		fireSurfaceUpdated();
		_layoutTransform.unlock();
	}

	public void refreshSurface() {
		fireSurfaceUpdated();
	}
	
	public void clearSurface(int camera) {
		Log.d("frame", String.format("clearSurface : camera %d", camera));
		_layoutTransform.lock();
		Rect rect = _layoutTransform.layoutRectByCamera(camera);
		// A null rectangle means the camera has no slot in the current layout, so nothing is
		// drawn.
		if (rect != null) {
			_displayCanvas.drawBitmap(_eraser, _eraserRect, rect, null);
			fireSurfaceUpdated();
		}
		_layoutTransform.unlock();
	}
	
	public void clearSurface() {
		_layoutTransform.lock();
		// Unlike clearSurfaceAll, the queue is kept and no update is sent.
		eraseBackground(_displayCanvas);
		_layoutTransform.unlock();
	}
	
	public LayoutTransform.Layout currentLayout() {
		return _layoutTransform.currentLayout();
	}
	
	public void changeLayout(LayoutTransform.Layout newLayout) {
		_layoutTransform.lock();
		_layoutTransform.setCurrentLayout(newLayout);
		clearSurfaceAll();
		_layoutTransform.unlock();

		fireVisibleCameraChanged();
	}
	
	public int currentCamera() {
		return _layoutTransform.cameraSelected();
	}
	
	public BitMask32 visibleCameraMask() {
		return _layoutTransform.visibleCameraMask();
	}

	public void moveToPrevLayoutPage() {
		_layoutTransform.lock();
		// Both branches release the lock, and the visible-camera callback is sent only after a
		// page change, outside the lock.
		if (_layoutTransform.moveToPrevLayoutPage() == true) {
			clearSurfaceAll();
			_layoutTransform.unlock();
			
			fireVisibleCameraChanged();
		}
		else {
			_layoutTransform.unlock();
		}
	}
	
	public boolean hasPrevPage() {
		return _layoutTransform.hasPrevLayoutPage();
	}
	
	public boolean hasNextPage() {
		return _layoutTransform.hasNextLayoutPage();
	}

	public void moveToNextLayoutPage() {
		_layoutTransform.lock();
		if (_layoutTransform.moveToNextLayoutPage() == true) {
			clearSurfaceAll();
			_layoutTransform.unlock();
			
			fireVisibleCameraChanged();
		}
		else {
			_layoutTransform.unlock();
		}
	}

	public void pinchInto(int x, int y) {
		_layoutTransform.lock();
		if (_layoutTransform.pinchInto(x, y)) {
			clearSurfaceAll();
		}
		_layoutTransform.unlock();

		// Listeners are notified even when pinchInto reports no change.
		fireVisibleCameraChanged();
	}
	
	public void cleanup() {
		_layoutTransform.reset();
		// The thread is stopped before the buffers and decoder are freed, so it cannot draw into
		// freed bitmaps.
		_drawingThread.requestStop();
		_drawingThread = null;

		_contextLock.lock();
		_context = null;

		_frameQueue.clear();
		
		Log.d("frame", "cleanup media stream view");
		
		BitmapBufferFactory.instance().free(_frameBuffer);
		BitmapBufferFactory.instance().free(_displayBuffer);

		_videoDecoder.destroyDecoder();
		
		_contextLock.unlock();
	}

	/****************************************************************************************/
	/*
	 * INetworkListener
	 */
	
	public void onReceiveMessage(Message msg) {
		// Live frames arrive in msg.obj; playback frames arrive in the bundle with a Visible flag.
		MediaFrame mediaFrame = null;
		boolean visible = true;
		boolean onlyKeyFrame = false;
		if (msg.what == GC.NetworkMessage.LIVE_MEDIA_FRAME_RECEIVED) {
			mediaFrame = (MediaFrame) msg.obj;
		}
		else if (msg.what == GC.NetworkMessage.PLAYBACK_MEDIA_FRAME_RECEIVED) {
			mediaFrame = (MediaFrame) msg.getData().getSerializable("MediaFrame");
			visible = msg.getData().getBoolean("Visible");
		}
		
		if (mediaFrame != null) {
			// type 0: video, type 1: audio
			if (mediaFrame.type() == MediaFrame.MediaFrameTypeVideo) {
				// Only live video is decoded here. A key frame of any width passes, but a non-key
				// frame passes only below 1280 pixels wide: a 640-wide P frame is decoded, while a
				// 1920-wide one is skipped.
				if (msg.what != GC.NetworkMessage.PLAYBACK_MEDIA_FRAME_RECEIVED && (mediaFrame.isKey() || mediaFrame.width() < 1280)) {
					handleVideoFrameReceived(mediaFrame, visible, onlyKeyFrame);
				}
			} 
			else if (mediaFrame.type() == MediaFrame.MediaFrameTypeAudio) {
				handleAudioFrameReceived(mediaFrame);
			}
		}
	}

}
