/*
 * Shows one of two kinds of image. A directly set Image is drawn through a Sprite that supports
 * transforms, frame size and frame sequences; an image held by a named AbstractModel resource is
 * drawn with drawImage. Attributes set the source, transform, frame size and frames, and mark the
 * sprite dirty. computeSize grows the preferred size to fit the image. layout builds or updates
 * the sprite and places either image inside the padding by the alignment. paintChildren draws the
 * image and starts a FrameTicker for sequences of more than one frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 表示显示图片的窗口。
 */
public final class ImageWidget extends Component {
	private Image image;
	private AbstractModel imageHolder;
	/**
	 * Frame width for the sprite, or the size taken from the resource; it trades places with
	 * height2 for rotating transforms.
	 */
	private int width2;
	private int height2;
	private int transform = Sprite.TRANS_NONE;
	private Sprite sprite;
	/**
	 * Set when the image, transform or frame size changes, so that layout passes the new values to
	 * an existing sprite.
	 */
	private boolean dirty = true;
	private int[] frameSequence;
	private int frameDuration;
	/** for animations */
	private Task animation;
	private long frameTime;
	
	private static final Alignment defaultAlign2 = Alignment.CENTER;

	public ImageWidget() {
		this(11);
	}
	
	/**
	 * @param type custom type
	 */
	private ImageWidget(int type) {
		super(type);
	}

	public final Layout getLayout() {
		return null;
	}

	public final boolean setAttribute(int attr, String value) {
		switch(attr) {
			case 4:
				setSource(value);
				return true;

			case 6:
				transform = StyleParser.parseTransform(value);
				dirty = true;
				return true;

			case 7:
				// Frame width; parseInt throws NumberFormatException on a value that is not a
				// number.
				width2 = Integer.parseInt(value);
				dirty = true;
				invalidate();
				return true;

			case 8:
				height2 = Integer.parseInt(value);
				dirty = true;
				invalidate();
				return true;

			case 9:
				// Comma-separated frame indices, applied to the sprite in layout.
				frameSequence = StyleParser.parseIntArray(value, 1, ",");
				invalidate();
				return true;

			case 10:
				frameDuration = Integer.parseInt(value);
				return true;
		}
		
		return super.setAttribute(attr, value);
	}

	public final boolean setAttributeObject(int attr, Object obj) {
		if(5 == attr) {
			// Any object that is not an Image clears the image.
			if(obj instanceof Image) {
				setImage((Image) obj);
			} else {
				setImage(null);
			}

			return true;
		}
		
		if(70 == attr) {
			if(obj instanceof AbstractModel) {
				setResource((AbstractModel) obj);
			} else {
				setResource(null);
			}

			return true;
		}

		return super.setAttributeObject(attr, obj);
	}

	public final boolean handleAction(int attr) {
		if(5 == attr) {
			return true;
		}
		
		if(70 == attr) {
			return true;
		}

		return super.handleAction(attr);
	}

	public final Object getAttribute(int attr) {
		return super.getAttribute(attr);
	}

	/**
	 * Sets the image source for this widget.
	 * 
	 * @param value name of a preloaded image resource for the image, or null to unset
	 * @return this instance
	 */
	public final ImageWidget setSource(String value) {
		// An empty or null name clears only the direct image; any other name is looked up in
		// ModelCache's shared instance.
		if(value == null || value.length() == 0) {
			setImage(null);
		} else {
			setResource(ModelCache.INSTANCE.getModel(value));
		}
		
		return this;
	}

	public final Image getShownImage() {
		// the image shown: a named source (setSource) keeps it in its resource
		return image != null || imageHolder == null ? image : imageHolder.getImage();
	}

	/**
	 * Sets the image that should be displayed.
	 * 
	 * @param img
	 * @return this item
	 */
	private ImageWidget setImage(Image img) {
		this.image = img;
		if(img != null) {
			// Overwrites any frame size set earlier by attributes 7 and 8, so the whole image
			// becomes a single frame.
			this.width2 = img.getWidth();
			this.height2 = img.getHeight();
		} else {
			// Dropping the sprite lets layout build a new one for the next image.
			this.sprite = null;
			this.width2 = 0;
			this.height2 = 0;
		}
		this.dirty = true;
		invalidate();
		
		return this;
	}
	
	/**
	 * 
	 * @param res
	 * @return this item
	 */
	private ImageWidget setResource(AbstractModel res) {
		this.imageHolder = res;
		if(res != null) {
			// Taken from getSize; resetCache reads it again, for instance after the resource's
			// image has changed.
			this.width2 = getSize().width;
			this.height2 = getSize().height;
		} else {
			this.width2 = 0;
			this.height2 = 0;
		}
		invalidate();
		return this;
	}

	/** A resource's size is read again with the style, e.g. once its image has arrived. */
	public final void resetCache(boolean deep) {
		super.resetCache(deep);
		if(imageHolder != null) {
			setResource(imageHolder);
		}
	}

	public final LayoutNode computeSize(int availWidth) {
		LayoutNode size;
		if(isCacheStale(availWidth)) {
			size = super.computeSize(availWidth);
			
			if(image != null || imageHolder != null) {
				LayoutNode min = getMinSize();
				boolean rotate = isRotated();
				
				// Grows the size by how far the image exceeds the minimum size. Example: with a
				// minimum of 10x10 and a 32x16 frame under TRANS_ROT90, the width grows by 6
				// (16-10) and the height by 22 (32-10); an image smaller than the minimum adds
				// nothing.
				size.width += Math.max(min.width, (rotate ? height2 : width2)) - min.width;
				size.height += Math.max(min.height, (rotate ? width2 : height2)) - min.height;
			}
		} else {
			size = getScratchSize();
		}
		
		return size;
	}

