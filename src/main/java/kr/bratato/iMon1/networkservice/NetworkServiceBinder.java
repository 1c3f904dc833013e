/*
 * A Binder returned from NetworkService.onBind that forwards each call to the service it was built
 * with. Bound clients use it to reach the three services and the service-wide operations.
 */
package kr.bratato.iMon1.networkservice;

import android.os.Binder;

public class NetworkServiceBinder extends Binder
{
	private NetworkService _service;
	
	// 
	// public methods
	// 
	public NetworkServiceBinder(NetworkService service)
	{
		_service = service;
	}
	
	public LiveService liveService()
	{
		return _service.liveService();
	}

	public PlaybackService playbackService()
	{
		return _service.playbackService();
	}

	public SetupService setupService()
	{
		return _service.setupService();
	}

	/**
	 * Going through the getters creates any of the three services that does not exist yet, unlike
	 * setKeepAlive and disconnectAll, which reach only existing ones.
	 */
	public void setListener(INetworkListener listener)
	{
		this.liveService().setListener(listener);
		this.playbackService().setListener(listener);
		this.setupService().setListener(listener);
	}
	
	public void setKeepAlive(boolean flag)
	{
		_service.setKeepAlive(flag);
	}

	public void disconnectAll()
	{
		_service.disconnectAll();
	}

	public void networkConnectionLost()
	{
		_service.networkConnectionLost();
	}
	
	public void shutdown()
	{
		_service.shutdown();
	}
}
