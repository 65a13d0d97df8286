/*
 * Builds sprite cells from two binary resources and draws them from one shared image.
 * /game/<name>Head.bin gives the part rectangles as source x, y, width and height, and
 * /game/<name>.bin gives the parts of each cell with their offsets, then a row and column table of
 * cell numbers. The header must load first; if it fails, the constructor returns and all cell data
 * stays null.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads part rectangles and cell layouts from binary resources and draws
 * cells as clipped regions of a shared image.
 */
public final class TileMap {

	public short[][] partRects = null;
	/**
	 * cellParts[cell][part] holds {partRects index, x offset, y offset, byte, byte}; draw and
	 * drawCell use only the first three.
	 */
	public short[][][] cellParts = null;
	/**
	 * cellIndex[row][col] is the cellParts index used by draw and drawCell.
	 */
	public short[][] cellIndex = null;

	public TileMap(String name) {
		// partRects is always null in a new object, so loadHeader always runs here.
		if (partRects == null && !loadHeader(name)) return;

		InputStream in = dialog.DialogScreen.openResource(
			getClass(), new StringBuffer().append("/game/").append(name).append(".bin").toString());
		DataInputStream dis = new DataInputStream(in);
		try {
			// Each count is a big-endian short read by DataInputStream just before the entries it
			// sizes.
			cellParts = new short[dis.readShort()][][];
			for (int i = 0; i < cellParts.length; i++) {
				cellParts[i] = new short[dis.readShort()][5];
				for (int j = 0; j < cellParts[i].length; j++) {
					cellParts[i][j][0] = dis.readShort();
					cellParts[i][j][1] = dis.readShort();
					cellParts[i][j][2] = dis.readShort();
					cellParts[i][j][3] = dis.readByte();
					cellParts[i][j][4] = dis.readByte();
				}
			}

			cellIndex = new short[dis.readShort()][];
			for (int i = 0; i < cellIndex.length; i++) {
				cellIndex[i] = new short[dis.readShort()];
				for (int j = 0; j < cellIndex[i].length; j++) {
					cellIndex[i][j] = dis.readShort();
				}
			}

			dis.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean loadHeader(String name) {
		InputStream in = null;
		DataInputStream dis = null;
		try {
			in = dialog.DialogScreen.openResource(
				getClass(), new StringBuffer().append("/game/").append(name).append("Head.bin").toString());
			dis = new DataInputStream(in);

			partRects = new short[dis.readShort()][4];
			for (int i = 0; i < partRects.length; i++) {
				partRects[i][0] = dis.readShort();
				partRects[i][1] = dis.readShort();
				partRects[i][2] = dis.readShort();
				partRects[i][3] = dis.readShort();
			}

			dis.close();
			System.gc();
			return true;
		} catch (Exception e) {
			partRects = null;
			System.gc();
			return false;
		}
	}

	/**
	 * Same as draw, except x is shifted 8 pixels right first.
	 */
	public final void drawCell(Graphics graphics, int x, int y, int row, int col, Image image) {
		x += 8;
		for (int p = 0; p < cellParts[cellIndex[row][col]].length; p++) {
			graphics.setClip(
				x + cellParts[cellIndex[row][col]][p][1],
				y + cellParts[cellIndex[row][col]][p][2],
				partRects[cellParts[cellIndex[row][col]][p][0]][2],
				partRects[cellParts[cellIndex[row][col]][p][0]][3]);
			graphics.drawImage(
				image,
				x + cellParts[cellIndex[row][col]][p][1] - partRects[cellParts[cellIndex[row][col]][p][0]][0],
				y + cellParts[cellIndex[row][col]][p][2] - partRects[cellParts[cellIndex[row][col]][p][0]][1],
				0);
		}
	}

	public final void draw(Graphics graphics, int x, int y, int row, int col, Image image) {
		// Each part is clipped to its width and height at the target, and the image is drawn
		// shifted back by the source corner, so only that rectangle shows; e.g. rect (32,16,8,8)
		// at offset (4,0) with x=100, y=50 clips (104,50,8,8) and draws the image at (72,34). The
		// clip stays set to the last part afterwards.
		for (int p = 0; p < cellParts[cellIndex[row][col]].length; p++) {
			graphics.setClip(
				x + cellParts[cellIndex[row][col]][p][1],
				y + cellParts[cellIndex[row][col]][p][2],
				partRects[cellParts[cellIndex[row][col]][p][0]][2],
				partRects[cellParts[cellIndex[row][col]][p][0]][3]);
			graphics.drawImage(
				image,
				x + cellParts[cellIndex[row][col]][p][1] - partRects[cellParts[cellIndex[row][col]][p][0]][0],
				y + cellParts[cellIndex[row][col]][p][2] - partRects[cellParts[cellIndex[row][col]][p][0]][1],
				0);
		}
	}

	/**
	 * After this, draw and drawCell throw NullPointerException until the object is rebuilt.
	 */
	public final void release() {
		partRects = null;
		cellParts = null;
		cellIndex = null;
	}
}
