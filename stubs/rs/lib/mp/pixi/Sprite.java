// Stand-in for the host's sprite: a display object showing a texture, with a pivot and a tint.
package rs.lib.mp.pixi;

public class Sprite extends DisplayObject {
    private Texture texture;
    private float pivotX, pivotY;
    private int color = 0xffffff;
    private int renderMode;

    public Sprite(Texture texture) { setTexture(texture); }

    public Texture getTexture() { return texture; }
    public void setTexture(Texture texture) {
        this.texture = texture;
        setWidth(texture == null ? 0f : texture.getWidth());
        setHeight(texture == null ? 0f : texture.getHeight());
    }

    public float getPivotX() { return pivotX; }
    public void setPivotX(float pivotX) { this.pivotX = pivotX; }
    public float getPivotY() { return pivotY; }
    public void setPivotY(float pivotY) { this.pivotY = pivotY; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public int getRenderMode() { return renderMode; }
    public void setRenderMode(int renderMode) { this.renderMode = renderMode; }
}
