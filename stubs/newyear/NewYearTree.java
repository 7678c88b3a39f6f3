// Stand-in for the host's New Year tree part: draws nothing.
package newyear;

import parts.HorsePartBase;

public class NewYearTree extends HorsePartBase {
    private float anchorX, anchorY, scale = 1f, rangeStart, rangeEnd;

    public NewYearTree(float z, String name, String layer) { setDistance(z); }

    public void setAnchorX(float v) { anchorX = v; }
    public void setAnchorY(float v) { anchorY = v; }
    public float getScale() { return scale; }
    public void setScale(float v) { scale = v; }
    public void setRangeStart(float v) { rangeStart = v; }
    public void setRangeEnd(float v) { rangeEnd = v; }
}
