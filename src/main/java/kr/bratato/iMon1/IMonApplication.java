/*
 * Application object that owns the app-wide media, database and network-service state.
 * initialize() sets up the site and notification databases, the audio player and a VideoSurface
 * sized from the default display. It then starts and binds NetworkService and registers a
 * connectivity receiver. The app counts as initialized only once the asynchronous service
 * connection delivers a binder: the callback stores it, tells the listener and hands it to
 * VideoSurface. The live, playback and setup accessors and the keep-alive hooks all go through
 * that binder, and cleanup() tears everything down so a later initialize() can run again.
 */
package kr.bratato.iMon1;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

import kr.bratato.base.Assertion;
import kr.bratato.iMon1.networkservice.LiveService;
import kr.bratato.iMon1.networkservice.NetworkService;
import kr.bratato.iMon1.networkservice.NetworkServiceBinder;
import kr.bratato.iMon1.networkservice.PlaybackService;
import kr.bratato.iMon1.networkservice.SetupService;
import kr.bratato.media.AudioPlayer;
import kr.bratato.network.live.EventListLiveQueryResult;
import kr.bratato.network.playback.EventMask;

public class IMonApplication extends Application {

	/**
	 * Audio buffering parameters, passed to AudioPlayer.init in this order: minimum buffering
	 * count, maximum buffer count, size of each buffer.
	 */
	private static final int AUDIO_MIN_BUFFERING_COUNT = 3;
	private static final int AUDIO_MAX_BUFFER_COUNT = 4;
	private static final int AUDIO_EACH_BUFFER_SIZE = 700;

	private NetworkStatusBroadcastReceiver _receiver;
	/**
	 * Bound to the main looper, so work posted through mainHandler() runs on the UI thread
	 * whichever thread posts it.
	 */
	private Handler _handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Stays null until onServiceConnected runs and again after disconnect or cleanup;
	 * isInitialized() and every service accessor depend on it.
	 */
	private NetworkServiceBinder _binder = null;
	private ServiceConnection _srvConn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			_binder = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Expects setListener to have been called before the connection completes, since the
			// listener is invoked right after the binder is stored.
			_binder = (NetworkServiceBinder) binder;
			_listener.onInitialized();
			
