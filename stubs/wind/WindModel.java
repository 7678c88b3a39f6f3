// Stand-in for the host's wind model: follows the context's wind; holds the play state.
package wind;

import yo.lib.mp.gl.landscape.context.LandscapeContext;

public class WindModel {
    private LandscapeContext context;
    private boolean play;

    public void setContext(LandscapeContext context) { this.context = context; }
    public void setPlay(boolean play) { this.play = play; }
    public float getWindSpeed() { return context == null ? 0f : context.getWindSpeed(); }
    public void dispose() {}
}
