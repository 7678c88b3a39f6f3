// Stand-in for the host's stage (rs.lib.mp.pixi): the root container of what is shown.
package rs.lib.mp.pixi;

public class Stage extends DisplayObjectContainer {
    private float width = 960f, height = 960f;
    private static final Stage SHARED = new Stage();

    /** The stage the host shares among its parts for scratch objects (a colour transform). */
    public static Stage shared() { return SHARED; }

    /** The stage's pointer tracker: nothing is tracked here. */
    public Object getTracker() { return null; }

    /** The drawing engine of the stage, with its projector: a plain one here. */
    public Engine getEngine() { return engine; }
    private final Engine engine = new Engine();

    public static class Engine {
        private final projection.Projector projector = new projection.Projector();
        public projection.Projector getProjector() { return projector; }
    }

    /** The shared drawing resources (shaders, textures): none here. */
    public Object getResources() { return null; }

    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }

    /** The screen the stage is shown on: the stage's own size here. */
    public Screen getScreen() { return screen; }
    private final Screen screen = new Screen();

    public class Screen {
        public float width() { return width; }
    }
}
