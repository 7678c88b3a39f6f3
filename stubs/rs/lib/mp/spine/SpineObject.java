// Stand-in for the host's spine object: an animation state over a blank placeholder skeleton.
// The host's frame loop calls update(dt) on every playing object (see updateAll).
package rs.lib.mp.spine;

import geom.Vector2;
import java.util.ArrayList;
import java.util.List;
import rs.core.event.EventSignal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;

public class SpineObject extends DisplayObject {
    private static final List<SpineObject> live = new ArrayList<>();

    private SpineAnimationData stateData = new SpineAnimationData();
    private SpineAnimationState state = new SpineAnimationState(stateData);
    private SpineSkeleton skeleton = new SpineSkeleton();
    private boolean loaded;
    private boolean playing = true;
    private boolean useCulling;
    private float defaultMix;
    private String path = "";
    private final Object renderer;
    private final Object spineManager;
    public final EventSignal<SpineObject> onPreUpdate = new EventSignal<>();
    public final EventSignal<SpineObject> onPostUpdate = new EventSignal<>();

    public SpineObject(Object renderer, Object spineManager) {
        this.renderer = renderer;
        this.spineManager = spineManager;
        state.owner = this;
        skeleton.owner = this;
        live.add(this);
    }

    /** The name of the actor showing this object, for the trace. */
    String traceName() {
        if (getParent() != null && getParent().getName() != null) return getParent().getName();
        return getName() != null ? getName() : path;
    }

    public SpineObject() { this(null, null); }

    /** The host's frame step: advances every playing, loaded object by dt seconds. */
    public static void updateAll(float dt) {
        for (SpineObject o : new ArrayList<>(live)) {
            if (o.loaded && o.playing && !o.isDisposed()) o.update(dt);
        }
    }

    public SpineAnimationState getState() { return state; }
    public SpineSkeleton getSkeleton() { return skeleton; }
    public SpineAnimationData getStateData() { return stateData; }

    public boolean isLoaded() { return loaded; }
    /** Marks the placeholder skeleton as loaded (the host's loaders do this). */
    public void setLoaded(String path) { this.path = path; loaded = true; }
    public String getPath() { return path; }
    public String getSkelHash() { return Integer.toHexString(path.hashCode()); }
    public int getHandle() { return loaded && !isDisposed() ? System.identityHashCode(this) : -1; }

    /** Takes over what another (loaded) object holds. */
    public void copyFrom(SpineObject other) {
        stateData = other.stateData;
        state = new SpineAnimationState(stateData);
        state.owner = this;
        skeleton = other.skeleton;
        skeleton.owner = this;
        path = other.path;
        loaded = other.loaded;
    }

    public boolean isPlaying() { return playing; }
    public void setPlaying(boolean playing) { this.playing = playing; }
    public boolean getUseCulling() { return useCulling; }
    public void setUseCulling(boolean useCulling) { this.useCulling = useCulling; }
    public float getDefaultMix() { return defaultMix; }
    public void setDefaultMix(float defaultMix) { this.defaultMix = defaultMix; }
    public Texture getTexture() { return loaded ? new Texture() : null; }

    public void update(float dt) {
        onPreUpdate.dispatch(this);
        state.update(dt);
        onPostUpdate.dispatch(this);
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        return state.setAnimation(track, name, loop);
    }

    /** With [queue] the animation is added after the current one instead of replacing it. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean queue) {
        return queue ? state.addAnimation(track, name, loop, 0f) : state.setAnimation(track, name, loop);
    }

    public void setAttachment(String slot, String attachment) {}
    public void setAttachmentColor(String slot, int color) {}
    public void setAttachmentColor(String slot, Object color) {}
    public void setSlotColorTransform(String slot, float[] ct) {}
    public void setSlotColorTransform(String slot, float[] ct, boolean combine) {}

    public void attachSkeletonToSlot(String slot, String bone, float mass, float scale, float angBias, float scaleX,
                                     float scaleY, float offsetX, float offsetY, float mixDuration, boolean discardSlot,
                                     SpineObject obj) {}
    public void removeSkeletonFromSlot(String slot) {}

    /**
     * Bones of the blank placeholder all sit at the origin, except that a clip's "motion" bone
     * (the one a level transition, ZTransition, follows) has risen one unit by a time past 0, so
     * the transition can measure its slope; the actor then keeps its depth during the clip.
     */
    public Vector2 getBonePosition(String name) { return new Vector2(0f, 0f); }
    public Vector2 getBonePosition(String name, float time) { return new Vector2(0f, "motion".equals(name) && time > 0f ? 1f : 0f); }
    public void setBonePosition(String name, float x, float y) {}
    public void setBonePosition(String name, Vector2 p) {}

    public Rectangle getBounds(int mode) { return new Rectangle(0f, 0f, 0f, 0f); }

    @Override
    protected void doDispose() {
        live.remove(this);
        state.clearTracks();
    }

    public static class Texture {
        public boolean isValid() { return true; }
    }
}
