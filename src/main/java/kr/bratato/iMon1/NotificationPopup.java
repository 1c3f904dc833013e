/*
 * Shows a notice as a toast: it builds a horizontal row holding the app icon and the message in
 * white 18sp text on a dark blue background, then shows it vertically centered for the long
 * duration, reusing one shared Toast.
 */
package kr.bratato.iMon1;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class NotificationPopup
{
	/**
	 * Shared by every instance; created with the first caller's context and kept, so later calls
	 * only swap in a new view before showing it.
	 */
	private static Toast _toast;
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * 공지 메시지 Popup을 표시한다.
	 */
	public void show(Context context, String msg) {
		LinearLayout containerLayout = new LinearLayout(context);
		containerLayout.setPadding(10, 10, 10, 10);
		containerLayout.setOrientation(LinearLayout.HORIZONTAL);
		containerLayout.setGravity(Gravity.CENTER_VERTICAL);
		containerLayout.setBackgroundColor(Color.rgb(0, 0, 40));
		
		ImageView iconImage = new ImageView(context);
		iconImage.setImageResource(R.drawable.icon);
		
		TextView notiMsg = new TextView(context);
		notiMsg.setTextColor(Color.WHITE);
		notiMsg.setTextSize(18);
		notiMsg.setPadding(5, 0, 0, 0);
		notiMsg.setText(msg);
		
		containerLayout.addView(iconImage);
		containerLayout.addView(notiMsg);
		
		if (_toast == null) {
			_toast = new Toast(context);
		}
		
		_toast.setView(containerLayout);
		_toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		_toast.setDuration(Toast.LENGTH_LONG);
		_toast.show();
	}
}
