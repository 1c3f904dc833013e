/*
 * Receives zoom and pan requests for a camera view.
 */
package kr.bratato.iMon1;

public interface ICameraFigure {
	/**
	 * Zoom is given by a focal point and separate horizontal and vertical scale factors.
	 */
	public void cameraZoomed(float px, float py, float scaleX, float scaleY);
	public void cameraMoved(float dx, float dy);
}
