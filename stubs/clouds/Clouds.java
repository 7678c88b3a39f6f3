// Stand-in for the host's clouds part: draws nothing.
package clouds;

import app.math.XRange;
import parts.HorsePartBase;

public class Clouds extends HorsePartBase {
    private XRange heightRange, distanceRange;

    public XRange getHeightRange() { return heightRange; }
    public void setHeightRange(XRange r) { heightRange = r; }
    public XRange getDistanceRange() { return distanceRange; }
    public void setDistanceRange(XRange r) { distanceRange = r; }
}
