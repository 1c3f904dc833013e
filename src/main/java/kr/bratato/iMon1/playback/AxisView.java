/*
 * Draws a scrollable, zoomable ruler along one axis: first a background image or solid color, then
 * numbered ticks one grid size apart, with divider lines when ticks sit inside grid cells. It
 * follows camera moves and zooms through ICameraFigure, shifts only along its own orientation, and
 * passes each shift with the current grid size to the registered OnAxisListener objects. Look and
 * layout come from XML attributes read in the constructor. init sets the grid size bounds, and
 * setTickCount sets how many ticks exist, which also fixes the visible upper bound along the axis.
 */
package kr.bratato.iMon1.playback;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import kr.bratato.iMon1.ICameraFigure;
import kr.bratato.iMon1.MeasuredView;
import kr.bratato.iMon1.R;

public class AxisView extends MeasuredView implements ICameraFigure {

    private static final int DEFAULT_PADDING = 5;
    private static final float DEFAULT_TEXT_SIZE = 20f;
    private static final int DEFAULT_TEXT_COLOR = Color.BLACK;
    private static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;
    private static final int DEFAULT_DIVIDER_COLOR = Color.GRAY;

    /**
     * Number of digit widths reserved for each tick label, which matches the two-digit labels
     * tickText produces.
     */
    private static final int MAX_TICK_NUMBER_ORDER = 2;

    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;

    /**
     * IN_GRID centers each label inside a grid cell and draws dividers between cells; ON_LINE
     * centers each label on a grid line.
     */
    private static final int IN_GRID = 0;
    private static final int ON_LINE = 1;

    private int _tickCount = 0;

    private Bitmap _background;
    private Set<OnAxisListener> _listeners = new HashSet<OnAxisListener>();

    private float _gridSize;
    private float _minGridSize;
    private float _maxGridSize;

    private Paint _paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint _paintDivider;
    private int _orientation;
    private int _tickPosition;
    private boolean _isTickTextCentered;

    public interface OnAxisListener {
        void axisTransformed(float dx, float dy, float gridSize);
    }

    public AxisView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styleables = context.obtainStyledAttributes(attrs, R.styleable.AxisView);
        
        _paintText.setColor(styleables.getColor(R.styleable.AxisView_textColor, DEFAULT_TEXT_COLOR));
        _paintText.setTextSize(styleables.getDimension(R.styleable.AxisView_textSize, DEFAULT_TEXT_SIZE));
        if (styleables.getBoolean(R.styleable.AxisView_bold, false)) {
            this._paintText.setTypeface(Typeface.create(this._paintText.getTypeface(), Typeface.BOLD));
        }

        this._paintDivider = new Paint();
        this._paintDivider.setColor(styleables.getColor(R.styleable.AxisView_dividerColor, DEFAULT_DIVIDER_COLOR));
        _orientation = styleables.getInt(R.styleable.AxisView_orientation, HORIZONTAL);
        _tickPosition = styleables.getInt(R.styleable.AxisView_tickPosition, ON_LINE);
        _isTickTextCentered = styleables.getBoolean(R.styleable.AxisView_isTickTextCentered, false);

