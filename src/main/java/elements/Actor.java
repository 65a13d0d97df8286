package elements;

/**
 * Positioned, sized node. Width and height are never negative, because both setters reject
 * negative values.
 */
public abstract class Actor extends Node {

    public int posX;
    public int posY;
    public int lastX;
    public int lastY;
    public int originX;
    public int originY;
    public int homeX;
    public int homeY;
    public int width;
    public int height;
    boolean alive;

    Actor(int w, int h) {
        posX = 0;
        posY = 0;
        lastX = 0;
        lastY = 0;
        originX = 0;
        originY = 0;
        homeX = 0;
        homeY = 0;
        width = 0;
        height = 0;
        alive = true;
        // The setters run after the zero defaults, so a negative size throws
        // IllegalArgumentException from the constructor.
        setWidth(w);
        setHeight(h);
    }

    /**
     * Also resets the previous, spawn and home positions, so a teleport records no movement.
     */
    public final void setPosition(int px, int py) {
        posX = px;
        posY = py;
        lastX = px;
        lastY = py;
        originX = px;
        originY = py;
        homeX = px;
        homeY = py;
    }

    /**
     * Does not touch lastX/lastY. Callers that track motion must save the old position themselves.
     */
    public final void move(int dx, int dy) {
        posX += dx;
        posY += dy;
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
