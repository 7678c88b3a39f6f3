// Stand-in for the host's ambient sound controller (wind, birds): plays nothing.
package audio;

import wind.WindModel;
import yo.lib.mp.gl.landscape.context.LandscapeContext;

public class SoundController {
    private boolean play;

    public SoundController(LandscapeContext context, WindModel wind) {}

    public void setPlay(boolean play) { this.play = play; }
    public void start() {}
    public void dispose() {}
}
