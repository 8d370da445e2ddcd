/*
 * Model that holds one decoded MIDP Image. The body format depends on extra: 1 reads an int length
 * and then that many bytes for Image.createImage, 2 decodes straight from the stream, and any
 * other value leaves the image as it was. The public stream constructor uses format 2, accepts
 * switches to format 1 for packets, and create returns a named model with no image yet.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ModelImage extends AbstractModel {

	/** 缓存的图片. */
	private Image image;

	private ModelImage() {}

	/**
	 * 从流中创建图片.
	 * 
	 * @param in 输入流
	 */
	public ModelImage(final InputStream in) {
		this(in, (byte) 2);
	}

	private ModelImage(final InputStream inputStream, final byte iCase) {
		super();
		extra = iCase;
		load(inputStream, false);
	}

	@Override
	protected final void load(final InputStream inputStream, final boolean ownerCleanerThread) {
		loadTime = System.currentTimeMillis();
		// Uses the stream as it is when it is already a DataInputStream, and wraps it otherwise.
		readBody(inputStream instanceof DataInputStream ? (DataInputStream) inputStream : new DataInputStream(inputStream));
	}
	protected final void readBody(final DataInputStream dataInputStream) {
		try {
			switch (extra) {
				case 1:
					final int size = dataInputStream.readInt();
					if (size < 0) {
						throw new IOException("invalid image size: " + size);
					}
					final byte[] data = readBytes(dataInputStream, size);
					image = Image.createImage(data, 0, data.length);
					return;
				default:
					return;
				case 2:
					image = Image.createImage(dataInputStream);
			}
		} catch (final Throwable e) {
			// Checked exceptions such as IOException pass through as they are, without a throws
			// clause.
			throw rethrowUnchecked(e);
		}
	}

	public static ModelImage create(String name) {
		ModelImage modelImage = new ModelImage();
		modelImage.name = name;
		return modelImage;
	}

	public int getStartMarker() {
		return -1991225785;
	}
	public int getEndMarker() {
		return 1229278788;
	}

	/**
	 * 取得该图片.
	 * 
	 * @return 图像
	 */
	public final Image getImage() {
		return image;
	}

	/**
	 * from Packet. 该包格式按照资源格式.
	 * 
	 * @param packet 包
	 */
	public final boolean accepts(final Command2 packet) {
		try {
			final DataInputStream dataInputStream = packet.data.input;
			// extra stays 1 afterwards, and decoding failures are logged, not thrown, so this
			// always returns true.
			extra = 1;
			readBody(dataInputStream);
		} catch (final Exception e) {
			DebugConsole.logError(new StringBuffer().append("\u4ece\u670d\u52a1\u5668\u83b7\u5f97Model ").append(name)
					.append("\u89e3\u6790\u5f02\u5e38").toString(), e);
		}
		return true;
	}

	/** 按块读取指定长度的数据, 内存随实际读到的数据增长. */
	private static byte[] readBytes(final DataInputStream in, final int size) throws IOException {
		final byte[] buffer = new byte[4096];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, buffer.length));
		int remaining = size;
		while (remaining > 0) {
			// For size 10000 this reads at most 4096, 4096 and then 1808 bytes, and loops again
			// whenever read returns fewer.
			final int count = in.read(buffer, 0, Math.min(remaining, buffer.length));
			if (count < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}

	/** 不声明受检异常而重新抛出. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
		// The unchecked cast lets any Throwable escape; the method never returns, and its
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
