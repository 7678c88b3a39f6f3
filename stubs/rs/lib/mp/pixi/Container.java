// Stand-in for the host's plain container (rs.lib.mp.pixi).
package rs.lib.mp.pixi;

public class Container extends DisplayObjectContainer {
}
