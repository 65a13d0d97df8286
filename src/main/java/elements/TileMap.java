/*
 * Loads a tile map from a tagged resource file and draws it onto a Graphics target that scrolls
 * one tile at a time. loadMap fills the tile size, map size, tile sheet, static layers, a
 * collision grid and a trigger grid, then builds srcX and srcY so a tile id maps to its sheet
 * position. drawBuffer paints the whole view once; after that, scroll adds pixel offsets and, on
 * crossing a tile, repaints only the exposed column or row, using drawCol and drawRow as the wrap
 * origin. viewX, viewY, offsetX and offsetY are static, so all instances share one view position.
 */
package elements;

import java.io.DataInputStream;

import dialog.DialogScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.TextUtil;

public final class TileMap {

    public Image tiles;
    private int layerCount;
    public short[][] triggers;
    public short[][][] layers;
    public short[][] collision;
    public int tileWidth;
    public int tileHeight;
    /**
     * Indexed by tile id. Index 0 is never filled, because id 0 marks an empty cell that is never
     * drawn.
     */
    private int[] srcX;
    private int[] srcY;
    public int mapCols;
    public int mapRows;
    public static int viewX = 0;
    public static int viewY = 0;
    public int viewCols;
    public int viewRows;

    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Cell pitch used by the incremental draws; loadMap forces tileWidth and tileHeight to 24,
     * which keeps them equal to it.
     */
    public static int cellSize = 24;

    /**
     * The target column and row that currently hold map column viewX and row viewY; they wrap
     * modulo viewCols and viewRows.
     */
    public int drawCol;
    public int drawRow;

    public TileMap(int col, int row) {
        tiles = null;
        layerCount = 0;
        triggers = null;
        collision = null;
        tileWidth = 0;
        tileHeight = 0;
        srcX = null;
        srcY = null;
        mapCols = 0;
        mapRows = 0;
        viewCols = 0;
        viewRows = 0;
        drawCol = 0;
        drawRow = 0;
        viewCols = col;
        viewRows = row;
        layers = new short[3][][];
    }

    public final int getPixelX() {
        // The extra tile matches drawBase, which draws view cell 0 one tile left of the origin.
        // Example: viewX 3, tileWidth 24 and offsetX 5 give 101.
        return (viewX + 1) * tileWidth + offsetX;
    }

    public final int getPixelY() {
        // Returns 0 whenever DialogScreen.checkPassed1() is true, ignoring the view.
        if (DialogScreen.checkPassed1()) {
            return 0;
        }
        return (viewY + 1) * tileHeight + offsetY;
    }

    public final void centerOn(int x, int y) {
        // Example with viewCols 10 and mapCols 30: x 3 gives viewX 0; x 12 gives 12 - 5 + 1 = 8; x
        // 26 fails 26 + 6 < 30 and clamps to 20. A map narrower than the view leaves viewX
        // unchanged.
        if (x < (viewCols >> 1)) {
            viewX = 0;
        } else if (x + (viewCols >> 1) + 1 < mapCols) {
            viewX = x - (viewCols >> 1) + 1;
        } else if (mapCols - viewCols >= 0) {
            viewX = mapCols - viewCols;
        }

        // Rows use no +1 shift and clamp only when the map is strictly taller than the view, so a
        // map exactly viewRows high keeps the old viewY.
        if (y < (viewRows >> 1)) {
            viewY = 0;
        } else if (y + (viewRows >> 1) < mapRows) {
            viewY = y - (viewRows >> 1);
        } else if (mapRows - viewRows > 0) {
            viewY = mapRows - viewRows;
        }
    }

