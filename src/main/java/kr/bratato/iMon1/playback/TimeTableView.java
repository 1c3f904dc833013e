/*
 * Builds a zoomable, pannable grid with cameras as rows and time along the other axis, where a
 * long-press drag selects a time on one camera. Two AxisViews hold the camera and time scales, and
 * both TableGridView and TimeBarView listen to them. A CameraGroup over the axes applies panning
 * and pinch zooming. The inner gesture class sends touches to a GestureDetector and a pinch
 * detector, and drives the TimeBarView's selection. The TimeBarView reports back through callbacks
 * that move and relabel a floating jump button. Clicking that button passes the selected interval
 * and a one-bit camera mask to the listener set in init.
 */
package kr.bratato.iMon1.playback;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kr.bratato.base.BitMask32;
import kr.bratato.base.Interval;
import kr.bratato.iMon1.Camera;
import kr.bratato.iMon1.CameraGroup;
import kr.bratato.iMon1.PinchGestureDetector;
import kr.bratato.iMon1.R;
import kr.bratato.network.playback.TimeTable;

public class TimeTableView extends LinearLayout {
	private static final float FIXED_GRID_HEIGHT = 50.f;
	private static final float MAX_GRID_WIDTH = 120.f;
	private static final float MIN_GRID_WIDTH = 40.f;
	private static final int MOVE_JUMP_POPUP = 0;

	/**
	 * Popup moves are queued on this handler, so the layout change runs after the current touch
	 * callback. arg1 and arg2 carry the view coordinates cut to int.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MOVE_JUMP_POPUP:

				_layoutPopupJump.setMargins(popupPosXBounded(msg.arg1), popupPosYBounded(msg.arg2), 0, 0);

				_popupJump.setLayoutParams(_layoutPopupJump);
			}
		}
	};

	private AxisView _axisCamera;
	private AxisView _axisTime;

	private TableGridView _tableGrid;
	private TimeBarView _timeBars;
	private TimeTableGestureDetector _gestureDetector;

	private Button _popupJump;
	private FrameLayout.LayoutParams _layoutPopupJump;

	private CameraGroup _cameras;

	private OnTimeTableViewListener _listener;

	public interface OnTimeTableViewListener {
		public void timeSelected(Interval interval, BitMask32 channels);
	}

	public TimeTableView(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(context, R.layout.timetable, this);

		_gestureDetector = new TimeTableGestureDetector(context);

		initTimeTableComponents();
		initPopupJump();
	}

	/**
	 * Takes the largest of the current width, the text width plus padding, and the background's
	 * minimum width. For example, text 60 plus padding 20 gives 80, against a minimum of 50 and a
	 * current width of 70, so the result is 80. The background must be a NinePatchDrawable.
	 */
	private int buttonWidth(Button button) {
		int padding = button.getPaddingLeft() + button.getPaddingRight();

		String text = button.getText().toString();

		Rect rect = new Rect();
		button.getPaint().getTextBounds(text, 0, text.length(), rect);

		int buttonWidth = button.getWidth();
		int textWidth = rect.width() + padding;
		int drawableWidth = ((NinePatchDrawable) button.getBackground()).getMinimumWidth();

		if (drawableWidth < textWidth) {
			buttonWidth = (textWidth < buttonWidth) ? buttonWidth : textWidth;
		} else {
			buttonWidth = (drawableWidth < buttonWidth) ? buttonWidth : drawableWidth;
		}

		return buttonWidth;
	}

	private int buttonHeight(Button button) {
		return button.getHeight();
	}

	/**
	 * Centres the button on x and clamps it inside the view. With a view width of 480 and a button
	 * width of 80, x=20 gives -20, clamped to 0, and x=470 gives 430, clamped to 400.
	 */
	private int popupPosXBounded(float absoluteX) {
		int bounded, buttonWidth = buttonWidth(_popupJump);

		bounded = (int) absoluteX - buttonWidth / 2;

		if (bounded < 0) {
			bounded = 0;
		} else if (bounded > getMeasuredWidth() - buttonWidth) {
			bounded = getMeasuredWidth() - buttonWidth;
		}

		return bounded;
	}

	/**
	 * Puts the button's bottom edge at y, so it sits above the touch point, clamped to the range 0
	 * to view height minus button height.
	 */
	private int popupPosYBounded(float absoluteY) {
		int bounded, height = buttonHeight(_popupJump);

		bounded = (int) absoluteY - height;

		if (bounded < 0) {
			bounded = 0;
		} else if (bounded > getMeasuredHeight() - height) {
			bounded = getMeasuredHeight() - height;
		}

		return bounded;
	}

	private void movePopupJump(float absoluteX, float absoluteY) {
		Message msg = Message.obtain();
		msg.what = MOVE_JUMP_POPUP;
		msg.arg1 = (int) absoluteX;
		msg.arg2 = (int) absoluteY;

		_handler.sendMessage(msg);
	}

	private void initTimeTableComponents() {
		_axisCamera = (AxisView) findViewById(R.id.axisCamera);
		_axisTime = (AxisView) findViewById(R.id.axisTime);
		_tableGrid = (TableGridView) findViewById(R.id.tableGrid);
		_timeBars = (TimeBarView) findViewById(R.id.timeBar);

		// Equal min and max give the camera rows a fixed size, while time cells can zoom between
		// 40 and 120.
		_axisCamera.init(FIXED_GRID_HEIGHT, FIXED_GRID_HEIGHT);
		_axisTime.init(MIN_GRID_WIDTH, MAX_GRID_WIDTH);

		_tableGrid.init(_axisTime, _axisCamera);
		_timeBars.init(_tableGrid, _gestureDetector);

		// Both drawn layers listen to both axes, so any pan or zoom redraws them.
		_axisTime.addListener(_tableGrid);
		_axisTime.addListener(_timeBars);
		_axisCamera.addListener(_tableGrid);
		_axisCamera.addListener(_timeBars);

		// Wrapping both axes in one group makes each move or zoom apply to both.
		_cameras = new CameraGroup();
		_cameras.addCamera(new Camera(_axisCamera));
		_cameras.addCamera(new Camera(_axisTime));
	}

