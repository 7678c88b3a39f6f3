// Stand-in for the host's clip: a display object playing a frame animation (blank here); each
// start of play is printed to the run's trace.
package rs.lib.mp.pixi;

public class Clip extends DisplayObject {
    private boolean playing;

    public Clip(String name) { setName(name); }

    public boolean isPlaying() { return playing; }
    public void setPlay(boolean play) {
        if (play && !playing) host.Trace.INSTANCE.line("anim: " + getName());
        playing = play;
    }
}