    /**
     * Accumulates a pixel offset. Each whole tile crossed shifts the view by one cell and redraws
     * only the newly exposed column or row. Returns false only when dir is 0 and the step would
     * take the view past the map's edge.
     */
    public final boolean scroll(int dx, int dy, int dir, Graphics g) {
        // This bound check is the only use of dir, so any nonzero dir lets the offset move past
        // the edge.
        if (dir == 0 && (dx < 0 && viewX == 0 && offsetX + dx < 0 || dx > 0 && viewX + viewCols >= mapCols && offsetX + dx > 0 || dy < 0 && viewY == 0 && offsetY + dy < 0 || dy > 0 && viewY + viewRows >= mapRows && offsetY + dy > 0)) {
            return false;
        }
        offsetX = offsetX + dx;
        offsetY = offsetY + dy;
        // There is at most one tile step per axis per call, and the offset is reset to 0 rather
        // than reduced. With tileWidth 24, an offset of 20 plus dx 6 shifts one tile and drops the
        // extra 2 pixels.
        if (Math.abs(offsetX) >= tileWidth) {
            viewX = viewX + (offsetX > 0 ? 1 : -1);
            if (offsetX > 0) {
                // viewX has already advanced, so the new right column is painted into slot
                // drawCol, which held the column that just left on the left. Only then does
                // drawCol move forward to the new leftmost slot. Layers run from the last loaded
                // down to index 0, so index 0 lands on top.
                int layerIdx = layerCount - 1;
                while (layerIdx >= 0) {
                    drawColumnRight(g, layers[layerIdx], layerIdx);
                    layerIdx--;
                }
                drawCol++;
                if (drawCol > viewCols - 1) {
                    drawCol = 0;
                }
            } else {
                // Moving left, the slot is stepped back first, because the new column becomes the
                // leftmost and belongs in the slot before the old origin.
                drawCol--;
                if (drawCol < 0) {
                    drawCol = viewCols - 1;
                }
                int layerIdx = layerCount - 1;
                while (layerIdx >= 0) {
                    drawColumnLeft(g, layers[layerIdx], layerIdx);
                    layerIdx--;
                }
            }
            offsetX = 0;
        }
        if (Math.abs(offsetY) >= tileHeight) {
            viewY = viewY + (offsetY > 0 ? 1 : -1);
            if (offsetY > 0) {
                // Same ring update as for columns: the new bottom row goes into the slot of the
                // row that left at the top before drawRow advances.
                int layerIdx = layerCount - 1;
                while (layerIdx >= 0) {
                    drawRowBottom(g, layers[layerIdx], layerIdx);
                    layerIdx--;
                }
                drawRow++;
                if (drawRow > viewRows - 1) {
                    drawRow = 0;
                }
            } else {
                drawRow--;
                if (drawRow < 0) {
                    drawRow = viewRows - 1;
                }
                int layerIdx = layerCount - 1;
                while (layerIdx >= 0) {
                    drawRowTop(g, layers[layerIdx], layerIdx);
                    layerIdx--;
                }
            }
            offsetY = 0;
        }
        return true;
    }

    public final void drawBuffer(Graphics g) {
        int tileId;
        // Draws nothing when DialogScreen.checkPassed0() is true.
        if (DialogScreen.checkPassed0()) {
            return;
        }
        int drawX = 0;
        int drawY = 0;
        // Layers are painted from the highest index down, so layer 0 ends on top. Each tile is
        // clipped to its cell and the whole sheet is drawn shifted by that tile's source position,
        // so only that tile shows; 0x14 is TOP | LEFT.
        int layerIdx = layerCount - 1;
        while (layerIdx >= 0) {
            int row = 0;
            int y = drawY;
            while (row < viewRows && row < mapRows) {
                int col = 0;
                int x = drawX;
                while (col < viewCols && col < mapCols) {
                    if ((tileId = layers[layerIdx][row + viewY][col + viewX]) != 0) {
                        g.setClip(x, y, tileWidth, tileHeight);
                        g.drawImage(tiles, x - srcX[tileId], y - srcY[tileId], 0x14);
                    }
                    col++;
                    x += tileWidth;
                }
                row++;
                y += tileHeight;
            }
            layerIdx--;
        }
    }

    public final void drawBase(Graphics g) {
        int tileId;
        if (collision == null) {
            return;
        }
        // The negative translation applies the sub-tile scroll offset, and view cell 0 is placed
        // one tile left of and above the origin. The matching translate at the end restores the
        // origin for later drawing.
        g.translate(-offsetX, -offsetY);
        int row = 0;
        int y = -tileHeight;
        while (row < viewRows && row < mapRows) {
            int col = 0;
            int x = -tileWidth;
            while (col < viewCols && col < mapCols) {
                // Only the collision grid is drawn here, not the layers.
                if ((tileId = collision[row + viewY][col + viewX]) != 0) {
                    g.setClip(x, y, tileWidth, tileHeight);
                    g.drawImage(tiles, x - srcX[tileId], y - srcY[tileId], 0x14);
                }
                col++;
                x += tileWidth;
            }
            row++;
            y += tileHeight;
        }
        g.translate(offsetX, offsetY);
    }

