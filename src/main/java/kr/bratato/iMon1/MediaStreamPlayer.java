/*
 * An Activity that plays camera streams in live or playback mode. onCreate reads the camera index
 * and mode from the Intent, lays a matching controller over the background, and binds the
 * MediaStreamView to the VideoSurface singleton at display size. Callbacks from the controller and
 * view are forwarded to VideoSurface, and touches outside the controls feed one GestureDetector. A
 * single tap toggles the controller; a double tap either calls pinchInto in a multi-tile layout or
 * switches 1x1 to 2x2. onPause unbinds and finishes, so the activity ends whenever it leaves the
 * foreground.
 */
package kr.bratato.iMon1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import kr.bratato.base.Assertion;
import kr.bratato.base.BitMask32;
import kr.bratato.iMon1.LayoutTransform.Layout;
import kr.bratato.iMon1.live.LiveStreamPlayerController;
import kr.bratato.iMon1.playback.PlaybackStreamPlayerController;

public class MediaStreamPlayer extends Activity implements IMediaStreamPlayerControlListener {
	
	private MediaStreamView _mediaStreamView;
	private MediaStreamPlayerController _controller;
	private GestureDetector _gestureDetector;
	private IMonApplication _app;
	
	/**
	 * Mode picks the controller subclass; this activity is both its owner and its listener, it
	 * starts in 1x1 filling the background frame, and its caption shows only the selected camera.
	 */
	private void initControls(GC.Mode mode, int selectedCamera) {
		switch(mode) {
		case Live:
			_controller = new LiveStreamPlayerController(this, this, _app);
			break;
		case Playback:
			_controller = new PlaybackStreamPlayerController(this, this, _app);
			break;
		default:
			Assertion.assertFail(); // unsupported mode
			break;
		}
		_controller.init(Layout.Layout1x1, this);
		
		FrameLayout p = (FrameLayout)findViewById(R.id.background);
		p.addView(_controller,  new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		_controller.setCaption(BitMask32.singleMask(selectedCamera));
		
		_gestureDetector = new GestureDetector(this, new SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// In a multi-tile layout the tap position goes to pinchInto; in 1x1 the layout
				// becomes 2x2. Either way show() restarts the controller's auto-hide timer.
				if (VideoSurface.instance().currentLayout() != Layout.Layout1x1) {
					VideoSurface.instance().pinchInto((int)e.getX(), (int)e.getY());
				}
				else {
					VideoSurface.instance().changeLayout(Layout.Layout2x2);
				}
								
				_controller.show();
				
				return false;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Log.d("DoubleTap", "SingleTap confirmed");
				if (_controller.isShown()) {
					_controller.hide();
				}
				else {
					_controller.show();
				}
				return false;
			}			
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediastreamplayer);
		_app = (IMonApplication)getApplication();
		
		// -1 when the extra is absent.
		int selectedCamera = getIntent().getIntExtra("SelectedCamera", -1);
		GC.Mode mode = (GC.Mode)getIntent().getSerializableExtra("Mode");
		
		initControls(mode, selectedCamera);
		
		_mediaStreamView = (MediaStreamView)findViewById(R.id.video);
		_mediaStreamView.init(this);
		
		// Display size is the initial dimension; surface size changes later arrive through
		// mediaViewSurfaceChanged.
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		VideoSurface.instance().bind(_mediaStreamView, d.getWidth(), d.getHeight(),
				Layout.Layout1x1, selectedCamera, _controller.cameraCount());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		_app.activityDidComeToForeground();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		VideoSurface.instance().unbind();
		_controller.cleanup();
		_mediaStreamView.cleanup();
		
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		_app.activityDidGoToBackground();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void clearVideo(int cameraIndex) {
		VideoSurface.instance().clearSurface(cameraIndex);
	}
	
	public BitMask32 visibleCameraMask() {
		return VideoSurface.instance().visibleCameraMask();
	}
	
	/**
	 * Page availability is read from VideoSurface at the moment of the change.
	 */
	public void onVisibleCameraChanged(int cameraSelected, Layout layout, BitMask32 visibleCameras) {
		_controller.layoutChanged(cameraSelected, layout, visibleCameras, 
				VideoSurface.instance().hasPrevPage(), VideoSurface.instance().hasNextPage());
	}
	
	public boolean shouldCameraDisplayed(int index) {
		return _controller.shouldCameraDisplayed(index);
	}
	
	public void mediaViewSurfaceCreated() {
		VideoSurface.instance().refreshSurface();
	}
	
	public void mediaViewSurfaceChanged(int width, int height) {
		VideoSurface.instance().changeScreenDimension(width, height);
	}
		
	/**
	 * Receives content-area touches that the controller has already shifted by the title bar
	 * height.
	 */
	public void onNonControlRegionTouched(MotionEvent e) {
		_gestureDetector.onTouchEvent(e);
	}
	
	public void onPrevLayoutPage() {
		VideoSurface.instance().moveToPrevLayoutPage();
	}
	
	public void onNextLayoutPage() {
		VideoSurface.instance().moveToNextLayoutPage();
	}
	
	/**
	 * Any layout other than 1x1 toggles back to 1x1.
	 */
	public void onLayoutToggled() {
		if (VideoSurface.instance().currentLayout() == Layout.Layout1x1) {
			VideoSurface.instance().changeLayout(Layout.Layout2x2);
		}
		else {
			VideoSurface.instance().changeLayout(Layout.Layout1x1);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return _gestureDetector.onTouchEvent(e);
	}
}
