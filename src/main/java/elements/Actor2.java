package elements;

import javax.microedition.lcdui.Image;

/**
 * The hero: a Sprite on the hero sheet (five frames per facing: stand, three walk frames, hit)
 * that walks speed pixels per step.
 */
public final class Actor2 extends Sprite {

    /** Walk cycles per facing (0 up, 1 down, 2 left, 3 right) on the hero sheet. */
    public static int[][] frames = {
        {1, 2, 3, 2}, {6, 7, 8, 7}, {11, 12, 13, 12}, {16, 17, 18, 17}
    };

    /** Pixels per walking step; a divisor of the 24-pixel cell, so scrolling stays on the grid. */
    public int speed = 6;

    /**
     * A non-null ctx puts the hero in Sprite's cell mode; with a null ctx, img is cut into w x h
     * frames.
     */
    public Actor2(game.TileMap ctx, Image img, int w, int h) {
        super(ctx, img, w, h);
    }
}
