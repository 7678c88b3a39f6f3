// Stand-in for the host's pivot description (rs.lib.mp.pixi).
package rs.lib.mp.pixi;

public class PivotInfo {
    public float x, y;
}
