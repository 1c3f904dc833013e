package kr.bratato.iMon1;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class NotificationSettingsActivity extends PreferenceActivity
{
	/**
	 * These keys are read from the default shared preferences, where the PreferenceActivity screen
	 * stores its values. They must equal the keys declared in the settings resource, or the
	 * getters only ever see their defaults.
	 */
	private static final String NOTIFICATION_ALERT = "notification_alert";
	private static final String NOTIFICATION_PREVIEW = "notification_preview";
	private static final String NOTIFICATION_POPUP = "notification_popup";
	private static final String NOTIFICATION_OFFMODE = "notification_offmode";
	private static final String NOTIFICATION_SOUND = "notification_sound";
	private static final String NOTIFICATION_VIBRATE = "notification_vibrate";
	/**
	 * These defaults apply until the user changes a setting, so every notification option starts
	 * enabled.
	 */
	private static final boolean ALERT_VALUE = true;
	private static final boolean PREVIEW_VALUE = true;
	private static final boolean POPUP_VALUE = true;
	private static final boolean OFFMODE_VALUE = true;
	private static final boolean SOUND_VALUE = true;
	private static final boolean VIBRATE_VALUE = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preference screen is loaded from the layout resource directory, not from xml, so it
		// must stay a PreferenceScreen file under that name.
		addPreferencesFromResource(R.layout.notificationsettingsactivity);
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * 알림 설정 Notification 여부를 반환한다.
	 * 
	 * @param context
	 * @return 알림 설정 Notification 여부 (true: 설정, false: 설정되지 않음)
	 */
	public static boolean getAlert(Context context) {
		return getPreference(context, NOTIFICATION_ALERT, ALERT_VALUE);
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * 알림 설정 미리보기 여부를 반환한다.
	 * 
	 * @param context
	 * @return 알림 설정 미리보기 여부 (true: 설정, false: 설정되지 않음)
	 */
	public static boolean getPreview(Context context) {
		return getPreference(context, NOTIFICATION_PREVIEW, PREVIEW_VALUE);
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * 알림 설정 Popup 여부를 반환한다.
	 * 
	 * @param context
	 * @return 알림 설정 Popup 여부 (true: 설정, false: 설정되지 않음)
	 */
	public static boolean getPopup(Context context) {
		return getPreference(context, NOTIFICATION_POPUP, POPUP_VALUE);
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * 알림 설정 무응답 도움말 여부를 반환한다.
	 * 
	 * @param context
	 * @return 알림 설정 무응답 도움말 여부 (true: 설정, false: 설정되지 않음)
	 */
	public static boolean getOffmode(Context context) {
		return getPreference(context, NOTIFICATION_OFFMODE, OFFMODE_VALUE);
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * 알림 설정 벨소리 여부를 반환한다.
	 * 
	 * @param context
	 * @return 알림 설정 벨소리 여부 (true: 설정, false: 설정되지 않음)
	 */
	public static boolean getSound(Context context) {
		return getPreference(context, NOTIFICATION_SOUND, SOUND_VALUE);
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * 알림 설정 진동 여부를 반환한다.
	 * 
	 * @param context
	 * @return 알림 설정 진동 여부 (true: 설정, false: 설정되지 않음)
	 */
	public static boolean getVibrate(Context context) {
		return getPreference(context, NOTIFICATION_VIBRATE, VIBRATE_VALUE);
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * 설정 정보를 반환한다.
	 * 
	 * @param context
	 * @param key 반환받고자 하는 설정 항목
	 * @param defaultValue 설정 정보를 읽지 못한 경우 되돌려 줄 값
	 * @return 설정 값 (설정 정보를 읽지 못한 경우 defaultValue)
	 */
	private static boolean getPreference(Context context, String key, boolean defaultValue) {
		// defaultValue is returned only when the key is absent. A value stored under the key with
		// a non-boolean type makes getBoolean throw ClassCastException instead.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}
}
