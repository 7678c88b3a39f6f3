// Stand-in for the host's perspective projector: a pinhole camera over the ground. World x is
// across, y is up, z is depth; image x grows to the right and image y downwards.
package projection;

import geom.Vector2;
import geom.Vector3;

public class Projector {
    private float offsetY = -130f, centerX = 480f, cameraHeight = 760f, focalLength = 570f, cameraDistance = 800f;

    public void setOffsetY(float v) { offsetY = v; }
    public void setCenterX(float v) { centerX = v; }
    public void setCameraHeight(float v) { cameraHeight = v; }
    public void setFocalLength(float v) { focalLength = v; }
    public void setCameraDistance(float v) { cameraDistance = v; }

    /** Image row of the horizon. */
    private float horizonY() { return 780f + offsetY; }
    /** Camera height above the ground in world units. */
    private float eyeHeight() { return cameraHeight * 0.25f; }

    /** Image pixels per world unit at depth z. */
    public float scaleAt(float z) { return focalLength / Math.max(z, 1e-6f); }

    public float projectX(float x, float z) { return centerX + x * scaleAt(z); }
    public float projectY(float y, float z) { return horizonY() + (eyeHeight() - y) * scaleAt(z); }
    public Vector2 project(Vector3 p) { return new Vector2(projectX(p.getX(), p.getZ()), projectY(p.getY(), p.getZ())); }

    public float unprojectX(float px, float z) { return (px - centerX) / scaleAt(z); }
    public float unprojectY(float py, float z) { return eyeHeight() - (py - horizonY()) / scaleAt(z); }

    /** Depth of the ground seen at image row py. */
    public float getDepth(float py) {
        float d = py - horizonY();
        return d <= 1e-6f ? 1e6f : eyeHeight() * focalLength / d;
    }
}
