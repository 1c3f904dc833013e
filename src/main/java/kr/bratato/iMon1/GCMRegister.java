/*
 * Registers or unregisters this device with push messaging through the GCM library's registrar.
 * register reuses a stored registration id when there is one; otherwise it asks for a new one,
 * which arrives later in GCMIntentService.onRegistered. The sender id must be set in GCMInfomation
 * before register is called.
 */
package kr.bratato.iMon1;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.util.concurrent.locks.ReentrantLock;

public class GCMRegister {
	
	private static ReentrantLock _instanceLock = new ReentrantLock();
	private static GCMRegister _instance = null;
	
	private GCMRegister(){
	}
	
	/**
	 * Lock makes the null check and creation atomic, so at most one instance is ever built.
	 */
	public static GCMRegister getInstance(){
		_instanceLock.lock();
		if(_instance == null)
			_instance = new GCMRegister();
		_instanceLock.unlock();
		return _instance;
	}
	
	// 디바이스의 GCM 등록 및 등록 ID 설정
	public void register(Context context){
		String regId = GCMRegistrar.getRegistrationId(context);
		if(regId.equals("") || regId == null){
			// Registration is asynchronous, so the id is not available when this returns.
			GCMRegistrar.register(context, GCMInfomation.getInstance().getSenderId());
		}
		else{
			// Already registered: only the cached id is copied into GCMInfomation.
			GCMInfomation.getInstance().setRegistrationId(regId);
		}
	}
	
	public void unregister(Context context){
		GCMRegistrar.unregister(context);
	}

}
