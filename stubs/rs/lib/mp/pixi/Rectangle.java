// Stand-in for the host's rectangle (rs.lib.mp.pixi).
package rs.lib.mp.pixi;

public class Rectangle {
    public float x, y, width, height;

    public Rectangle() {}

    public Rectangle(float x, float y, float width, float height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }
}
