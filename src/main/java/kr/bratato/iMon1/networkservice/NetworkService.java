/*
 * An Android Service that owns one SelectDispatcher and creates the live, playback and setup
 * services on it only when first asked, giving them to clients through a single
 * NetworkServiceBinder. Each service getter goes through dispatcher() first, so every service
 * created between cleanups shares the same dispatcher. cleanupServices tears down the dispatcher
 * and any services that exist and nulls their fields, so the next getter call starts fresh.
 */
package kr.bratato.iMon1.networkservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import kr.bratato.network.SelectDispatcher;

public class NetworkService extends Service
{
	private SelectDispatcher _dispatcher = null;
	private LiveService _liveService = null;
	private PlaybackService _playbackService = null;
	private SetupService _setupService = null;
	private final NetworkServiceBinder _binder = 
			new NetworkServiceBinder(this);

	public static enum Type
	{
		Live,
		Playback,
		Setup,
		Unknown,
	}
	
	// 
	// private_methods
	// 
	private void cleanupServices()
	{
		if(_dispatcher != null) {
			_dispatcher.cleanup();
		}
		
		if(_liveService != null) {
			_liveService.shutdown();
			_liveService = null;
		}
		
		if(_playbackService != null) {
			_playbackService.shutdown();
			_playbackService = null;
		}

		if(_setupService != null) {
			_setupService.shutdown();
			_setupService = null;
		}

		_dispatcher = null;
	}
	
	// 
	// public methods
	// 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it has been killed.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return _binder;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// After shutdown() the service fields are already null, so this second pass has nothing
		// left to shut down.
		this.cleanupServices();
	}
	
	public SelectDispatcher dispatcher()
	{
		if(_dispatcher == null) {
			_dispatcher = new SelectDispatcher();
		}
		
		return _dispatcher;
	}
	
	public LiveService liveService()
	{
		if(_liveService == null) {
			_liveService = new LiveService(this.dispatcher());
		}
		
		return _liveService;
	}

	public PlaybackService playbackService()
	{
		if(_playbackService == null) {
			_playbackService = new PlaybackService(this.dispatcher());
		}
		
		return _playbackService;
	}

	public SetupService setupService()
	{
		if(_setupService == null) {
			_setupService = new SetupService(this.dispatcher());
		}
		
		return _setupService;
	}

	/**
	 * This reaches only services that already exist and creates none. disconnectAll works the same
	 * way.
	 */
	public void setKeepAlive(boolean flag)
	{
		if(_liveService != null) {
			_liveService.setKeepAlive(flag);
		}
		
		if(_playbackService != null) {
			_playbackService.setKeepAlive(flag);
		}
		
		if(_setupService != null) {
			_setupService.setKeepAlive(flag);
		}
	}

	public void disconnectAll()
	{
		if(_liveService != null) {
			_liveService.disconnect();
		}
		
		if(_playbackService != null) {
			_playbackService.disconnect();
		}

		if(_setupService != null) {
			_setupService.disconnect();
		}
	}

	public void shutdown()
	{
		this.cleanupServices();
		this.stopSelf();
	}

	public void networkConnectionLost()
	{
		// The field is checked directly rather than through dispatcher(), so no dispatcher is
		// created just to report the loss.
		if(_dispatcher != null) {
			this.dispatcher().networkConnectionLost();
		}
	}
}
