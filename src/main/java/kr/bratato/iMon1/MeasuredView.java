/*
 * A View that keeps its own pan-and-zoom Matrix, applies it to the canvas before subclasses draw,
 * and clamps every change so the content origin never moves right of or below the screen origin
 * and the visible extent stays within subclass-supplied bounds. Pans go through transform(x, y)
 * and zooms through transform(pivot, scale); both clamp in adjustTransform before redrawing.
 * Subclasses draw in content coordinates through onDrawOnCanvasTransformed and may override the
 * bound hooks. The map methods convert points between screen and content space with the same
 * matrix.
 */
package kr.bratato.iMon1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class MeasuredView extends View {
	
	/**
	 * Sentinel meaning "no limit" for the bound hooks; it is compared by exact equality, so a real
	 * bound of -1 cannot be expressed.
	 */
	protected static final int INFINITE = -1;
	
	/**
	 * Starts as identity and only ever receives post-translate and post-scale calls, so each
	 * change is applied in screen space on top of the previous ones.
	 */
	private Matrix _transform = new Matrix();
	
	/**
	 * UNSPECIFIED gets a 20 px fallback; both EXACTLY and AT_MOST take the full offered size.
	 */
	private int measureWidth(int measureSpec) {
		if (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED) {
			return 20;
		}
		else {
			return MeasureSpec.getSize(measureSpec);
		}
	}
	
	private int measureHeight(int measureSpec) {
		if (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED) {
			return 20;
		}
		else {
			return MeasureSpec.getSize(measureSpec);
		}
	}
	
	/**
	 * Screen position of content point (0,0); after postTranslate(-30, 10) it is (-30, 10).
	 */
	private float[] originTransformed() {
		float[] origin = new float[] {0, 0};
		_transform.mapPoints(origin);
		return origin;
	}
	
	/**
	 * Stops the origin from moving past 0: with origin x -30 and a requested +50, the result 20 >
	 * 0 becomes a translation of 30, landing the origin exactly on 0. Mutates and returns the same
	 * PointF.
	 */
	private PointF correctLowerBound(PointF translation) {
		float[] origin = originTransformed();
		if (origin[0] + translation.x > 0) {
			translation.x = -origin[0];
		}
		if (origin[1] + translation.y > 0) {
			translation.y = -origin[1];
		}
		
		return translation;
	}
	
	/**
	 * v - translation is the visible extent after the move; if it would exceed bound t, the move
	 * is cut so it lands on t. Example: measured 100, origin -30 gives v 130; with t 150 a request
	 * of -40 would reach 170, so it becomes -20.
	 */
	private PointF correctUpperBound(PointF translation) {
		float t = 0;
		float v = 0;
		
		t = visibleWidthUpperBound();
		v = getVisibleWidth();
		if (t!=INFINITE && getMeasuredWidth() > t) {
			// When the view itself is larger than the bound, panning on this axis is disabled
			// outright, overriding the lower-bound result.
			translation.x = 0;
		}
		else if (t!=INFINITE && v - translation.x > t) {
			translation.x = v - t;
		}
		
		t = visibleHeightUpperBound();
		v = getVisibleHeight();
		if (t!=INFINITE && getMeasuredHeight() > t) {
			translation.y = 0;
		}
		else if (t!=INFINITE && v - translation.y > t) {
			translation.y = v - t;
		}
		
		return translation;
	}
	
	/**
	 * The upper bound runs last, so it wins where the two limits conflict.
	 */
	private PointF correctTranslation(float x, float y) {
		PointF offset = new PointF(x, y);
		offset = correctLowerBound(offset);
		return correctUpperBound(offset);
	}
	
	/**
	 * Post-concatenating keeps the canvas's existing mapping and appends the pan and zoom on top
	 * of it.
	 */
	private void transform(Canvas c) {
		Matrix m = c.getMatrix();
		m.postConcat(_transform);
		c.setMatrix(m);
	}
	
	/**
	 * With only scales and translations applied, mapping (0,0) and (1,1) and subtracting gives the
	 * absolute scale per axis, e.g. (2, 2) after a 2x zoom plus any pan.
	 */
	private PointF getCurrentScale() {
		float[] current = new float[] {0, 0, 1, 1};
		_transform.mapPoints(current);
		
		return new PointF(current[2]-current[0], current[3]-current[1]);
	}
	
	/**
	 * Requested factor times current scale is the resulting scale; below the bound, the factor is
	 * replaced so the result equals the bound, e.g. current 1.5, bound 1, request 0.5 becomes
	 * 1/1.5.
	 */
	private PointF correctScaleLowerBound(PointF scale, PointF current) {
		if (current.x * scale.x < scaleLowerBound()) {
			scale.x = scaleLowerBound() / current.x;
		}
		if (current.y * scale.y < scaleLowerBound()) {
			scale.y = scaleLowerBound() / current.y;
		}
		
		return scale;
	}
	
	/**
	 * Same clamping against the upper bound, skipped when it is INFINITE.
	 */
	private PointF correctScaleUpperBound(PointF scale, PointF current) {
		if (scaleUpperBound()!=INFINITE && current.x * scale.x > scaleUpperBound()) {
			scale.x = scaleUpperBound() / current.x;
		}
		if (scaleUpperBound()!=INFINITE && current.y * scale.y > scaleUpperBound()) {
			scale.y = scaleUpperBound() / current.y;
		}
		
		return scale;
	}
	
	private PointF correctScale(float x, float y) {
		PointF scale = new PointF(x, y);
		PointF current = getCurrentScale();
		scale = correctScaleLowerBound(scale, current);
		return correctScaleUpperBound(scale, current);
	}
	
	/**
	 * A zero pan run through the clamps pulls content back inside its bounds after a zoom or size
	 * change pushed it out.
	 */
	private void correctError() {
		adjustTransform(0, 0);
	}
	
	private void adjustTransform(float x, float y) {
		PointF offset = correctTranslation(x, y);
		
		if (offset.x!=0 || offset.y!=0) {
			_transform.postTranslate(offset.x, offset.y);
		}
	}
	
	/**
	 * Scaling about a pivot moves the origin, so translation is re-clamped afterwards; a clamped
	 * factor of exactly 1 on both axes skips everything.
	 */
	private void adjustTransform(float pivotX, float pivotY, float scaleX, float scaleY) {
		PointF corrected = correctScale(scaleX, scaleY);
		
		if (corrected.x != 1 || corrected.y != 1) {
			_transform.postScale(corrected.x, corrected.y, pivotX, pivotY);
			correctError();
		}
	}
	
	protected float getVisibleWidth() {
		return getMeasuredWidth() - originTransformed()[0];
	}
	
	protected float getVisibleHeight() {
		return getMeasuredHeight() - originTransformed()[1];
	}
	
	/**
	 * Inverts the matrix on every call.
	 */
	protected void mapWindowPointToBase(PointF pt) {
		Matrix i = new Matrix();
		_transform.invert(i);
		
		float[] arr = new float[] {pt.x, pt.y};
		i.mapPoints(arr);
		
		pt.x = arr[0];
		pt.y = arr[1];
	}
	
	protected void mapBasePointToWindow(PointF pt) {
		float[] arr = new float[] {pt.x, pt.y};
		_transform.mapPoints(arr);
		
		pt.x = arr[0];
		pt.y = arr[1];
	}
	
	public MeasuredView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	/**
	 * super.invalidate skips the extra correctError that the override would run after
	 * adjustTransform already clamped.
	 */
	public void transform(float x, float y) {
		adjustTransform(x, y);
		super.invalidate();
	}
	
	public void transform(float pivotX, float pivotY, float scaleX, float scaleY) {
		adjustTransform(pivotX, pivotY, scaleX, scaleY);
		super.invalidate();
	}
	
	@Override
	public void invalidate() {
		correctError();
		super.invalidate();
	}
	
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}
	
	@Override protected void onDraw(Canvas canvas) {
		transform(canvas);
		onDrawOnCanvasTransformed(canvas);
	}
	
	protected void onDrawOnCanvasTransformed(Canvas canvas) {		
	}
	
	/**
	 * Default: no width limit.
	 */
	protected float visibleWidthUpperBound() {
		return INFINITE;
	}
	
	protected float visibleHeightUpperBound() {
		return INFINITE;
	}
	
	/**
	 * Default zero leaves any positive zoom unclamped at the low end.
	 */
	protected float scaleLowerBound() {
		return 0;
	}
	
	protected float scaleUpperBound() {
		return INFINITE;
	}
}
