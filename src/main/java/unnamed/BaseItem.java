package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseItem {
	
	public String name;
	
	public int x;
	
	public int y;
	
	public int width;
	
	public int contentWidth;
	
	public int contentHeight;
	
	public int scrollOffset;
	
	protected byte flags;
	
	/** Packed fields read by {@link #getPackedField(byte)}. */
	protected int value;
	
	public boolean visible;
	
	public int order;
	
	public int group;
	
	public short widthHint;
	
	public short heightHint;
	
	public short gapX;
	
	public short gapY;

	/** Extents around the position, used for culling and the draw order. */
	public int extentLeft;

	public int extentRight;

	public int extentTop;

	public int extentBottom;

	/** Footprint in tiles, used for the draw order. */
	public int spriteWidth;

	public int spriteHeight;

	public abstract void paintAt(Graphics g, int x, int y);

	public void setPosition(int x, int y, int w)
	  {
	    this.x = x;
	    this.y = y;
	    width = w;
	  }

	protected final void setContentSize(int a, int b, int c)
	  {
	    contentWidth = a;
	    contentHeight = b;
	    scrollOffset = 0;
	  }

	  public void setTilePosition(int tileX, int tileY, int mapWidth)
	  {
	    setPosition(tileX, tileY, mapWidth);
	    // Content position is the tile centre: 16 pixels per tile plus 8, so tile 3 gives 56.
	    setContentSize(tileX << 4 | 8, tileY << 4 | 8, 0);
	  }

	public final void setFlag(byte value) {
		// Stores the value minus one.
		flags = (byte) (value - 1);
	}

	public final byte getPackedField(byte slot) {
		int result = -1;
		switch (slot) {
		case 0x00:
			result = value & 0x0f;
			break;
		// Slots 2 to 4 shift without masking, so higher bits also land in the result before the
		// cast to byte keeps the low eight.
		case 0x01:
			result = (value & 0xf0) >> 4;
			break;
		case 0x02:
			result = value >> 8;
			break;
		case 0x03:
			result = value >> 16;
			break;
		case 0x04:
			result = value >> 24;
		}
		return (byte) result;
	}

	public void update() {
	}

	public void reset() {
	}

	/** Advances one frame. */
	public void tick() {
	}

	/** Draws at the position less the scroll offset. */
	public void render(Graphics g, int scrollX, int scrollY) {
		paintAt(g, contentWidth - scrollX, contentHeight - scrollY);
	}

	/** Drops what the item holds when its board is disposed. */
	public void destroy() {
	}

}
