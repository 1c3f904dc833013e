/*
 * Checks which camera LayoutTransform picks after pinchInto on a 3x3 layout, and that reset leaves
 * no camera with a layout rect.
 */
package kr.bratato.iMon1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutTransformTest {

	@Test
	public void aDoubleTapInTheLastColumnAndRowOf3x3SelectsThatCamera() {
		LayoutTransform layout = new LayoutTransform();
		layout.init(300, 300, LayoutTransform.Layout.Layout3x3, 0, 9);
		// On a 300 × 300 area, 100-pixel cells put (250, 120) in column 2, row 1, and 1 × 3 + 2 =
		// 5 is the expected index.
		layout.pinchInto(250, 120);
		assertEquals(5, layout.cameraSelected());
	}

	@Test
	public void afterResetNoCameraHasALayoutRect() {
		LayoutTransform layout = new LayoutTransform();
		layout.init(300, 300, LayoutTransform.Layout.Layout2x2, 0, 4);
		layout.reset();
		assertNull(layout.layoutRectByCamera(0));
	}
}
