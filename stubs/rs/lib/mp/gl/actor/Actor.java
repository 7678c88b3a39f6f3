// Stand-in for the host's actor (rs.lib.mp.gl.actor): a display container placed in the world,
// with a body (content), a facing direction, play state and the script it runs.
package rs.lib.mp.gl.actor;

import geom.Vector2;
import rs.core.event.SimpleSignal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import scripting.Script;

public class Actor extends DisplayObjectContainer {
    private DisplayObject content;
    private timer.Ticker ticker;
    private float worldX, worldY, worldZ;
    private float vx;
    private int direction = 2;
    private boolean play = true;
    private boolean zOrderUpdateEnabled;
    private boolean flipX;
    private Script script;
    public final SimpleSignal onDirectionChange = new SimpleSignal();

    public Actor(DisplayObject content) {
        this.content = content;
        if (content != null) addChild(content);
    }

    public DisplayObject getContent() { return content; }
    public void setContent(DisplayObject content) { this.content = content; }
    public timer.Ticker getTicker() { return ticker; }
    public void setTicker(timer.Ticker ticker) {
        this.ticker = ticker;
        if (ticker != null) ticker.getActors().add(this);
    }

    public float getWorldX() { return worldX; }
    public void setWorldX(float v) { worldX = v; }
    public float getWorldY() { return worldY; }
    public void setWorldY(float v) { worldY = v; }
    public float getWorldZ() { return worldZ; }
    public void setWorldZ(float v) { worldZ = v; }
    public Vector2 getWorldPositionXZ() { return new Vector2(worldX, worldZ); }
    public void setWorldPositionXZ(Vector2 p) { worldX = p.getX(); worldZ = p.getY(); }
    public void setWorldPosition(geom.Vector3 p) { worldX = p.getX(); worldY = p.getY(); worldZ = p.getZ(); }
    public Vector2 getWorldPositionXY() { return new Vector2(worldX, worldY); }
    public void setWorldPositionXY(Vector2 p) { worldX = p.getX(); worldY = p.getY(); }
    public float getVx() { return vx; }
    public void setVx(float vx) { this.vx = vx; }

    public int getDirection() { return direction; }
    public void setDirection(int direction) {
        if (this.direction == direction) return;
        this.direction = direction;
        onDirectionChange.dispatch();
    }

    public void setFlipX(boolean flipX) { this.flipX = flipX; }
    public void setZOrderUpdateEnabled(boolean enabled) { zOrderUpdateEnabled = enabled; }

    public boolean isPlay() { return play; }
    public void setPlay(boolean play) {
        if (this.play == play) return;
        this.play = play;
        doPlayChange(play);
    }
    protected void doPlayChange(boolean play) {}

    public Script getScript() { return script; }

    /** Cancels the running script, if any, and starts [s] as this actor's script. */
    public void runScript(Script s) {
        host.Trace.INSTANCE.line("script: " + getName() + " runs " + s.getClass().getSimpleName());
        Script old = script;
        script = s;
        if (old != null && !old.isFinished()) old.cancel();
        // The actor hears of the end first, before the listeners of the script's finish signal.
        s.getOnFinish().add(e -> {
            if (script == s) script = null;
            doScriptFinish(s);
            return kotlin.Unit.INSTANCE;
        });
        s.start();
    }

    protected void doScriptFinish(Script s) {}

    /** One frame: [dt] in milliseconds. */
    public void tick(long dt) {
        Script s = script;
        if (s != null) s.tick(dt);
    }
}
