// Stand-in for the host's movie clip: a sprite that shows one of its frames.
package rs.lib.mp.pixi;

public class MovieClip extends Sprite {
    private final Texture[] frames;
    private int frame;

    public MovieClip(Texture[] frames) {
        super(frames[0]);
        this.frames = frames;
    }

    public int getFrame() { return frame; }
    public void setFrame(int frame) {
        this.frame = frame;
        setTexture(frames[frame]);
    }
}
