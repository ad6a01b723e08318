/*
 * Holds one download's source, target path, byte counts and flags, and turns it into a compact
 * byte record and back. serialize writes the fields in a fixed order with DataOutputStream, using
 * the text NONE for null strings. deserialize reads them back in the same order and rebuilds the
 * item through the constructor. isComplete and equals judge items by their counts and by their
 * source URL.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DownloadItem {
	public String sourceUrl;
	public String path;
	public String fileName;
	public long totalSize;
	public long downloadedSize;
	public boolean persistent;
	public boolean paused;
	public boolean restartPending;
	public String tag;
	public String note;
	public String extra;

	public DownloadItem(String sourceUrl, String path, boolean persistent) {
		this.sourceUrl = sourceUrl;
		this.path = path;
		// fileName is derived here and not stored, so deserialize gets it back from the path by
		// going through this constructor.
		fileName = ByteUtil.fileNameOf(path);
		this.persistent = persistent;
		downloadedSize = 0;
		totalSize = 0;

		restartPending = false;
	}

	public final void setInfo(String tag, String note, String extra, long size) {
		this.tag = tag;
		this.note = note;
		this.extra = extra;
		totalSize = size;
	}

	/**
	 * The read order in deserialize must match this write order; paused and fileName are not
	 * written. writeUTF throws when a string encodes to more than 65535 bytes, and the catch then
	 * returns only the fields written before it.
	 */
	public final byte[] serialize() {
		ByteArrayOutputStream writer = new ByteArrayOutputStream();

		DataOutputStream out = new DataOutputStream(writer);
		try {
			out.writeUTF((sourceUrl == null) ? "NONE" : sourceUrl);
			out.writeUTF((path == null) ? "NONE" : path);
			out.writeLong(totalSize);
			out.writeLong(downloadedSize);
			out.writeBoolean(persistent);
			out.writeBoolean(restartPending);
			out.writeUTF((tag == null) ? "NONE" : tag);
			out.writeUTF((note == null) ? "NONE" : note);
			out.writeUTF((extra == null) ? "NONE" : extra);
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] data = writer.toByteArray();
		try {
			writer.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return data;
	}

	public static DownloadItem deserialize(byte[] data) {
		if (data == null) {
			return null;
		}

		// Each field is read in its own try. A truncated array therefore leaves that field, and
		// every later one once the stream is exhausted, at its default. A stored value that really
		// is the text NONE comes back as null.
		ByteArrayInputStream reader = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(reader);

		String sourceUrl = null;

		try {
			sourceUrl = in.readUTF();

			if (sourceUrl.equals("NONE")) {
				sourceUrl = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		String path = null;

		try {
			path = in.readUTF();

			if (path.equals("NONE"))
				path = null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		long totalSize = 0L;

		try {
			totalSize = in.readLong();
		} catch (IOException e) {
			e.printStackTrace();
		}

		long downloadedSize = 0L;

		try {
			downloadedSize = in.readLong();
		} catch (IOException e) {
			e.printStackTrace();
		}

		boolean persistent = false;

		try {
			persistent = in.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
		}

		boolean restartPending = false;

		try {
			restartPending = in.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String tag = null;

		try {
			tag = in.readUTF();

			if (tag.equals("NONE"))
				tag = null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		String note = null;

		try {
			note = in.readUTF();

			if (note.equals("NONE"))
				note = null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		String extra = null;
		try {
			extra = in.readUTF();

			if (extra.equals("NONE"))
				extra = null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		DownloadItem task = new DownloadItem(sourceUrl, path, persistent);
		task.totalSize = totalSize;
		task.downloadedSize = downloadedSize;
		task.restartPending = restartPending;
		task.tag = tag;
		task.note = note;
		task.extra = extra;
		return task;
	}

	public final boolean isComplete() {
		// A zero downloaded count is never complete, even when totalSize is also 0. With totalSize
		// 500, only a downloadedSize of exactly 500 gives true.
		if ((downloadedSize > 0L) && (downloadedSize == totalSize)) {
			return true;
		}
		return false;
	}

	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		DownloadItem other = (DownloadItem) obj;
		if (other.sourceUrl == null) {
			return false;
		}
		return other.sourceUrl.equals(sourceUrl);
	}
}
