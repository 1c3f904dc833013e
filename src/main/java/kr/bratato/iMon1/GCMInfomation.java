/*
 * Process-wide holder for the push-messaging sender id and this device's registration id. The
 * sender id must be set before GCMIntentService is created, since its constructor reads it; the
 * registration id is filled in by GCMRegister or onRegistered, and supportGcm reports whether one
 * is known.
 */
package kr.bratato.iMon1;

import java.util.concurrent.locks.ReentrantLock;

public class GCMInfomation {
	private String _senderId;
	private String _registrationId = null;
	
	/**
	 * Guards only the creation of the single instance; the getters and setters are not locked.
	 */
	private static ReentrantLock _instanceLock = new ReentrantLock();
	private static  GCMInfomation _instance = null;
	
	private GCMInfomation(){
		
	}
	
	/**
	 * Check and create under the lock, so two threads calling at once cannot build two instances.
	 */
	public static GCMInfomation getInstance(){
		_instanceLock.lock();
		if(_instance == null)
			_instance = new GCMInfomation();
		_instanceLock.unlock();
		return _instance;
	}
	
	public void setSenderId(String senderId){
		_senderId = senderId;
	}
	
	public String getSenderId(){
		return _senderId;
	}
	
	public String getRegistrationId(){
		return _registrationId;
	}
	
	public void setRegistrationId(String regId){
		_registrationId = regId;
	}
	
	/**
	 * True once any registration id, including an empty string, has been stored.
	 */
	public boolean supportGcm(){
		return (_registrationId != null);
	}

}
