import java.util.TimerTask;

final class DownloadTimerTask extends TimerTask{
	private LyricDownloadTask owner;

	DownloadTimerTask(LyricDownloadTask owner) {
		this.owner = owner;
	}

	public final void run() {
		if (DownloadManager.getLoader(owner.owner) != null) 
			DownloadManager.getLoader(owner.owner).cancel();
	}

}
