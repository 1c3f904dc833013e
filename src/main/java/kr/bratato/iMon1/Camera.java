/*
 * Passes move and zoom requests on to one attached figure, which can be set at construction or
 * later; while no figure is attached, both requests are dropped.
 */
package kr.bratato.iMon1;

public class Camera {
    private ICameraFigure _figure = null;

    public Camera() {
        super();
    }

    public Camera(ICameraFigure figure) {
        setFigure(figure);
    }

    public void setFigure(ICameraFigure figure) {
        _figure = figure;
    }

    public void move(float dx, float dy) {
        if (_figure != null)
            _figure.cameraMoved(dx, dy);
    }

    public void zoom(float px, float py, float scaleX, float scaleY) {
        if (_figure != null)
            _figure.cameraZoomed(px, py, scaleX, scaleY);
    }
}
