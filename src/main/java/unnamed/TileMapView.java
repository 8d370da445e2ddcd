/*
 * Renders a 16-pixel tile map through an off-screen ring buffer slightly larger than the view.
 * When scrolling, drawView repaints only the tile column or row that enters, into the ring slot
 * that the departing one held. It repaints everything when the buffer is dirty or the view is far
 * off, then blits the buffer in up to four pieces to undo the wrap. Until loading tile sprites
 * report in through onAction, the view is cleared instead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapView implements ActionHandler {
	/**
	 * One row per tile variant: [0] is the sprite index, [1] to [4] are region values passed to
	 * Painter.drawRegion, and [5] indexes GameBoard.sequenceTable for the transform.
	 */
	private short[][] tileSpecs;
	private AbstractModel[] tileSprites;
	/**
	 * Read at stride two: map value v selects entry (v - 1) * 2, so v = 3 reads index 4.
	 */
	private short[] tileLookup;
	private short[][] tileMap;
	private boolean ready;
	/**
	 * World pixel position stored at ring origin x = offsetX % bufferWidth; it is a multiple of 16
	 * after a full repaint and moves 16 at a time after that.
	 */
	private int offsetX;
	private int offsetY;
	private Image buffer;
	private int bufferWidth;
	private int bufferHeight;
	private boolean dirty = false;
	private Graphics bufferGraphics;

	/**
	 * Any tl_ sprite whose image is not loaded yet gets this view as its listener and clears
	 * ready.
	 */
	public TileMapView(int widthBytes, int heightBytes, short[] lookup, short[][] spec, short[][] map,
			AbstractModel[] sprites) {
		this.ready = true;
		this.tileLookup = lookup;
		this.tileSpecs = spec;
		this.tileSprites = sprites;
		for (int i = 0, n = tileSprites.length; i < n; i++) {
			// tile images that are not loaded yet notify this view when they are ready
			if (tileSprites[i] != null && tileSprites[i].getImage() == null && tileSprites[i].name.startsWith("tl_")) {
				tileSprites[i].setListener(this);
				ready = false;
			}
		}
		this.tileMap = map;
	}

	public final void createBuffer() {
		if (buffer == null) {
			// The buffer is the view plus one tile on each side, capped at the map's pixel size
			// (tiles << 4): a 240-pixel view over a 10-tile map gives min(272, 160) = 160.
			bufferWidth = GameBoard.instance.viewWidth + 16 + 16;
			if (bufferWidth > GameBoard.instance.mapWidth << 4) {
				bufferWidth = GameBoard.instance.mapWidth << 4;
			}

			bufferHeight = GameBoard.instance.viewHeight + 16 + 16;
			if (bufferHeight > GameBoard.instance.mapHeight << 4) {
				bufferHeight = GameBoard.instance.mapHeight << 4;
			}
		}

		// A new image is made on every call while the old sizes are kept, and dirty forces a full
		// repaint into it.
		buffer = Image.createImage(bufferWidth, bufferHeight);

		bufferGraphics = buffer.getGraphics();

		dirty = true;
	}

	/**
	 * Tiles a 30x30 image over the whole buffer, widening the clip and restoring the caller's clip
	 * afterwards; the +1 covers the partial last cell, e.g. 272 / 30 + 1 = 10 cells.
	 */
	public final void drawPattern() {
		int clipX = bufferGraphics.getClipX();
		int clipY = bufferGraphics.getClipY();
		int clipW = bufferGraphics.getClipWidth();
		int clipH = bufferGraphics.getClipHeight();
		bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		Bytes b = Bytes.create(30, 30, 0x5f000000);
		int i = 0;
		int i2;
		for (int n = bufferWidth / 30 + 1; i < n; i++) {
			i2 = 0;
			for (int n2 = bufferHeight / 30 + 1; i2 < n2; i2++) {
				b.draw(bufferGraphics, i * 30, i2 * 30, Graphics.TOP | Graphics.LEFT);
			}
		}
		bufferGraphics.setClip(clipX, clipY, clipW, clipH);
	}

	public final void drawView(Graphics g, int renderX, int renderY) {
		int viewWidth = GameBoard.instance.viewWidth;
		int viewHeight = GameBoard.instance.viewHeight;

		if (buffer == null) {
			// 在缓冲未创建之前，直接显示TILE
			g.setColor(0x00000000);
			g.fillRect(0, 0, viewWidth, viewHeight);

			// With no buffer, tiles are drawn straight to the screen; the extra 8 lets a tile
			// whose center lies up to half a tile past the edge still be drawn.
			drawTiles(g, renderX, renderY, viewWidth + 8 + 0, viewHeight + 8 + 0, 0, 0);
			return;
		}

		if (!ready) {
			// tile images are still loading: clear the view
			g.setColor(0x00000000);
			g.fillRect(0, 0, viewWidth, viewHeight);
			return;
		}
		// Where the view starts relative to the buffer's world origin; negative render positions
		// are pinned to 0.
		int bufferRenderX = renderX >= 0 ? renderX - offsetX : 0;
		int bufferRenderY = renderY >= 0 ? renderY - offsetY : 0;

		int x, y;

		x = offsetX % bufferWidth;
		y = offsetY % bufferHeight;

		// Full repaint when dirty, or when the view has drifted too far from the buffer for the
		// one-tile stepping below; renderX 37 snaps offsetX to 32.
		if (dirty || (bufferRenderX > viewWidth)
				|| (bufferRenderX < -bufferWidth)
				|| (bufferRenderY > viewHeight)
				|| (bufferRenderY < -bufferHeight)) {
			bufferGraphics.setColor(0x00000000);
			bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

			offsetX = renderX < 0 ? 0 : (renderX >> 4) << 4;
			offsetY = renderY < 0 ? 0 : (renderY >> 4) << 4;

			x = offsetX % bufferWidth;
			y = offsetY % bufferHeight;
			// These four calls fill the ring so that world offsetX lands at buffer x and what
			// follows wraps into 0..x: with width 272 and offsetX 32, world 32..272 goes to buffer
			// 32..272 and world 272..304 goes to buffer 0..32.
			drawTiles(bufferGraphics, offsetX - x + bufferWidth, offsetY - y + bufferHeight, x, y, 0, 0);
			drawTiles(bufferGraphics, offsetX, offsetY - y + bufferHeight, bufferWidth - x, y, x, 0);
			drawTiles(bufferGraphics, offsetX - x + bufferWidth, offsetY, x, bufferHeight - y, 0, y);
			drawTiles(bufferGraphics, offsetX, offsetY, bufferWidth - x, bufferHeight - y, x, y);

			dirty = false;
		} else if ((bufferRenderX < 0) || (bufferRenderY < 0)
				|| renderX + viewWidth > offsetX + bufferWidth
				|| renderY + viewHeight > offsetY + bufferHeight) {
			// Incremental path, taken when the view starts before the buffer or ends past it; each
			// call repaints at most one 16-pixel column and one row.
			if (bufferRenderX != 0) {
				// Scrolling right: the slot at x held the departing world column offsetX, so it is
				// cleared and painted with world column offsetX + bufferWidth, in two parts when
				// it wraps at y.
				if (bufferRenderX > 0 && renderX + viewWidth > offsetX + bufferWidth) {

					// change horizontal
					bufferGraphics.setClip(x, y, 16, bufferHeight - y);
					bufferGraphics.setColor(0x00000000);
					bufferGraphics.fillRect(x, y, 16, bufferHeight - y);
					drawTiles(bufferGraphics, offsetX + bufferWidth, offsetY, 16, bufferHeight - y, x, y);
					if (y > 0) {
						bufferGraphics.setClip(x, 0, 16, y);
						bufferGraphics.setColor(0x00000000);
						bufferGraphics.fillRect(x, 0, 16, y);
						drawTiles(bufferGraphics, offsetX + bufferWidth, offsetY + (bufferHeight - y),
								16, y, x, 0);
					}
					offsetX += 16;
				} else if (bufferRenderX < 0) {
					// Scrolling left: the slot just before x (the buffer end when x is 0) receives
					// world column offsetX - 16.
					bufferGraphics.setClip(x == 0 ? bufferWidth - 16 : x - 16, y, 16, bufferHeight - y);
					bufferGraphics.setColor(0x00000000);
					bufferGraphics.fillRect(x == 0 ? bufferWidth - 16 : x - 16, y, 16, bufferHeight - y);
					drawTiles(bufferGraphics, offsetX - 16, offsetY, 16, bufferHeight - y,
							x == 0 ? bufferWidth - 16 : x - 16, y);
					if (y > 0) {
						bufferGraphics.setClip(x == 0 ? bufferWidth - 16 : x - 16, 0, 16, y);
						bufferGraphics.setColor(0x00000000);
						bufferGraphics.fillRect(x == 0 ? bufferWidth - 16 : x - 16, 0, 16, y);
						drawTiles(bufferGraphics, offsetX - 16, offsetY + (bufferHeight - y),
								16, y, x == 0 ? bufferWidth - 16 : x - 16, 0);

					}
					offsetX -= 16;
				}
			}

			// x is recomputed because offsetX may have moved; y still matches offsetY, which only
			// the vertical step changes.
			x = offsetX % bufferWidth;
			if (bufferRenderY != 0) {
				// Rows step the same way, split at x when a row wraps past the buffer's right
				// edge.
				if (bufferRenderY > 0 && renderY + viewHeight > offsetY + bufferHeight) {
					// change vertical
					bufferGraphics.setClip(x, y, bufferWidth - x, 16);
					bufferGraphics.setColor(0x00000000);
					bufferGraphics.fillRect(x, y, bufferWidth - x, 16);
					drawTiles(bufferGraphics, offsetX, offsetY + bufferHeight, bufferWidth - x, 16, x, y);
					if (x > 0) {
						bufferGraphics.setClip(0, y, x, 16);
						bufferGraphics.setColor(0x00000000);
						bufferGraphics.fillRect(0, y, x, 16);
						drawTiles(bufferGraphics, offsetX + (bufferWidth - x), offsetY + bufferHeight, x, 16, 0, y);
					}
					offsetY += 16;
				} else if (bufferRenderY < 0) {
					bufferGraphics.setClip(x, y == 0 ? bufferHeight - 16 : y - 16, bufferWidth - x, 16);
					bufferGraphics.setColor(0x00000000);
					bufferGraphics.fillRect(x, y == 0 ? bufferHeight - 16 : y - 16, bufferWidth - x, 16);
					drawTiles(bufferGraphics, offsetX, offsetY - 16, bufferWidth - x, 16, x,
							y == 0 ? bufferHeight - 16 : y - 16);
					if (x > 0) {
						bufferGraphics.setClip(0, y == 0 ? bufferHeight - 16 : y - 16, x, 16);
						bufferGraphics.setColor(0x00000000);
						bufferGraphics.fillRect(0, y == 0 ? bufferHeight - 16 : y - 16, x, 16);
						drawTiles(bufferGraphics, offsetX + (bufferWidth - x), offsetY - 16, x, 16, 0,
								y == 0 ? bufferHeight - 16 : y - 16);
					}
					offsetY -= 16;
				}
			}
		}

		bufferRenderX = renderX >= 0 ? renderX - offsetX : 0;
		bufferRenderY = renderY >= 0 ? renderY - offsetY : 0;

		x = offsetX % bufferWidth;
		y = offsetY % bufferHeight;

		// Blits up to four pieces: from (x + bufferRenderX, y + bufferRenderY) to the buffer end
		// at the top left, then the wrapped columns, the wrapped rows and the corner. A buffer
		// smaller than the view is centered, e.g. (240 - 160) >> 1 = 40.
		drawImageRegion(g, buffer, x + bufferRenderX, y + bufferRenderY, bufferWidth - x - bufferRenderX,
				bufferHeight - bufferRenderY - y, viewWidth > bufferWidth ? (viewWidth - bufferWidth) >> 1 : 0,
				viewHeight > bufferHeight ? (viewHeight - bufferHeight) >> 1 : 0, 0);

		// draw right
		if (viewWidth <= bufferWidth) {
			drawImageRegion(g, buffer, 0, y + bufferRenderY, viewWidth - (bufferWidth - x - bufferRenderX),
					bufferHeight - y - bufferRenderY, viewWidth,
					viewHeight > bufferHeight ? (viewHeight - bufferHeight) >> 1 : 0, 0x00000018);
		}

		if (viewHeight <= bufferHeight) {
			drawImageRegion(g, buffer, x + bufferRenderX, 0, bufferWidth - x - bufferRenderX, viewHeight -
					(bufferHeight - bufferRenderY - y), viewWidth > bufferWidth ? (viewWidth - bufferWidth) >> 1
							: 0,
					viewHeight, 0x00000024);
		}

		drawImageRegion(g, buffer, 0, 0, viewWidth > bufferWidth ? 0 : viewWidth - (bufferWidth - x - bufferRenderX),
				viewHeight > bufferHeight ? 0 : viewHeight - (bufferHeight - bufferRenderY - y),
				viewWidth > bufferWidth ? (viewWidth + bufferWidth) >> 1 : viewWidth,
				viewHeight > bufferHeight ? (viewHeight + bufferHeight) >> 1 : viewHeight, 0x00000028);
	}

	/**
	 * Skips empty regions, caps the size at the buffer and ignores drawing exceptions. Code 0x18
	 * puts the region's right edge at vw, 0x24 its bottom edge at vh, and 0x28 both, all
	 * untransformed; any other value is used as the transform, with the top left at (vw, vh).
	 */
	private void drawImageRegion(Graphics g, Image i, int x, int y, int w, int h, int vw, int vh,
			int trans) {
		if (w <= 0 || h <= 0) {
			return;
		}
		try {
			if (w > bufferWidth) {
				w = bufferWidth;
			}
			if (h > bufferHeight) {
				h = bufferHeight;
			}
			if (trans == 0x00000028) {
				g.drawRegion(i, x, y, w, h, 0, vw - w, vh - h, 0);
			} else if (trans == 0x00000018) {
				g.drawRegion(i, x, y, w, h, 0, vw - w, vh, 0);
			} else if (trans == 0x00000024) {
				g.drawRegion(i, x, y, w, h, 0, vw, vh - h, 0);
			} else {
				g.drawRegion(i, x, y, w, h, 0, vw, vh, trans);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the world from pixel (rx, ry) into g, offset by (x, y), starting at tile row ry / 16
	 * and column rx / 16 and stopping once a tile center passes height or width. Tiles are
	 * center-anchored, so ry 40 starts at row 2 with _y = 0.
	 */
	private void drawTiles(Graphics g, int rx, int ry, int width, int height, int x, int y) {
		int i = ry / 16 < 0 ? 0 : ry / 16;
		for (int n = tileMap.length; i < n; i++) {
			int _y = 0 - ry + (i << 4) + 8;
			if (_y > height) {
				break;
			}

			int j = rx / 16 < 0 ? 0 : rx / 16;
			for (int n2 = tileMap[i].length; j < n2; j++) {
				int _x = 0 - rx + (j << 4) + 8;
				if (_x > width) {
					break;
				}

				// Cell values of 0 or below are empty.
				if (tileMap[i][j] <= 0) {
					continue;
				}

				short index = tileLookup[(tileMap[i][j] - 1) << 1];

				short[] spec = tileSpecs[index];
				short trans = GameBoard.sequenceTable[spec[5]];

				if (tileSprites[spec[0]] == null) {
					continue;
				}
				Painter.drawRegion(g, tileSprites[spec[0]].getImage(), spec[1], spec[2], spec[3], spec[4], trans, _x + x, _y + y,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Code 1 is the sprite-loaded notice: ready becomes true only when no tl_ sprite still lacks
	 * its image. Every other code returns null.
	 */
	public final Object onAction(int param, Object data) {
		Object result = null;
		switch (param) {
			case 1: {
				if (tileSprites == null) {
					break;
				}
				boolean ready = true;
				for (int i = 0, n = tileSprites.length; i < n; i++) {
					if (tileSprites[i] != null && tileSprites[i].getImage() == null
							&& tileSprites[i].name.startsWith("tl_")) {
						ready = false;
						break;
					}
				}
				this.ready = ready;
				break;
			}
		}

		return result;
	}

	/**
	 * Drops sprites, specs and buffer; a later createBuffer recomputes the size because buffer is
	 * null.
	 */
	public final void release() {
		tileSprites = null;
		buffer = null;
		tileSpecs = null;
	}

	public TileMapView() {
	}

	public static String formatBoolean(boolean value) {
		if (value) {
			return "true";
		}
		return "false";
	}

	/**
	 * Null gives false; otherwise the trimmed text is compared with the two accepted literals.
	 */
	public static boolean parseBoolean(String s) {
		if (s != null) {
			String trimmed = s.trim();
			if (!"true".equals(trimmed) && !"!false".equals(trimmed)) {
				return false;
			}
			return true;
		}
		return false;
	}

}
