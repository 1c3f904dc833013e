/*
 * Renders one row per channel of a TimeTable: a stretched bitmap for every recorded interval, a
 * second bitmap over duplicated intervals, and a selection mark. Horizontal positions convert to
 * and from time of day through the grid width, which counts pixels per hour; rows come from the
 * grid height. Touch handling runs selectionStart, then selectionDrag, then selectionEnd. Each
 * step snaps the point onto recorded footage, stores the channel and a scale-aligned time, and
 * reports the point and selected interval to the listener. setTimeTable must run before any
 * selection.
 */
package kr.bratato.iMon1.playback;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import kr.bratato.base.Date;
import kr.bratato.base.DateTime;
import kr.bratato.base.Interval;
import kr.bratato.base.Time;
import kr.bratato.iMon1.MeasuredView;
import kr.bratato.iMon1.R;
import kr.bratato.network.playback.TimeTable;
import kr.bratato.network.playback.TimeTrack;

public class TimeBarView extends MeasuredView implements AxisView.OnAxisListener {
	private static final int DEFAULT_TIMEBAR_COLOR = 0xFF00FF00;
	private static final int INVALID_CHANNEL = -1;
	private static final float DEFAULT_TIMEBAR_HEIGHT = 15;
	/**
	 * Pixel distance within which a touch just outside a recorded slice still snaps to that
	 * slice's nearest edge.
	 */
	private static final float SELECTION_POINT_RADIUS = 25;
	
	private TableGridView _gridView = null;
	private float _timeBarHeight = 0;
	private TimeTable _timeTable = null;
	/**
	 * Calendar day combined with the mark's time of day to build the selected interval; it is null
	 * when the table has no dates.
	 */
	private Date _selectedDate;
	private OnTimeBarViewListener _listener;
	
	private class SelectionMarkPosition {
		private int _channel;
		private Time _time;
		
		public int channel() { return _channel; }
		public Time time() { return _time; }
		
		public void set(int channel, Time time) {
			_channel = channel;
			_time = time;
		}
	}
	
	private SelectionMarkPosition _posSelectionMark = null;
	
	private Bitmap _timeBarImage;
	private Rect _timeBarImageRect;
	private Bitmap _timeBarDuplicatedImage;

	private Bitmap _selectionMarkImage;
	
	private Rect _selectionMarkImageRect;
	
	/**
	 * True only between a successful selectionStart and the next selectionEnd; drag and end events
	 * are ignored otherwise.
	 */
	private boolean _selected = false;
	
	private float gridWidth() { return (_gridView != null) ? _gridView.gridWidth() : 0; }
	private float gridHeight() { return (_gridView != null) ? _gridView.gridHeight() : 0; }
	
	private float distanceByTime(Time time) {
		// 하루당 픽셀 수 = 그리드 길이(시간당 픽셀 수) * 24시간
		// secondsPerPixel() 함수를 이용하여 구할 수도 있음. 코드 클리어냐, 정밀도냐...?
		return gridWidth() * 24 * (time.totalSeconds() / 86400.0F);
	}
	
	/**
	 * With 60 px per hour a day spans 1440 px, giving 60 seconds per pixel; the int cast drops any
	 * fraction.
	 */
	private int secondsPerPixel() { return (int)(86400.0 / (gridWidth() * 24)); }

	private Time timeByDistance(float distance) {
		// 초단위 시간 = 픽셀단위 거리 * 하루의 초 수 / 하루당 픽셀 수
		// secondsPerPixel() 함수를 이용하여 구할 수도 있음. 코드 클리어냐, 정밀도냐...?
		return new Time((int)((86400.0 * distance) / (gridWidth() * 24)));
	}
	
	/**
	 * Floors the time to a multiple of scale, so 3725 s at scale 60 becomes 3720 s; a scale of 1
	 * or less leaves it unchanged.
	 */
	private Time scaledTime(Time datum, int scale) {
		int timeSeconds = datum.totalSeconds();
		if(scale > 1)
			timeSeconds = timeSeconds - timeSeconds % scale;
		
		return new Time(timeSeconds);
	}
	
	private float topTimeBarByChannel(int channel) {
		return (centerPosYOfChannel(channel) - (_timeBarHeight / 2));
	}

