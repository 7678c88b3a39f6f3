// Stand-in for the host's spine track entry: its track time advances with the frame's time and
// its time scale; it loops or completes and fires its listener in spine's order
// (0 start, 1 interrupt, 2 end, 3 complete, 4 dispose, 5 event).
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

public class SpineTrackEntry {
    public interface Listener {
        void onEvent(SpineAnimationState state, int type, SpineTrackEntry entry, String eventName);
    }

    public static final int START = 0, INTERRUPT = 1, END = 2, COMPLETE = 3, DISPOSE = 4, EVENT = 5;

    final SpineAnimationState state;
    final int trackIndex;
    private final String animationName;
    private boolean loop;
    private float trackTime;
    private float trackDuration;
    private float timeScale = 1f;
    private float mixDuration;
    private float alpha = 1f;
    private float delay;
    private boolean reverse;
    private boolean stopped;
    private boolean completed;
    boolean disposed;
    private Listener listener;
    private final List<Runnable> onComplete = new ArrayList<>();

    SpineTrackEntry(SpineAnimationState state, int trackIndex, String animationName, boolean loop, float duration) {
        this.state = state;
        this.trackIndex = trackIndex;
        this.animationName = animationName;
        this.loop = loop;
        this.trackDuration = duration;
    }

    /** As in spine, a disposed entry is reset: it has no animation any more. */
    public String getAnimationName() { return disposed ? null : animationName; }
    public int getTrackIndex() { return trackIndex; }
    public boolean getLoop() { return loop; }
    public void setLoop(boolean loop) { this.loop = loop; }
    public float getTrackTime() { return trackTime; }
    public void setTrackTime(float trackTime) { this.trackTime = trackTime; }
    public float getTrackDuration() { return trackDuration; }
    /** The time left until the animation's end (0 once it is reached). */
    public float getTrackRemainingTime() { return Math.max(0f, trackDuration - trackTime); }
    /** The played span of the animation: all of it. */
    public float getAnimationStart() { return 0f; }
    public float getAnimationEnd() { return trackDuration; }
    public void setTrackDuration(float trackDuration) { this.trackDuration = trackDuration; }
    public float getTimeScale() { return timeScale; }
    public void setTimeScale(float timeScale) { this.timeScale = timeScale; }
    public float getMixDuration() { return mixDuration; }
    public void setMixDuration(float mixDuration) { this.mixDuration = mixDuration; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public float getDelay() { return delay; }
    public void setDelay(float delay) { this.delay = delay; }
    public boolean getReverse() { return reverse; }
    public void setReverse(boolean reverse) { this.reverse = reverse; }

    /** True once the track time has reached the animation's end (for loops: after the first loop). */
    public boolean isComplete() { return trackTime >= trackDuration; }
    /** True while this entry is the current entry of its track. */
    public boolean isPlaying() { return !disposed && state.getCurrent(trackIndex) == this; }

    /** Entries of the blank placeholder always have an animation. */
    public boolean isNull() { return false; }

    /** Holds the pose: the track time no longer advances. */
    public void stop() { stopped = true; }

    public void setListener(Listener listener) { this.listener = listener; }
    public void removeListener() { this.listener = null; }

    public void runOnComplete(Runnable r) { onComplete.add(r); }

    void fire(int type, String eventName) {
        Listener l = listener;
        // Listeners run at once; spine's update calls them only after all tracks are updated.
        if (l != null) l.onEvent(state, type, this, eventName == null ? "" : eventName);
        state.fireGlobal(type, this, eventName);
        if (type == COMPLETE && !onComplete.isEmpty()) {
            List<Runnable> runs = new ArrayList<>(onComplete);
            onComplete.clear();
            for (Runnable r : runs) r.run();
        }
    }

    /** Advances by dt seconds; fires the frame events passed and completion. */
    void advance(float dt) {
        if (stopped || disposed) return;
        float from = trackTime;
        float to = from + dt * timeScale;
        trackTime = to;
        if (trackDuration <= 0f) {
            if (!completed) { completed = true; fire(COMPLETE, null); }
            return;
        }
        // Events fire even with reverse set; spine fires none for an entry applied in reverse.
        for (float[] ev : state.data.eventsOf(animationName)) {
            float t = ev[0];
            int name = (int) ev[1];
            // the event times of every loop passed in (from, to]
            for (float base = (float) Math.floor(from / trackDuration) * trackDuration; base <= to; base += trackDuration) {
                float at = base + t;
                if (at > from && at <= to && (loop || at <= trackDuration)) fire(EVENT, state.data.eventName(name));
                if (disposed) return;
                if (!loop) break;
            }
        }
        // All completions follow the step's events; spine fires a completion between the events
        // before and after its loop's end.
        if (loop) {
            int loopsBefore = (int) Math.floor(from / trackDuration);
            int loopsAfter = (int) Math.floor(to / trackDuration);
            for (int i = loopsBefore; i < loopsAfter && !disposed; i++) fire(COMPLETE, null);
        } else if (!completed && to >= trackDuration) {
            completed = true;
            fire(COMPLETE, null);
        }
    }
}
