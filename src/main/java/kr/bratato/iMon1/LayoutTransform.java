/*
 * Maps camera numbers to screen rectangles for a paged grid of 1x1, 2x2 or 3x3 cells. The selected
 * camera fixes the page: the page starts at the selection rounded down to a multiple of cells per
 * page. Every mutator rebuilds the camera-to-rectangle map, and pinchInto turns a touch point into
 * the camera under it before switching to single view. lock()/unlock() expose a lock the class
 * never takes itself, so callers must bracket multi-step use.
 */
package kr.bratato.iMon1;

import android.graphics.Rect;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kr.bratato.base.Assertion;
import kr.bratato.base.BitMask32;

public class LayoutTransform {
	
	public static enum Layout {
		Layout1x1, Layout2x2, Layout3x3
	};
	
	private ReentrantLock _lock = new ReentrantLock();
	
	private int _cameraSelected = -1;
	private Layout _currentLayout = Layout.Layout1x1;
	
	private int _width = 0;
	private int _height = 0;
	
	private int _cameraCount = 0;
	
	// map : cameraId -> layout rectangle
	private ConcurrentHashMap<Integer, Rect> _layoutRectMap = new ConcurrentHashMap<Integer, Rect>();
	
	private int dimension() {
		int retValue = -1;
		
		switch (_currentLayout) {
		case Layout1x1:
			retValue = 1;
			break;
		case Layout2x2:
			retValue = 2;
			break;
		case Layout3x3:
			retValue = 3;
			break;
		default:
			Assertion.assertFail("invalid layout dimension");
		}
		
		return retValue;
	}
	
	private int cameraCountPerPage() {
		return dimension() * dimension();
	}
	
	private int widthPerCamera() { return _width / dimension(); }
	private int heightPerCamera() { return _height / dimension(); }
	
	private int firstCamera() {
		if (_cameraSelected < 0) {
			return -1;
		} else {
			// Example: 3x3 with camera 11 selected gives (11 / 9) * 9 = 9, so the page shows
			// cameras 9 to 17.
			return (_cameraSelected / cameraCountPerPage()) * cameraCountPerPage();
		}
	}
	
	/**
	 * Row-major: in a 2x2 page starting at 4, cell (1,1) is 4 + 2*1 + 1 = 7.
	 */
	private int cameraFromCoordinate(int xCoordinate, int yCoordinate) { return firstCamera() + dimension() * yCoordinate + xCoordinate; }
	private Rect layoutRectFromCoordinate(int xCoordinate, int yCoordinate) {
		Rect rect = new Rect();
		// Integer division truncates cell sizes, e.g. width 1000 in 3x3 gives 333-pixel cells
		// whose last right edge is 999.
		rect.left = widthPerCamera() * xCoordinate;
		rect.top = heightPerCamera() * yCoordinate;
		rect.right = rect.left + widthPerCamera();
		rect.bottom = rect.top + heightPerCamera();
		return rect;
	}
	
	private void updateTransformMap() {
		// With no selection the map stays empty and layoutRectByCamera returns null; otherwise
		// every cell gets an entry, even numbers past the camera count on a partly filled last
		// page.
		_layoutRectMap.clear();
		
		if (_cameraSelected >= 0) {				
			for (int yCoordinate = 0; yCoordinate < dimension(); ++yCoordinate) {
				for (int xCoordinate = 0; xCoordinate < dimension(); ++xCoordinate) {
					_layoutRectMap.put(cameraFromCoordinate(xCoordinate, yCoordinate), layoutRectFromCoordinate(xCoordinate, yCoordinate));
				}
			}
		}
	}
	
	/**
	 * A point on a boundary belongs to the column before it.
	 */
	private int xCoordinateIncludingPoint(int x) {
		// Example width 600, 3x3: x=200 gives 0, x=201 gives 1, x=600 gives 2; the min clamps
		// leftover pixels, e.g. width 601, x=601 would give 3, clamped to 2.
		return (x <= widthPerCamera()) ? 0 : Math.min((x - 1) / widthPerCamera(), dimension() - 1);
	}
	
	private int yCoordinateIncludingPoint(int y) {
		return (y <= heightPerCamera()) ? 0 : Math.min((y - 1) / heightPerCamera(), dimension() - 1);
	}
	
