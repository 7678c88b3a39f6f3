// Stand-in for the host's pointer event (a tap on a display object).
package rs.lib.mp.pixi;

public class RsMotionEvent {
    private final float x, y;
    /** Set by the receiver that handled the event. */
    public boolean consumed;

    public RsMotionEvent(float x, float y) { this.x = x; this.y = y; }

    public float getX() { return x; }
    public float getY() { return y; }
}
