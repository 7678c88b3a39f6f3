// Stand-in for the host's pointer event (a tap on a display object).
package rs.lib.mp.pixi;

public class RsMotionEvent {
    private final float x, y;
    private final int action;
    /** Set by the receiver that handled the event. */
    public boolean consumed;

    public RsMotionEvent(float x, float y) { this(x, y, -1); }

    /** A pointer motion: action 0 down, 1 up. */
    public RsMotionEvent(float x, float y, int action) { this.x = x; this.y = y; this.action = action; }

    public int action() { return action; }

    public float getX() { return x; }
    public float getY() { return y; }
}
