/*
 * Carries a command's payload in one of two formats. A structured payload is a count plus a list
 * of child commands; a raw payload is a length-prefixed byte block. Outgoing bytes gather in an
 * in-memory buffer through output, and writeTo frames them. Received raw bytes become the input
 * stream read by Command2's helpers. reload and rewind join the two sides by writing the payload
 * out and reading it back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketData {

	/**
	 * The length prefix last read from the wire.
	 */
	private int length;
	/**
	 * Set only when a raw payload is read, directly or through reload.
	 */
	public DataInputStream input;
	/** The same stream as input. */
	public DataInputStream stream;
	public DataInputStream inputStream;
	/**
	 * Writes into buffer, whose contents writeTo sends.
	 */
	public DataOutputStream output;
	private ByteArrayOutputStream buffer;
	private boolean structured;
	private Command2[] items;


	public PacketData() {
		buffer = new ByteArrayOutputStream();
		output = new DataOutputStream(buffer);
	}


	public final void readFrom(DataInputStream dis)
	throws IOException {
		Command2[] children;
		if (structured) {
			// On the wire a structured payload is the total byte length, then the child count,
			// then the children.
			length = dis.readInt();
			int count = dis.readInt();
			if (count < 0)
				throw new IOException("invalid item count " + count);
			if (items == null) {
				// Capacity starts at min(count, 16) and doubles up to count, so a large claimed
				// count is not allocated up front. Example: count 40 grows 16, 32, 40.
				children = new Command2[Math.min(count, 16)];
				for (int i = 0; i < count; ++i) {
					if (i == children.length) {
						Command2[] grown = new Command2[(int) Math.min((long) count, (long) children.length << 1)];
						System.arraycopy(children, 0, grown, 0, i);
						children = grown;
					}
					Command2 child = new Command2();
					Thread.yield();
					child.readFrom(dis);
					children[i] = child;
				}
				items = children;
			} else {
				// An existing array is refilled in place, one child per slot, and missing slots
				// are created.
				children = items;
				int i = 0;
				for (int length = children.length; i < length; ++i) {
					if (children[i] == null)
						children[i] = new Command2();

					Thread.yield();
					children[i].readFrom(dis);
				}
			}

		} else {
			length = dis.readInt();
			byte[] data = readBytes(dis, length);
			input = new DataInputStream(new ByteArrayInputStream(data));
			// Closing a ByteArrayInputStream has no effect, so input stays readable, and rewind's
			// reset returns it to the start.
			input.close();
			stream = inputStream = input;
		}
	}


	private static byte[] readBytes(DataInputStream dis, int length)
	throws IOException {
		if (length < 0)
			throw new IOException("invalid packet length " + length);
		// The block is read in pieces of at most 8192 bytes. Example: a length of 20000 reads
		// 8192, 8192 and 3616 bytes. readFully throws EOFException if the stream ends first.
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			dis.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}


	public final void writeTo(DataOutputStream dos)
	throws IOException {
		Command2[] children;
		if (structured && (children = items) != null) {
			// Earlier buffer contents are discarded and replaced by the count and the serialized
			// children.
			buffer.reset();
			output.writeInt(children.length);
			int i = 0;
			for (int length = children.length; i < length; ++i)
				children[i].writeTo(output);

		}
		// Closing a ByteArrayOutputStream has no effect, so the buffer stays usable after this
		// call.
		output.close();
		dos.writeInt(buffer.size());
		dos.write(buffer.toByteArray());
	}


	/**
	 * Writes the payload to a temporary stream and parses it back, which turns written bytes into
	 * a readable input. Failures are only logged.
	 */
	public final void reload() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream temp = new DataOutputStream(baos);
			writeTo(temp);
			byte[] data = baos.toByteArray();
			readFrom(new DataInputStream(new ByteArrayInputStream(data)));
		} catch (IOException e) {
			DebugConsole.logError("createDis",e);
		}
	}


	/**
	 * Makes the payload readable from its start again: bytes written here are read back through
	 * reload, and a received payload is rewound in place.
	 */
	public final void rewind() {
		if (input == null || buffer.size() > 0) {
			reload();
		} else {
			try {
				input.reset();
			} catch (IOException e) {
				DebugConsole.logError("rewind", e);
			}
		}
	}


	public final void setStructured(boolean structured) {
		this.structured = structured;
	}


	public final void setItems(Command2[] items) {
		this.items = items;
		this.structured = true;
	}


	public final Command2[] getItems() {
		return items;
	}



	public final String toString() {
		// The text is "ct " followed by Object's class-and-hash form, not the payload contents.
		return new StringBuffer()
				   .append("ct ").append(super.toString())
				   .toString();
	}
}
