import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DownloadTask2 {
	public String title;
	public String url;
	public String fileName;
	public long totalSize;
	public long downloadedSize;
	public boolean persistent;
	public boolean paused;
	public boolean restartPending;
	public String tag;
	public String note;
	public String extra;

	public DownloadTask2(String title, String url, boolean persistent) {
		this.title = title;
		this.url = url;
		fileName = ByteUtil.fileNameOf(url);
		this.persistent = persistent;
		downloadedSize = 0;
		totalSize = 0;

		restartPending = false;
		System.currentTimeMillis();
	}

	public final void setInfo(String tag, String description, String updateTime, long size) {
		this.tag = tag;
		note = description;
		extra = updateTime;
		totalSize = size;
	}

	public final byte[] serialize() {
		ByteArrayOutputStream writer = new ByteArrayOutputStream();

		DataOutputStream out = new DataOutputStream(writer);
		try {
			out.writeUTF((title == null) ? "NONE" : title);
			out.writeUTF((url == null) ? "NONE" : url);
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

	public static DownloadTask2 deserialize(byte[] data) {
		if (data == null) {
			return null;
		}

		ByteArrayInputStream reader = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(reader);

		String title = null;

		try {
			title = in.readUTF();

			if (title.equals("NONE")) {
				title = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		String url = null;

		try {
			url = in.readUTF();

			if (url.equals("NONE"))
				url = null;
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

		DownloadTask2 task = new DownloadTask2(title, url, persistent);
		task.totalSize = totalSize;
		task.downloadedSize = downloadedSize;
		task.restartPending = restartPending;
		task.tag = tag;
		task.note = note;
		task.extra = extra;
		return task;
	}

	public final boolean isComplete() {
		if ((downloadedSize > 0L) && (downloadedSize == totalSize)) {
			return true;
		}
		return false;
	}

	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		DownloadTask2 other = (DownloadTask2) obj;
		if (other.title == null) {
			return false;
		}
		return other.title.equals(title);
	}
}
