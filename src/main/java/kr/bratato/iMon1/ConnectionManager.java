/*
 * Runs one background Looper thread that turns an address and port into a socket address, then
 * asks the main-thread handler to log in to the live, playback or setup service. Each connect()
 * stamps its request with the current time in _lastConnectTimestamp. The main handler acts only on
 * messages that carry the latest stamp, so it drops an older request or one followed by
 * disconnect(). Login outcomes arrive through onReceiveMessage and pass to the listener given to
 * init(), which must run before connect().
 */
package kr.bratato.iMon1;

import static kr.bratato.base.Assertion.assertFail;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import kr.bratato.iMon1.networkservice.CommonService;
import kr.bratato.iMon1.networkservice.INetworkListener;
import kr.bratato.iMon1.networkservice.MessageUtility;
import kr.bratato.iMon1.networkservice.NetworkService.Type;
import kr.bratato.iMon1.networkservice.NetworkServiceBinder;
import kr.bratato.network.NetworkClient.DisconnectionReason;

public class ConnectionManager extends Thread implements INetworkListener {
	private static final int CREATE_INETSOCKETADDRESS = 0;
	private static final int CONNECT = 1;
	private static final int NOTIFY_UNKNOWNHOST = 2;
	/**
	 * Timestamp of the newest connect request; -1 means none is pending, so no queued message can
	 * match it.
	 */
	private long _lastConnectTimestamp = -1;
	
	public interface IConnectionManagerListener {
		public void loginSucceed(Type type);
		public void disconnected(Type type, DisconnectionReason disconnectionReason, String message);
	}
	
	private static ReentrantLock _instanceLock = new ReentrantLock();
	private static ConnectionManager _instance = null;
	
	/**
	 * Lazily creates the single instance under _instanceLock; the first call also starts the
	 * thread and blocks until its handler exists.
	 */
	public static ConnectionManager getInstance() {
		_instanceLock.lock();
		
		if (_instance == null) {
			_instance = new ConnectionManager();
		}
		
		_instanceLock.unlock();
		
		return _instance;
	}
	
	private static Handler _handler = null;
	private final CountDownLatch _handlerCreated = new CountDownLatch(1);
	private NetworkServiceBinder _networkService;
	private IConnectionManagerListener _listener;
	/**
	 * The service whose login was last requested; connect() and disconnect() disconnect it, and a
	 * disconnect notice clears it.
	 */
	private CommonService _serviceOnRequesting;

	private void handleLoginSucceedMessage(Type serviceType) {
		_listener.loginSucceed(serviceType);
	}

	private void handleDisconnectedMessage(Type serviceType, DisconnectionReason disconnectionReason, String disconnectionMessage) {
		_listener.disconnected(serviceType, disconnectionReason, disconnectionMessage);
		
		_serviceOnRequesting = null;
	}
	
	private boolean isMobileNetworkEnabled(Context context) {
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		int wifiState = wifi.getWifiState();
		
		// Any Wi-Fi state other than enabled, including enabling, disabling or unknown, counts as
		// using the mobile network.
		return (wifiState != WifiManager.WIFI_STATE_ENABLED);
	}

