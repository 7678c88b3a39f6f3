// Stand-in for the host's landscape part that holds actors: it loads its skeletons through
// createTasks, then doAfterAttach runs; it receives key events and landscape commands.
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
    public boolean isPlay() { return landscape.isPlay(); }
    private final audio.SoundManager soundManager = new audio.SoundManager();
    public audio.SoundManager getSoundManager() { return soundManager; }

    @Override
    public void attach(Landscape landscape) {
        super.attach(landscape);
        Task task = createTasks();
        if (task.isFinished()) doAfterAttach();
        else task.getOnFinishSignal().add(e -> { doAfterAttach(); return kotlin.Unit.INSTANCE; });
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