        // Any exception while opening or reading the named asset falls back to a 1x1 bitmap in
        // backgroundColor, which drawBackground stretches over the whole visible area.
        try (InputStream in = context.getAssets().open(styleables.getString(R.styleable.AxisView_backgroundFromAsset))) {
            this._background = BitmapFactory.decodeStream(in);
        }
        catch (Exception e) {
            this._background = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
            this._background.eraseColor(styleables.getColor(R.styleable.AxisView_backgroundColor, DEFAULT_BACKGROUND_COLOR));
        }
        styleables.recycle();
    }

    private RectF getMeasuredRect() {
        return new RectF(0, 0, getVisibleWidth(), getVisibleHeight());
    }

    private void drawBackground(Canvas canvas) {
        if (this._background != null) {
            Rect src = new Rect(0, 0, this._background.getWidth(), this._background.getHeight());
            // Scales the whole background bitmap to the visible width and height, so the 1x1
            // fallback fills the view with one color.
            canvas.drawBitmap(this._background, src, getMeasuredRect(), null);
        }
    }

    private float tickInterval() {
        return gridSize();
    }

    private int tickCountOrder() {
        // TODO (max_divide_order이 아닌 좌/우 축의 최대 표시 자리수)
        return MAX_TICK_NUMBER_ORDER;
    }

    private float tickPosX(int index) {
        if (_orientation == HORIZONTAL) {
            if (_tickPosition == ON_LINE) {
                return (index * tickInterval() - tickTextWidth() / 2);
            } else {
                return (((index - 1) * tickInterval() + (tickInterval() - tickTextWidth()) / 2));
            }
        } else {
            if (_isTickTextCentered) {
                return (getMeasuredWidth() - tickTextWidth()) / 2;
            } else {
                return getMeasuredWidth() - tickTextWidth() - DEFAULT_PADDING;
            }
        }
    }

    private float tickPosY(int index) {
        if (_orientation == VERTICAL) {
            if (_tickPosition == ON_LINE) {
                return index * tickInterval() + tickTextHeight() / 2;
            } else {
                return index * tickInterval() - (tickInterval() - tickTextHeight()) / 2;
            }
        } else {
            if (_isTickTextCentered) {
                return (getMeasuredHeight() + tickTextHeight()) / 2;
            } else {
                return getMeasuredHeight() - DEFAULT_PADDING;
            }
        }
    }

    /**
     * Width of tickCountOrder zero digits, used as the width of any label with that many digits.
     */
    private float tickTextWidth() {
        return _paintText.measureText("0") * tickCountOrder();
    }

    private float tickTextHeight() {
        // Ascent is negative in Android font metrics, so negating it gives the height above the
        // baseline.
        return -_paintText.ascent();
    }

    private String tickText(int index) {
        // Pads to at least two digits, so 7 prints as 07, while 100 keeps all three digits.
        return String.format("%02d", index);
    }

    private void drawDivider(Canvas canvas, int tick) {
        float tickPos = tick * tickInterval();
        if (_orientation == HORIZONTAL) {
            canvas.drawLine(tickPos, 0, tickPos, getMeasuredHeight(), _paintDivider);
        } else {
            canvas.drawLine(0, tickPos, getMeasuredWidth(), tickPos, _paintDivider);
        }
    }

    private void drawTicks(Canvas canvas) {
        // Ticks are numbered from 1, so the origin gets no label and no divider.
        for (int i = 1; i <= _tickCount; i++) {
            canvas.drawText(tickText(i), tickPosX(i), tickPosY(i), _paintText);
            if (_tickPosition == IN_GRID) {
                drawDivider(canvas, i);
            }
        }
    }

    /**
     * Scales the grid, clamps it into [min, max], then shifts the axis by pos*(1 - new/old), using
     * the clamped size. For example, pos 200 with grid 50 zoomed by 2 gives grid 100 and a shift
     * of -200, while a zoom already at a bound gives ratio 1 and no shift. init must run first,
     * because a grid size of 0 makes the ratio undefined.
     */
    private void changeGridSize(float pos, float scale) {
        float prevGridSize = this._gridSize;

        this._gridSize *= scale;

        if (this._gridSize < this._minGridSize) {
            this._gridSize = this._minGridSize;
        }

        if (this._gridSize > this._maxGridSize) {
            this._gridSize = this._maxGridSize;
        }

        float translation = pos * (1 - this._gridSize / prevGridSize);

        if (_orientation == HORIZONTAL) {
            transform(translation, 0);
            notifyTransformed(translation, 0);
        } else {
            transform(0, translation);
            notifyTransformed(0, translation);
        }
    }

    private void notifyTransformed(float dx, float dy) {
        for (OnAxisListener listener: this._listeners) {
            listener.axisTransformed(dx, dy, this._gridSize);
        }
    }

    @Override
    protected void onDrawOnCanvasTransformed(Canvas canvas) {
        this.drawBackground(canvas);
        // Background is drawn first so the labels and dividers appear on top of it.
        this.drawTicks(canvas);
    }

    private void transformAxis(float dx, float dy) {
        transform(dx, dy);
        this.notifyTransformed(dx, dy);
    }

    public void init(float minGridSize, float maxGridSize) {
        this._minGridSize = minGridSize;
        this._maxGridSize = maxGridSize;
        // Starts fully zoomed out, at the minimum grid size.
        this._gridSize = minGridSize;
    }

    public void addListener(OnAxisListener listener) {
        this._listeners.add(listener);
    }

    public void removeListener(OnAxisListener listener) {
        this._listeners.remove(listener);
    }

    public void setTickCount(int tickCount) {
        this._tickCount = tickCount;
    }

    /**
     * ON_LINE needs one extra cell so the label on the last line fits: 10 ticks at grid 50 give
     * 550, while IN_GRID gives 500.
     */
    public float axisLength() {
        float gridSize = gridSize();

        if (_tickPosition == ON_LINE) {
            return gridSize * (_tickCount + 1);
        } else {
            return gridSize * _tickCount;
        }
    }

    public int tickCount() {
        return _tickCount;
    }

    public float gridSize() {
        return this._gridSize;
    }

    @Override
    public float visibleWidthUpperBound() {
        // Only the length along the axis comes from the tick layout; the cross direction keeps the
        // base bound.
        return (_orientation == HORIZONTAL) ? this.axisLength() : super.visibleWidthUpperBound();
    }

    @Override
    public float visibleHeightUpperBound() {
        return (_orientation == VERTICAL) ? this.axisLength() : super.visibleHeightUpperBound();
    }

    @Override
    public void cameraMoved(float dx, float dy) {
        // Moves opposite to the camera, and only along this axis's orientation; the other
        // component is ignored.
        if (_orientation == HORIZONTAL) {
            transformAxis(-dx, 0);
        } else {
            transformAxis(0, -dy);
        }
    }

    @Override
    public void cameraZoomed(float px, float py, float scaleX, float scaleY) {
        PointF point = new PointF(px, py);

        // The zoom pivot arrives in window coordinates and is mapped into base coordinates before
        // its component along this axis is used as the zoom center.
        mapWindowPointToBase(point);

        if (_orientation == HORIZONTAL) {
            changeGridSize(point.x, scaleX);
        } else {
            changeGridSize(point.y, scaleY);
        }
    }
}
