// Stand-in for the host's landscape view: camera settings, projector, stage, sound and context access.
package yo.lib.mp.gl.landscape.core;

import landscape.Landscape;
import parts.LandscapeGroup;
import projection.Projector;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.renderer.Renderer;
import rs.lib.mp.thread.ThreadController;
import yo.lib.mp.gl.landscape.context.LandscapeContext;
import yo.lib.mp.model.landscape.LandscapeInfo;

public class LandscapeView {
    private final Landscape landscape;
    private final LandscapeGroup rootGroup = new LandscapeGroup();
    private Projector projector = new Projector();
    private float scale = 1f, zoom = 1f, pixelRatio = 1f, focalDepth, cameraNear, cameraFar = 5000f;
    private final Camera camera = new Camera();

    public LandscapeView(Landscape landscape) {
        this.landscape = landscape;
    }

    public Landscape getLandscape() { return landscape; }
    public LandscapeContext getContext() { return landscape.getContext(); }
    /** The light of the scene, which colours actors by their distance: the context here. */
    public LandscapeContext getLightModel() { return landscape.getContext(); }
    /** The weather the scene is drawn with (wind speed): the context here. */
    public LandscapeContext getWeatherModel() { return landscape.getContext(); }
    public LandscapeInfo getLandscapeInfo() { return landscape.getLandscapeInfo(); }
    public Renderer getRenderer() { return landscape.getContext().getRenderer(); }
    /** The landscape's thread: work posted to it runs on the next frame. */
    public ThreadController getThreadController() { return landscape.getContext().getThreadController(); }
    public Stage getStage() { return landscape.getStage(); }

    /** The part of the stage the landscape is shown in: all of it here. */
    public static class Viewport {
        public final rs.lib.mp.pixi.Rectangle bounds;
        Viewport(rs.lib.mp.pixi.Rectangle bounds) { this.bounds = bounds; }
    }

    public Viewport viewport() { return new Viewport(new rs.lib.mp.pixi.Rectangle(0f, 0f, getWidth(), getHeight())); }
    public LandscapeGroup getRootGroup() { return rootGroup; }

    public void setCameraRange(float near, float far) { cameraNear = near; }
    public void setPixelRatio(float v) { pixelRatio = v; }
    public void setZoom(float v) { zoom = v; }
    public void setFocalDepth(float v) { focalDepth = v; }
    public float getScale() { return scale; }
    /** Screen pixels per pixel of the landscape's art. */
    public float pixelScale() { return pixelRatio; }
    /** The scale of the landscape's vector art on this screen. */
    public float getVectorScale() { return scale; }
    public Camera camera() { return camera; }
    public float getWidth() { return getStage().getWidth(); }
    public float getHeight() { return getStage().getHeight(); }
    /** The perspective: image pixels per world unit at a depth. */
    public Projector getProjector() { return projector; }
    public void setProjector(Projector p) { projector = p; }
    /** The camera, its bounds the view's. */
    public Camera getCamera() {
        camera.bounds.width = getWidth();
        camera.bounds.height = getHeight();
        return camera;
    }
    public SoundContext getSoundContext() { return soundContext; }
    private final SoundContext soundContext = new SoundContext();

    /** The view's sounds. */
    public static class SoundContext {
        public final audio.SoundManager soundManager = new audio.SoundManager();
    }
    public LandscapeContext.Sky sky() { return landscape.getContext().sky; }
    public Daylight getDaylight() { return daylight; }
    private final Daylight daylight = new Daylight();

    /** The daylight at the view: dark from 21:00 to 6:00 of the simulated local time. */
    public static class Daylight {
        public final State state = new State();

        public static class State {
            public boolean isDark() {
                long hour = time.Clock.INSTANCE.now() / 3600000L % 24;
                return hour < 6 || hour >= 21;
            }
        }
    }

    public static class Camera {
        private float far = 5000f;
        public final rs.lib.mp.pixi.Rectangle bounds = new rs.lib.mp.pixi.Rectangle();
        public float getFar() { return far; }
        /** The depth range the camera sees: its far limit. */
        public float getMaxZ() { return far; }
        public float getDepth() { return far; }
    }
}
