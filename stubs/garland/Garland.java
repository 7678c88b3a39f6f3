// Stand-in for the host's New Year garland part: draws nothing.
package garland;

import parts.HorsePartBase;

public class Garland extends HorsePartBase {
    public Garland(String name) {}
}
