import java.util.TimerTask;

final class DownloadTimerTask extends TimerTask{
	private LyricDownloadTask owner;

	DownloadTimerTask(LyricDownloadTask owner) {
		this.owner = owner;
	}

	public final void run() {
		if (DownloadManager.getQueue(owner.owner) != null) 
			DownloadManager.getQueue(owner.owner).clear();
	}

}