	/**
	 * Bars narrower than one pixel are widened to one pixel so very short intervals stay visible.
	 */
	private RectF getTimeBarRect(int channel, Interval interval) {
		float topTimeBarByChannel = topTimeBarByChannel(channel);
		float leftTimeBarByInterval = distanceByTime(interval.from().time());
		float rightTimeBarByInterval = distanceByTime(interval.to().time());
		if(rightTimeBarByInterval - leftTimeBarByInterval < 1)
			rightTimeBarByInterval = leftTimeBarByInterval + 1;

		return new RectF(leftTimeBarByInterval, topTimeBarByChannel, rightTimeBarByInterval, topTimeBarByChannel + _timeBarHeight);
	}
	
	/**
	 * Rounds seconds-per-pixel up to a multiple of the table scale. For example, 60 s per pixel
	 * with scale 45 gives 90, so a selected unit is never finer than either a pixel or the table's
	 * resolution.
	 */
	private int getCurrentScale(int timeTableScale) {
		int currentScale = secondsPerPixel();
		if(currentScale % timeTableScale != 0)
			currentScale = (currentScale / timeTableScale + 1) * timeTableScale;

		return currentScale;
	}
	
	/**
	 * The row under the point is its y divided by the grid height. A row without a track, or a
	 * null point, falls back to defaultChannel, which may be INVALID_CHANNEL.
	 */
	private int getChannelOfPoint(PointF pointPos, int defaultChannel) {
		int channel = defaultChannel;

		if(pointPos != null) {
			channel = (int)(pointPos.y / gridHeight());
			if(_timeTable.timeTrack(channel) == null)
				channel = defaultChannel;
		}
		
		return channel;
	}
	
	private float centerPosYOfChannel(int channel) { return (channel * gridHeight()) + (gridHeight() / 2); }
	
	/**
	 * A point inside a merged slice yields the exact time at that x and stops the search.
	 * Otherwise the nearest slice edge within SELECTION_POINT_RADIUS wins, with minValue holding
	 * the best gap so far and -1 meaning none yet. For a slice ending at 200 px, a touch at 215 px
	 * snaps to that slice's end time. Returns null when no slice is close enough or the channel
	 * has no track.
	 */
	private Time timeOfPosX(int channel, float posX) {
		TimeTrack timeTrack = _timeTable.timeTrack(channel);
		if(timeTrack != null) {
			Time retTime = null;
			float minValue = -1;
			
			List<Interval> mergedSlices = timeTrack.mergedTimeline().slices(); 
			if(mergedSlices != null) {
				for(Interval slice : mergedSlices) {
					float leftPosX = distanceByTime(slice.from().time());
					float rightPosX = distanceByTime(slice.to().time());

					if(leftPosX <= posX && posX <= rightPosX) {
						retTime = timeByDistance(posX);	break;
					} else {
						if(posX > rightPosX && (posX - SELECTION_POINT_RADIUS) < rightPosX) {
							if(minValue == -1 || (posX - rightPosX) < minValue) {
								retTime = slice.to().time();
								minValue = posX - rightPosX;
							}
						} else if(posX < leftPosX && (posX + SELECTION_POINT_RADIUS) > leftPosX) {
							if(minValue == -1 || (leftPosX - posX) < minValue) {
								retTime = slice.from().time();
								minValue = leftPosX - posX;
							}
						}
					}
				}
			}
			
			return retTime;
		}

		return null;
	}
	
	private boolean moveSelectionMarkPosition(PointF pointPos) {
		return moveSelectionMarkPosition(pointPos, INVALID_CHANNEL);
	}

	/**
	 * On success the point is rewritten in place to the snapped x and the centre of the channel's
	 * row. The stored mark time is also floored to the table scale.
	 */
	private boolean moveSelectionMarkPosition(PointF pointPos, int defaultChannel) {
		boolean ret = false;
		int channel = getChannelOfPoint(pointPos, defaultChannel);
		if(channel != INVALID_CHANNEL) {
			Time time = timeOfPosX(channel, pointPos.x);
			if(time != null) {
				pointPos.x = distanceByTime(time);
				pointPos.y = centerPosYOfChannel(channel);

				setSelectionMarkPosition(channel, scaledTime(time, _timeTable.scale()));
				ret = true;
			}
		}
		
		return ret;
	}

