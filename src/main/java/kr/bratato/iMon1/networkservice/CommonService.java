/*
 * Wraps one NetworkClient connection for a service type and relays its events to registered
 * INetworkListener objects. Login-success and disconnection callbacks arrive on the network
 * thread. They are packed into Messages tagged with the socket channel and posted to a main-looper
 * Handler. The handler drops any message whose channel is not the one returned by the latest
 * requestLogin, updates the logged-on state, and then fans the message out to listeners.
 * Subclasses supply the concrete client and service type, and may push messages straight to
 * listeners from the network thread with sendMessage(msg, true). Listener registration,
 * requestLogin and disconnect share one ReentrantLock.
 */
package kr.bratato.iMon1.networkservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

import kr.bratato.base.Assertion;
import kr.bratato.iMon1.GC;
import kr.bratato.network.IPAddressUtil;
import kr.bratato.network.NetworkClient;
import kr.bratato.network.NetworkClientListener;
import kr.bratato.network.SelectDispatcher;

public abstract class CommonService implements NetworkClientListener
{
	/**
	 * Called from the base constructor before any subclass field initializer or constructor body
	 * has run, so an implementation must not read subclass fields.
	 */
	protected abstract NetworkClient newClient(SelectDispatcher dispatcher);
	public abstract NetworkService.Type serviceType();

	public enum ListenType
	{
		LoginListener,
		LiveListener,
		PlaybackListener,
		SiteDataListener,
		SetupListener,
		CameraListListener,
		MediaListener,
	}
	
	/**
	 * Taken by listener add and remove, requestLogin, disconnect and network-thread delivery;
	 * main-thread delivery through sendMessage(msg, false) does not take it.
	 */
	private ReentrantLock _lockListener;
	private Handler _mainHandler;
	protected NetworkClient _client;
	/**
	 * Channel of the latest connection attempt; handler messages are matched against its identity
	 * hash. It is null when no connection is current.
	 */
	private SocketChannel _currentChannel = null;
	private HashSet<INetworkListener> _listeners;
	/**
	 * Set only when a LOGIN_SUCCEED message matches the current channel; cleared when that channel
	 * disconnects or by disconnect.
	 */
	private boolean _loggedOn = false;
	private boolean _onMobileNetwork;

	public CommonService(SelectDispatcher dispatcher)
	{
		_lockListener = new ReentrantLock();
		_mainHandler = new Handler(Looper.getMainLooper(), new NetworkMessageHandler());
		_client = newClient(dispatcher);
		_listeners = new HashSet<INetworkListener>();
		
		_client.setListener(this);
	}
	
	// Message codes: 0 = login succeeded, 2 = disconnected
	private class NetworkMessageHandler implements Handler.Callback
	{
		/**
		 * Channels are compared by identity, which the message carries as a string; unlike
		 * toString(), it does not change when the channel closes. This is false while no
		 * connection is current.
		 */
		private boolean isCurrentChannel(String socketChannelString)
		{
			return _currentChannel != null && socketChannelString.compareTo(String.valueOf(System.identityHashCode(_currentChannel))) == 0;
		}

		@Override
		public boolean handleMessage(Message msg)
		{
			if(msg.what == GC.NetworkMessage.DISCONNECTED)
			{
				Log.d("Connection", String.format("CommonService::disconnected : %s : %s : %s",
						msg.getData().getString("SocketChannel") != null ?
								msg.getData().getString("SocketChannel") : "null",
						NetworkClient.DisconnectionReason.parseDisconnectionReason(msg.arg1),
						msg.obj != null ? msg.obj.toString() : "null"));
			}
			else if(msg.what == GC.NetworkMessage.LOGIN_SUCCEED)
			{
				Log.d("Connection", String.format("CommonService::loginSucceed : %s",
					msg.getData().getString("SocketChannel") != null ?
							msg.getData().getString("SocketChannel") : "null"));
			}
			
			// Unknown-host disconnections skip the channel match and are forwarded to listeners,
			// but they leave _currentChannel and _loggedOn unchanged.
			if(msg.what == GC.NetworkMessage.DISCONNECTED && NetworkClient.DisconnectionReason.parseDisconnectionReason(msg.arg1) == NetworkClient.DisconnectionReason.DisconnectedByUnknownHost)
			{
				sendMessage(msg, false);
			}
			else if(isCurrentChannel(msg.getData().getString("SocketChannel")) == true)
			{
				// Only messages from the current channel change state. Messages from a channel
				// replaced by a later requestLogin, or cleared by disconnect, are dropped without
				// reaching listeners.
				if(msg.what == GC.NetworkMessage.LOGIN_SUCCEED)
				{
					_loggedOn = true;
				}
				else if(msg.what == GC.NetworkMessage.DISCONNECTED)
				{
					_currentChannel = null;
					_loggedOn = false;
				}
				
				sendMessage(msg, false);
			}
			
			return true;
		}
	}
	
