package kr.bratato.iMon1;

/**
 * Receives zoom and pan gestures on a camera view as float deltas.
 */
public interface ICameraFigure {
	public void cameraZoomed(float dx1, float dy1, float dx2, float dy2);
	public void cameraMoved(float dx, float dy);
}
