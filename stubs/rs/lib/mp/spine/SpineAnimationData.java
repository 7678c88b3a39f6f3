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

    /**
     * The placeholder skeleton has no events of its own; these are the ones of the real skeletons
     * that the code waits for: grandpa lets go of the stick at frame 20 of "dog/throw_stick" (the
     * frame from which DogStickScene hides the stick in his hand); grandma sets the milk bowl down
     * ("on") and picks it up ("off") in her bowl clips at the door.
     */
    public SpineAnimationData() {
        addEvent("dog/throw_stick", 20, "stick");
        addEvent("bowl_milk/take_out", 210, "on");
        addEvent("bowl_milk/take_in", 180, "off");
    }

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
