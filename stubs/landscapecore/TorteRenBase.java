// Stand-in for the host's landscape part that holds actors: it loads its skeletons through
// createTasks, then doAfterAttach runs; it receives key events and landscape commands. Its stages:
// load, start, tick (each frame the host hands it), play change (with its landscape), unload
// (detach) and dispose; it sees its landscape's view, context, sounds and screen.
package landscapecore;

import landscape.Landscape;
import parts.HorsePartBase;
import rs.core.task.Task;
import rs.lib.mp.pixi.KeyEvent;
import rs.lib.mp.pixi.Stage;
import yo.lib.mp.model.landscape.LandscapeInfo;

public class TorteRenBase extends HorsePartBase {
    private final String path;

    public TorteRenBase(Landscape landscape, String path) {
        this.landscape = landscape;
        this.path = path;
    }

    /** A part named by its landscape's id and the surface part it stands on; the landscape comes with attach. */
    public TorteRenBase(String landscapeId, String surfacePartName) {
        this.path = surfacePartName;
    }

    private boolean loaded;
    private final kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> playListener = play -> {
        if (loaded) onPlayChange(play);
        return kotlin.Unit.INSTANCE;
    };

    public boolean isLoaded() { return loaded; }
    public boolean isPlaying() { return landscape.isPlay(); }
    /** The part of the screen the landscape is shown in. */
    public rs.lib.mp.pixi.Rectangle getViewport() { return getView().viewport().bounds; }
    /** Screen pixels per landscape unit. */
    public float screenScale() { return getContext().getScale(); }

    /** One frame, as the host hands it to its loaded parts. */
    public void tick(app.frame.FrameDelta delta) {
        if (loaded && !isDisposed()) onTick(delta);
    }

    protected void onLoad() {}
    protected void onStart() {}
    protected void onTick(app.frame.FrameDelta delta) {}
    protected void onPlayChange(boolean play) {}
    protected void onDispose() {}

    public LandscapeInfo getInfo() { return landscape.getLandscapeInfo(); }
    /** The layer the part's actors are added to. */
    public rs.lib.mp.pixi.Container getLayer() { return getContainer(); }
    public SceneView getSceneView() { return sceneView; }
    public TickerHolder getTickerHolder() { return tickerHolder; }

    private final SceneView sceneView = new SceneView();
    private final TickerHolder tickerHolder = new TickerHolder();

    public class SceneView {
        public rs.lib.mp.pixi.Container getRootLayer() { return getContainer(); }
    }

    public class TickerHolder {
        public timer.Ticker getTicker() { return landscape.getTicker(); }
    }
    public Stage getStage() { return landscape.getStage(); }
    private final audio.SoundManager soundManager = new audio.SoundManager();
    public audio.SoundManager getSoundManager() { return soundManager; }

    @Override
    public void attach(Landscape landscape) {
        super.attach(landscape);
        landscape.onPlayChange.add(playListener);
        Task task = createTasks();
        if (task.isFinished()) afterLoad();
        else task.getOnFinishSignal().add(e -> { afterLoad(); return kotlin.Unit.INSTANCE; });
    }

    private void afterLoad() {
        loaded = true;
        onLoad();
        doAfterAttach();
        onStart();
    }

    @Override
    public void detach() {
        if (landscape != null) landscape.onPlayChange.remove(playListener);
        super.detach();
    }

    @Override
    protected void doDispose() {
        onDispose();
    }

    protected Task createTasks() {
        Task t = new Task();
        t.start();
        return t;
    }

    protected void doAfterAttach() {}

    public void log(String message) { rs.core.MpLoggerKt.log(message); }

    /** Hands a command to the landscape's command handling (runCommand). */
    public boolean dispatchCommand(String name) {
        boolean handled = runCommand(name);
        host.Trace.INSTANCE.line("host: command " + name + (handled ? "" : " was not handled"));
        return handled;
    }

    public boolean runCommand(String name) { return false; }

    public void handleEvent(KeyEvent e) {}
}
