package unnamed;

/**
 * An ordered list of listeners. Removal during a dispatch, even a nested one, is deferred by
 * marking nodes, so the iteration links stay valid.
 */
public final class FrameManager {
	private final RecordList framesList;
	private int currentDispatchDepth;
	private int pendingRemoveCount;

	public FrameManager() {
		this.framesList = new RecordList();
		this.currentDispatchDepth = 0;
		this.pendingRemoveCount = 0;
	}

	/**
	 * Searches from the newest entry and ignores nodes that are marked removed, so a frame removed
	 * mid-dispatch can be added again.
	 */
	private FrameNode findFrame(FrameListener frame) {
		FrameNode node;
		for (node = (FrameNode) this.framesList.getLast(); node != null && (FrameNode.frameOf(node) != frame
				|| FrameNode.isRemoved(node)); node = FrameNode.previousOf(node)) {
		}

		return node;
	}

	public final boolean addFrame(FrameListener frame) {
		boolean result = false;
		if (findFrame(frame) == null) {
			this.framesList.add(new FrameNode(frame));
			result = true;
			frame.onAdded();

		}

		return result;
	}

	/**
	 * Removes a frame from this manager. If a dispatch is in progress, the frame
	 * is only marked as removed and taken out of the list when the dispatch ends.
	 * <br>
	 * <br>
	 * If such a frame has not been registered, the method does nothing.
	 * 
	 * @param frame the frame to remove
	 * @return true if <code>frame</code> was found and removed, false otherwise
	 */
	public final boolean removeFrame(FrameListener frame) {
		boolean result = false;
		FrameNode node;
		if ((node = findFrame(frame)) != null) {
			result = true;
			removeNode(node);

		}

		return result;
	}

	public final void clear() {
		FrameNode next;
		for (FrameNode node = (FrameNode) this.framesList.getFirst(); node != null; node = next) {
			next = FrameNode.nextOf(node);
			removeNode(node);

		}
	}

	private void removeNode(FrameNode node) {
		if (this.currentDispatchDepth == 0) {
			this.framesList.remove(node);
		} else {
			FrameNode.markRemoved(node);
			++this.pendingRemoveCount;
		}
	}

	/**
	 * Dispatches a message to the frames of this manager in order, until one of
	 * them returns false.
	 * 
	 * @param eventType the type of the message
	 * @param data      optional data associated with the message
	 * @return true if a frame stopped the dispatch, false otherwise
	 */
	public final boolean dispatch(Object eventType, Object[] data) {
		boolean stoppedByHandler = false;
		++this.currentDispatchDepth;

		FrameNode node;
		for (node = (FrameNode) this.framesList.getFirst(); node != null; node = FrameNode.nextOf(node)) {
			if (!FrameNode.isRemoved(node)) {
				boolean dispatchNext = true;
				try {
					dispatchNext = FrameNode.frameOf(node).handle(eventType, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!dispatchNext) {
					stoppedByHandler = true;
					// A handler stopping the dispatch also triggers Game.reset.
					Game.reset();
					break;
				}
			}

		}

		--this.currentDispatchDepth;
		// Purging happens only when the outermost dispatch ends. The previous node is read before
		// remove, which may unlink it.
		if (this.currentDispatchDepth == 0 && this.pendingRemoveCount != 0) {
			FrameNode nextNode = null;
			for (node = (FrameNode) this.framesList.getLast(); node != null; node = nextNode) {
				if (FrameNode.isRemoved(node)) {
					nextNode = FrameNode.previousOf(node);
					this.framesList.remove(node);
				} else {
					nextNode = FrameNode.previousOf(node);
				}
			}

			this.pendingRemoveCount = 0;
		}

		return stoppedByHandler;
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer("framesHandler :");

		FrameNode frameNode = (FrameNode) this.framesList.getFirst();
		while (frameNode != null) {
			String className = FrameNode.frameOf(frameNode).getClass().getName();
			sb.append("\n > ").append(className.substring(className.lastIndexOf('.') + 1));
			frameNode = FrameNode.nextOf(frameNode);
		}

		return sb.toString();
	}
}
