package kr.bratato.iMon1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationPopupActivity extends Activity
{
	private static boolean _alive = false;
	/**
	 * The count starts at 1 and is reset to 1 on the first pause of a new popup.
	 * ScreenManager.release() runs only when cleanUp brings it to 0.
	 */
	private static int _refCount = 1;
	private boolean _newCreate = true;
	private Timer _timer = null;
	private AlertDialog _dialog = null;
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * 현재 NotificationPopupActivity가 살아 있는지 상태를 반환한다.
	 * 
	 * @return 현재 NotificationPopupActivity 실행 여부 (true: 실행 중, false: 실행하지 않음)
	 */
	public static boolean isAlive() {
		return _alive;
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * NotificationPopupActivity의 인스턴스 참조된 횟수를 1 증가시킨다.
	 */
	public static void incrementRefCount() {
		_refCount++;
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * NotificationPopupActivity를 종료하기 전에 마무리 작업을 수행한다.
	 * 
	 */
	private void cleanUp() {
		if (_timer != null) {
			_timer.cancel();
		}
		
		_alive = false;
		
		// cleanUp can run more than once: from a button, the back key, the timer or a later pause.
		// This guard keeps the count from going below 0.
		if (_refCount > 0) {
			_refCount--;
		}
		
		if (_refCount == 0) {
			// wake lock 및 screen 설정을 복원한다.
			ScreenManager.release();
		}
		
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// The first onPause after creation only resets the count; any later pause closes the
		// popup. Without the intent extra, _newCreate stays true.
		if (_newCreate == true) {
			_refCount = 1;
			_newCreate = false;
		} else {
			cleanUp();
		}
	}
	
	@Override
	public void onDestroy() {
		// The timer and the dialog die with this activity, also when the system destroys it.
		_timer.cancel();
		_dialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notificationpopupactivity);
		
		// 화면을 깨우고, 잠금화면에서 나타나게 한다.
		getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		_alive = true;
		
		_newCreate = getIntent().getBooleanExtra("Notification Popup initiate", true);
		
		// 화면이 꺼지지 않게 설정한다.
		ScreenManager.acquire(getApplicationContext(), getResources().getString(R.string.app_name));
		
		// 화면 잠금 대기 시간 설정을 읽음
		int screenTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
		
		// 메시지창 표시
		_dialog = new AlertDialog.Builder(this)
		.setTitle(getIntent().getStringExtra("Notification Message"))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.button_launch),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(NotificationPopupActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						
						cleanUp();
					}
				})
		.setNegativeButton(getResources().getString(R.string.button_close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cleanUp();
					}
				})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
					cleanUp();
				}
				// Returning false lets the dialog still handle the back key itself.
				return false;
			}
		})
		.show();

		// 타이머가 만료되면 종료한다.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// cleanUp runs on the main thread, as from the buttons, the back key and the pause.
				runOnUiThread(new Runnable() {
					public void run() {
						cleanUp();
					}
				});
			}
		};
		
		_timer = new Timer();

		// 화면 잠금 대기 시간보다 10초 먼저 종료한다. (10초 이하이면 대기 시간 그대로)
		_alive = true;
		// For example, a 30000 ms timeout gives a 20000 ms delay, and 8000 ms stays 8000 ms. If
		// the setting is absent, the default 0 makes the task run at once.
		_timer.schedule(task, (screenTimeout > 10000 ? screenTimeout - 10000: screenTimeout));
	}
}
