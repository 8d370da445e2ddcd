package unnamed;

import java.io.InputStream;

final class ResourceReleaseTask implements Runnable {
    private final ModelCache owner;

    ResourceReleaseTask(final ModelCache modelCache) {
        owner = modelCache;
    }


	/**
	 * Reloads every model on the owner's loaded list from disk, then empties the list and clears
	 * the owner's cleanerThread.
	 */
	public final void run() {
		while (TaskScheduler.main.paused) {// 等待解暂停。
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
				// 中断异常直接忽略
			}
		}

		// The size is read again on every pass, so elements added while the loop runs are also
		// reloaded.
		for (int i = 0; i < ModelCache.getLoaded(owner).size(); i++) {
			try {
				// Pauses between models so the reload is spread over time; an interrupt here is
				// logged like any other failure.
				Thread.sleep(60);

				final AbstractModel h1 = (AbstractModel) ModelCache.getLoaded(owner).elementAt(i);
				final AbstractModel held = h1;
				final String diskPath = held.name;
				// 重新读磁盘入内存
				final InputStream inputStream = ModelCache.openResource(diskPath);
				// Passes true to mark that this load comes from the cleaner thread.
				held.load(inputStream, true);
			} catch (final Exception e) {
				DebugConsole.logError("getResourceBackground", e);
			}
		}
		// The open page lays out again, so an image it shows from these models gets its size.
		Game.refreshPage = true;
		// The list is cleared even when some reloads failed.
		ModelCache.getLoaded(owner).removeAllElements();

		// 已经停止运行
		this.owner.cleanerThread = null;
	}
}
