/*
 * Checks that MeasuredView's pan and zoom move where a base point lands in the window, first with
 * no scale limit and then with one. Each view is measured at 100 by 100 px before it is
 * transformed. Each check maps a base point through mapBasePointToWindow and compares the result.
 */
package kr.bratato.iMon1;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MeasuredView's pan and zoom, with and without bounds. */
@RunWith(RobolectricTestRunner.class)
public class MeasuredViewTest {

	/**
	 * Measures the view at exactly 100 by 100 px and returns it.
	 */
	private static MeasuredView measured(MeasuredView view) {
		int spec = MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		return view;
	}

	/**
	 * mapBasePointToWindow changes the point it is given, so a fresh PointF is built and returned.
	 */
	private static PointF window(MeasuredView view, float x, float y) {
		PointF pt = new PointF(x, y);
		view.mapBasePointToWindow(pt);
		return pt;
	}

	@Test
	public void panAndZoomKeepToTheBoundsAndPassWithoutThem() {
		MeasuredView free = measured(new MeasuredView(RuntimeEnvironment.getApplication(), null));
		free.transform(-30, -10);
		assertEquals(new PointF(-30, -10), window(free, 0, 0));
		free.transform(0, 0, 2, 2);
		// The panned point (1-30, 1-10) = (-29, -9), doubled, gives the expected (-58, -18), so
		// this zoom scales about the window origin.
		assertEquals(new PointF(-58, -18), window(free, 1, 1));

		MeasuredView bounded = measured(new MeasuredView(RuntimeEnvironment.getApplication(), null) {
			@Override protected float scaleUpperBound() { return 3; }
		});
		// Asks for 4x while scaleUpperBound is 3, so the point (1, 1) lands at (3, 3), not (4, 4).
		bounded.transform(0, 0, 4, 4);
		assertEquals(new PointF(3, 3), window(bounded, 1, 1));
	}
}
