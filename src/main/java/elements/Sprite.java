package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated map sprite with a hit box. Frames come either from the image, cut into a row-major
 * grid of width x height cells (image mode), or from a game.TileMap cell animation drawn with
 * the same image (cell mode: row animState, column sequencePos).
 *
 * The 4-int constructor makes a hit spark instead: a small dot that flies in one of eight
 * directions for a few ticks, kept by GameScreen in a NodeList and driven by active,
 * update(int) and draw(Graphics).
 */
public class Sprite extends Actor {

    /** Run cycles per facing (0 up, 1 down, 2 left, 3 right) on a sheet of four frames per facing. */
    public static int[][] runAnimations = {
        {0, 1, 2, 1}, {4, 5, 6, 5}, {8, 9, 10, 9}, {12, 13, 14, 13}
    };
    /** Walk cycles per facing: the run frames, each held for two ticks. */
    public static int[][] walkAnimations = {
        {0, 0, 1, 1, 2, 2, 1, 1}, {4, 4, 5, 5, 6, 6, 5, 5}, {8, 8, 9, 9, 10, 10, 9, 9}, {12, 12, 13, 13, 14, 14, 13, 13}
    };

    // Spark steps for directions 1..8, clockwise from up; index 0 is unused.
    private static final int[] SPARK_DX = {0, 0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] SPARK_DY = {0, -1, -1, 0, 1, 1, 1, 0, -1};
    private static final int SPARK_LIFE = 8;

    public Image image;
    public game.TileMap animation;
    public int[] frameSequence;
    public int[] frameOffsetX;
    public int[] frameOffsetY;
    public int sequencePos;
    public int animState;
    /** Length of the running cycle: the sequence, or the cell row in cell mode. */
    public int totalFrames;
    /** The frame shown now: the sheet frame in image mode, the column in cell mode. */
    public int shownFrame;
    public boolean onScreen;
    /** Spark mode only: 1 while the spark flies, 0 once it has burnt out. */
    public int active;

    private int[] defaultSequence;
    private int hitX;
    private int hitY;
    private int hitWidth;
    private int hitHeight;
    private boolean spark;
    private int sparkDir;
    private int sparkStep;
    private int sparkAge;
    private int sparkTick;

    /**
     * w and h are the frame size. A null image gives a single blank frame. The hit box starts as
     * the whole frame.
     */
    public Sprite(game.TileMap ctx, Image img, int w, int h) {
        super(w, h);
        animation = ctx;
        image = img;
        onScreen = true;
        active = 1;
        int cols = 0;
        int rows = 0;
        // A null image or a non-positive frame size leaves cols and rows at 0.
        if (img != null && w > 0 && h > 0) {
            cols = img.getWidth() / w;
            rows = img.getHeight() / h;
        }
        int count = cols * rows;
        // An image smaller than one frame still gets one frame; cols = 1 keeps the i % cols below
        // from dividing by zero.
        if (count < 1) {
            count = 1;
            cols = 1;
        }
        frameOffsetX = new int[count];
        frameOffsetY = new int[count];
        defaultSequence = new int[count];
        for (int i = 0; i < count; i++) {
            // Row-major offsets: with 3 columns of 24 x 24, frame 4 sits at (24, 24).
            frameOffsetX[i] = (i % cols) * w;
            frameOffsetY[i] = (i / cols) * h;
            defaultSequence[i] = i;
        }
        frameSequence = defaultSequence;
        totalFrames = count;
        sequencePos = 0;
        animState = 0;
        shownFrame = 0;
        setHitbox(0, 0, w, h);
    }

    /**
     * Hit spark at (x, y) flying towards direction type (1 up, then clockwise to 8 up-left) by
     * step pixels per update.
     */
    public Sprite(int x, int y, int type, int step) {
        // A spark has no frame size; it is drawn as a small square.
        super(0, 0);
        spark = true;
        onScreen = true;
        active = 1;
        // An out-of-range type becomes 0, whose step is (0, 0), so the spark stays where it was
        // made.
        sparkDir = type >= 1 && type <= 8 ? type : 0;
        sparkStep = step;
        sparkAge = 0;
        sparkTick = 0;
        setPosition(x, y);
    }

    /**
     * Starts a cycle from its first entry. A null sequence runs through every sheet frame in
     * order. In cell mode state is the animation row, and the cycle spans that row.
     */
    public final void setAnimation(int[] sequence, int state) {
        frameSequence = sequence != null ? sequence : defaultSequence;
        animState = state;
        sequencePos = 0;
        // In cell mode state must be a valid row of cellIndex, and the cycle length is that row's
        // length, not the sequence's.
        totalFrames = animation != null ? animation.cellIndex[state].length : frameSequence.length;
        shownFrame = currentFrame();
    }

    /** Jumps to entry index of the running cycle. */
    public final void setFrame(int index) {
        // index is not checked; it must be below totalFrames or currentFrame reads past the
        // sequence.
        sequencePos = index;
        shownFrame = currentFrame();
    }

