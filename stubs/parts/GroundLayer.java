// Stand-in for the host's ground layer part: draws nothing.
package parts;

public class GroundLayer extends HorsePartBase {
    private final String name;
    private boolean repeatX;

    public GroundLayer(String name, float near, float far) {
        this.name = name;
        setDistance(near);
    }

    public boolean getRepeatX() { return repeatX; }
    public void setRepeatX(boolean repeatX) { this.repeatX = repeatX; }
}