	/**
	 * run() creates _handler on the new thread, and connect() posts to it, so this waits for it.
	 */
	private ConnectionManager() {
		start();
		try {
			_handlerCreated.await();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Runs on the main thread, so login requests and disconnect-by-unknown-host notices reach the
	 * services and the listener there.
	 */
	private Handler _mainHandler = new Handler(Looper.getMainLooper()) {
		private void connect(Type serviceType, InetSocketAddress inetAddr, String username, String password, boolean mobileNetworkEnabled) {
			switch (serviceType) {
			case Live:
				_serviceOnRequesting = _networkService.liveService();
				break;
			case Playback:
				_serviceOnRequesting = _networkService.playbackService();
				break;
			case Setup:
				_serviceOnRequesting = _networkService.setupService();
				break;
			default:
				assertFail();
				
				return;
			}
			
			_serviceOnRequesting.requestLogin(inetAddr, username, password, mobileNetworkEnabled);
		}
		
		private void notifyDisconnectedByUnknownHost(Type serviceType) {
			handleDisconnectedMessage(serviceType, DisconnectionReason.DisconnectedByUnknownHost, null);
		}
		
		private boolean isLastConnectRequest(long timestamp) {
			return _lastConnectTimestamp == timestamp;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Messages copied from a superseded or cancelled request carry an older timestamp and
			// are ignored.
			if (isLastConnectRequest(msg.getData().getLong("Timestamp"))) {
				switch (msg.what) {
				case CONNECT:
					connect((Type)msg.getData().getSerializable("ServiceType"), (InetSocketAddress)msg.obj, msg.getData().getString("Username"), msg.getData().getString("Password"), msg.getData().getBoolean("MobileNetworkEnabled"));
					break;
				case NOTIFY_UNKNOWNHOST:
					notifyDisconnectedByUnknownHost((Type)msg.getData().getSerializable("ServiceType"));
					break;
				default:
					break;
				}
			}
		}
	};
	
	private void resetLastConnectTimestamp() {
		_lastConnectTimestamp = -1;
	}
	
	public void init(NetworkServiceBinder networkService, IConnectionManagerListener listener) {
		_networkService = networkService;
		_networkService.setListener(this);
		_listener = listener;
		_serviceOnRequesting = null;
	}
	
	public void connect(Context context, final Type serviceType, final String address, final int port, final String username, final String password) {
		// Closes any pending or active login of the previous service before queuing the new
		// request.
		if (_serviceOnRequesting != null) {
			_serviceOnRequesting.disconnect();
		}

		Message msg = Message.obtain();
		msg.what = CREATE_INETSOCKETADDRESS;
		msg.getData().putSerializable("ServiceType", serviceType);
		msg.getData().putString("Address", address);
		msg.getData().putInt("Port", port);
		msg.getData().putString("Username", username);
		msg.getData().putString("Password", password);
		// The Wi-Fi state is read here on the caller's thread and travels in the bundle to the
		// login call.
		msg.getData().putBoolean("MobileNetworkEnabled", isMobileNetworkEnabled(context));
		// The stamp is set before sending, so the main handler can compare it when the message
		// comes back from the resolver thread.
		_lastConnectTimestamp = System.currentTimeMillis();
		msg.getData().putLong("Timestamp", _lastConnectTimestamp);
		_handler.sendMessage(msg);
	}
	
	public void disconnect() {
		if (_serviceOnRequesting != null) {
			_serviceOnRequesting.disconnect();
		}
		// Resetting the stamp makes any resolution still in flight drop its CONNECT or
		// NOTIFY_UNKNOWNHOST message.
		resetLastConnectTimestamp();
	}
	
	public void networkConnectionLost() {
		if (_networkService != null) {
			_networkService.networkConnectionLost();
		}
	}
	
	public boolean loggedOn(Type serviceType) {
		boolean loggedOn = false;
		switch (serviceType) {
		case Live:
			loggedOn = _networkService.liveService().loggedOn();
			break;
		case Playback:
			loggedOn = _networkService.playbackService().loggedOn();
			break;
		case Setup:
			loggedOn = _networkService.setupService().loggedOn();
			break;
		default:
			assertFail();
			break;
		}
		return loggedOn;
	}

	@Override
	public void run() {
		Looper.prepare();
		
		_handler = new Handler() {
			private void requestConnect(InetSocketAddress inetAddr, Message msg) {
				Message anotherMsg = Message.obtain();
				// copyFrom brings over the bundle with its timestamp, service type and
				// credentials; only what and obj change.
				anotherMsg.copyFrom(msg);
				anotherMsg.what = CONNECT;
				anotherMsg.obj = inetAddr;
				_mainHandler.sendMessage(anotherMsg);
			}
			
			private void notifyUnknownHost(Message msg) {
				Message anotherMsg = Message.obtain();
				anotherMsg.copyFrom(msg);
				anotherMsg.what = NOTIFY_UNKNOWNHOST;
				_mainHandler.sendMessage(anotherMsg);
			}
			
			@Override
			public void handleMessage(Message msg) {
				// only the most recently queued address resolution is processed
				if (_handler.hasMessages(CREATE_INETSOCKETADDRESS)) {
					Log.d("Playback", "a CREATE_INETSOCKETADDRESS message ignored");
					
					return;
				}
				
				switch (msg.what) {
				case CREATE_INETSOCKETADDRESS:
					// Resolution runs here, off the main thread; a null result is reported as an
					// unknown host.
					InetSocketAddress inetAddr = CommonService.createInetSocketAddress(msg.getData().getString("Address"), msg.getData().getInt("Port"));
					
					if (inetAddr != null) {
						requestConnect(inetAddr, msg);
					} else {
						notifyUnknownHost(msg);
					}
					
					break;
				}
			}
		};
		// Releases the constructor, which waits on this latch before connect() may use _handler.
		_handlerCreated.countDown();
		
		Looper.loop();
	}

	@Override
	public void onReceiveMessage(Message msg) {
		switch (msg.what) {
		case GC.NetworkMessage.LOGIN_SUCCEED:
			handleLoginSucceedMessage(MessageUtility.serviceType(msg));
			break;
		case GC.NetworkMessage.DISCONNECTED:
			// arg1 carries the disconnection reason code and obj an optional message text; other
			// message kinds are ignored.
			handleDisconnectedMessage(MessageUtility.serviceType(msg), DisconnectionReason.parseDisconnectionReason(msg.arg1), (String)msg.obj);
			break;
		}
	}
}
