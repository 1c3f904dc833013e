package kr.bratato.iMon1;

import android.graphics.PointF;
import android.view.MotionEvent;

public class PinchGestureDetector
{
	private float _prevDistance = 0;
	private OnPinchListener _listener = null;
	
	public interface OnPinchListener {
		public void onPinch(float centerX, float centerY, float scale);
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * PinchGestureDetector 생성자
	 * 
	 * @param listener Pinch event 발생을 핸들링 할 리스너
	 */
	public PinchGestureDetector(OnPinchListener listener) {
		_listener = listener;
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * multi pointer touch의 터치 중심점간 거리를 반환한다.
	 * 
	 * @param event 터치 이벤트
	 * @return 포인터 중심점간 거리
	 */
	private float absOfPointers(MotionEvent event) {
		// This is the diagonal of the bounding box around all pointers, not a distance between two
		// chosen points. For example, pointers at (0,0) and (30,40) give 50.
		float left = -1, right = -1, top = -1, bottom = -1;
		for (int index = 0; index < event.getPointerCount(); index++) {
			if (left == -1 || left > event.getX(index)) left = event.getX(index);
			if (right == -1 || right < event.getX(index)) right = event.getX(index);
			if (top == -1 || top > event.getY(index)) top = event.getY(index);
			if (bottom == -1 || bottom < event.getY(index)) bottom = event.getY(index);
		}
		float dx = right - left;
		float dy = bottom - top;
		return (float)Math.sqrt(dx * dx + dy * dy);
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * multi pointer touch 터치 중심점의 좌표를 반환한다.
	 * 
	 * @param event 터치 이벤트
	 * @return 터치 중심점의 좌표 (PointF)
	 */
	private PointF centerOfPointers(MotionEvent event) {
		float x = 0, y = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		// This is only reached from ACTION_MOVE with at least two pointers, so the count is never
		// 0 here.
		x /= event.getPointerCount();
		y /= event.getPointerCount();
		return new PointF(x, y);
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * 터치 이벤트를 핸들링 한다.
	 * 
	 * @param event 터치 이벤트
	 * @return 함수의 처리 여부 (true: 처리, false: 처리하지 않음)
	 */
	public boolean onTouchEvent(MotionEvent event) {
		
		// ACTION_MASK strips the pointer index bits, so ACTION_POINTER_DOWN matches whichever
		// finger goes down.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// 이 곳에서 touch가 시작되었을 때, touch한 pointer의 간격을 초기화한다.
			_prevDistance = absOfPointers(event);
			break;

		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() < 2) {
				break;
			}
			
			PointF center = centerOfPointers(event);
			float distance = absOfPointers(event);
			float scale = 0;
			
			// Scale is relative to the previous move, not to the gesture start. For example, 100
			// then 120 gives 1.2. A previous distance of 0 yields no callback.
			if (_prevDistance != 0) scale = distance / _prevDistance;
			
			if (_listener != null && scale != 0) {
				_listener.onPinch(center.x, center.y, scale);
			}
			
			_prevDistance = distance;

			break;
		}
		
		// Every event is reported as handled, including ones this switch ignores.
		return true;
	}
}
