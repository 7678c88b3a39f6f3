// Stand-in for the host's hot-air balloons part: draws nothing.
package balloons;

import parts.HorsePartBase;

public class Balloons extends HorsePartBase {
    private float altitude;

    public Balloons(String name, String layer) {}

    public void setAltitude(float altitude) { this.altitude = altitude; }
}