			VideoSurface.instance().registerMediaStream(_binder);
		}
	};
	
	private IApplicationListener _listener = null;
	
	/**
	 * FFmpeg libraries and native utils
	 */
	static {
		// avutil comes before avcodec and swscale, and avcodec before avformat, so each FFmpeg
		// library loads after the ones it links against; this happens once, when the class is
		// first loaded.
		System.loadLibrary("avutil");
		System.loadLibrary("avcodec");
		System.loadLibrary("swscale");
		System.loadLibrary("avformat");
		System.loadLibrary("ffmpegutils");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Assertions are switched on only for debuggable builds.
		Assertion.enableAssert((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public void initialize() {
		if (!isInitialized()) {
			SiteDBManager.getInstance().init(this);
			NotificationDBManager.getInstance().init(this);
			
			AudioPlayer.instance().init(AUDIO_MIN_BUFFERING_COUNT, AUDIO_MAX_BUFFER_COUNT, AUDIO_EACH_BUFFER_SIZE);
			
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			VideoSurface.instance().init(display.getHeight(), display.getWidth());
			
			// Binding is asynchronous, so isInitialized() is still false when this method returns.
			startNetworkService();
			
			if (_receiver == null)
			{
				_receiver = new NetworkStatusBroadcastReceiver();
			}
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	        // _receiver is reused if already present; cleanup() nulls it after unregistering, so
	        // the next cleanup does not unregister it twice.
	        registerReceiver(_receiver, filter);
		}
	}
	
	private void startNetworkService() {
		// startService keeps the service running after unbindService, and BIND_AUTO_CREATE creates
		// it if it is not running yet.
		Intent intent = new Intent(this, NetworkService.class);
		startService(intent);
		bindService(intent, _srvConn, Context.BIND_AUTO_CREATE);
	}
	
	private void setKeepAlive(boolean keepAlive) {
		if (_binder != null) {
			_binder.setKeepAlive(keepAlive);
		}
	}
	
	public void setListener(IApplicationListener listener) { _listener = listener; }
	public boolean isInitialized() { return _binder != null; }
	/**
	 * On the first call with no binder this starts binding but still returns null, because the
	 * connection callback arrives later on the main thread.
	 */
	public NetworkServiceBinder networkService() {
		if (_binder == null) {
			startNetworkService();
		}
		return _binder; 
	}
	public boolean isNetworkServiceAvailable() {
		if (_binder == null) {
			startNetworkService();
		}
		return _binder != null;
	}
	/**
	 * These three dereference networkService() directly, so callers should first check
	 * isNetworkServiceAvailable().
	 */
	public LiveService liveService() { return networkService().liveService(); }
	public PlaybackService playbackService() { return networkService().playbackService(); }
	public SetupService setupService() { return networkService().setupService(); }

	public Handler mainHandler() { return _handler; }

	public void activityDidComeToForeground() {
		setKeepAlive(true);
	}
	
	public void activityDidGoToBackground() {
		// keep alive only while this app's process is still in the foreground
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		for(RunningAppProcessInfo appProcess : appProcesses) {
			if( appProcess.processName.equals(getApplicationInfo().processName) ) {
				// Example: if another activity of this app is still on screen, importance stays
				// IMPORTANCE_FOREGROUND and keep-alive stays true; after Home it becomes false.
				setKeepAlive(appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
			}
		}
	}
	
	public void cleanup() {
		if (isInitialized()) {
			AudioPlayer.instance().cleanup();
			// Media players are cleaned up while the binder is still live, before the service is
			// unbound and shut down.
			VideoSurface.instance().cleanup();
			
			if (_binder != null) {
				unbindService(_srvConn);
				_binder.shutdown();
				// Clearing the binder makes isInitialized() false, so initialize() will fully run
				// again.
				_binder = null;
			}
		}
		
		// Also before the service connects, or after its connection was lost.
		SiteDBManager.getInstance().close();
		NotificationDBManager.getInstance().close();
		
		if (_receiver != null) {
			this.unregisterReceiver(_receiver);
			_receiver = null;
		}
	}
	
	public int siteCount() {
		return SiteDBManager.getInstance().getSiteCount();
	}
	
	public static int drawableByEventItemType(EventItem.EventItemType event) {
		// disk_bad is the starting value, so the SMARTBad and DiskBad cases fall through to it,
		// while any unlisted type gets emergency from default.
		int retId = R.drawable.disk_bad;
		
		switch (event) {
		case EventItemTypeMotion:
			retId = R.drawable.motion;
			break;
		case EventItemTypeSensor:
			retId = R.drawable.sensor;
			break;
		case EventItemTypeTextIn:
			retId = R.drawable.text_in;
			break;
		case EventItemTypeSMARTTemperature:
			retId = R.drawable.smart_temperature;
			break;
		case EventItemTypeSMARTBad:
		case EventItemTypeDiskBad:
			// use default
			break;
		case EventItemTypeDiskFull:
			retId = R.drawable.record_full;
			break;
		case EventItemTypeGSENSOR:
			retId = R.drawable.gsensor;
			break;
		case EventItemTypeFANFAILURE:
			retId = R.drawable.fan_failure;
			break;
		case EventItemTypeNOSTORAGE:
			retId = R.drawable.no_recordstorage;
			break;
		case EventItemTypeIPCamera:
			retId = R.drawable.ipcamera;
			break;
		case EventItemTypeVideoLoss:
			retId = R.drawable.videoloss;
			break;
		default:
			retId = R.drawable.emergency;
			break;
		}
		
		return retId;
	}
	
	
	public static int drawableByEventMaskType(EventMask.EventMaskType type) {
		int retId = R.drawable.emergency;
		
		switch (type) {
		case MaskTypeSensor:
			retId = R.drawable.sensor;
			break;
		case MaskTypeMotion:
			retId = R.drawable.motion;
			break;
		case MaskTypeVideoLoss:
			retId = R.drawable.videoloss;
			break;
		case MaskTypeTextIn:
			retId = R.drawable.text_in;
			break;
		case MaskTypeGravitySensor:
			retId = R.drawable.gsensor;
			break;
		case MaskTypeIPCamera:
			retId = R.drawable.ipcamera;
			break;
		default:
			// use emergency drawable as default drawable
			break;
		}
		
		return retId;
	}
	
	public static int drawableByEventListType(int type) {
		// SMARTBAD, STORAGEBAD and RECORDBAD all map to disk_bad, and unknown codes keep
		// emergency.
		int retId = R.drawable.emergency;
		
		switch (type) {
		case EventListLiveQueryResult.SENSOR:
			retId = R.drawable.sensor;
			break;
		case EventListLiveQueryResult.MOTION:
			retId = R.drawable.motion;
			break;
		case EventListLiveQueryResult.VIDEOLOSS:
			retId = R.drawable.videoloss;
			break;
		case EventListLiveQueryResult.TEXTIN:
			retId = R.drawable.text_in;
			break;
		case EventListLiveQueryResult.SMARTTEMPERATURE:
			retId = R.drawable.smart_temperature;
			break;
		case EventListLiveQueryResult.SMARTBAD: 
			retId = R.drawable.disk_bad;
			break;
		case EventListLiveQueryResult.STORAGEFULL:
			retId = R.drawable.record_full;
			break;
		case EventListLiveQueryResult.STORAGEBAD:
			retId = R.drawable.disk_bad;
			break;
		case EventListLiveQueryResult.RECORDBAD:
			retId = R.drawable.disk_bad;
			break;
		case EventListLiveQueryResult.GSENSOR:
			retId = R.drawable.gsensor;
			break;
		case EventListLiveQueryResult.FANFAILURE:
			retId = R.drawable.fan_failure;
			break;
		case EventListLiveQueryResult.NOSTORAGE:
			retId = R.drawable.no_recordstorage;
			break;
		default:
			// use emergency drawable as default drawable
			break;
		}
		
		return retId;
	}
	
	

}
