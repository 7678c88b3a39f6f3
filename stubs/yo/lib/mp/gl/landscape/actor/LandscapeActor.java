// Stand-in for the host's landscape actor: an actor of a landscape view.
package yo.lib.mp.gl.landscape.actor;

import landscape.Landscape;
import rs.lib.mp.gl.actor.GlActor;
import rs.lib.mp.pixi.DisplayObject;
import yo.lib.mp.gl.landscape.core.LandscapeView;

public class LandscapeActor extends GlActor {
    private final LandscapeView landscapeView;

    public LandscapeActor(LandscapeView landscapeView, DisplayObject content) {
        super(content);
        this.landscapeView = landscapeView;
    }

    public LandscapeView getLandscapeView() { return landscapeView; }
    public Landscape getLandscape() { return landscapeView.getLandscape(); }

    /** Distance from the camera in meters, from the depth. */
    public float getDistanceMeters() { return getWorldZ() / 100f; }

    public float getScreenX() { return landscapeView.getProjector().projectX(getWorldX(), getWorldZ()); }
    public float getScreenY() { return landscapeView.getProjector().projectY(getWorldY(), getWorldZ()); }
}
