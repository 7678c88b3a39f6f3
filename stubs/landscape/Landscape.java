// Stand-in for the host's landscape base class: the host creates a landscape, initialises it,
// runs its load tasks, attaches its parts, plays it and disposes it (see host.Main).
package landscape;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import projection.Projector;
import rs.core.event.EventSignal;
import rs.core.task.CompositeTask;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.renderer.Renderer;
import rs.lib.mp.thread.ThreadController;
import yo.lib.mp.gl.landscape.context.LandscapeContext;
import yo.lib.mp.gl.landscape.core.LandscapeView;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoDelta;

public class Landscape {
    private LandscapeView view;
    private LandscapeContext context;
    private LandscapeInfo landscapeInfo;
    private final Stage stage = new Stage();
    private boolean play;
    private Object uiAtlasTask;
    public final EventSignal<Object> onActionsChange = new EventSignal<>();
    /** Dispatched with the new play state; the parts that hold actors follow it. */
    public final EventSignal<Boolean> onPlayChange = new EventSignal<>();
    private final World world = new World();
    private final timer.Ticker ticker = new timer.Ticker();

    /** The host's frame ticker of this landscape. */
    public timer.Ticker getTicker() { return ticker; }
    private final TrackManager trackManager = new TrackManager();

    /** The landscape's playback of its animation tracks (screenshots set its speed). */
    public static class TrackManager {
        private float speed = 1f;
        public float getSpeed() { return speed; }
        public void setSpeed(float speed) { this.speed = speed; }
    }

    public World getWorld() { return world; }
    public TrackManager getTrackManager() { return trackManager; }
    public String getRootPath() { return "assets://landscape/" + landscapeInfo.getName(); }
    public Object getAssetManager() { return null; }

    /** The host hands the landscape its context and catalogue entry before doInit. */
    public void setup(LandscapeContext context, LandscapeInfo info) {
        this.context = context;
        this.landscapeInfo = info;
    }

    public void init() { doInit(); updateLayout(); updateTraceFlag(); }
    public void dispose() { doDispose(); }

    public LandscapeView getView() { return view; }
    public void setView(LandscapeView view) { this.view = view; }
    public LandscapeContext getContext() { return context; }
    /** The landscape's stored timestamps and flags live on its catalogue entry. */
    public LandscapeInfo getLandscapeInfo() { return landscapeInfo; }
    public Stage getStage() { return stage; }
    public Renderer getRenderer() { return context.getRenderer(); }
    public ThreadController getThreadController() { return context.getThreadController(); }
    public Projector getProjector() { return view.getProjector(); }
    /** Where the landscape's art lies: its directory. */
    public String getDirPath() { return "landscape/" + landscapeInfo.getName(); }
    /** Asks the host to redraw the landscape: nothing is drawn here. */
    public void invalidate() {}
    public Object getSpineManager() { return null; }
    public void setUiAtlasTask(Object task) { uiAtlasTask = task; }

    public boolean isPlay() { return play; }
    public void setPlay(boolean play) {
        if (this.play == play) return;
        this.play = play;
        doPlayChange(play);
        onPlayChange.dispatch(play);
    }

    protected void doInit() {}
    protected void doDispose() {}
    protected void doPlayChange(boolean playing) {}
    protected void updateTraceFlag() {}
    protected void updateLayout() {}
    public void loadTasks(CompositeTask parent) {}
    public void onScreenshot(String shotId, Function0<Unit> callback) { callback.invoke(); }
    public void onTrack(String trackId) {}
    public void onLandscapeChanged(LandscapeInfoDelta delta) {}
    public List<?> getActorList() { return java.util.Collections.emptyList(); }
    public long getTimeOfDay() { return 0L; }
}
