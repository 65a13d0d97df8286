package elements;

/**
 * Positioned, sized node. Width and height are never negative, because both setters reject
 * negative values.
 */
public abstract class Actor extends Node {

    public int x;
    public int y;
    public int prevX;
    public int prevY;
    public int spawnX;
    public int spawnY;
    public int width;
    public int height;
    boolean alive;

    Actor(int w, int h) {
        x = 0;
        y = 0;
        prevX = 0;
        prevY = 0;
        spawnX = 0;
        spawnY = 0;
        width = 0;
        height = 0;
        alive = true;
        // The setters run after the zero defaults, so a negative size throws
        // IllegalArgumentException from the constructor.
        setWidth(w);
        setHeight(h);
    }

    /**
     * Also resets the previous and spawn positions, so a teleport records no movement.
     */
    public final void setPosition(int px, int py) {
        x = px;
        y = py;
        prevX = px;
        prevY = py;
        spawnX = px;
        spawnY = py;
    }

    /**
     * Does not touch prevX/prevY. Callers that track motion must save the old position themselves.
     */
    public final void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    final void setWidth(int w) {
        if (w < 0) {
            throw new IllegalArgumentException();
        }
        width = w;
    }

    final void setHeight(int h) {
        if (h < 0) {
            throw new IllegalArgumentException();
        }
        height = h;
    }
}
