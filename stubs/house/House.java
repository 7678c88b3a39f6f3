// Stand-in for the host's house part: its switchable items (windows, lights, decorations) are
// toggles that the code shows or hides; nothing is drawn.
package house;

import java.util.ArrayList;
import java.util.List;
import parts.HorsePartBase;

public class House extends HorsePartBase {
    private float anchorX, anchorY;
    private final List<Item> items = new ArrayList<>();

    public House(float z) {
        setDistance(z);
        for (int i = 0; i < 4; i++) items.add(new Item());
    }

    public void setAnchorX(float v) { anchorX = v; }
    public void setAnchorY(float v) { anchorY = v; }
    public List<Item> getItems() { return items; }

    public static class Toggle {
        private boolean enabled;
        private boolean visible;

        public boolean getEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public boolean isVisible() { return visible; }
        public void setVisible(boolean visible) { this.visible = visible; }
    }

    public static class Item {
        public final Toggle toggle = new Toggle();
        public Toggle getToggle() { return toggle; }
    }
}
