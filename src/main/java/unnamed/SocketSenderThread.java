/*
 * Calls the connection's sendNext about every 100 ms on its own thread, which starts in the
 * constructor, until stop is called.
 */
package unnamed;

final class SocketSenderThread implements Runnable {

	private boolean running;
	private final SocketPacketConnection sender;
	private Thread thread;


	public SocketSenderThread(SocketPacketConnection sender) {
		this.sender = sender;
		this.running = true;
		this.thread = new Thread(this);
		this.thread.start();
	}


	public final void run() {
		while (running)
		{
			try {
				sender.sendNext();
				Thread.sleep(100L);
			} catch (Throwable e) {
				// A failure closes the connection and is logged, but the loop keeps running until
				// stop.
				sender.close2();
				DebugConsole.logError("SocketSender.run",e);
			}
		}
	}


	public final void stop() {
		running = false;
		thread = null;
	}
}
