package unnamed;

public interface FrameListener {
	/**
	 * Called when a message is dispatched to this handler.
	 * 
	 * @param event the message to handle
	 * @param data  optional data associated with the message
	 * @return false to stop dispatching the message to the remaining handlers,
	 *         true otherwise
	 */
	public boolean handle(Object event, Object[] data);

	/** Called when this handler has been registered. */
	public void onAdded();
}
