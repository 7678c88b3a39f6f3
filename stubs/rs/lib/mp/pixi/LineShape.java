// Stand-in for the host's line shape: draws nothing.
package rs.lib.mp.pixi;

import geom.Vector2;

public class LineShape extends DisplayObject {
    private int color;
    private float thickness;
    private Vector2 start, end;

    public void setColor(int color) { this.color = color; }
    public void setThickness(float t) { thickness = t; }
    public void setStart(Vector2 p) { start = p; }
    public void setEnd(Vector2 p) { end = p; }
}
