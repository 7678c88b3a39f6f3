// Stand-in for the host's foreground plants part: draws nothing.
package parts;

public class Foreground extends HorsePartBase {
    private String assetPath;
    private float density, minStep, minSpread, maxSpread;

    public Foreground(String name) {}

    public String getAssetPath() { return assetPath; }
    public void setAssetPath(String assetPath) { this.assetPath = assetPath; }
    public void setDensity(float v) { density = v; }
    public void setMinStep(float v) { minStep = v; }
    public void setMinSpread(float v) { minSpread = v; }
    public void setMaxSpread(float v) { maxSpread = v; }
    public void setContentName(String name) {}
}
