/*
 * Turns touches on a canvas into an image-to-canvas Matrix. One-finger drags pan the image,
 * two-finger pinches scale it about a pivot, double taps animate between half the maximum scale
 * and the fit scale, and confirmed single taps send the tapped image coordinate to the setup
 * service. onTouchEvent updates the mode used by move handling, then forwards every event to a
 * GestureDetector, which calls back onDown, onDoubleTap and onSingleTapConfirmed. After every pan
 * or scale, the image edges are held against the canvas when the image is larger, or the image is
 * centered when it is smaller, and the listener is handed the result. Both setCanvasSize and
 * setImageSize must run before touches arrive, because the boundary math reads both sizes.
 */
package kr.bratato.iMon1.setup;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import kr.bratato.iMon1.IMonApplication;

public class ImageController implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	/**
	 * Tolerance for the double-tap test, so a scale that lands just under half the maximum through
	 * float rounding still counts as zoomed in.
	 */
	private static final float FLOAT_OP_ERROR = 0.1f;
	
	/**
	 * Values for mode. onDown sets DRAG, a second pointer going down sets ZOOM, and any pointer
	 * lifting sets NONE. The field starts at 0, which is DRAG.
	 */
	private final int DRAG 			= 0;
	private final int ZOOM 			= 1;
	private final int	NONE			= 2;
	/**
	 * Limits used only until both sizes are known and setScaleLimit replaces them.
	 */
	private final int DEFAULT_MIN_SCALE	= 1;
	private final int DEFAULT_MAX_SCALE	= 2;
	
	private final int DOUBLETAP_ZOOM_DURATION	= 200;			// 더블 탭 줌인/아웃에 걸리는 시간
	
	private IMonApplication _app;
	private int 		mode;
	private Matrix 	_matrix;
	private Matrix	_inverse;		// transform/invert 메소드들에서 임시로 쓰이는 변수
	private float 	_minScale = DEFAULT_MIN_SCALE;
	private float	_maxScale = DEFAULT_MAX_SCALE;
	/**
	 * Finger distance at the previous pinch step. Its ratio to the new distance gives the
	 * incremental scale factor.
	 */
	private float 	_prevDist;
	/**
	 * Last drag position in canvas coordinates. Each move pans by the difference from it.
	 */
	private PointF 	_prevPoint;	
	/**
	 * Pivot for postScale, set from the fingers in setMidPoint or from the tap point in
	 * doubleTapZoom.
	 */
	private PointF 	_midPoint;
	private Point   _canvasSize;
	private Point	_imageSize;
	private GestureDetector _gestureDetector;
	private IImageControlListener _listener = null;
	/**
	 * Scratch array shared by every transform and inverse transform call. Results are copied back
	 * into the caller's PointF before returning.
	 */
	private float[] _pointBuffer = new float[2];
	
	public ImageController(Activity activity)
	{
		_app = (IMonApplication)activity.getApplication();
		
		_matrix = new Matrix();
		_inverse = new Matrix();
		_prevPoint = new PointF();
		_midPoint = new PointF();
		
		_gestureDetector = new GestureDetector(activity, this);
		_gestureDetector.setOnDoubleTapListener(this);
	}
	
	/**
	 * The limits are recomputed here or in setImageSize, whichever call completes the pair of
	 * sizes.
	 */
	public void setCanvasSize(int x, int y)	
	{ 
		_canvasSize = new Point(x, y); 
		
		if (_imageSize != null)
			setScaleLimit();
	}
	
	public void setImageSize(int x, int y)	
	{ 
		_imageSize = new Point(x, y);
		
		if (_canvasSize != null)
			setScaleLimit();
	}
	
	/**
	 * The minimum is the fit scale, the smaller of the two canvas/image ratios, and the maximum is
	 * four times that. Example: canvas 800x480 and image 1600x1200 give ratios 0.5 and 0.4, so min
	 * 0.4 and max 1.6.
	 */
	private void setScaleLimit()
	{
		float minScale;
		float minScaleX = (float)_canvasSize.x / (float)_imageSize.x;
		float minScaleY = (float)_canvasSize.y / (float)_imageSize.y;
		if (minScaleX < minScaleY)
			minScale = minScaleX;
		else
			minScale = minScaleY;

		_minScale = minScale;
		_maxScale = _minScale * 4.0f;
	}
	
	/**
	 * Copies the values, so later changes to the argument do not move the controller's matrix.
	 */
	public void setMatrix(Matrix matrix)
	{
		_matrix.set(matrix);
	}
	
	public void setListener(IImageControlListener listener)
	{
		_listener = listener;
	}
	
	/**
	 * Lifting any pointer sets NONE, so the finger left behind after a pinch does not pan until a
	 * new ACTION_DOWN reaches onDown through the detector.
	 */
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch(ev.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			onPointerDown(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			onMove(ev);
			break;
		}
		
		// Forwarded after the mode switch, so ACTION_DOWN reaches onDown only through this call.
		return _gestureDetector.onTouchEvent(ev);
	}
	
	/**
	 * The argument is overwritten with its image coordinates. Both image edges count as inside.
	 */
	public boolean isPointOnImage(PointF point)
	{
		inverseTransform(point);
		
		if (point.x < 0 || point.x > _imageSize.x
				|| point.y < 0 || point.y > _imageSize.y)
			return false;
		else
			return true;
	}
	
	public void transform(PointF pointCanvas)	
	{ 
		transform(_matrix, pointCanvas); 
	}
	
	/**
	 * Maps image coordinates to canvas coordinates in place.
	 */
	private void transform(Matrix matrix, PointF pointCanvas)
	{
		_pointBuffer[0] = pointCanvas.x;
		_pointBuffer[1] = pointCanvas.y;
		
		matrix.mapPoints(_pointBuffer);
		pointCanvas.set(_pointBuffer[0], _pointBuffer[1]);
	}
	
	public void inverseTransform(PointF pointImage)
	{
		inverseTransform(_matrix, pointImage);
	}
	
	/**
	 * Re-inverts the matrix on every call into the shared _inverse, then maps canvas coordinates
	 * back to image coordinates.
	 */
	private void inverseTransform(Matrix matrix, PointF pointImage)
	{
		_pointBuffer[0] = pointImage.x;
		_pointBuffer[1] = pointImage.y;
		
		matrix.invert(_inverse);
		_inverse.mapPoints(_pointBuffer);
		
		pointImage.set(_pointBuffer[0], _pointBuffer[1]);
	}

	public void notifyToListener(Matrix matrix) { _listener.onTransformChanged(matrix); }
	
	public boolean onPointerDown(MotionEvent e)
	{
		// Uses pointers 0 and 1. This distance is the baseline for the first pinch ratio in
		// onMove.
		_prevDist = distance(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
		
		mode = ZOOM;
		return true;
	}
	
	public boolean onMove(MotionEvent e)
	{
		// Panning moves by the change since the last event, then rebases on the current position.
		if(mode == DRAG)
		{
			translate(e.getX() - _prevPoint.x, e.getY() - _prevPoint.y);
			_prevPoint.set(e.getX(), e.getY());
		}
		// 두개의 포인터로 이미지에 터치한 경우 이미지를 zoom in/out한다
		else if(e.getPointerCount() == 2)
		{
			float currentDist = distance(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
			
			// The factor is clamped so the resulting scale stays within [min, max]. Example: scale
			// 1.5, max 1.6 and raw factor 1.2 would give 1.8, so the factor becomes 1.6/1.5 ≈
			// 1.067.
			float scaleFactor = scaleFactor(currentDist, _prevDist);
			float currentScale = getCurrentScale();
			
			if (currentScale * scaleFactor < _minScale)
				scaleFactor = _minScale / currentScale;
			else if (currentScale * scaleFactor > _maxScale)
				scaleFactor = _maxScale / currentScale;
			
			setMidPoint(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
			scale(scaleFactor);
			// Rebased on every step, so the factors compound step by step rather than being
			// measured from the first touch.
			_prevDist = currentDist;
		}

		return true;
	}
	
	// 현재 비트맵의 scale 값 리턴
	private float getCurrentScale()
	{
		// Radius of a unit circle after mapping. With a uniform scale s and no skew, this equals
		// s.
		return _matrix.mapRadius(1.0f);
	}
	
	private void translate(float dx, float dy)
	{
		PointF delta = new PointF(dx, dy);
		
		deltaWithBoundary(delta);
		
		// Nothing is applied or reported when clamping zeroes both axes.
		if (delta.x != 0 || delta.y != 0)
		{
			_matrix.postTranslate(delta.x, delta.y);
			notifyToListener(_matrix);
		}
	}
	
	private void deltaWithBoundary(PointF delta)
	{
		// Each axis is clamped independently. An image narrower than the canvas cannot move on
		// that axis, the right edge may not move inside the canvas, and the left edge may not pass
		// 0. Example: canvas width 800, right edge 820 and delta −50 would leave the edge at 770,
		// so delta becomes −20.
		PointF upperLeft = getUpperLeftOfImage();
		PointF bottomRight = getBottomRightOfImage();
		float widthWithScale = bottomRight.x - upperLeft.x;
		
		// Adjust delta value
		if (_canvasSize.x > widthWithScale)			// width of scaled image is smaller than that of visible region
		{
			delta.x = 0;
		}
		else if (delta.x < 0 && bottomRight.x + delta.x < _canvasSize.x)
		{
			delta.x = _canvasSize.x - bottomRight.x;
			
			// If the right edge is already inside the canvas, the correction would point against
			// the finger, so the image stays put instead.
			if (delta.x > 0)
				delta.x = 0;
		}
		else if (delta.x > 0 && upperLeft.x + delta.x > 0)
		{
			delta.x = -upperLeft.x;
		}
		
		float heightWithScale = bottomRight.y - upperLeft.y;
		
		if (_canvasSize.y > heightWithScale)		// height of scaled image is smaller than that of visible region
		{
			delta.y = 0;
		}
		else if (delta.y < 0 && bottomRight.y + delta.y < _canvasSize.y)
		{
			delta.y = _canvasSize.y - bottomRight.y;
			
			if (delta.y > 0)
				delta.y = 0;
		}
		else if (delta.y > 0 && upperLeft.y + delta.y > 0)
		{
			delta.y = -upperLeft.y;
		}
	}
	
	// 두개의 포인터 사이의 중간점을 구힌다.
	// 추가로 중간점이 이미지의 경계에 있는 경우 중간점을 경계 안쪽으로 이동시킨다
	private void setMidPoint(float x1, float y1, float x2, float y2)
	{
		_midPoint.set((x1+x2)/2.0f, (y1+y2)/2.0f);
		// midPoint의 최대 최소 값 범위를 저장한다
		PointF upperLeft = getUpperLeftOfImage();
		PointF bottomRight = getBottomRightOfImage();
		float widthWithScale = bottomRight.x - upperLeft.x;
		float heightWithScale = bottomRight.y - upperLeft.y;
		
		// crop된 부위가 없는 경우 중간점은 이미지의 정중앙이다
		if (_canvasSize.x > widthWithScale)
			_midPoint.x = _canvasSize.x / 2;
		// 중간점이 이미지 경계의 안쪽으로 안들어왔을 경우에는 이를 조정해준다
		else if (upperLeft.x >= 0)
			_midPoint.x = -upperLeft.x;
		else if (bottomRight.x <= _canvasSize.x)
			_midPoint.x = (_canvasSize.x * 2) - bottomRight.x;
		
		if (_canvasSize.y > heightWithScale)
			_midPoint.y = _canvasSize.y / 2;
		else if (upperLeft.y >= 0)
			_midPoint.y = -upperLeft.y;
		else if (bottomRight.y <= _canvasSize.y)
			_midPoint.y = (_canvasSize.y * 2) - bottomRight.y;	}
	
	// 이미지 상의 좌상(0,0)이 현재 캔버스에 그려지는 좌표값을 구한다
	private PointF getUpperLeftOfImage()
	{
		return getUpperLeftOfImage(_matrix);
	}

	// 이미지 상의 좌상(0,0)이 캔버스에 그려지는 좌표값을 구한다
	private PointF getUpperLeftOfImage(Matrix matrix)
	{
		// Image origin mapped through the given matrix.
		PointF upperLeft = new PointF(0, 0);
		transform(matrix, upperLeft);
		
		return upperLeft;
	}
	
	// 이미지 상의 우하(_imageSize) 좌표값이 현재 캔버스에 그려지는 좌표값을 구한다.
	private PointF getBottomRightOfImage()
	{
		return getBottomRightOfImage(_matrix);
	}
	
	private PointF getBottomRightOfImage(Matrix matrix)
	{
		// Image size mapped through the given matrix, which gives the canvas position of the
		// image's far corner.
		PointF bottomRight = new PointF(_imageSize);
		transform(matrix, bottomRight);
		return bottomRight;
	}
	
	private void scale(float factor)
	{
		scale(_matrix, factor);
		notifyToListener(_matrix);
	}
	
	/**
	 * Used on _matrix for pinches and on a copy for the double-tap target. The position correction
	 * is applied to the same matrix that was scaled.
	 */
	private void scale(Matrix matrix, float factor)
	{
		matrix.postScale(factor, factor, _midPoint.x, _midPoint.y);
		adjustImagePos(matrix);
	}
	
	// img의 위치가 어긋나 있으면 위치를 조정해 준다
	private void adjustImagePos(Matrix matrix)
	{
		// A narrower axis is centered. Example: canvas 800 with the image spanning 50..650 gives
		// dx = (800−650−50)/2 = 50, so the image spans 100..700. A wider axis snaps its left or
		// right edge back to the canvas edge.
		PointF upperLeft = getUpperLeftOfImage(matrix);
		PointF bottomRight = getBottomRightOfImage(matrix);
		float widthWithScale = bottomRight.x - upperLeft.x;
		float heightWithScale = bottomRight.y - upperLeft.y;

		if (_canvasSize.x > widthWithScale)		// width of scaled image is smaller than that of visible region
		{
			float dx = (_canvasSize.x - bottomRight.x - upperLeft.x) / 2.0f;
			matrix.postTranslate(dx, 0);
		}
		else if (upperLeft.x > 0)
		{
			matrix.postTranslate(-upperLeft.x, 0);
		}
		else if (bottomRight.x < _canvasSize.x)
		{
			matrix.postTranslate(_canvasSize.x - bottomRight.x, 0);
		}
		
		if (_canvasSize.y > heightWithScale)	// height of scaled image is smaller than that of visible region
		{
			float dy = (_canvasSize.y - bottomRight.y - upperLeft.y) / 2.0f;
			matrix.postTranslate(0, dy);
		}
		else if (upperLeft.y > 0)
		{
			matrix.postTranslate(0, -upperLeft.y);
		}
		else if (bottomRight.y < _canvasSize.y)
		{
			matrix.postTranslate(0, _canvasSize.y - bottomRight.y);
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e)
	{
		// Starts a drag from this point; onMove pans relative to it.
		_prevPoint.set(e.getX(), e.getY());
		
		mode = DRAG;
		
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// Panning is done in onMove rather than here.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		doubleTapZoom(e.getX(), e.getY());
		return true;
	}
	
	// 더블 탭에 의한 줌 인/아웃에 대해 animation 효과를 적용한다
	private void doubleTapZoom(float x, float y)
	{
		// The tap point is the pivot; adjustImagePos then centers or edge-snaps the target.
		_midPoint.set(x, y);

		float curScale = getCurrentScale();
		Matrix endMatrix = new Matrix(_matrix);
		
		// Toggles the zoom. With min 0.4 and max 1.6, half the max is 0.8. A scale of 0.4 zooms to
		// 0.8, and 0.8 (which is ≥ 0.7) returns to 0.4.
		if (curScale >= _maxScale / 2.0f - FLOAT_OP_ERROR)
			scale(endMatrix, _minScale / curScale);
		else
			scale(endMatrix, _maxScale / 2.0f / curScale);
		
		DoubleTapZoomAnimation animation = new DoubleTapZoomAnimation();
		// The animation writes every frame into _matrix itself and notifies _listener, so nothing
		// is reported here.
		animation.init(_matrix, endMatrix, DOUBLETAP_ZOOM_DURATION, new DecelerateInterpolator(), _listener);
		animation.startAnimation();
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		// Converts the tap from canvas to image coordinates, truncated to int before sending.
		PointF point = new PointF(e.getX(), e.getY());
		inverseTransform(point);
			
		_app.setupService().sendClickPoint((int)point.x, (int)point.y);
		return true;
	}
	
	//두점간의 거리를 알아오기 위한 함수
	private float distance(float x1, float y1, float x2, float y2)
	{
		float x = x1 - x2;
		float y = y1 - y2;
		
		return FloatMath.sqrt(x*x + y*y);
	}
	
	//이동된 두점 distance와 이전 점과의 distance가 얼마인지 알아오기위한 함수
	private float scaleFactor(float distance, float prevDistance)
	{
		// The result is above 1 when the fingers spread and below 1 when they pinch.
		return distance / prevDistance;
	}
}
