// Stand-in for the host's world actor (rs.lib.mp.gl.actor).
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.DisplayObject;

public class WorldActor extends Actor {
    public WorldActor(DisplayObject content) { super(content); }
}
