// Stand-in for the host's flying birds part: draws nothing.
package parts;

public class Birds extends HorsePartBase {
    private String birdName;
    private float flockSize;

    public Birds(float z, String name, String layer) { setDistance(z); }

    public String getBirdName() { return birdName; }
    public void setBirdName(String birdName) { this.birdName = birdName; }
    public void setFlockSize(float size) { flockSize = size; }
}