	/**
	 * Duplicated slices are drawn in a second pass so they cover the normal bars beneath them.
	 * Each bitmap is stretched from its full source rect to the bar rect.
	 */
	private void drawTimeBars(Canvas canvas) {
		if(_timeTable != null) {
			for(int channel : _timeTable.timeTracks().keySet())
				for(Interval interval : _timeTable.timeTrack(channel).mergedTimeline().slices())
					canvas.drawBitmap(_timeBarImage, _timeBarImageRect, getTimeBarRect(channel, interval), null);
			
			for(int channel : _timeTable.timeTracks().keySet())
				for(Interval interval : _timeTable.timeTrack(channel).mergedTimeline().duplicatedSlices())
					canvas.drawBitmap(_timeBarDuplicatedImage, _timeBarImageRect, getTimeBarRect(channel, interval), null);
		}
	}
	
	/**
	 * Centres the bitmap on the mark's time and channel row; it is skipped when the mark image
	 * failed to load.
	 */
	private void drawSelectionMark(Canvas canvas) {
		if(_posSelectionMark != null && _selectionMarkImage != null) {
			canvas.drawBitmap(_selectionMarkImage,
							  distanceByTime(_posSelectionMark.time()) - (_selectionMarkImageRect.width() / 2),
							  centerPosYOfChannel(_posSelectionMark.channel()) - (_selectionMarkImageRect.height() / 2), null);
		}
	}
	
	/**
	 * If either asset cannot be opened or read, both bars fall back to 1x1 bitmaps, green for
	 * normal and blue for duplicated, which drawBitmap then stretches to fill each bar.
	 */
	private void initTimeBarImage(Context context, String assetTimeBarImage) {
		try (InputStream bar = context.getAssets().open(assetTimeBarImage);
				InputStream duplicated = context.getAssets().open("timetable_duplicated_bar.png")) {
			_timeBarImage = BitmapFactory.decodeStream(bar);
			_timeBarDuplicatedImage = BitmapFactory.decodeStream(duplicated);
		} catch(Exception e) {
			_timeBarImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
			_timeBarImage.eraseColor(DEFAULT_TIMEBAR_COLOR);
			
			_timeBarDuplicatedImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
			_timeBarDuplicatedImage.eraseColor(Color.BLUE);
		}
		
		_timeBarImageRect = new Rect(0, 0, _timeBarImage.getWidth(), _timeBarImage.getHeight());
	}

	/**
	 * On failure the image and its rect stay null, which drawSelectionMark treats as nothing to
	 * draw.
	 */
	private void initSelectionMarkImage(Context context, String assetSelectionMarkImage) {
		try (InputStream in = context.getAssets().open(assetSelectionMarkImage)) {
			_selectionMarkImage = BitmapFactory.decodeStream(in);
			_selectionMarkImageRect = new Rect(0, 0, _selectionMarkImage.getWidth(), _selectionMarkImage.getHeight());
		} catch(Exception e) {
			_selectionMarkImage = null;
			_selectionMarkImageRect = null;
		}
	}
	
	private void notifySelectionStarted(PointF point, Interval interval) {
		if(_listener != null)
			_listener.selectionStarted(point, interval);
	}

	private void notifySelectionMoved(PointF point, Interval interval) {
		if(_listener != null)
			_listener.selectionMoved(point, interval);
	}

	private void notifySelectionEnded(PointF point, Interval interval) {
		if(_listener != null)
			_listener.selectionEnded(point, interval);
	}

	private void setSelectionMarkPosition(int channel, Time time) {
		if(_posSelectionMark == null)
			_posSelectionMark = new SelectionMarkPosition();
		
		_posSelectionMark.set(channel, time);
	}
	