	protected boolean onMobileNetwork()
	{
		return _onMobileNetwork;
	}
	
	protected void sendMessage(Message msg, boolean fromNetwork)
	{
		// The lock is taken only for network-thread callers. Listener callbacks run synchronously
		// on the calling thread, and null entries are skipped.
		if(fromNetwork == true)
		{
			_lockListener.lock();
		}
		for(INetworkListener listener : _listeners)
		{
			if(listener != null)
			{
				listener.onReceiveMessage(msg);
			}
		}
		
		if(fromNetwork == true)
		{
			_lockListener.unlock();
		}
	}
	
	protected Message messageWithSocketChannel(SocketChannel socketChannel)
	{
		return MessageUtility.message(serviceType(), socketChannel);
	}
	
	protected void notifyMessage(Message msg)
	{
		_mainHandler.sendMessage(msg);
	}
	
	/**
	 * An IPv4 literal is converted to bytes without a lookup; anything else goes through
	 * InetAddress.getByName, which may resolve via DNS and block. Returns null on an unresolvable
	 * host or an out-of-range port, e.g. port 70000 makes the InetSocketAddress constructor throw
	 * IllegalArgumentException.
	 */
	public static InetSocketAddress createInetSocketAddress(String address, int port)
	{
		InetSocketAddress inetAddr = null;
		InetAddress ipAddr = null;
		
		try
		{
			if(IPAddressUtil.isIPv4LiteralAddress(address) == true)
			{
				try
				{
					ipAddr = InetAddress.getByAddress(IPAddressUtil.textToNumericFormatV4(address));
				}
				catch (UnknownHostException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				ipAddr = InetAddress.getByName(address);
			}
			
			inetAddr = new InetSocketAddress(ipAddr, port);
		}
		catch(IllegalArgumentException ie)
		{
			// invalid address or port: returns null
		}
		catch (UnknownHostException e)
		{
			// unresolvable host: returns null
		}
		
		
		return inetAddr;
	}
	
	public void setListener(INetworkListener listener)
	{
		_lockListener.lock();
		_listeners.add(listener);
		_lockListener.unlock();
	}
	
	public void removeListener(INetworkListener listener)
	{
		_lockListener.lock();
		
		_listeners.remove(listener);
		
		_lockListener.unlock();
	}
	
	/**
	 * inetAddr must be non-null, and createInetSocketAddress can return null. The returned channel
	 * replaces the current one, so events still queued from an older connection fail the handler's
	 * channel check.
	 */
	public void requestLogin(InetSocketAddress inetAddr, String username, String password, boolean onMobileNetwork)
	{
		Assertion.assertTrue(inetAddr != null);
		
		_lockListener.lock();
		
		_currentChannel = _client.connectToHost(inetAddr, username, password);
		_onMobileNetwork = onMobileNetwork;
		Log.d("Connection", String.format("CommonService::requestLogin : %s", _currentChannel != null ? _currentChannel.toString() : "null"));
		
		_lockListener.unlock();
	}

	/**
	 * Does nothing without a current channel. Once _currentChannel is cleared, a DISCONNECTED
	 * message later posted for this channel is dropped by the handler unless its reason is unknown
	 * host; notifyDisconnectedByUser sends one to listeners directly.
	 */
	public void disconnect()
	{
		_lockListener.lock();
		
		if(_currentChannel != null)
		{
			Log.d("Connection", String.format("CommonService::disconnect : %s", _currentChannel.toString()));
			_client.disconnectWithReason(NetworkClient.DisconnectionReason.DisconnectedByUserRequest);
			// Subclass hook, run while the lock is held and before the connection state is
			// cleared.
			disconnectByUserRequested();
		
			_currentChannel = null;
			_loggedOn = false;
		}
		
		_lockListener.unlock();
	}
	
	public void setKeepAlive(boolean isKeepAlive)
	{
		_client.setKeepAlive(isKeepAlive);
	}
	
	public void notifyDisconnectedByUser()
	{
		// Built with a null channel and sent straight to listeners on the calling thread, without
		// the lock and without touching _currentChannel or _loggedOn.
		Message msg = messageWithSocketChannel(null);
		msg.what = GC.NetworkMessage.DISCONNECTED;
		msg.arg1 = NetworkClient.DisconnectionReason.DisconnectedByUserRequest.ordinal();
		sendMessage(msg, false);
	}
	
	public boolean loggedOn() { return this._loggedOn; }

	protected void disconnectByUserRequested() { }
	
	/**
	 * Listeners are cleared first so the disconnect below notifies nobody. disconnect runs only
	 * when logged on, so a connection still awaiting login is not disconnected here before
	 * cleanup.
	 */
	public void shutdown()
	{
		_listeners.clear();
		
		if(_loggedOn == true)
		{
			disconnect();
		}
		
		_client.cleanup();
	}

	protected void loginSucceed()
	{
		
	}
	
	/**
	 * Runs on the network client's thread. The loginSucceed hook runs there at once, while the
	 * state change waits until the main handler accepts the posted message.
	 */
	@Override
	public void networkClientLoginSucceed(NetworkClient netClient)
	{
		loginSucceed();
		
		Message msg = MessageUtility.message(serviceType(), netClient.connectedSocketChannel);
		
		msg.what = GC.NetworkMessage.LOGIN_SUCCEED;
		notifyMessage(msg);
	}
	
	@Override
	public void disconnectedByReason(NetworkClient netClient, NetworkClient.DisconnectionReason reason, String info)
	{
		logDisconnected(netClient, reason, info);
		
		// The reason travels as its ordinal in arg1 and the detail text in obj; the handler parses
		// arg1 back into the enum.
		Message msg = MessageUtility.message(serviceType(), netClient.connectedSocketChannel);
		msg.what = GC.NetworkMessage.DISCONNECTED;
		msg.arg1 = reason.ordinal();
		msg.obj = info;
		
		notifyMessage(msg);
	}

	private void logDisconnected(NetworkClient netClient, NetworkClient.DisconnectionReason reason, String info)
	{
		// Service types other than Live and Playback are labelled Setup; only socket errors
		// include the info text.
		String message = "Setup";
		if(serviceType() == NetworkService.Type.Live)
		{
			message = "Live";
		}
		else if(serviceType() == NetworkService.Type.Playback)
		{
			message = "Playback";
		}
		
		message += " Disconnected";
		
		if(reason == NetworkClient.DisconnectionReason.DisconnectedByChannelFull)
		{
			Log.d("Network", String.format("%s : ChannelFull", message));
		}
		else if(reason == NetworkClient.DisconnectionReason.DisconnectedByInvalidProtocol)
		{
			Log.d("Network", String.format("%s : InvalidProtocol", message));
		}
		else if(reason == NetworkClient.DisconnectionReason.DisconnectedByPasswordMismatch)
		{
			Log.d("Network", String.format("%s : PasswordMismatch", message));
		}
		else if(reason == NetworkClient.DisconnectionReason.DisconnectedByPeer)
		{
			Log.d("Network", String.format("%s : ByPeer", message));
		}
		else if(reason == NetworkClient.DisconnectionReason.DisconnectedByPermissionDenied)
		{
			Log.d("Network", String.format("%s : PermissionDenied", message));
		}
		else if(reason == NetworkClient.DisconnectionReason.DisconnectedBySocketError)
		{
			Log.d("Network", String.format("%s : SocketError : %s", message, info));
		}
		else if(reason == NetworkClient.DisconnectionReason.DisconnectedByUnknownLoginFailReason)
		{
			Log.d("Network", String.format("%s : UnknownLoginFailReason", message));
		}
		else if(reason == NetworkClient.DisconnectionReason.DisconnectedByUnknownUserName)
		{
			Log.d("Network", String.format("%s : UnknownUserName", message));
		}
		else if(reason == NetworkClient.DisconnectionReason.DisconnectedByUserRequest)
		{
			Log.d("Network", String.format("%s : ByUserRequest", message));
		}
		else
		{
			Log.d("Network", String.format("%s : Unknown", message));
		}
	}
}
