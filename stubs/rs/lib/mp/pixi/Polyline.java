// Stand-in for the host's polyline shape (rs.lib.mp.pixi): holds its points, draws nothing.
package rs.lib.mp.pixi;

public class Polyline extends DisplayObject {
    private Object[] points = new Object[0];
    private Object[] colors = new Object[0];

    public void setPoints(Object[] points) { this.points = points; }
    public void setColors(Object[] colors) { this.colors = colors; }
}
