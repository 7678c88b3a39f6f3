// Stand-in for the host's key event.
package rs.lib.mp.pixi;

public class KeyEvent {
    private final int action;
    private final int keyCode;

    public KeyEvent(int action, int keyCode) { this.action = action; this.keyCode = keyCode; }

    public int action() { return action; }
    public int keyCode() { return keyCode; }
}
