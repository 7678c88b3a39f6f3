// Stand-in for the host's 3D world of a landscape: its camera (for screenshots) and pixel scale.
package landscape;

import geom.Vector2;

public class World {
    private final Camera camera = new Camera();
    private float pixelScale = 1f;
    private final Object scene = new Object();

    public Camera getCamera() { return camera; }
    public float getPixelScale() { return pixelScale; }
    public Object getScene() { return scene; }

    public static class Camera {
        private Vector2 targetPosition = new Vector2(0f, 0f);
        private float zoom = 1f, width = 960f, height = 960f;

        public Vector2 getTargetPosition() { return targetPosition; }
        public void setTargetPosition(Vector2 p) { targetPosition = p; }
        public float getZoom() { return zoom; }
        public void setZoom(float zoom) { this.zoom = zoom; }
        public float getWidth() { return width; }
        public float getHeight() { return height; }
        public void recalculate() {}
        public void commit() {}
    }
}
