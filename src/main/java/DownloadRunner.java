/**
 * Runs one queued download on a worker slot, then settles the queue. A finished item moves to the
 * finished list, leaves the queue and is handed to the listener. An item that failed without being
 * stopped is marked for restart, and selection moves on.
 */
final class DownloadRunner implements Runnable {
	private DownloadQueue owner;
	private final DownloadItem task;
	private final int slot;
	private final int position;

	DownloadRunner(DownloadQueue owner, DownloadItem task, int slot, int position) {
		this.owner=owner;
		this.task = task;
		this.slot = slot;
		this.position = position;
	}

	public final void run() {
		DownloadQueue.runDownload(owner, task, DownloadQueue.getWorkers(owner)[slot], (AppState.accessPoint == 0) ? 2 : 1);

		final boolean stopped = DownloadQueue.getWorkers(owner)[slot].status == 3; // stopped on request, not failed
		DownloadQueue.getWorkers(owner)[slot].status = 3;
		DownloadQueue.getWorkers(owner)[slot].command = 3; // the slot has ended its job: the queue is idle again

		if (task.isComplete()) {
			DownloadQueue.addFinished(owner, task);

			// Removing at position shifts later items down, so position modulo the new size
			// selects the next item and wraps to 0. With 3 items and position 2 removed, 2 % 2 =
			// 0.
			DownloadQueue.getItems(owner).removeElementAt(position);

			if (DownloadQueue.getListener(owner) != null) {
				DownloadQueue.getListener(owner).playSong(task);
			}

			if (DownloadQueue.getItems(owner).size() > 0)
				owner.selectItem(position % DownloadQueue.getItems(owner).size(), false);
		} else if (!stopped) {
			task.restartPending = true;

			if (DownloadQueue.getItems(owner).size() > 0)
				owner.selectItem((position + 1) % DownloadQueue.getItems(owner).size(), false);
		}
	}
}