	protected final Object getDefaultProperty(String name) {
		if("align".equals(name)) {
			return defaultAlign2;
		} else if("size".equals(name) && imageHolder != null && imageHolder.getImage() != null) {
			// no size in the style: the resource image's own
			return new LayoutNode(null, 0, 0, imageHolder.getImage().getWidth(), imageHolder.getImage().getHeight());
		} else {
			return super.getDefaultProperty(name);
		}
	}

	/**
	 * Checks if the current transform should swap the width/height.
	 * 
	 * @return true if the width and height need to be swapped.
	 */
	private boolean isRotated() {
		// These four transforms turn the image a quarter turn, so its width and height trade
		// places.
		switch(transform) {
			case Sprite.TRANS_MIRROR_ROT90:
			case Sprite.TRANS_ROT270:
			case Sprite.TRANS_MIRROR_ROT270:
			case Sprite.TRANS_ROT90:
				return true;
		}
		return false;
	}

	public final Component addChild(Component child) {
		// No child is ever added.
		return null;
	}

	public final void layout() {
		if(animation != null) {
			// Any running animation is cancelled here; paintChildren then schedules a fresh one
			// from frame 0.
			TaskScheduler.main.cancel(animation);
			animation = null;
		}

		if(image != null) {
			if(sprite == null) {
				// Sprite cuts the image into width2 by height2 frames; a size below 1, or one that
				// does not divide the image evenly, makes the constructor throw
				// IllegalArgumentException.
				sprite = new Sprite(image, width2, height2);
				dirty = false;
			} else {
				if(dirty) {
					sprite.setImage(image, width2, height2);
					dirty = false;
				}
			}
			// they can be set Always
			sprite.setTransform(transform);
			if(frameSequence != null) {
				sprite.setFrameSequence(frameSequence);
			}
			
			Insets padding = getInsets();
			int dx = padding.left;
			int dy = padding.top;
			Alignment align = getAlign();
			if(align != null) {
				boolean rotated = isRotated();
				// The alignment offset is taken within the content box, with padding excluded,
				// using the drawn size after rotation.
				dx += align.horizontalOffset(getWidth2() - padding.left - padding.right, rotated ? height2 : width2);
				dy += align.verticalOffset(getHeight2() - padding.top - padding.bottom, rotated ? width2 : height2);
			}
			sprite.setPosition(dx, dy);
		} else if(imageHolder != null) {
			Insets padding = getInsets();
			int dx = padding.left;
			int dy = padding.top;
			Alignment align = getAlign();
			if(align != null) {
				boolean rotated = isRotated();
				dx += align.horizontalOffset(getWidth2() - padding.left - padding.right, rotated ? height2 : width2);
				dy += align.verticalOffset(getHeight2() - padding.top - padding.bottom, rotated ? width2 : height2);
			}
			
			// For a resource, the offsets are stored in its width and height fields, which
			// paintChildren uses as the draw position.
			imageHolder.width = dx;
			imageHolder.height = dy;
		}
		markLayoutValid();
	}

	protected final void paintChildren(Graphics graphics) {
		if(sprite != null) {
			// Only a sequence of more than one frame animates, and only one ticker runs at a time.
			if(sprite.getFrameSequenceLength() > 1 && animation == null) {
				frameTime = 0;
				sprite.setFrame(0);
				animation = new FrameTicker(this);
				TaskScheduler.main.schedule(animation, 0);
			}

			sprite.paint(graphics);	
		} else if(imageHolder != null && imageHolder.getImage() != null) {
			graphics.drawImage(imageHolder.getImage(), imageHolder.width, imageHolder.height, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void destroy() {
		super.destroy();
	}

	public final Component copy(DataProvider db) {
		ImageWidget item = new ImageWidget();
		
		// The image, the resource and the frame-sequence array are shared with the copy; the copy
		// builds its own sprite on its first layout.
		item.image = image;
		item.imageHolder = imageHolder;
		item.frameSequence = frameSequence;
		item.frameDuration = frameDuration;
		item.transform = transform;
		item.width2 = width2;
		item.height2 = height2;
		item.visible = visible;
		item.setText(getText());
		
		if(getStyleRules() != null) {
			item.setStyleRules(getStyleRules().copy());
		}

		item.setStyleClasses(getStyleClasses());

		if(getHandler() != null) {
			item.setHandler(db);
			if(hasActions()) {
				TemplateRule node = (TemplateRule) templateRules.getFirst();
				item.templateRules = new RecordList();
				for(int i = 0, length = templateRules.size(); i < length; ++i) {
					item.templateRules.add(new TemplateRule(item, node.index, node.argNames, node.expression));
					node = (TemplateRule) node.next;
				}
			}
			db.addListener(item);
		}
		for(Component child = getFirstChild(); child != null; child = child.nextSibling) {
			child.copy(db);
		}
		return item;
	}

	/**
	 * These static accessors give code in the package access to the private animation state.
	 */
	static void clearAnimation(ImageWidget widget) {
		widget.animation = null;
	}

	static Sprite getSprite(ImageWidget widget) {
		return widget.sprite;
	}

	static long getFrameTime(ImageWidget widget) {
		return widget.frameTime;
	}

	static void setFrameTime(ImageWidget widget, long time) {
		widget.frameTime = time;
	}

	static int getFrameDuration(ImageWidget widget) {
		return widget.frameDuration;
	}
}
