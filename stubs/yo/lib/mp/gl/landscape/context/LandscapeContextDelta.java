// Stand-in for the host's description of what changed in the landscape context.
package yo.lib.mp.gl.landscape.context;

public class LandscapeContextDelta {
    public boolean all, light, season, timeZone, weather, wind;
}
