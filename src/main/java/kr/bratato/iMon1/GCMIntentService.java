/*
 * Handles push messages from the GCM library: registration callbacks record the registration id,
 * and each received message is shown according to the user's notification settings. For each
 * message showMessage builds a preview text, optionally shows it as a full popup activity or as a
 * lighter popup posted to the main thread, then posts a status-bar notification carrying a running
 * count.
 */
package kr.bratato.iMon1;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.UnsupportedEncodingException;

public class GCMIntentService extends GCMBaseIntentService{
	
	private static final String TAG = "GCM";
	/**
	 * Shared across instances and pushes; it becomes the notification's number, and resetCount
	 * sets it back so the next push shows 1.
	 */
	public static int _notificationCount = 0;
	private String _previewText = null;
	/**
	 * A Handler built without a Looper binds to the constructing thread; services are created on
	 * the main thread, so the popup is shown there even though messages are handled on a worker
	 * thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			  NotificationPopup notificationPopup = new NotificationPopup();
			  notificationPopup.show(getApplicationContext(),  (String) msg.obj);
			}
	};
	
	public GCMIntentService() {
		
		// Reads the sender id at construction time, so it must already be set in GCMInfomation or
		// the base class receives null.
		super(GCMInfomation.getInstance().getSenderId());
	}
	
	/**
	 * Sets the counter to zero; the next push then increments it to 1.
	 */
	public static void resetCount(){
		_notificationCount = 0;
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// GCM으로 부터 메시지 도착
		if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
			try {
				showMessage(context, intent);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onError(Context context, String msg) {
		Log.w(TAG, "onError!! " + msg);
	}

	@Override
	protected void onRegistered(Context context, String regID) {
		// Stores the id so GCMInfomation.supportGcm turns true.
		if(!regID.equals("") || regID != null){
			GCMInfomation.getInstance().setRegistrationId(regID);
			Log.w(TAG, "onRegistered!! " + regID);
		}
	}

	@Override
	protected void onUnregistered(Context context, String regID) {
		Log.w(TAG, "onUnregistered!! " + regID);
	}
	
	// Alarm 올때 실행
	private void showMessage(Context context, Intent intent) throws UnsupportedEncodingException{
		// Nothing happens, not even the status-bar entry or counter increment, unless alerts are
		// enabled in settings.
		if(NotificationSettingsActivity.getAlert(context)){
			
			if(NotificationSettingsActivity.getPreview(context)){
				String tempHost = intent.getStringExtra("Host");
				String msg = intent.getStringExtra("Event");
				
				// The deprecated getBytes(int,int,byte[],int) keeps only the low byte of each
				// char, and new String decodes those bytes with the platform default charset.
				byte[] hostBytes = new byte[tempHost.length()];
				tempHost.getBytes(0, tempHost.length(), hostBytes, 0);
				String host = new String(hostBytes);
				_previewText = host + " : " + msg;
			}
			else{
				_previewText = "new meeesage arrived.";
			}
			
			if(NotificationSettingsActivity.getPopup(context)){
				boolean existPrePopup = NotificationPopupActivity.isAlive();
				
				// && binds tighter than ||, so this reads (screen off and off-mode enabled) or a
				// popup already open; for example with the screen on and no popup open the lighter
				// popup is used.
				if(!ScreenManager.isScreenOn(context) && NotificationSettingsActivity.getOffmode(context) || existPrePopup){
					// Counts this message on the popup activity before it is started, so a popup
					// already open tracks how many messages it has.
					NotificationPopupActivity.incrementRefCount();
					// NEW_TASK is needed to start an activity from a service context, and
					// CLEAR_TOP reuses the popup already on the stack.
					Intent popupActivityIntent = new Intent(context, NotificationPopupActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					popupActivityIntent.putExtra(GC.Key.NOTIFICATION_MSG, _previewText);
					if(existPrePopup)
						popupActivityIntent.putExtra(GC.Key.NOTIFICATION_POPUP_INIT , false);
					context.startActivity(popupActivityIntent);
				}
				else{
					// The thread only posts to the handler, so the popup itself is shown on the
					// handler's thread. The message carries this push's text.
					final String previewText = _previewText;
					Thread t = new Thread(new Runnable(){
						public void run(){
							handler.obtainMessage(0, previewText).sendToTarget();
						}
				    });
					// handler에게 메시지 보냄
					t.start();
				}
			}
			NotificationManager notimanager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			// Tapping the notification brings MainActivity forward, reusing an existing instance
			// via CLEAR_TOP with SINGLE_TOP.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			android.app.Notification noti = new android.app.Notification();
			noti.icon = R.drawable.icon; // 아이콘
		
			noti.tickerText = _previewText;
			
			noti.when = System.currentTimeMillis();
			
			// The default flags are separate bits, so adding them equals OR-ing them: lights alone
			// is 4, plus sound 1 and vibrate 2 gives 7.
			int notificatonEffect = android.app.Notification.DEFAULT_LIGHTS;
			if(NotificationSettingsActivity.getSound(context))
				notificatonEffect = notificatonEffect + android.app.Notification.DEFAULT_SOUND;
			if(NotificationSettingsActivity.getVibrate(context))
				notificatonEffect = notificatonEffect + android.app.Notification.DEFAULT_VIBRATE;
			
			noti.defaults |= notificatonEffect;
			
			// Removes the notification once the user taps it.
			noti.flags = android.app.Notification.FLAG_AUTO_CANCEL;
			
			_notificationCount++;
			noti.number = GCMIntentService._notificationCount;

			noti.setLatestEventInfo(context, getResources().getString(R.string.app_name), _previewText, contentIntent);
			// Id 0 is always used, so each push replaces the previous entry and only the count
			// shows how many arrived.
			notimanager.notify(0, noti);		
		}
	}

}
