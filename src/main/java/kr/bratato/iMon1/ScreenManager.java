/*
 * Wakes the device screen and dismisses the keyguard through static locks shared by all callers;
 * release undoes both. While a wake lock is held, a further acquire does nothing, so one release
 * ends every acquire made before it.
 */
package kr.bratato.iMon1;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class ScreenManager{
	private static PowerManager.WakeLock _wakeLock = null;
    private static KeyguardManager.KeyguardLock _keyguardLock = null;
    private static boolean _isScreenLock = false;

    public static boolean isScreenOn(Context context){
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }
    
    static void acquire(Context context,String tag) {
        if (ScreenManager._wakeLock == null) {
        	PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        	// Keeps the screen bright, turns it on when the lock is acquired, and keeps it lit for
        	// a short time after release.
        	int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
        	ScreenManager._wakeLock =pm.newWakeLock(flags, tag);
        	ScreenManager._wakeLock.acquire();
        	
            KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            ScreenManager._keyguardLock =  keyguardManager.newKeyguardLock("key guard");
            // remember whether the keyguard was disabled so release() can re-enable it
            if(keyguardManager.inKeyguardRestrictedInputMode())
            {
                ScreenManager._keyguardLock.disableKeyguard();
                _isScreenLock = true;
            }
            else
            {
           	 _isScreenLock = false;
            }
        }
       
        
    }

    /**
     * Each step checks its own state, so calling this without a prior acquire, or a second time,
     * does nothing; the keyguard is re-enabled only if acquire disabled it.
     */
    static void release() {
        if (ScreenManager._isScreenLock) {
        	ScreenManager._keyguardLock.reenableKeyguard();
        	ScreenManager._isScreenLock = false;
        }
        if (ScreenManager._wakeLock != null) {
        	ScreenManager._wakeLock.release();
            // Clearing the field lets the next acquire create and take a new wake lock.
            ScreenManager._wakeLock = null;
        }
    }
}
