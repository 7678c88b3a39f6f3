// Stand-in for the host's renderer: draws nothing; holds the thread controller.
package rs.lib.mp.renderer;

import rs.lib.mp.thread.ThreadController;

public class Renderer {
    private final ThreadController threadController;

    public Renderer(ThreadController threadController) { this.threadController = threadController; }

    public ThreadController getThreadController() { return threadController; }

    public String getName() { return "stand-in renderer"; }

    /** Draws an object at [pos], a fraction of the camera's bounds, at [scale]: nothing is drawn. */
    public void render(yo.lib.mp.gl.landscape.core.LandscapeView.Camera camera, geom.Vector2 pos, float scale) {}

    private int backgroundColor;
    private final Shadow shadow = new Shadow();

    public void setBackgroundColor(int color) { backgroundColor = color; }
    public Shadow getShadow() { return shadow; }

    /** The renderer's ground shadow settings. */
    public static class Shadow {
        private boolean flipped;
        private float distance, opacity, softness;

        public void setFlipped(boolean v) { flipped = v; }
        public void setDistance(float v) { distance = v; }
        public void setOpacity(float v) { opacity = v; }
        public void setSoftness(float v) { softness = v; }
    }
}
