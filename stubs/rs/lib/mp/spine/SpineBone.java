// Stand-in for the host's spine bone: a blank placeholder bone.
package rs.lib.mp.spine;

public class SpineBone {
    private final String name;
    public float x, y, scaleX = 1f, scaleY = 1f, worldX, worldY, rotation;

    public SpineBone(String name) { this.name = name; }

    public String getName() { return name; }
    public float getScale() { return scaleX; }
}
