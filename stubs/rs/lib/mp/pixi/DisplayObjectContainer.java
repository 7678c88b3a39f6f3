// Stand-in for the host's display container (rs.lib.mp.pixi).
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;

public class DisplayObjectContainer extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() { return children; }

    public void addChild(DisplayObject child) {
        if (child.parent != null) child.parent.removeChild(child);
        children.add(child);
        child.parent = this;
        child.doAdded();
        if (isOnStage() || this instanceof Stage) child.stageAdded();
    }

    /** Adds [child] at [index] in the drawing order (0 is drawn first). */
    public void addChildAt(DisplayObject child, int index) {
        addChild(child);
        children.remove(child);
        children.add(Math.min(index, children.size()), child);
    }

    public void removeChild(DisplayObject child) {
        boolean onStage = isOnStage() || this instanceof Stage;
        if (children.remove(child)) {
            if (onStage) child.stageRemoved();
            child.parent = null;
            child.doRemoved();
        }
    }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject c : children) if (name.equals(c.getName())) return c;
        return null;
    }

    public DisplayObject getChildByNameOrNullRecursive(String name) {
        DisplayObject d = getChildByName(name);
        if (d != null) return d;
        for (DisplayObject c : children) {
            if (c instanceof DisplayObjectContainer) {
                d = ((DisplayObjectContainer) c).getChildByNameOrNullRecursive(name);
                if (d != null) return d;
            }
        }
        return null;
    }

    public void disposeChildren() {
        for (DisplayObject c : new ArrayList<>(children)) c.dispose();
    }

    @Override
    protected void doDispose() {
        for (DisplayObject c : new ArrayList<>(children)) c.dispose();
    }
}
