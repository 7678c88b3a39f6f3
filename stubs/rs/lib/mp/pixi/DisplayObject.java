// Stand-in for the host's display object (rs.lib.mp.pixi): holds what the code reads, draws nothing.
package rs.lib.mp.pixi;

public class DisplayObject {
    private String name;
    private boolean visible = true;
    private float x, y, alpha = 1f, rotation, scale = 1f, scaleX = 1f, scaleY = 1f;
    private float width, height, xLeft;
    private Rectangle hitRect;
    private boolean interactive;
    private boolean disposed;
    DisplayObjectContainer parent;
    private float[] colorTransform;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** The name's hash: String.hashCode(), the same function as the project's name hashing. */
    public int getNameHash() { return name == null ? 0 : name.hashCode(); }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; this.scaleX = Math.signum(scaleX) * scale; this.scaleY = scale; }
    public float getScaleX() { return scaleX; }
    public void setScaleX(float scaleX) { this.scaleX = scaleX; }
    public float getScaleY() { return scaleY; }
    public void setScaleY(float scaleY) { this.scaleY = scaleY; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
    public float getXLeft() { return xLeft; }
    public void setXLeft(float xLeft) { this.xLeft = xLeft; }
    public Rectangle getHitRect() { return hitRect; }
    public void setHitRect(Rectangle hitRect) { this.hitRect = hitRect; }
    public void setInteractive(boolean interactive) { this.interactive = interactive; }

    /** The depth the object is drawn at instead of its world depth; NaN for its world depth. */
    private float pseudoZ = Float.NaN;
    public float getPseudoZ() { return pseudoZ; }
    public void setPseudoZ(float v) { pseudoZ = v; }

    /** The tint the host would draw the object with. */
    private int color = 0xffffff;
    public void setColor(int color) { this.color = color; }

    public DisplayObjectContainer getParent() { return parent; }
    public DisplayObjectContainer requireParent() {
        if (parent == null) throw new IllegalStateException(name + " has no parent");
        return parent;
    }
    public boolean isOnStage() { return parent != null && (parent instanceof Stage || parent.isOnStage()); }

    /** Global coordinates of a local point: containers sit at the origin here. */
    public geom.Vector2 localToGlobal(geom.Vector2 p) { return new geom.Vector2(p.getX() + x, p.getY() + y); }
    /** Writes the global point into [out] and returns it. */
    public geom.Vector2 localToGlobal(geom.Vector2 p, geom.Vector2 out) {
        geom.Vector2 global = localToGlobal(p);
        out.setX(global.getX());
        out.setY(global.getY());
        return out;
    }
    public geom.Vector2 globalToLocal(geom.Vector2 p) { return new geom.Vector2(p.getX() - x, p.getY() - y); }
    /** Writes the local point into [out] and returns it. */
    public geom.Vector2 globalToLocal(geom.Vector2 p, geom.Vector2 out) {
        geom.Vector2 local = globalToLocal(p);
        out.setX(local.getX());
        out.setY(local.getY());
        return out;
    }

    public float[] requestColorTransform() {
        if (colorTransform == null) colorTransform = new float[] {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
        return colorTransform;
    }
    public void setColorTransform(float[] ct) { colorTransform = ct; }
    public void applyColorTransform() {}

    /** Taps on this object (the host's input). */
    public final rs.core.event.EventSignal<RsMotionEvent> onTap = new rs.core.event.EventSignal<>();

    /** Called when added to a container. */
    protected void doAdded() {}
    /** Called when the object comes onto the stage, and when it leaves it. */
    protected void doStageAdded() {}
    protected void doStageRemoved() {}

    void stageAdded() {
        doStageAdded();
        if (this instanceof DisplayObjectContainer) for (DisplayObject c : new java.util.ArrayList<>(((DisplayObjectContainer) this).getChildren())) c.stageAdded();
    }

    void stageRemoved() {
        if (this instanceof DisplayObjectContainer) for (DisplayObject c : new java.util.ArrayList<>(((DisplayObjectContainer) this).getChildren())) c.stageRemoved();
        doStageRemoved();
    }
    /** Called when removed from its container. */
    protected void doRemoved() {}
    protected void doDispose() {}

    public boolean isDisposed() { return disposed; }
    public void dispose() {
        if (disposed) return;
        disposed = true;
        if (parent != null) parent.removeChild(this);
        doDispose();
    }
}
