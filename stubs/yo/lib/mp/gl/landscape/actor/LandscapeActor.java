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
        onTap.add(e -> { doTap(e); return kotlin.Unit.INSTANCE; });
    }

    public yo.lib.mp.gl.landscape.context.LandscapeContext getContext() { return landscapeView.getContext(); }

    /** The host's pointer input on the actor: a press (action 0) or a release (1). */
    public void dispatchMotion(rs.lib.mp.pixi.RsMotionEvent e) { doMotion(e); }
    protected void doMotion(rs.lib.mp.pixi.RsMotionEvent e) {}
    protected void doTap(rs.lib.mp.pixi.RsMotionEvent e) {}
    /** Called when the actor has left the landscape. */
    protected void doExited() {}
    /** Whether the pointer that pressed the actor is dragging it: the host's input here only taps. */
    public boolean isDragged() { return false; }

    public LandscapeView getLandscapeView() { return landscapeView; }
    public Landscape getLandscape() { return landscapeView.getLandscape(); }

    /** Distance from the camera in meters, from the depth. */
    public float getDistanceMeters() { return getWorldZ() / 100f; }

    public float getScreenX() { return landscapeView.getProjector().projectX(getWorldX(), getWorldZ()); }
    public float getScreenY() { return landscapeView.getProjector().projectY(getWorldY(), getWorldZ()); }
    /** Places the actor at screen x, keeping its depth. */
    public void setScreenX(float x) { setWorldX(landscapeView.getProjector().unprojectX(x, getWorldZ())); }
    /** Screen pixels per unit of the actor's body: the perspective scale at its depth times its scale. */
    public float getScreenScale() { return landscapeView.getProjector().scaleAt(getWorldZ()) * getScale(); }
    /** The actor's width on screen. */
    public float getScreenWidth() { return getWidth(); }

    /** World x at depth [z] where the actor stands just outside the view on side [direction] (1 left, 2 right). */
    public float getXOffViewport(int direction, float z) {
        float half = getScreenWidth() / 2f;
        float screenX = direction == 1 ? -half : landscapeView.getWidth() + half;
        return landscapeView.getProjector().unprojectX(screenX, z);
    }
    public float getXOffViewport(int direction) { return getXOffViewport(direction, getWorldZ()); }

    // The actor's body in the host's physics world (the kite and its ropes): ids of its bodies and
    // joints. Nothing is simulated here.
    private static long nextPhysicsId = 1;
    private final java.util.List<Long> physicsBody = new java.util.ArrayList<>();
    private int coordinateSpace;

    /** 0 the landscape's world, 1 the screen space of the view. */
    public void setCoordinateSpace(int space) { coordinateSpace = space; }
    public void addConvexShape(float density, float friction, float restitution, float linearDamping, float angularDamping, float gravityScale) {
        physicsBody.add(nextPhysicsId++);
    }
    /** A rope of bodies along the actor's line; returns the ids of its joints. */
    public java.util.List<Long> addRopeShape(float length, float density, geom.Vector2 gravity, float stiffness, boolean collide) {
        return addRopeShape(length, density, gravity, stiffness, collide, false);
    }
    public java.util.List<Long> addRopeShape(float length, float density, geom.Vector2 gravity, float stiffness, boolean collide, boolean pinned) {
        physicsBody.add(nextPhysicsId++);
        java.util.List<Long> joints = new java.util.ArrayList<>();
        joints.add(nextPhysicsId++);
        return joints;
    }
    /** Joins body [bodyIndex] of this actor to body [otherIndex] of [other] at the two anchors. */
    public long addJointBall(LandscapeActor other, int bodyIndex, int otherIndex, geom.Vector2 anchor, geom.Vector2 otherAnchor) {
        return nextPhysicsId++;
    }
    public void removeShape() { physicsBody.clear(); }
    public java.util.List<Long> getPhysicsBody() { return physicsBody; }
    public void applyTorque(float torque) {}
}