	private int cameraIndexIncludingPoint(int x, int y) {
		return yCoordinateIncludingPoint(y)*dimension() + xCoordinateIncludingPoint(x);
	}
	
	public void init(int width, int height, Layout layout, int initialCamera, int cameraCount) {
		_width = width;
		_height = height;
		
		_currentLayout = layout;

		_cameraSelected = initialCamera;
		
		_cameraCount = cameraCount;
		
		// Runs last so the map reflects the new size, layout and selection together.
		updateTransformMap();
	}
	
	public void changeScreenDimension(int newWidth, int newHeight) {
		_width = newWidth;
		_height = newHeight;
		
		updateTransformMap();
	}
	
	public void lock() { 
		_lock.lock();
	}
	public void unlock() { _lock.unlock(); }
	
	public Layout currentLayout() { return _currentLayout; }
	public void setCurrentLayout(Layout newLayout) {
		_currentLayout = newLayout;
		updateTransformMap();
	}
	
	public int cameraSelected() { return _cameraSelected; }
	public void selectCamera(int camera) {
		// Only the Java assert rejects negatives here; reset() is the way to clear the selection.
		assert (camera >= 0);
		_cameraSelected = camera; 
		updateTransformMap();
	}
	
	/**
	 * firstCamera returns -1 afterwards, so no page is visible, no paging is allowed and no camera
	 * has a layout rectangle.
	 */
	public void reset() {
		_cameraSelected = -1;
		updateTransformMap();
	}
	
	public Rect layoutRectByCamera(int camera) {
		return _layoutRectMap.get(camera);
	}
	
	public BitMask32 visibleCameraMask() {
		BitMask32 retBitmask = new BitMask32();
		
		if (firstCamera() >= 0) {
			// Sets a bit for every cell on the page, without capping at the camera count.
			for (int count = 0; count < cameraCountPerPage(); count++) {
				retBitmask.set(firstCamera() + count);
			}
		}
		
		return retBitmask;
	}

	public boolean isCameraVisible(int camera) {						
		// Negative numbers return false without consulting the mask.
		return camera < 0 ? false : visibleCameraMask().isSet(camera);
	}
	
	public boolean moveToPrevLayoutPage() {
		if (!hasPrevLayoutPage()) {
			return false;
		} else {
			// Moving by a whole page keeps the selection's position within the page, e.g. 2x2 with
			// camera 6 selected moves to camera 2.
			_cameraSelected -= cameraCountPerPage();
			
			updateTransformMap();
			return true;
		}
	}
	
	public boolean hasPrevLayoutPage() {
		if (_cameraSelected < 0 || firstCamera() == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean moveToNextLayoutPage() {
		if (!hasNextLayoutPage()) {
			return false;
		} else {
			_cameraSelected += cameraCountPerPage();
			
			updateTransformMap();
			return true;
		}
	}
	
	public boolean hasNextLayoutPage() {
		// Example 3x3 with 10 cameras: selection 4 gives 0 + 9 < 10, so true; after moving to 13
		// the page starts at 9 and 18 >= 10, so false.
		if (_cameraSelected < 0 || firstCamera() + cameraCountPerPage() >= _cameraCount) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean pinchInto(int x, int y) {
		// Edges count as inside, so x == _width is accepted and clamped to the last column.
		if (x < 0 || x > _width || y < 0 || y > _height) {
			// invalid coordinate
			return false;
		}
		// Computed with the current layout before switching to 1x1, since the cell depends on the
		// grid shown when the touch happened.
		int cameraIndex = cameraIndexIncludingPoint(x, y);
		
		Log.d("DoubleTap", String.format("x = %d, y = %d, index = %d", x, y, cameraIndex));
		
		// Example: 2x2 page starting at 4, tap in the lower-right cell: selection becomes 4 + 3 =
		// 7 and the 1x1 page then starts at 7.
		_cameraSelected = firstCamera() + cameraIndex;
		if (_currentLayout != Layout.Layout1x1) {
			_currentLayout = Layout.Layout1x1;
		}
		
		updateTransformMap();
		return true;
	}
	
	public int cameraIndex(int camera) {
		return camera - firstCamera();
	}
	
	public int cameraCount() {
		return _cameraCount;
	}
}
