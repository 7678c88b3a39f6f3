// Stand-in for the host's spine animation data: the events that the code registers at frames
// (30 frames per second) of named animations.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpineAnimationData {
    private final Map<String, List<float[]>> events = new HashMap<>();
    private final List<String> names = new ArrayList<>();

    public void addEvent(String animationName, int frame, String eventName) {
        int i = names.indexOf(eventName);
        if (i < 0) { names.add(eventName); i = names.size() - 1; }
        events.computeIfAbsent(animationName, k -> new ArrayList<>()).add(new float[] {frame / 30f, i});
    }

    List<float[]> eventsOf(String animationName) {
        List<float[]> l = animationName == null ? null : events.get(animationName);
        return l == null ? new ArrayList<>() : l;
    }

    String eventName(int i) { return names.get(i); }
}