	private void initPopupJump() {
		_popupJump = (Button) findViewById(R.id.popupJump);
		_layoutPopupJump = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.LEFT);
		_popupJump.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int camera = _timeBars.getChannelSelected();
				Interval interval = _timeBars.getCurrentIntervalSelected();

				// The listener fires only when the time bars hold a selection and a listener has
				// been set.
				if (interval != null && _listener != null) {
					_listener.timeSelected(interval, new BitMask32().set(camera));
				}
			}
		});
	}

	private class TimeTableGestureDetector implements GestureDetector.OnGestureListener,
			PinchGestureDetector.OnPinchListener, TimeBarView.OnTimeBarViewListener {
		private GestureDetector _gestureDetector;
		private PinchGestureDetector _pinchDetector;

		/**
		 * True from a long press inside the grid until ACTION_UP; only while it is true do moves
		 * extend the selection.
		 */
		private boolean _pressed = false;

		public TimeTableGestureDetector(Context context) {
			_gestureDetector = new GestureDetector(context, this);
			_pinchDetector = new PinchGestureDetector(this);
		}

		private void processDragSelection(MotionEvent e) {
			int evt = e.getAction() & MotionEvent.ACTION_MASK;

			if (evt == MotionEvent.ACTION_UP) {
				// Every ACTION_UP ends the selection, whether or not a long press came before it.
				_pressed = false;

				PointF point = _tableGrid.getRelativePointFromScreen(new PointF(e.getX(), e.getY()));
				_timeBars.selectionEnd(point);
			} else if (_pressed) {
				if (evt == MotionEvent.ACTION_MOVE) {

					PointF point = _tableGrid.getRelativePointFromScreen(new PointF(e.getX(), e.getY()));

					// Negative grid coordinates mean the touch is outside the grid, so that move
					// is dropped.
					if (point.x >= 0.f && point.y >= 0.f) {
						_timeBars.selectionDrag(point);
					}
				}
			}
		}

		public boolean onTouchEvent(MotionEvent e) {
			processDragSelection(e);

			// Both detectors always see every event, with no short-circuit; the result is true
			// only when both handled it.
			boolean gestureHandled = _gestureDetector.onTouchEvent(e);
			boolean pinchHandled = _pinchDetector.onTouchEvent(e);

			return gestureHandled && pinchHandled;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				hidePopup();
			}

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			PointF point = _tableGrid.getRelativePointFromScreen(new PointF(e.getX(), e.getY()));

			if (point.x >= 0.f && point.y >= 0.f) {
				_pressed = true;
				_timeBars.selectionStart(point);
			}
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Only one-finger scrolls pan, so a two-finger pinch does not also move the table.
			if (e1.getPointerCount() == 1 && e2.getPointerCount() == 1) {
				_cameras.move(distanceX, distanceY);
			}

			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void selectionStarted(PointF point, Interval interval) {
			_popupJump.setVisibility(View.VISIBLE);
			_popupJump.setText(interval.from().time().toLocalizedString(TimeTableView.this.getContext()));
			point = new PointF(point.x, point.y);
			// Converts a copy of the grid point into view coordinates for placing the popup.
			point = _tableGrid.getAbsolutePointFromGrid(point);

			movePopupJump(point.x, point.y);
		}

		@Override
		public void selectionMoved(PointF point, Interval interval) {
			_popupJump.setText(interval.from().time().toLocalizedString(TimeTableView.this.getContext()));
			point = new PointF(point.x, point.y);
			point = _tableGrid.getAbsolutePointFromGrid(point);

			movePopupJump(point.x, point.y);
		}

		@Override
		public void selectionEnded(PointF point, Interval interval) {
			// Only the ended state adds the "Jump to " prefix, which marks the button as ready to
			// click.
			_popupJump.setText("Jump to " + interval.from().time().toLocalizedString(TimeTableView.this.getContext()));
			point = new PointF(point.x, point.y);
			point = _tableGrid.getAbsolutePointFromGrid(point);

			movePopupJump(point.x, point.y);
		}

		@Override
		public void onPinch(float centerX, float centerY, float scaleFactor) {
			// The same factor is used for both axes, so zoom stays proportional.
			_cameras.zoom(centerX, centerY, scaleFactor, scaleFactor);
		}
	}

	private void hidePopup() {
		if (_popupJump.getVisibility() == View.VISIBLE) {
			_popupJump.setVisibility(View.GONE);
		}
	}

	public void init(int cameras, TimeTable timeTable, OnTimeTableViewListener listener) {
		this._listener = listener;

		this._axisCamera.setTickCount(cameras);
		// The time axis always gets 23 ticks, and the camera axis gets one tick per camera.
		this._axisTime.setTickCount(23);
		this._timeBars.setTimeTable(timeTable);

		invalidate();
	}

	public TimeTable timeTable() {
		return _timeBars.timeTable();
	}

	public void timeTableInvisibled() {
		hidePopup();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the view goes through the combined gesture handler.
		return _gestureDetector.onTouchEvent(event);
	}
}