    private void drawRowBottom(Graphics g, short[][] map, int layerIdx) {
        int tileId;
        int col = drawCol;
        int row = drawRow;
        int i = 0;
        while (i < viewCols && i < mapCols) {
            // viewY has already moved, so the exposed bottom row is map row viewY + viewRows - 1.
            // It is written into target row drawRow, starting at drawCol and wrapping across
            // columns.
            if ((tileId = map[viewY + viewRows - 1][i + viewX]) != 0) {
                // scroll paints the last layer first, so it fills the cell black to clear the old
                // tile; later layers draw over it without clearing.
                if (layerIdx == layerCount - 1) {
                    g.setColor(0);
                    g.setClip(col * cellSize, row * cellSize, tileWidth, tileHeight);
                    g.fillRect(col * cellSize, row * cellSize, tileWidth, tileHeight);
                }
                g.setClip(col * cellSize, row * cellSize, tileWidth, tileHeight);
                g.drawImage(tiles, col * cellSize - srcX[tileId], row * cellSize - srcY[tileId], 0x14);
            } else if (layerIdx == layerCount - 1) {
                g.setColor(0);
                g.setClip(col * cellSize, row * cellSize, tileWidth, tileHeight);
                g.fillRect(col * cellSize, row * cellSize, tileWidth, tileHeight);
            }
            col = (col + 1) % viewCols;
            i++;
        }
    }

    private void drawRowTop(Graphics g, short[][] map, int layerIdx) {
        int tileId;
        int col = drawCol;
        int row = drawRow;
        int i = 0;
        while (i < viewCols && i < mapCols) {
            // Draws map row viewY, the newly exposed top row.
            if ((tileId = map[viewY][i + viewX]) != 0) {
                if (layerIdx == layerCount - 1) {
                    g.setColor(0);
                    g.setClip(col * cellSize, row * cellSize, tileWidth, tileHeight);
                    g.fillRect(col * cellSize, row * cellSize, tileWidth, tileHeight);
                }
                g.setClip(col * cellSize, row * cellSize, tileWidth, tileHeight);
                g.drawImage(tiles, col * cellSize - srcX[tileId], row * cellSize - srcY[tileId], 0x14);
            } else if (layerIdx == layerCount - 1) {
                g.setColor(0);
                g.setClip(col * cellSize, row * cellSize, tileWidth, tileHeight);
                g.fillRect(col * cellSize, row * cellSize, tileWidth, tileHeight);
            }
            col = (col + 1) % viewCols;
            i++;
        }
    }

    private void drawColumnRight(Graphics g, short[][] map, int layerIdx) {
        int tileId;
        int col = drawCol;
        int row = drawRow;
        int i = 0;
        while (i < viewRows && i < mapRows) {
            // Draws map column viewX + viewCols - 1, the new right edge, down target column
            // drawCol, with rows wrapping from drawRow.
            if ((tileId = map[viewY + i][viewX + viewCols - 1]) != 0) {
                if (layerIdx == layerCount - 1) {
                    g.setColor(0);
                    g.setClip(col * cellSize, row * cellSize, tileWidth, tileHeight);
                    g.fillRect(col * cellSize, row * cellSize, tileWidth, tileHeight);
                }
                g.setClip(col * cellSize, row * cellSize, tileWidth, tileHeight);
                g.drawImage(tiles, col * cellSize - srcX[tileId], row * cellSize - srcY[tileId], 0x14);
            } else if (layerIdx == layerCount - 1) {
                g.setColor(0);
                g.setClip(col * cellSize, row * cellSize, tileWidth, tileHeight);
                g.fillRect(col * cellSize, row * cellSize, tileWidth, tileHeight);
            }
            row = (row + 1) % viewRows;
            i++;
        }
    }

    private void drawColumnLeft(Graphics g, short[][] map, int layerIdx) {
        int tileId;
        int col = drawCol;
        int row = drawRow;
        int i = 0;
        while (i < viewRows && i < mapRows) {
            // Draws map column viewX, the new left edge.
            if ((tileId = map[i + viewY][viewX]) != 0) {
                if (layerIdx == layerCount - 1) {
                    g.setColor(0);
                    g.setClip(col * cellSize, row * cellSize, tileWidth, tileHeight);
                    g.fillRect(col * cellSize, row * cellSize, tileWidth, tileHeight);
                }
                g.setClip(col * cellSize, row * cellSize, tileWidth, tileHeight);
                g.drawImage(tiles, col * cellSize - srcX[tileId], row * cellSize - srcY[tileId], 0x14);
            } else if (layerIdx == layerCount - 1) {
                g.setColor(0);
                g.setClip(col * cellSize, row * cellSize, tileWidth, tileHeight);
                g.fillRect(col * cellSize, row * cellSize, tileWidth, tileHeight);
            }
            row = (row + 1) % viewRows;
            i++;
        }
    }

