// Stand-in for the host's landscape part: a piece of a landscape with its own display container
// and distance settings; the host attaches, plays and disposes it with its landscape.
package parts;

import landscape.Landscape;
import rs.lib.mp.pixi.Container;
import yo.lib.mp.gl.landscape.context.LandscapeContext;
import yo.lib.mp.gl.landscape.core.LandscapeView;

public class HorsePartBase {
    protected Landscape landscape;
    private final Container container = new Container();
    private final java.util.List<HorsePartBase> children = new java.util.ArrayList<>();
    private float distance, maxDistance;
    private boolean flat, interactive, enabled = true, attached, disposed;

    public Container getContainer() { return container; }
    public Landscape getLandscape() { return landscape; }
    public LandscapeView getView() { return landscape.getView(); }
    public LandscapeContext getContext() { return landscape.getContext(); }
    public float getVectorScale() { return 1f; }

    public void setDistance(float d) { distance = d; }
    public float getDistance() { return distance; }
    public void setMaxDistance(float d) { maxDistance = d; }
    public void setFlat(boolean flat) { this.flat = flat; }
    public void setInteractive(boolean interactive) { this.interactive = interactive; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        onEnabledChange(enabled);
    }
    public boolean isDisposed() { return disposed; }
    public boolean isAttached() { return attached; }

    /** Adds a child part: it is attached and disposed with this one. */
    public void add(HorsePartBase part) {
        children.add(part);
        if (landscape != null) part.attach(landscape);
    }

    /** The host attaches the part to its landscape. */
    public void attach(Landscape landscape) {
        this.landscape = landscape;
        attached = true;
        landscape.getStage().addChild(container);
        doAttach();
        for (HorsePartBase c : children) c.attach(landscape);
    }

    public void detach() {
        if (!attached) return;
        for (HorsePartBase c : children) c.detach();
        doDetach();
        onUnload();
        attached = false;
    }

    public void dispose() {
        for (HorsePartBase c : children) c.dispose();
        doDispose();
        disposed = true;
    }

    protected void doAttach() {}
    protected void doDetach() {}
    protected void doDispose() {}
    protected void onEnabledChange(boolean value) {}
    protected void onUnload() {}

    /** The host builds the part's eggs (the landscape model's hidden eggs) once it is attached. */
    public void buildEggs() {}
}