	public TimeBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeBar);
		_timeBarHeight = a.getDimension(R.styleable.TimeBar_timeBarHeight, DEFAULT_TIMEBAR_HEIGHT);

		initTimeBarImage(context, a.getString(R.styleable.TimeBar_timeBarImageFromAsset));
		initSelectionMarkImage(context, a.getString(R.styleable.TimeBar_selectionMarkImageFromAsset));
		a.recycle();
	}

	public void init(TableGridView gridView, OnTimeBarViewListener listener) {
		_gridView = gridView;
		_listener = listener;
	}

	/**
	 * The selected date is the first date the calendar set yields on iteration; datum must not be
	 * null.
	 */
	public void setTimeTable(TimeTable datum) {
		_timeTable = datum;
		
		Set<Date> timeTableCalendar = _timeTable.getCalendar();
		if(!timeTableCalendar.isEmpty())
			_selectedDate = (Date)timeTableCalendar.toArray()[0];
		else
			_selectedDate = null;
	}

	/**
	 * The point is converted to base coordinates for snapping, then converted back so the listener
	 * receives the snapped point in window coordinates. If the touch is not on or near a recorded
	 * slice, nothing happens and _selected stays false.
	 */
	public void selectionStart(PointF pointPos) {
		mapWindowPointToBase(pointPos);
		if(moveSelectionMarkPosition(pointPos)) {
			_selected = true;

			invalidate();
			
			mapBasePointToWindow(pointPos);
			
			notifySelectionStarted(pointPos, getCurrentIntervalSelected());
		}
	}

	/**
	 * Passing the current channel as the fallback keeps the mark on its row when the finger
	 * crosses a row without a track.
	 */
	public void selectionDrag(PointF pointPos) {
		if(_selected) {
			mapWindowPointToBase(pointPos);
			if(moveSelectionMarkPosition(pointPos, getChannelSelected())) {
				invalidate();
				
				mapBasePointToWindow(pointPos);
				
				notifySelectionMoved(pointPos, getCurrentIntervalSelected());
			}
		}
	}

	/**
	 * _selected is cleared even when the final point fails to snap, so the mark then stays at the
	 * last dragged position.
	 */
	public void selectionEnd(PointF pointPos) {
		if(_selected) {
			mapWindowPointToBase(pointPos);
			if(moveSelectionMarkPosition(pointPos, getChannelSelected())) {
				invalidate();
				
				mapBasePointToWindow(pointPos);
				
				notifySelectionEnded(pointPos, getCurrentIntervalSelected());
			}
			
			_selected = false;
		}
	}

	/**
	 * Spans getCurrentScale seconds from the mark's time on the selected date. A mark at 10:00:00
	 * with a current scale of 90 gives 10:00:00 to 10:01:30.
	 */
	public Interval getCurrentIntervalSelected() {
		return (_posSelectionMark == null || _selectedDate == null) ? null
				: new Interval(new DateTime(_selectedDate, _posSelectionMark.time()),	
							   new DateTime(_selectedDate, _posSelectionMark.time()).addSeconds(getCurrentScale(_timeTable.scale())));
	}
	
	public int getChannelSelected() { return (_posSelectionMark != null) ? _posSelectionMark.channel() : INVALID_CHANNEL; }
	
	public TimeTable timeTable() { return _timeTable; }
	
	@Override
	protected void onDrawOnCanvasTransformed(Canvas canvas) {
		drawTimeBars(canvas);
		drawSelectionMark(canvas);
	}

	@Override
	public float visibleWidthUpperBound() {
		return (_gridView != null) ? _gridView.visibleWidthUpperBound() : super.visibleWidthUpperBound();
	}

	@Override
	public float visibleHeightUpperBound() {
		return (_gridView != null) ? _gridView.visibleHeightUpperBound() : super.visibleHeightUpperBound();
	}

	/**
	 * Only the translation is applied; the grid size is read from the grid view on each draw.
	 */
	@Override
	public void axisTransformed(float transX, float transY, float gridSize) {
		transform(transX, transY);
	}

	/**
	 * Callbacks receive the snapped point in window coordinates, together with the interval from
	 * getCurrentIntervalSelected.
	 */
	public interface OnTimeBarViewListener {
		public void selectionStarted(PointF pointOfWindow, Interval interval);
		public void selectionMoved(PointF pointOfWindow, Interval interval);
		public void selectionEnded(PointF pointOfWindow, Interval interval);
	}
}
