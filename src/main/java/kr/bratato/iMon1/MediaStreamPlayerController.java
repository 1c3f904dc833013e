/*
 * An abstract overlay with a title bar holding a caption and page/layout buttons, plus a content
 * area whose touches pass to the listener. A Handler message hides it 5 s after the last
 * requestAutoHide, which restarts the timer each time. Between init and cleanup it listens to the
 * subclass's network service and finishes the player on DISCONNECTED. Subclasses supply camera
 * count, titles, auto-hide policy and reactions to camera changes. Buttons respond only after
 * init, because their listeners are attached there.
 */
package kr.bratato.iMon1;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.bratato.base.BitMask32;
import kr.bratato.iMon1.LayoutTransform.Layout;
import kr.bratato.iMon1.networkservice.CommonService;
import kr.bratato.iMon1.networkservice.INetworkListener;

public abstract class MediaStreamPlayerController extends LinearLayout implements INetworkListener {
	
	/**
	 * Title background alpha out of 255, leaving it partly transparent.
	 */
	private static final int ALPHA = 200;
	private static final int AUTOHIDE = 1;
	/**
	 * Auto-hide delay in milliseconds.
	 */
	private static final int AUTOHIDE_DELAY = 5000;
	
	private MediaStreamPlayer _owner;
	private IMediaStreamPlayerControlListener _listener;
	private IMonApplication _app;
	private LinearLayout _contentRect;
	
	private TextView _title;
	private ImageView _titleBackground;
	private ImageButton _prevLayoutPage;
	private ImageButton _toggleLayout;
	private ImageButton _nextLayoutPage;
	private Resources _res;
	
	/**
	 * When the subclass disables auto-hide, the timer re-arms instead, so the check repeats every
	 * 5 s; otherwise the overlay is hidden if shown. The no-argument Handler uses the constructing
	 * thread's Looper.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == AUTOHIDE) {
				if (!autoHideEnabled()) {
					requestAutoHide();					
				}
				else {
					if (isShown()) {
						setVisibility(GONE);
					}
				}
			}
		}
	};
	
	protected IMonApplication app() {
		return _app;
	}
	
	protected MediaStreamPlayer player() {
		return _owner;
	}
	
	protected LinearLayout contentRect() {
		return _contentRect;
	}
	
	/**
	 * Inflates its layout into itself; no listeners are attached until init.
	 */
	public MediaStreamPlayerController(MediaStreamPlayer owner, Context context, IMonApplication app) {
		super(context);
		inflate(context, R.layout.mediastreamplayercontroller, this);
		
		_owner = owner;
		_res = context.getResources();
		_app = app;
				
		_contentRect = (LinearLayout)findViewById(R.id.contentRect);
		
		initTitleBar();
	}
	
	private void initTitleBar() {
		_title = (TextView)findViewById(R.id.title);
		
		_titleBackground = (ImageView)findViewById(R.id.title_background);
		_titleBackground.setAlpha(ALPHA);
		
	    _prevLayoutPage = (ImageButton)this.findViewById(R.id.prevLayoutPage);
	    _toggleLayout = (ImageButton)this.findViewById(R.id.toggleLayout);
	    _nextLayoutPage = (ImageButton)this.findViewById(R.id.nextLayoutPage);
	}
	