    public final int getFrame() {
        return shownFrame;
    }

    /** Steps to the next entry of the running cycle, wrapping to the first. */
    public final void animate() {
        if (totalFrames > 0) {
            // With 4 frames, position 3 wraps to 0.
            sequencePos = (sequencePos + 1) % totalFrames;
        }
        shownFrame = currentFrame();
    }

    private int currentFrame() {
        // In cell mode the shown frame is the column itself.
        return animation != null ? sequencePos : frameSequence[sequencePos];
    }

    /** The hit box, relative to the sprite position. */
    public final void setHitbox(int x, int y, int w, int h) {
        hitX = x;
        hitY = y;
        hitWidth = w;
        hitHeight = h;
    }

    /**
     * Returns the first code in grid, scanned row by row, that differs from free under the hit
     * box moved by (offX, offY), with cells of cellW x cellH. 0 means the box is clear; a box
     * reaching outside the grid gives -1, the border code.
     */
    public final int collide(short[][] grid, int cellW, int cellH, int free, int offX, int offY) {
        int left = posX + hitX + offX;
        int top = posY + hitY + offY;
        // Integer division rounds towards zero, so a box at -5 would land in cell 0; negative
        // coordinates count as border instead.
        if (left < 0 || top < 0) {
            return -1;
        }
        // Last cell the box covers: left 30, width 24, cell 24 gives columns 1 to 2.
        int lastCol = (left + hitWidth - 1) / cellW;
        int lastRow = (top + hitHeight - 1) / cellH;
        for (int row = top / cellH; row <= lastRow; row++) {
            for (int col = left / cellW; col <= lastCol; col++) {
                // Checked per row, so rows of different length are handled.
                if (row >= grid.length || col >= grid[row].length) {
                    return -1;
                }
                // The first differing code in row-major order wins, even if a later cell holds
                // another code.
                if (grid[row][col] != free) {
                    return grid[row][col];
                }
            }
        }
        return 0;
    }

    /**
     * Hit box test against a sprite kept in other coordinates. This sprite's box is taken in
     * trigger-grid coordinates the way map sprites test collide, one border cell to the right;
     * the other box is moved by (offX, offY), for the hero the map's pixel origin.
     */
    public final boolean overlaps(Sprite other, int offX, int offY) {
        // TileMap.cellSize moves this box one cell right, the border cell the trigger grid has.
        return boxesMeet(posX + hitX + TileMap.cellSize, posY + hitY, other, other.posX + other.hitX + offX, other.posY + other.hitY + offY);
    }

    /** Hit box test against a sprite in the same coordinates. */
    public final boolean overlaps(Sprite other) {
        return boxesMeet(posX + hitX, posY + hitY, other, other.posX + other.hitX, other.posY + other.hitY);
    }

    private boolean boxesMeet(int x, int y, Sprite other, int otherX, int otherY) {
        // Strict comparisons: boxes that only share an edge do not meet.
        return x < otherX + other.hitWidth && otherX < x + hitWidth && y < otherY + other.hitHeight && otherY < y + hitHeight;
    }

    /**
     * Draws the current frame with its top-left corner at the position, clipped to the frame
     * whatever clip an earlier sprite left; the clip is restored afterwards. A spark draws
     * itself as a dot.
     */
    public void draw(Graphics g) {
        if (spark) {
            drawSpark(g);
            return;
        }
        if (!onScreen || image == null) {
            return;
        }
        if (animation != null) {
            // Cell mode leaves clipping to the animation.
            animation.draw(g, posX, posY, animState, sequencePos, image);
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int frame = frameSequence[sequencePos];
        // The whole sheet is drawn, shifted so the frame lands on the position; the clip keeps the
        // other frames off screen.
        g.setClip(posX, posY, width, height);
        g.drawImage(image, posX - frameOffsetX[frame], posY - frameOffsetY[frame], Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Spark mode: moves one step and burns out after a few ticks. frame is the game's frame
     * counter and makes the spark flicker.
     */
    public final void update(int frame) {
        // Moves even after burnout; active only tells the owner to drop it.
        posX += SPARK_DX[sparkDir] * sparkStep;
        posY += SPARK_DY[sparkDir] * sparkStep;
        sparkTick = frame;
        sparkAge++;
        // With SPARK_LIFE 8 a spark lives for eight updates.
        if (sparkAge >= SPARK_LIFE) {
            active = 0;
        }
    }

    private void drawSpark(Graphics g) {
        // Faster sparks are bigger; the colour alternates between white and gold.
        int size = sparkStep >= 3 ? 3 : 2;
        // The parity of frame counter plus age picks the colour, so it changes every update.
        g.setColor((sparkTick + sparkAge) % 2 == 0 ? 0xffffff : 0xffcc00);
        g.fillRect(posX, posY, size, size);
    }

    /** Drops the image and animation references; shared animations are left intact. */
    public void release() {
        image = null;
        animation = null;
    }
}
