/*
 * A small particle that is drawn as a pixel pattern and moved one step per call. advance drifts it
 * down by speed while swinging it sideways around originX; retreat moves it up by speed with no
 * sideways motion. type is both the shape (1 to 5) and a life counter that drops as travel passes
 * multiples of period. active falls to 0 once type runs out or the travel cutoff is passed.
 */
package elements;

import javax.microedition.lcdui.Graphics;

// 移动标记
public final class MovingMarker {   
    public int posX;
    public int posY;
    public int direction;
    public int speed;
    public int active;
    public int type;
    public int originX;
    public int originY;
    public int phase;
    public int range;
    public int limit;
    public int period;

    /**
     * Takes eight arguments. size sets type, and startDir sets the initial swing direction.
     */
    public MovingMarker(int size, int spd, int x, int y, int rng, int lmt, int prd, int startDir) {
        posX = 0;
        posY = 0;
        direction = 0;
        speed = 0;
        active = 0;
        type = 0;
        originX = 0;
        originY = 0;
        phase = 0;
        range = 0;
        limit = 0;
        period = 0;
        posX = x;
        posY = y;
        type = size;
        speed = spd;
        range = rng;
        direction = startDir;
        limit = lmt;
        period = prd;
        originX = x;
        originY = y;
        active = 1;
    }

    /**
     * Parameters come in the order period, limit, range, unlike the other constructor, and
     * direction stays 0, so the first advance moves left.
     */
    public MovingMarker(int size, int spd, int x, int y, int prd, int lmt, int rng) {
        posX = 0;
        posY = 0;
        direction = 0;
        speed = 0;
        active = 0;
        type = 0;
        originX = 0;
        originY = 0;
        phase = 0;
        range = 0;
        limit = 0;
        period = 0;
        posX = x;
        posY = y;
        type = size;
        speed = spd;
        period = prd;
        limit = lmt;
        range = rng;
        originX = x;
        originY = y;
        active = 1;
    }

    /**
     * Types 2 to 5 draw larger patterns around posX, posY that mix color with white (16777215);
     * types below 1 or above 5 draw nothing.
     */
    public final void drawMarker(Graphics g, int color) {
        g.setColor(color);
        switch (type) {
        case 1:
            g.drawLine(posX, posY, posX, posY);
            break;
        case 2:
            g.drawLine(posX, posY, posX, posY);
            g.setColor(16777215);
            g.drawLine(posX, posY, posX, posY + 1);
            g.setColor(color);
            g.drawLine(posX + 1, posY, posX + 1, posY + 1);
            break;
        case 3:
            g.drawLine(posX, posY, posX, posY);
            g.drawLine(posX, posY, posX, posY + 1);
            g.setColor(16777215);
            g.drawLine(posX + 1, posY, posX + 1, posY);
            g.setColor(color);
            g.drawLine(posX + 1, posY + 1, posX + 1, posY + 1);
            break;
        case 4:
            g.drawLine(posX, posY, posX, posY);
            g.setColor(16777215);
            g.drawLine(posX + 1, posY, posX + 1, posY);
            g.drawLine(posX - 1, posY, posX - 1, posY);
            g.setColor(color);
            g.drawLine(posX, posY + 1, posX, posY + 1);
            g.drawLine(posX, posY - 1, posX, posY - 1);
            break;
        case 5:
            g.drawLine(posX, posY, posX, posY);
            g.drawLine(posX + 1, posY, posX + 1, posY);
            g.drawLine(posX - 1, posY, posX - 1, posY);
            g.drawLine(posX, posY + 1, posX, posY + 1);
            g.drawLine(posX, posY - 1, posX, posY - 1);
            g.setColor(16777215);
            g.drawLine(posX + 1, posY + 1, posX + 1, posY + 1);
            g.drawLine(posX - 1, posY - 1, posX - 1, posY - 1);
            g.setColor(color);
            g.drawLine(posX - 1, posY + 1, posX - 1, posY + 1);
            g.drawLine(posX + 1, posY - 1, posX + 1, posY - 1);
            break;
        default:
            break;
        }
    }

    /**
     * Draws a vertical trail upward from the position, 2, 4, 16, 12 and 15 pixels long for types 1
     * to 5.
     */
    public final void drawShadow(Graphics g) {
        int shadowColor = 13395558; // #cc6666
        int highlightColor = 16763904; // #ffcc00
        switch (type) {
        case 1:
            g.setColor(shadowColor);
            g.drawLine(posX, posY, posX, posY - 2);
            break;
        case 2:
            g.setColor(highlightColor);
            g.drawLine(posX, posY, posX, posY - 2);
            g.setColor(shadowColor);
            g.drawLine(posX, posY - 2, posX, posY - 4);
            break;
        case 3:
            g.setColor(shadowColor);
            g.drawLine(posX, posY, posX, posY - 4);
            g.setColor(highlightColor);
            g.drawLine(posX, posY - 4, posX, posY - 8);
            g.setColor(shadowColor);
            g.drawLine(posX, posY - 8, posX, posY - 16);
            break;
        case 4:
            g.setColor(highlightColor);
            g.drawLine(posX, posY, posX, posY - 12);
            break;
        case 5:
            g.setColor(shadowColor);
            g.drawLine(posX, posY, posX, posY - 15);
            break;
        default:
            break;
        }
    }

    /**
     * Example with originY 100, speed 2 and period 10: posY goes 102, 104 and so on, phase goes
     * 202, 204 and so on, so type drops on every fifth step. A period of 0 throws
     * ArithmeticException.
     */
    public final void advance() {
        posY += speed;
        // phase is originY plus posY, not a distance. The modulo below uses this sum.
        phase = originY + posY;

        if (phase % period == 0) {  // 周期性减少类型值
            type--;
            if (type < 1) {
                active = 0;
            }
        }

        // With originY 100, limit 40 and speed 2, the marker is still active at posY 140 and
        // retires at 142; posY is left where it stopped.
        if (posY > originY + limit) {  // 移动距离超限后停用
            active = 0;
        }

        // The swing goes one past each bound: with originX 50 and range 3, posX falls to 46 before
        // turning and rises to 54 before turning back.
        if (direction == 0) {  // 水平来回摆动
            posX--;
            if (posX < originX - range) {
                direction = 1;
            }
        } else {
            posX++;
            if (posX > originX + range) {
                direction = 0;
            }
        }
    }

    public final void retreat() {
        posY -= speed;
        // When posY started at originY, phase is the distance moved up, so speed 2 and period 10
        // again drop type every fifth step.
        phase = originY - posY;

        if (phase % period == 0) {
            type--;
            if (type < 1) {
                active = 0;
            }
        }

        // Here range picks the travel cutoff: 1 allows limit minus 20, 2 allows limit minus 10,
        // and 3 allows the full limit, and retiring snaps posY back to originY. Any other range
        // has no cutoff, so only type decay retires the marker.
        switch (range) {
        case 1:
            if (posY < originY - (limit - 20)) {
                active = 0;
                posY = originY;
            }
            break;
        case 2:
            if (posY < originY - (limit - 10)) {
                active = 0;
                posY = originY;
            }
            break;
        case 3:
            if (posY < originY - limit) {
                active = 0;
                posY = originY;
            }
            break;
        default:
            break;
        }
    }
}
