// Stand-in for the host's composite spine skin: a named skin made of the skeleton's skins.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

public class CppSpineCompositeSkin {
    private final String name;
    private final List<Object> skins = new ArrayList<>();

    public CppSpineCompositeSkin(String name) { this.name = name; }

    public void addSkin(Object skin) { skins.add(skin); }

    public void destroy() { skins.clear(); }

    @Override
    public String toString() { return name + skins; }
}
