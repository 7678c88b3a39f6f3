// Stand-in for the host's solid rectangle: draws nothing.
package rs.lib.mp.pixi;

public class SolidRect extends DisplayObjectContainer {
    private int color;

    public void setColor(int color) { this.color = color; }
}
