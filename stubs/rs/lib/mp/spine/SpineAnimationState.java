// Stand-in for the host's spine animation state: tracks hold entries; entries are set, queued,
// emptied and cleared as in spine. Skeletons are missing art: every animation name plays on a
// blank placeholder with the fixed length DEFAULT_DURATION (10.5 s, so the latest frame that the
// code registers an event at, 300 at 30 fps, is reached before the end).
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

public class SpineAnimationState {
    public static final float DEFAULT_DURATION = 10.5f;

    final SpineAnimationData data;
    /** The object whose state this is: its actor's name labels the trace. */
    SpineObject owner;
    /**
     * A track above 7 throws here; spine grows its track list to any index.
     */
    private final SpineTrackEntry[] current = new SpineTrackEntry[8];
    @SuppressWarnings("unchecked")
    private final List<SpineTrackEntry>[] queued = new List[8];
    private final List<SpineTrackEntry.Listener> listeners = new ArrayList<>();

    public SpineAnimationState(SpineAnimationData data) {
        this.data = data;
        for (int i = 0; i < queued.length; i++) queued[i] = new ArrayList<>();
    }

    public boolean hasAnimation(String name) { return name != null && !name.isEmpty(); }

    public float getAnimationDuration(String name) { return DEFAULT_DURATION; }

    public boolean isNull() { return false; }

    public SpineTrackEntry getCurrent(int track) { return track < current.length ? current[track] : null; }

    /** The entry queued to follow the current one on [track], if any. */
    public SpineTrackEntry getNext(int track) { return queued[track].isEmpty() ? null : queued[track].get(0); }

    public void addListener(SpineTrackEntry.Listener l) { listeners.add(l); }

    void fireGlobal(int type, SpineTrackEntry e, String name) {
        for (SpineTrackEntry.Listener l : new ArrayList<>(listeners)) l.onEvent(this, type, e, name == null ? "" : name);
    }

    private void replace(int track, SpineTrackEntry next) {
        SpineTrackEntry old = current[track];
        current[track] = next;
        if (old != null) {
            old.fire(SpineTrackEntry.INTERRUPT, null);
            old.fire(SpineTrackEntry.END, null);
            old.disposed = true;
            old.fire(SpineTrackEntry.DISPOSE, null);
        }
        if (next != null) next.fire(SpineTrackEntry.START, null);
    }

    private void clearQueue(int track) {
        for (SpineTrackEntry e : queued[track]) { e.disposed = true; e.fire(SpineTrackEntry.DISPOSE, null); }
        queued[track].clear();
    }

    private void trace(int track, String name, boolean loop, String how) {
        String who = owner == null ? "?" : owner.traceName();
        host.Trace.INSTANCE.line("anim: " + who + " tr" + track + " " + how + name + (loop ? " (loop)" : ""));
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        trace(track, name, loop, "");
        clearQueue(track);
        SpineTrackEntry e = new SpineTrackEntry(this, track, name, loop, getAnimationDuration(name));
        replace(track, e);
        return e;
    }

    /** Queues [name] after the track's last entry; with no entry it starts at once. */
    public SpineTrackEntry addAnimation(int track, String name, boolean loop, float delay) {
        trace(track, name, loop, "+ ");
        SpineTrackEntry e = new SpineTrackEntry(this, track, name, loop, getAnimationDuration(name));
        e.setDelay(delay);
        if (current[track] == null) replace(track, e);
        else queued[track].add(e);
        return e;
    }

    public SpineTrackEntry setEmptyAnimation(int track, float mixDuration) {
        clearQueue(track);
        SpineTrackEntry e = new SpineTrackEntry(this, track, null, false, 0f);
        e.setMixDuration(mixDuration);
        replace(track, e);
        return e;
    }

    public SpineTrackEntry addEmptyAnimation(int track, float mixDuration, float delay) {
        SpineTrackEntry e = new SpineTrackEntry(this, track, null, false, 0f);
        e.setMixDuration(mixDuration);
        e.setDelay(delay);
        if (current[track] == null) replace(track, e);
        else queued[track].add(e);
        return e;
    }

    public void setEmptyAnimations(float mixDuration) {
        for (int i = 0; i < current.length; i++) if (current[i] != null) setEmptyAnimation(i, mixDuration);
    }

    public void clearTrack(int track) {
        clearQueue(track);
        SpineTrackEntry old = current[track];
        if (old == null) return;
        current[track] = null;
        old.fire(SpineTrackEntry.END, null);
        old.disposed = true;
        old.fire(SpineTrackEntry.DISPOSE, null);
    }

    public void clearTracks() {
        for (int i = 0; i < current.length; i++) clearTrack(i);
    }

    /** Advances every track by dt seconds and moves on to queued entries. */
    public void update(float dt) {
        for (int i = 0; i < current.length; i++) {
            SpineTrackEntry e = current[i];
            if (e == null) continue;
            e.advance(dt);
            if (current[i] != e || queued[i].isEmpty()) continue;
            SpineTrackEntry next = queued[i].get(0);
            // Delay 0 or less waits for the first run only; spine waits for the current loop's
            // end, less the mix.
            float at = next.getDelay() > 0f ? next.getDelay() : e.getTrackDuration();
            if (e.getTrackTime() >= at) {
                queued[i].remove(0);
                current[i] = next;
                // No interrupt fires, and the overshoot is not carried into the next entry, unlike
                // spine.
                e.fire(SpineTrackEntry.END, null);
                e.disposed = true;
                e.fire(SpineTrackEntry.DISPOSE, null);
                next.fire(SpineTrackEntry.START, null);
            }
        }
    }
}