	private void setTitleBarEventListeners() {
		_prevLayoutPage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_listener.onPrevLayoutPage();
			}
		});
		
	    _nextLayoutPage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_listener.onNextLayoutPage();
			}
		});
	    
	    _toggleLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_listener.onLayoutToggled();
			}
		});
	}
	
	/**
	 * The content area sits below the title bar, so its height is added to y: with a 48 px title,
	 * a touch at y 100 becomes 148. Mutates the event in place.
	 */
	private void transformToScreenCoordinate(MotionEvent e) {
		e.setLocation(e.getX(), e.getY() + _titleBackground.getHeight());
	}
	
	private void setEventListeners() {
		setTitleBarEventListeners();
		
		// Touching the title bar consumes the touch and postpones hiding.
		_titleBackground.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {				
				requestAutoHide();
				return true;
			}
		});
		
		_contentRect.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				transformToScreenCoordinate(e);
				_listener.onNonControlRegionTouched(e);
				return true;
			}
		});
	}
	
	protected void setTitle(String title) {
		_title.setText(title);
	}
	
	/**
	 * Sets the listener before attaching click handlers, since they call it.
	 */
	public void init(Layout layout, IMediaStreamPlayerControlListener listener) {		
		_listener = listener;
		
		// Listen to network connection lost event
		serviceToListen().setListener(this);
		
		setEventListeners();
		
		requestAutoHide();
	}
	
	public void requestAutoHide() {
		// Removing pending messages first keeps at most one AUTOHIDE queued, so hiding happens 5 s
		// after the latest call.
		_handler.removeMessages(AUTOHIDE);
		Message msg = new Message();
		msg.what = AUTOHIDE;
		_handler.sendMessageDelayed(msg, AUTOHIDE_DELAY);
	}
	
	public void show() {
		setVisibility(View.VISIBLE);
		requestAutoHide();
	}
	
	/**
	 * The pending timer is left queued; when it fires on a hidden overlay, isShown is false and
	 * nothing happens.
	 */
	public void hide() {
		setVisibility(View.GONE);
	}
	
	public void updateCaption() {
		setCaption(_owner.visibleCameraMask());
	}
	
	/**
	 * One camera uses the subclass title; otherwise a 1-based range with the upper end capped at
	 * cameraCount, e.g. bits 4..7 with 6 cameras gives "CAMERA 5 - 6".
	 */
	public void setCaption(BitMask32 cameras) {
		if (cameras.setCount() == 1) {
			_title.setText(cameraTitle(cameras.first()));
		}
		else {
			int lastCamera = (cameras.last() + 1) <= cameraCount() ? (cameras.last() + 1) : cameraCount();
			_title.setText(String.format("CAMERA %d - %d", cameras.first() + 1, lastCamera));
		}
	}
	
	/**
	 * The toggle icon shows the layout a press would switch to; the timer restarts only while
	 * visible, and the subclass hook runs last.
	 */
	public void layoutChanged(int cameraSelected, Layout layout, BitMask32 visibles, boolean hasPrev, boolean hasNext) {
		switch (layout) {
			case Layout1x1: _toggleLayout.setImageDrawable(_res.getDrawable(R.drawable.layout2x2)); break;
			case Layout2x2: _toggleLayout.setImageDrawable(_res.getDrawable(R.drawable.layout1x1)); break;
			default: break;
		}
		
		_prevLayoutPage.setEnabled(hasPrev);
		_nextLayoutPage.setEnabled(hasNext);
		
		setCaption(visibles);
		if (isShown()) requestAutoHide();
		
		cameraChanged(cameraSelected, visibles);
	}
	
	/**
	 * The subclass hook runs before the network listener is removed.
	 */
	public void cleanup() {
		onCleanup();
		
		// Stop listening to network connection lost event
		serviceToListen().removeListener(this);
	}
	
	// do nothing by default
	protected void onCleanup() {}
	
	/**
	 * A disconnect finishes the player activity; all other messages are ignored.
	 */
	public void onReceiveMessage(Message msg) {
		switch(msg.what) {
		case GC.NetworkMessage.DISCONNECTED:
			Log.d("ptz", "MediaStreamPlayer Disconnect");
			
			player().finish();
			break;
		default:
			break;
		}
	}
	
	protected abstract CommonService serviceToListen();
	protected abstract boolean autoHideEnabled();
	public abstract int cameraCount();
	protected abstract String cameraTitle(int index);
	protected abstract void cameraChanged(int cameraSelected, BitMask32 visibleCameras);
	public abstract boolean shouldCameraDisplayed(int index);
}
