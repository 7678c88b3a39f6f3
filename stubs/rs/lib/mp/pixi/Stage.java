// Stand-in for the host's stage (rs.lib.mp.pixi): the root container of what is shown.
package rs.lib.mp.pixi;

public class Stage extends DisplayObjectContainer {
    private float width = 960f, height = 960f;

    /** The stage's pointer tracker: nothing is tracked here. */
    public Object getTracker() { return null; }

    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
}
