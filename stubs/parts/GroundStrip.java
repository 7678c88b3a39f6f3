// Stand-in for the host's ground strip part (a flat scenery strip at a depth): draws nothing.
package parts;

public class GroundStrip extends HorsePartBase {
    private final String name;
    private boolean tiled;

    public GroundStrip(String name, float z) {
        this.name = name;
        setDistance(z);
    }

    public boolean getTiled() { return tiled; }
    public void setTiled(boolean tiled) { this.tiled = tiled; }
}
