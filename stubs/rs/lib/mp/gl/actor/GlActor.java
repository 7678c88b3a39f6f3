// Stand-in for the host's scene-graph actor (rs.lib.mp.gl.actor).
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.DisplayObject;

public class GlActor extends WorldActor {
    public GlActor(DisplayObject content) { super(content); }
}
