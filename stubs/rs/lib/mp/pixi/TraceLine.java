// Stand-in for the host's debug trace line: draws nothing.
package rs.lib.mp.pixi;

public class TraceLine extends DisplayObject {
    private int color;
    private float lineWidth;

    public TraceLine(Object rootLayer, Object layer) {}

    public void setColor(int color) { this.color = color; }
    public void setLineWidth(float w) { lineWidth = w; }
}
