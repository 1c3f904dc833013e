/*
 * Draws the background grid of a playback table, with one horizontal line per Y axis tick and one
 * vertical line per X axis tick. The spacing and length of the lines come from the two AxisView
 * objects passed to init. As an axis listener it follows axis scrolling through the inherited
 * transform, and its visible bounds come from the axes once they are set.
 */
package kr.bratato.iMon1.playback;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kr.bratato.iMon1.MeasuredView;
import kr.bratato.iMon1.R;

public class TableGridView extends MeasuredView implements AxisView.OnAxisListener {
	private static final int DEFAULT_COLOR = 0xFF000000;
	
	private Paint _paintGrid;
	
	private AxisView _axisX = null;
	private AxisView _axisY = null;
	
	public TableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The line color is opaque black when the attribute is absent.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TableGrid);

		_paintGrid = new Paint();
		_paintGrid.setColor(a.getColor(R.styleable.TableGrid_color, DEFAULT_COLOR));
		a.recycle();
	}

	private float widthNeedToDrawGrids() {
		return (_axisX.axisLength() < getVisibleWidth()) ? _axisX.axisLength() : getVisibleWidth();
	}
	
	/**
	 * The first line sits one grid height from the top. With a grid height of 40 and three Y
	 * ticks, lines fall at y = 40, 80 and 120, each as long as widthNeedToDrawGrids. A zero grid
	 * height draws nothing.
	 */
	private void drawHorizontalGrid(Canvas canvas) {
		float gridHeight=gridHeight();
		
		if(gridHeight > 0) {
			float lastPosXOfGrid = widthNeedToDrawGrids();
			float lastPosYOfGrid = gridHeight();
			
			for(int idx = 0; idx < _axisY.tickCount(); idx++) {
				canvas.drawLine(0, lastPosYOfGrid, lastPosXOfGrid, lastPosYOfGrid, _paintGrid);
				lastPosYOfGrid += gridHeight();
			}
		}
	}

	private float heightNeedToDrawGrids() {
		return (_axisY.axisLength() < getVisibleHeight()) ? _axisY.axisLength() : getVisibleHeight();
	}
	
	/**
	 * Same layout turned sideways: the first line is one grid width from the left, with one line
	 * per X tick.
	 */
	private void drawVerticalGrid(Canvas canvas) {
		float gridWidth=gridWidth();
		
		if(gridWidth > 0) {
			float lastPosXOfGrid = gridWidth();
			float lastPosYOfGrid = heightNeedToDrawGrids();
			
			for(int idx = 0; idx < _axisX.tickCount(); idx++) {
				canvas.drawLine(lastPosXOfGrid, 0, lastPosXOfGrid, lastPosYOfGrid, _paintGrid);
				lastPosXOfGrid += gridWidth();
			}
		}
	}
	
	public void init(AxisView axisX, AxisView axisY) {
		_axisX = axisX;
		_axisY = axisY;
	}
	
	public float gridWidth() {
		return (_axisX != null) ? _axisX.gridSize() : 0;
	}
	
	public float gridHeight() {
		return (_axisY != null) ? _axisY.gridSize() : 0;
	}
	
	/**
	 * Modifies and returns the caller's point. The view must sit in a FrameLayout inside a
	 * LinearLayout, or the casts throw.
	 */
	public PointF getRelativePointFromScreen(PointF point) {
		point.x -= ((FrameLayout)getParent()).getLeft();
		point.y -= ((LinearLayout)getParent().getParent()).getTop();
		
		return point;
	}
	
	public PointF getAbsolutePointFromGrid(PointF point) {
		point.x = point.x + ((FrameLayout)getParent()).getLeft();
		point.y = point.y + ((LinearLayout)getParent().getParent()).getTop();
		
		return point;
	}
	
	@Override
	protected void onDrawOnCanvasTransformed(Canvas canvas) {
		drawHorizontalGrid(canvas);
		drawVerticalGrid(canvas);
	}

	@Override
	public float visibleWidthUpperBound() {
		return (_axisX != null) ? _axisX.visibleWidthUpperBound() : super.visibleWidthUpperBound();
	}

	@Override
	public float visibleHeightUpperBound() {
		return (_axisY != null) ? _axisY.visibleHeightUpperBound() : super.visibleHeightUpperBound();
	}

	/**
	 * Only the translation is applied here; the grid size is read again from the axes on every
	 * draw.
	 */
	@Override
	public void axisTransformed(float transX, float transY, float gridSize) {
		transform(transX, transY);
	}
}
