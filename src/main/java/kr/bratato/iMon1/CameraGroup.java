/*
 * Sends move and zoom requests out to a set of member cameras, so one gesture drives them all. A
 * member added twice is held once, and groups can nest.
 */
package kr.bratato.iMon1;

import java.util.HashSet;
import java.util.Set;

public class CameraGroup extends Camera {
    private Set<Camera> _cameraSet = new HashSet<Camera>();

    /**
     * A group has no figure of its own; it forwards to its member cameras.
     */
    @Override
    public void setFigure(ICameraFigure figure) {
    }

    public void addCamera(Camera camera) {
        _cameraSet.add(camera);
    }

    public void removeCamera(Camera camera) {
        _cameraSet.remove(camera);
    }

    @Override
    public void move(float dx, float dy) {
        // Iterating the hash set moves the members in no fixed order.
        for (Camera camera : _cameraSet) {
            camera.move(dx, dy);
        }
    }

    @Override
    public void zoom(float px, float py, float scaleX, float scaleY) {
        for (Camera camera : _cameraSet) {
            camera.zoom(px, py, scaleX, scaleY);
        }
    }
}
