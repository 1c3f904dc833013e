/*
 * Callbacks from a media player view for paging between layouts, toggling the layout and touches
 * outside its controls.
 */
package kr.bratato.iMon1;

import android.view.MotionEvent;

public interface IMediaStreamPlayerControlListener {
	public void onPrevLayoutPage();
	public void onNextLayoutPage();
	public void onLayoutToggled();
	/**
	 * Receives the raw touch event so the listener can read its position.
	 */
	public void onNonControlRegionTouched(MotionEvent e);
}
