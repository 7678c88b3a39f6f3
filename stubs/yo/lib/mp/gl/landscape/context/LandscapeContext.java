// Stand-in for the host's landscape context: what the host supplies to a landscape (season,
// weather, temperature, wind, local time, location), with change signals. Set by the host's main.
package yo.lib.mp.gl.landscape.context;

import rs.core.event.DeltaEvent;
import rs.core.event.EventSignal;
import rs.lib.mp.renderer.Renderer;
import rs.lib.mp.thread.ThreadController;

public class LandscapeContext {
    public final EventSignal<DeltaEvent> onChange = new EventSignal<>();
    private final ThreadController threadController;
    private final Renderer renderer;
    private int mode;
    private String seasonId = "summer";
    private String precipitation = "clear";
    private float temperature = 20f;
    private float windSpeed;
    private boolean thunder;
    private String region = "west";
    public final Model model = new Model();
    public final Info info = new Info();
    public final Weather weather = new Weather();
    public final Location location = new Location();
    public final Moment moment = new Moment();
    public final Sky sky = new Sky();
    public final Audio audio = new Audio();

    /** The app's music: only its volume is set from here. */
    public static class Music {
        private double volume = 1.0;
        public void setVolume(double volume) { this.volume = volume; }
    }

    public static class Audio {
        public final Music music = new Music();
        public Music getMusic() { return music; }
    }

    public Audio getAudio() { return audio; }
    private final audio.SoundManager soundManager = new audio.SoundManager();
    public audio.SoundManager soundManager() { return soundManager; }

    public LandscapeContext(ThreadController threadController) {
        this.threadController = threadController;
        this.renderer = new Renderer(threadController);
    }

    /** The thread the landscape's work is posted to. */
    public ThreadController getThreadController() { return threadController; }
    public Renderer getRenderer() { return renderer; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }

    public Model getModel() { return model; }
    public Info getInfo() { return info; }
    public Moment getMoment() { return moment; }
    public Location getLocation() { return location; }
    public float getWindSpeed() { return windSpeed; }
    /** The pixel scale of the screen the landscape is shown on: 1 here. */
    public float getScale() { return 1f; }
    public float getTemperature() { return temperature; }
    public String getPrecipitation() { return precipitation; }
    private final resource.LoadResult loadResult = new resource.LoadResult();
    /** The load of the landscape's resources: there are none to load here. */
    public resource.LoadResult getLoadResult() { return loadResult; }

    /** Fills a colour transform for an object at the given distance: plain daylight here. */
    public void computeColorTransform(float[] ct, float distance) { computeColorTransform(ct, distance, null); }
    public void computeColorTransform(float[] ct, float distance, String layer) {
        float[] id = {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
        System.arraycopy(id, 0, ct, 0, Math.min(ct.length, id.length));
    }

    /** The scene's light: its intensity, 1 in the plain daylight given here. */
    public class Light {
        public float getIntensity() { return 1f; }
    }

    public final Light light = new Light();

    /** Lights a colour transform for what covers [bounds] on the screen, as [layer] is lit, and tints it by the RGB colour [tint]. */
    public void applyTint(float[] ct, rs.lib.mp.pixi.Rectangle bounds, String layer, int tint) {
        computeColorTransform(ct, 0f, layer);
        for (int i = 0; i < 3; i++) ct[i] *= ((tint >> (16 - 8 * i)) & 0xff) / 255f;
    }

    /** The landscape's lamps: on from 21:00 to 6:00 of the simulated local time. */
    public class Lights {
        public boolean isOn() {
            long hour = time.Clock.INSTANCE.now() / 3600000L % 24;
            return hour < 6 || hour >= 21;
        }
    }

    public final Lights lights = new Lights();

    /**
     * Fills a colour transform for an object at depth fraction [parallax] lit as [weight] ("light",
     * "ground"): while the lamps are on the ground is dark and a light keeps its colours.
     */
    public void updateColorTransform(float[] ct, float parallax, String weight) {
        computeColorTransform(ct, parallax, weight);
        if (lights.isOn() && !"light".equals(weight)) for (int i = 0; i < 3; i++) ct[i] = 0.35f;
    }

    /** Lights a colour transform for an object at the given distance in metres, as [layer] ("light", "ground") is lit. */
    public void applyLight(float[] ct, float distanceMeters, String layer) { computeColorTransform(ct, distanceMeters, layer); }

    // The host's main sets the context and reports the change.
    public void setSeasonId(String id) { seasonId = id; }
    public void setPrecipitation(String p) { precipitation = p; }
    public void setTemperature(float t) { temperature = t; }
    public void setWindSpeed(float w) { windSpeed = w; }
    public void setRegion(String r) { region = r; }
    public void setThunder(boolean t) { thunder = t; }
    public Season getSeason() { return info.season; }

    public void dispatchChange(LandscapeContextDelta delta) {
        onChange.dispatch(new DeltaEvent("change", delta));
        if (delta.all || delta.weather) weather.onChange.dispatch(null);
        if (delta.all || delta.wind) sky.onChange.dispatch(null);
    }

    public class Season {
        public String getId() { return seasonId; }
    }

    public class Model {
        public final Season season = new Season();
        public Season getSeason() { return season; }
        /** The landscape's hidden egg [i]. */
        public eggs.Egg getEgg(int i) { return new eggs.Egg(i); }
    }

    public class Info {
        public final Season season = new Season();
        public Season getSeason() { return season; }
        public final Conditions conditions = new Conditions();
    }

    /** The app's special conditions for the landscape (an occasion that changes its actors): off unless set. */
    public static class Conditions {
        private boolean enabled;
        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
    }

    public class Rain {
        public boolean isRaining() { return "rain".equals(precipitation); }
    }

    public class WeatherState {
        public final Rain rain = new Rain();
    }

    public class Weather {
        public final EventSignal<Object> onChange = new EventSignal<>();
        public final WeatherState state = new WeatherState();
        // Read by grandma's activity rules.
        public final WindValue wind = new WindValue();
        public final LocalWeather local = new LocalWeather();
        public final WeatherSky sky = new WeatherSky();
    }

    /** The wind speed; unknown when the host sets NaN. */
    public class WindValue {
        public boolean isKnown() { return !Float.isNaN(windSpeed); }
        public float getValue() { return windSpeed; }
    }

    /** The weather observed at the location itself: the same wind here. */
    public class LocalWeather {
        public final WindValue wind = new WindValue();
    }

    public class Precipitation {
        /** "clear", "rain" or "snow". */
        public String getType() { return precipitation; }
    }

    public class Falling {
        /** Rain or snow is falling. */
        public boolean isFalling() { return "rain".equals(precipitation) || "snow".equals(precipitation); }
    }

    public class WeatherSky {
        public final Precipitation precipitation = new Precipitation();
        public final Falling rain = new Falling();
        public boolean isThunder() { return thunder; }
    }

    public class Sky {
        public final EventSignal<DeltaEvent> onChange = new EventSignal<>();
    }

    public class Moment {
        /** The local time in epoch milliseconds: the simulated clock. */
        public long getTime() { return time.Clock.INSTANCE.now(); }
    }

    public class LocationInfo {
        public boolean isRussia() { return "russia".equals(region); }
        public boolean isRussianRegion() { return false; }
        public boolean isCis() { return "cis".equals(region); }
    }

    public class Location {
        public final EventSignal<DeltaEvent> onChange = new EventSignal<>();
        public LocationInfo getInfo() { return new LocationInfo(); }
    }
}