    /**
     * The view fields are static, so this also resets the view shared with every other instance.
     * The layers array is kept and layerCount goes to 0, so the next static layer loads into slot
     * 0.
     */
    public final void reset() {
        drawCol = 0;
        drawRow = 0;
        tileWidth = 0;
        tileHeight = 0;
        mapCols = 0;
        mapRows = 0;
        tiles = null;
        viewX = 0;
        viewY = 0;
        offsetX = 0;
        offsetY = 0;
        layerCount = 0;
        triggers = null;
        collision = null;
        layers[0] = null;
        layers[1] = null;
        layers[2] = null;
        srcX = null;
        srcY = null;
    }

    public final void loadMap(String filename) throws Exception {
        String token;
        DataInputStream dis = new DataInputStream(DialogScreen.openResource(getClass(), filename));
        // The file is a sequence of UTF tags: it must open with MapB and ends at the first tag
        // starting with MapE. A tag that matches no branch is consumed alone, with no data
        // skipped.
        if (!(token = dis.readUTF()).startsWith("MapB")) {
            throw new IllegalStateException("Map file error");
        }
        while (!(token = dis.readUTF()).startsWith("MapE")) {
            if (token.startsWith("ElementB")) {
                tileWidth = dis.readByte();
                tileHeight = dis.readByte();
                // The stored tile size is read to advance the stream and then replaced by 24,
                // matching cellSize.
                tileWidth = 24;
                tileHeight = 24;
                mapCols = dis.readByte();
                mapRows = dis.readByte();
                // Two extra cells per axis form a border ring that readLayer fills itself; a
                // stored 10 x 8 map becomes 12 x 10.
                mapCols += 2;
                mapRows += 2;
                tiles = TextUtil.loadImage("/game/" + dis.readUTF());
                continue;
            } else if (token.startsWith("PassMapB")) {
                // Layer sections must follow ElementB, because readLayer sizes its arrays from
                // mapRows and mapCols.
                readLayer(dis, 1);
                continue;
            } else if (token.startsWith("StaticMapB")) {
                readLayer(dis, 0);
                continue;
            } else if (token.startsWith("TriggerMapB")) {
                readLayer(dis, 2);
                continue;
            }
        }
        dis.close();
        // Sheet positions are numbered row by row from id 1. A 72 x 48 sheet holds 3 x 2 tiles,
        // giving arrays of 7 entries, with id 1 at (0,0), id 3 at (48,0) and id 4 at (0,24).
        int tileCols = tiles.getWidth() / tileWidth;
        int tileRows = tiles.getHeight() / tileHeight;
        srcX = new int[tileCols * tileRows + 1];
        srcY = new int[tileCols * tileRows + 1];
        int i = 1;
        int y = 0;
        while (y < tiles.getHeight()) {
            int x = 0;
            while (x < tiles.getWidth()) {
                srcX[i] = x;
                srcY[i] = y;
                i++;
                x += tileWidth;
            }
            y += tileHeight;
        }
    }

    // Border cells are not stored in the file; only the interior is read.
    private final void readLayer(DataInputStream dis, int type) throws Exception {
        // The interior is read row by row, one signed short per cell, so a 12 x 10 grid consumes
        // 10 x 8 = 80 shorts.
        if (type == 1) {
            collision = new short[mapRows][mapCols];
            short[][] map = collision;
            int row = 0;
            while (row < mapRows) {
                int col = 0;
                while (col < mapCols) {
                    map[row][col] = row == 0 || col == 0 || row == mapRows - 1 || col == mapCols - 1 ? 0 : dis.readShort();
                    col++;
                }
                row++;
            }
        } else if (type == 0) {
            short[][] map = new short[mapRows][mapCols];
            int row = 0;
            while (row < mapRows) {
                int col = 0;
                while (col < mapCols) {
                    map[row][col] = row == 0 || col == 0 || row == mapRows - 1 || col == mapCols - 1 ? 0 : dis.readShort();
                    col++;
                }
                row++;
            }
            // Static layers are appended in file order; layers has room for three entries.
            layers[layerCount] = map;
            layerCount++;
        } else if (type == 2) {
            triggers = new short[mapRows][mapCols];
            short[][] map = triggers;
            int row = 0;
            while (row < mapRows) {
                int col = 0;
                while (col < mapCols) {
                    // Trigger borders hold -1 instead of the 0 used by the other grids.
                    map[row][col] = row == 0 || col == 0 || row == mapRows - 1 || col == mapCols - 1 ? -1 : dis.readShort();
                    col++;
                }
                row++;
            }
        }
    }

}
