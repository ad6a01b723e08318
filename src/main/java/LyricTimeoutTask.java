import java.util.TimerTask;

/** Cancels a lyric file fetch of LyricDownloadTask that takes too long (30 s). */
final class LyricTimeoutTask extends TimerTask{
	private LyricDownloadTask owner;

	LyricTimeoutTask(LyricDownloadTask owner) {
		this.owner = owner;
	}

	/**
	 * Does nothing when the owner's loader is already gone.
	 */
	public final void run() {
		if (LyricEngine.getLoader(owner.owner) != null) 
			LyricEngine.getLoader(owner.owner).cancel();
	}

}
