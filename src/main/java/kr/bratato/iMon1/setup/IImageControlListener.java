/*
 * Receives each new image-to-canvas matrix after a pan, pinch or zoom animation.
 */
package kr.bratato.iMon1.setup;

import android.graphics.Matrix;

public interface IImageControlListener
{
	public void onTransformChanged(Matrix matrix);
}
