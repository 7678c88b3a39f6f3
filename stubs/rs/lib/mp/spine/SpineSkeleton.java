// Stand-in for the host's spine skeleton: a blank placeholder (no slots), with its skin and colour.
package rs.lib.mp.spine;

public class SpineSkeleton {
    private String skin;
    private float[] colorTransform;

    /** The object this skeleton belongs to: its actor's name labels the trace. */
    SpineObject owner;

    public void setSkin(String skin) {
        if (owner != null && !skin.equals(this.skin)) host.Trace.INSTANCE.line("skin: " + owner.traceName() + " " + skin);
        this.skin = skin;
    }
    public void setSkin(CppSpineCompositeSkin skin) { this.skin = skin.toString(); }
    public String getSkin() { return skin; }
    /** Skins are missing art: any named skin is found. */
    public Object findSkin(String name) { return name; }
    public void setToSetupPose() {}
    public boolean hasSlot(String name) { return false; }
    public SpineBone findBone(String name) { return new SpineBone(name); }
    public float[] requestColorTransform() {
        if (colorTransform == null) colorTransform = new float[] {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
        return colorTransform;
    }
    public void setColorTransform(float[] ct) { colorTransform = ct; }
    public void applyColorTransform() {}
}
