/*
 * Doubly linked node that carries one FrameListener and a removed flag, so a list can mark an
 * entry dead while it is being walked and unlink it later. The instance getters and setters serve
 * the list, and the static helpers read the links, the listener and the flag.
 */
package unnamed;

final class FrameNode implements Node {

	private FrameListener frame;
	private boolean removed = false;
	private FrameNode next;
	private FrameNode previous;

	public FrameNode(FrameListener frame) {
		super();
		this.frame = frame;
	}

	@Override
	public Node getPrev() {
		return this.previous;
	}

	@Override
	public Node getNext() {
		return this.next;
	}

	@Override
	public void setPrev(Node value) {
		this.previous = (FrameNode) value;

	}

	@Override
	public void setNext(Node value) {
		this.next = (FrameNode) value;

	}

	static FrameNode previousOf(FrameNode node) {
		return node.previous;
	}

	static FrameListener frameOf(FrameNode node) {
		return node.frame;
	}

	static boolean isRemoved(FrameNode node) {
		return node.removed;
	}

	static FrameNode nextOf(FrameNode frameNode) {
		return frameNode.next;
	}

	static boolean markRemoved(FrameNode node) {
		node.removed = true;
		return true;
	}
}
