// Stand-in for the host's dot shape (rs.lib.mp.pixi): draws nothing.
package rs.lib.mp.pixi;

public class Dot extends DisplayObject {
    private int color;
    private float size;

    public void setColor(int color) { this.color = color; }
    public void setSize(float size) { this.size = size; }
}
