/*
 * Draws a string with a bitmap font: the image is a strip of equal cells, one cell per charset
 * character, and each text character is drawn as its cell, side by side. The charset (key 56) and
 * the image (key 4 path or key 5 object) may come in either order. An image is applied only once
 * the charset is known, because the cell width is the image width divided by the charset length.
 * cellWidth and cellHeight then hold the whole text size for computeSize and layout, and layout
 * stores the aligned top-left corner that paintChildren draws from.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFontText extends Component {
	private static final Alignment defaultAlign4 = Alignment.FILL;
	/** 字体图片. */
	private Image fontImage;
	/**
	 * Kept so the image can be loaded when the charset arrives, and loaded again by copy.
	 */
	private String imagePath;
	/** 要显示的文本. */
	private String text2;
	/** 字符集. */
	private String charset;
	/** 每个字符元素的宽度. */
	private int cellWidth;
	/** 每个字符元素的高度. */
	public int cellHeight;
	/** 字符集中最小的字符, 字符减去它得到哈希表的键. */
	private char firstChar = 255;
	/** unicode和字符索引数组的哈希表示. */
	private Hashtable charIndex = null;
	/** 绘制的内容左上角的位置(x维度). */
	private int originX;
	/** 绘制的内容左上角的位置(y维度). */
	private int originY;
	/** 自定义的字符宽度. */
	private int glyphWidth;
	/** 自定义的字符高度. */
	private int glyphHeight;
	/** 是否是唯一的字库图片. */
	private boolean singleGlyph = false;
	/** 在设置字符集之前传入的字库图片. */
	private Image pendingImage;

	public ImageFontText() {
		super(17);
	}


	public final Layout getLayout() {
		return null;
	}

	public final boolean setAttribute(int key, String value) {
		switch (key) {
			case 4:
				this.imagePath = value;
				if (charset != null) {// 已经设置charset,可以加载。没设置则不能加载。
					loadImage(imagePath);
				}
				return true;
			case 15:
				if (value != null) {
					this.text2 = value;
					// Before an image is set, glyphWidth is 0, so this width stays 0 until
					// setImage recomputes it; a null value keeps the old text.
					this.cellWidth = value.length() * this.glyphWidth;
				}
				return true;
			case 56:
				// Applies whichever image source is stored, and a path takes precedence over a
				// pending image object.
				buildCharIndex(value);
				if (imagePath != null) {// 已经设置路径，可以加载。没设置则不能加载。
					loadImage(imagePath);
				} else if (pendingImage != null) {
					setImage(pendingImage);
				}
				return true;
			default:
				return super.setAttribute(key, value);
		}
	}

	public final boolean setAttributeObject(final int i, final Object value) {
		if (5 == i) {
			// Held until the charset exists, because setImage divides by charset.length().
			if (charset == null) {
				pendingImage = (Image) value;
				return true;
			}
			setImage((Image) value);
			return true;
		}
		return super.setAttributeObject(i, value);
	}

	public final boolean handleAction(int key) {
		if (5 == key) {
			return true;
		}
		return super.handleAction(key);
	}

	private ImageFontText loadImage(final String path) {
		if (path != null && path.length() != 0) {
			setImage(Game.getInstance().getImage(path));
		}
		return this;
	}

	private ImageFontText setImage(final Image image) {
		fontImage = image;
		if (image != null) {
			// A 160x20 image with a 10-character charset gives 16x20 cells; the charset must be
			// set first, or charset.length() throws.
			this.cellWidth = image.getWidth() / charset.length();
			this.cellHeight = image.getHeight();
			int w = image.getWidth();
			int h = image.getHeight();
			int cW = this.cellWidth;
			int cH = this.cellHeight;
			// Rejects a zero-width cell (a charset longer than the image is wide), a width that is
			// not a whole number of cells (165 over 10 characters gives 16 with remainder 5), and
			// a cell size that differs from one fixed by an earlier image.
			if (w <= 0 || h <= 0 || cW <= 0 || cH <= 0 || w % cW != 0 || h % cH != 0 || ((this.glyphWidth > 0 && cW != this.glyphWidth) || (this.glyphHeight > 0 && cH != this.glyphHeight))) {
				throw new IllegalArgumentException();
			}
			// A one-cell image is drawn whole instead of being clipped.
			this.singleGlyph = (w == cW && h == cH);
			this.glyphWidth = cW;
			this.glyphHeight = cH;
			if (this.text2 != null) {
				// From here cellWidth is the width of the whole text: 3 characters of 16 give 48.
				this.cellWidth = this.text2.length() * cW;
			}
		}
		invalidate();
		return this;
	}

	protected final Object getDefaultProperty(final String name) {
		if ("align".equals(name)) {
			return defaultAlign4;
		}
		return super.getDefaultProperty(name);
	}

	/** {@inheritDoc} */
	public final LayoutNode computeSize(final int swapMode) {
		LayoutNode dx1;
		if (isCacheStale(swapMode)) {
			dx1 = super.computeSize(swapMode);

			if (fontImage != null) {
				final LayoutNode dx2 = getMinSize();
				// Reserves at least the content size held in cellWidth and cellHeight.
				dx1.width += Math.max(dx2.width, cellWidth) - dx2.width;
				dx1.height += Math.max(dx2.height, cellHeight) - dx2.height;
			}
		} else {
			dx1 = getScratchSize();
		}
		return dx1;
	}


	public final void layout() {
		// Without an image, originX and originY keep their previous values.
		if (fontImage != null) {
			final Insets insets = getInsets();
			int dx1 = insets.left;
			int dy1 = insets.top;
			final Alignment alignment;
			if ((alignment = getAlign()) != null) {
				dx1 += alignment.horizontalOffset(getWidth2() - insets.left - insets.right, cellWidth);
				dy1 += alignment.verticalOffset(getHeight2() - insets.top - insets.bottom, cellHeight);

			}
			this.originX = dx1;
			this.originY = dy1;
		}
		markLayoutValid();
	}


	protected final void paintChildren(final Graphics graphics) {
		if (fontImage == null || text2 == null) {
			return;
		}
		char[] chars = text2.toCharArray();
		int length = chars.length;
		int i1 = this.originX;
		int i2 = this.originY;
		for (int i = 0; i < length; i++) {
			// Keys are offsets from firstChar, as in buildCharIndex; a character missing from the
			// charset has no entry, so intValue throws NullPointerException.
			Integer integer = new Integer(chars[i] - this.firstChar);
			int charIndex = ((Integer) this.charIndex.get(integer)).intValue();// 获得当前画字对应的字符图片的索引。
			int temp = i1 + i * this.glyphWidth;// 图片所画位置
			if (this.singleGlyph) {// 如果是单字符图片，简单直接画图片即可。
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so x,y is the top-left corner of the
				// glyph.
				graphics.drawImage(this.fontImage, temp, i2, 20);
			} else {// 如果字符为多个图片的合集，需要裁剪出当前图片所对应的字符图片，然后画。
				Graphics draw = graphics;
				Image image = this.fontImage;
				int glyphX = charIndex * this.glyphWidth;// 绘制字库图片所在索引的字符时，所用x区域裁剪
				int glyphY = 0;// 绘制字库图片所在索引的字符时，所用y区域裁剪
				int glyphW = this.glyphWidth;// 绘制字库图片所在索引的字符时，所用宽度
				int glyphH = this.glyphHeight;// 绘制字库图片所在索引的字符时，所用高度
				int drawX = temp;// 绘制到画板上的x坐标
				int drawY = i2;// 绘制到画板上的y坐标
				Painter.drawRegion(draw, image, glyphX, glyphY, glyphW, glyphH, 0, drawX, drawY, 20);
			}
		}
	}

	/**
	 * parse string charset
	 */
	private void buildCharIndex(final String charsetText) {
		final String s = charsetText;
		this.charset = s;
		final char[] c = charsetText.toCharArray();
		char max = 0;
		// firstChar starts at 255 and is never reset, so it can only fall; keys always use its
		// current value. For "0123456789", firstChar is '0' and '7' maps to key 7 and index 7.
		int i = c.length;
		while (--i >= 0) {
			// 创建关于字库所有字的一个unicode编码的最小值。结果：firstChar中存储关于字库所有字的一个unicode编码的最小值
			if (c[i] < this.firstChar) {
				this.firstChar = c[i];
			}
			// 创建关于字库所有字的一个unicode编码的最大值。结果：max中存关于字库所有字的一个unicode编码的最大值
			if (c[i] > max) {
				max = c[i];
			}
		}
		this.charIndex = new Hashtable();
		int c1 = c.length;
		// Walking from the end lets earlier positions overwrite later ones, so a repeated
		// character maps to its first index.
		while (--c1 >= 0) {
			// 建立一个哈希表：用于字符和其unicode编码的索引关系进行比较。
			this.charIndex.put(new Integer(c[c1] - this.firstChar), new Integer(c1));
		}
	}


	/**
	 * Same glyph lookup as paintChildren, but for any text at the given top-left corner, ignoring
	 * originX and originY.
	 */
	public final void drawText(final Graphics graphics, final String text, final int x, final int y) {
		final char[] c = text.toCharArray();
		int i = c.length;
		for (int index = 0; index < i; ++index) {
			final Integer char1 = new Integer(c[index] - firstChar);
			final int glyphIndex = ((Integer) charIndex.get(char1)).intValue();
			final int drawX = x + index * glyphWidth;
			if (singleGlyph) {// 如果字库为一张图片，简单拼接并绘制即可。
				graphics.drawImage(fontImage, drawX, y, 20);
			} else {
				final Graphics targetGraphics = graphics;
				final Image glyphImage = fontImage;
				final int srcX = glyphIndex * glyphWidth;
				final int srcY = 0;
				final int srcWidth = glyphWidth;
				final int srcHeight = glyphHeight;
				final int transform = 0;
				Painter.drawRegion(targetGraphics, glyphImage, srcX, srcY, srcWidth, srcHeight, transform, drawX, y, 20);
			}
		}
	}


	public final Component addChild(final Component child) {
		return null;
	}

	public final int measureText(final String text) {
		// Zero until an image has fixed glyphWidth.
		return text.length() * glyphWidth;
	}

	/** @see Component#copy(DataMap) */
	public final Component copy(final DataProvider db1) {
		// The copy rebuilds the character index from charset and loads the image again from
		// imagePath instead of sharing the Image; the handler and template rules are bound to db1.
		final ImageFontText copy;
		(copy = new ImageFontText()).setText(getText());
		copy.visible = visible;
		copy.imagePath = imagePath;
		copy.buildCharIndex(charset);
		copy.loadImage(imagePath);
		if (getStyleRules() != null) {
			copy.setStyleRules(getStyleRules().copy());
		}
		copy.setStyleClasses(getStyleClasses());
		if (getHandler() != null) {
			copy.setHandler(db1);
			// 复制模板规则
			if (hasActions()) {
				TemplateRule fk1 = (TemplateRule) (this.templateRules.getFirst());
				copy.templateRules = new RecordList();
				for (int i1 = 0, c1 = this.templateRules.size(); i1 < c1;) {
					copy.templateRules.add(new TemplateRule(copy, fk1.index, fk1.argNames, fk1.expression));
					fk1 = fk1.next;
					++i1;
				}
			}
			db1.addListener(copy);
		}

		// 复制子节点
		for (Component fj1 = getFirstChild(); fj1 != null; fj1 = fj1.nextSibling) {
			final Component ij2 = fj1.copy(db1);
		}
		return copy;
	}
}
