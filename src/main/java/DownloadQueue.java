/*
 * Keeps a capped list of pending downloads and a capped list of finished ones, saves both to a
 * record store, and runs downloads on three HttpLoader workers through a three-thread TaskPool.
 * selectItem picks a free worker, clears its flags and submits a DownloadRunner with the queue,
 * item, worker index and list index. runDownload opens the target file at the resume offset, sends
 * a Range header for persistent items, and copies bytes in 4096-byte chunks. Between chunks it
 * polls the worker's paused, stopRequested and resumeRequested flags, which the control methods
 * set on workers[currentIndex] along with its command field. moveUp and moveDown change cursor,
 * inUpperList and focusState, and paint reads them to highlight a row and adjust scrollOffset.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DownloadQueue {

	// Worker status: 1 = downloading, 2 = waiting, 3 = stopped.
	// Worker command: 1 = start, 2 = pause, 3 = stop.

	private Vector items;			// store filedownloadingitem
	/**
	 * Finished items shown in the lower section; addFinished drops the oldest entry at index 0
	 * once capacity is reached.
	 */
	private Vector finished;
	private HttpLoader[] workers;		// download thread object
	private TaskPool scheduler;
	/**
	 * Index into workers of the worker driving currentItem, or -1 when none is assigned; every
	 * control method checks it is in range before touching a worker.
	 */
	private int currentIndex;
    private DownloadItem currentItem;
	/**
	 * Row index within the section named by inUpperList, or -1 when focus is on a section header.
	 */
	private int cursor;				// view position
	/**
	 * Position in items of the item last chosen for download; removeItem shifts it so it keeps
	 * pointing at the same item.
	 */
	private int activeIndex;
	/**
	 * Cap for both lists; it also sizes the record store as capacity*2+2 records, two counts plus
	 * up to capacity records per list.
	 */
	private int capacity;			
	private RecordStorage store;
	private QueueListener listener;
	
	/**
	 * Vertical shift (zero or negative) added to every y in paint; the end of paint recomputes it
	 * from selectionY.
	 */
	private int scrollOffset;
    /**
     * Unscrolled y of the highlighted header or row, recorded during paint.
     */
    private int selectionY;
	private boolean inUpperList;
    /**
     * Index 0 is the pending section, index 1 the finished one; a collapsed section draws no rows
     * and navigation skips them.
     */
    private boolean[] sectionExpanded = new boolean[2];
    /**
     * 0 = pending header, 1 = pending row, 2 = finished header, 3 = finished row.
     */
    private int focusState;
    /**
     * Direction of the last cursor move; paint uses it to choose which edge of the view to check.
     */
    private boolean scrollUp;
    /**
     * Negative horizontal offset that scrolls the selected file name; each move resets it to 0.
     */
    private int textScroll;
    
    /**
     * Index 0 is drawn when a section is expanded, index 1 when it is collapsed.
     */
    private Image[] pointerImages;

	/**
	 * A null storeName leaves store null, so save and load return at once; with currentIndex -1 no
	 * worker is assigned, and focus starts on the pending header.
	 */
	public DownloadQueue(int x, int cap, String storeName) {
		items = new Vector();
		finished = new Vector();
		workers = new HttpLoader[3];
		for (int i = 0; i < 3; i++) workers[i] = new HttpLoader();
		scheduler = new TaskPool(3);
		capacity = cap;
		if (storeName != null) store = new RecordStorage(storeName);
        
        pointerImages = new Image[2];
        pointerImages[0] = ImageLoader2.load("/imgs/upPointer");
        pointerImages[1] = ImageLoader2.load("/imgs/downPointer");
        currentIndex = -1;
        inUpperList = true;
        focusState = 0;
        sectionExpanded = new boolean[]{true, true};
	}

	/**
	 * Record layout: record 1 holds the count n of incomplete persistent pending items, records
	 * 2..n+1 their serialized bytes, then one record with the finished count followed by the
	 * finished items. The counting loop uses the same filter as the writing loop, so the count
	 * matches the records written. Example: capacity 5 opens 12 records; 2 such pending items and
	 * 3 finished use records 1 to 7.
	 */
	public final void save() {
		if (store == null || !store.open((capacity<<1) + 2)) return;
		int cnt = 0;
		for (int i = items.size()-1; i >= 0; i--) {
			if (((DownloadItem)items.elementAt(i)).persistent && !((DownloadItem)items.elementAt(i)).isComplete()) cnt++;
		}
		int recIndex = 1;
		store.writeInt(recIndex++, cnt);
		for (int i = 0; i < items.size(); i++) {
			DownloadItem t = (DownloadItem)items.elementAt(i);
			if (!t.isComplete() && t.persistent) {
                System.out.println(t.tag + "," + t.note + "," + t.extra);
				store.writeRecord(recIndex++, t.serialize());
			}
		}
		cnt = finished.size();
		store.writeInt(recIndex++, cnt);
		for (int i = 0; i < cnt; i++) {
			DownloadItem t = (DownloadItem)finished.elementAt(i);
			store.writeRecord(recIndex++, t.serialize());
		}
	}

    /**
     * Reads the layout that save writes. Pending items go through addItem, so the capacity and
     * duplicate checks still apply. An item that deserializes to null is skipped, but its record
     * is still consumed so the indices stay aligned. An exception leaves the lists as far as they
     * were rebuilt.
     */
    public final void load() {
		if (store == null) return;
		try {
			if (!store.open((capacity<<1) + 2)) return;
			int total = store.recordStore.getNumRecords();
			// One record or fewer means nothing past the first count was saved, so both lists
			// start empty.
			if (total <= 1) {
				items = new Vector();
				finished = new Vector();
				return;
			}
			int recIndex = 1;
			int cnt = store.readInt(recIndex++);
            System.out.println("nums:"+cnt);
			// Replacing the Vector drops any entries held before loading.
			items = new Vector(cnt);
			for (int i = 0; i < cnt; i++) {
				DownloadItem t = DownloadItem.deserialize(store.readRecord(recIndex++));
				if (t != null) addItem(t);
			}
			cnt = store.readInt(recIndex++);
			finished = new Vector(cnt);
			for (int i = 0; i < cnt; i++) {
				DownloadItem t = DownloadItem.deserialize(store.readRecord(recIndex++));
				if (t != null) finished.addElement(t);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Returns -1 when full, -2 when an equal item (Vector.contains uses equals) is already queued,
     * and 1 when the item was added.
     */
    public final int addItem(DownloadItem item) {
		if (isFull()) return -1;
		if (items.contains(item)) return -2;
		items.addElement(item);
		return 1;
	}

    public final boolean isFull() {
		return items.size() >= capacity;
	}

    /**
     * Removing the active row stops its worker and sets activeIndex to -1. Removing an earlier row
     * shifts activeIndex down: with activeIndex 3, removing row 1 gives 2. The cursor wraps modulo
     * the new size, so cursor 4 in a list left with 4 rows becomes 0. An empty list moves focus to
     * the pending header.
     */
    public final void removeItem(int index) {
		if (index < 0 || index >= items.size()) return;
		if (index == activeIndex) {
			activeIndex = -1;
			stopWorker();
		}
		if (index < activeIndex) activeIndex--;
		items.removeElementAt(index);
		if (items.size() > 0) cursor %= items.size();
		else {
			cursor = -1;
			focusState = 0;
		}
	}
	
	/**
	 * Removing from the front means each call sees index 0, and the worker is stopped when the
	 * active row is reached; both indices are then reset to 0.
	 */
	public final void clear() {
		while (items.size() > 0) removeItem(0);
		activeIndex = 0;
		cursor = 0;
	}

	/**
	 * Scans from the last worker down, so worker 2 is tried first; -1 means all are busy.
	 */
	private int findFreeWorker() {
		for (int i = workers.length - 1; i >= 0; i--) {
			if (workers[i].isDone()) return i;
		}
		return -1;
	}

    /**
     * Makes index the active item. With reset, restartPending is cleared before the test;
     * isRestart keeps the value from before that. A complete item, or one still marked
     * restartPending, only stops the current worker. Otherwise the previous worker is stopped, the
     * previous item is marked paused, and a free worker is given the download.
     */
    public final void selectItem(int index, boolean reset) {
		if (index < 0 || index >= items.size()) return;
		activeIndex = index;
		final DownloadItem item = (DownloadItem)items.elementAt(index);
        final boolean isRestart = item.restartPending;
        System.out.println(index+":"+item.restartPending);
        if (reset) {
            item.restartPending = false;
        }
		if (item.isComplete() || item.restartPending) {
			stopWorker();
			return;
		}
		if (item != null || isRestart) {
			stopWorker();
			if (currentItem != null)currentItem.paused = true;
            currentItem = item;
			currentIndex = findFreeWorker();
            // When no worker is free, currentItem has already been replaced but nothing is
            // submitted.
            if (currentIndex == -1) return;
			startWorker();
			final int used = currentIndex;
			// Flags are cleared before submitting, so the runner does not see a stop or pause left
			// over from an earlier download.
			workers[used].stopRequested = false;
			workers[used].paused = false;
			scheduler.submit(new DownloadRunner(this, item, used, index));
		} else {
            if (currentIndex>=0&&currentIndex<workers.length)startWorker();
        }
	}
	
	/**
	 * Stop and pause flags are cleared only when the worker is not already downloading (status 1).
	 * Command 1 is what paint, isDownloading and isIdle read as "downloading".
	 */
	private synchronized void startWorker() {
		if (currentIndex >= 0 && currentIndex < workers.length) {
			if (workers[currentIndex].status != 1) {
				workers[currentIndex].stopRequested = false;
				workers[currentIndex].paused = false;
			}
            System.out.println("start!!");
			workers[currentIndex].command = 1;
		}
	}
	
	/**
	 * The pause flag is set only when no stop is pending, so a stop is not held up behind a pause.
	 * runDownload sleeps in 50 ms steps while paused is true.
	 */
	public final synchronized void pauseWorker() {
		if (currentIndex >= 0 && currentIndex < workers.length) {
			if (!workers[currentIndex].stopRequested) {
				workers[currentIndex].resumeRequested = false;
				workers[currentIndex].paused = true;
			}
            System.out.println("pause!!");
			workers[currentIndex].command = 2;
		}
	}
	
	/**
	 * Clearing paused lets a waiting runDownload loop leave its sleep and act on stopRequested.
	 */
	private synchronized void stopWorker() {
		if (currentIndex >= 0 && currentIndex < workers.length) {
			workers[currentIndex].resumeRequested = false;
			workers[currentIndex].paused = false;
			workers[currentIndex].stopRequested = true;
            System.out.println("stop!!"+currentIndex);
			workers[currentIndex].command = 3;
		}
	}
	
	/**
	 * When the cursor is on the active item, resumeRequested asks the running download to close,
	 * reset downloadedSize to 0 and start again, and the method returns unless restartPending is
	 * set. Otherwise the cursor row is selected with reset. Without an assigned worker,
	 * downloadedSize is zeroed first, so openOutput truncates the file.
	 */
	public final synchronized void activateCurrent() {
		
		if (currentIndex >= 0 && currentIndex < workers.length) {
			if (currentItem != null && activeIndex == cursor) {
				workers[currentIndex].paused = false;
				workers[currentIndex].stopRequested = false;
				workers[currentIndex].resumeRequested = true;
				workers[currentIndex].command = 3;
                if (!currentItem.restartPending) return;
			}
			selectItem(cursor, true);
		} else {
			((DownloadItem)items.elementAt(cursor)).downloadedSize = 0;
			selectCurrent();
		}
	}

	/**
	 * Returns null when path is null or an IOException occurs. An existing file is truncated when
	 * downloadedSize is 0; otherwise downloadedSize takes the file's real size, so resuming starts
	 * where the file ends. Example: downloadedSize 10 with an 8192-byte file becomes 8192, and
	 * writing continues from byte 8192. A missing file is created, and the offset starts at 0.
	 */
	private static OutputStream openOutput(DownloadItem t) {
		OutputStream os = null;
		FileConnection fc = null;
		if (t.path == null) return null;
		FileUtil.ensureDir(t.path.substring(0, t.path.lastIndexOf('/') + 1));   // KuGou/rings/ is made nowhere else
		try {
			fc = (FileConnection)Connector.open("file:///"+t.path, Connector.READ_WRITE);
			
			if (fc.exists()) {
				if (t.downloadedSize == 0) {
					fc.truncate(0);
				} else t.downloadedSize = fc.fileSize();
			} else {
				fc.create();
				t.downloadedSize = 0;
			}
			os = fc.openOutputStream(t.downloadedSize);
			// The FileConnection is closed once the output stream has been obtained.
			fc.close();
		} catch (IOException e) {
            e.printStackTrace();
			if (fc != null) try {fc.close();} catch (IOException e2) {}
        }
		return os;
	}

	/**
	 * From row 0 of a section, focus goes to that section's header. From the finished header it
	 * goes to the last pending row when that section is expanded and not empty, and otherwise to
	 * the pending header. On the pending header nothing changes.
	 */
	public final void moveUp() {
        
        if (inUpperList) {
            if (focusState == 1) {
                cursor--;
                if (cursor < 0) {
                    cursor = -1;
                    focusState = 0;
                }
            } 
        } else {
            if (focusState == 2) {
                if (sectionExpanded[0] && items.size() > 0) {
                    cursor = items.size() - 1;
                    focusState = 1;
                    inUpperList = true;
                } else {
                    cursor = -1;
                    focusState = 0;
                    inUpperList = true;
                }
            } else {
                cursor--;
                if (cursor < 0) {
                    cursor = -1;
                    focusState = 2;
                }
            }
        }
        scrollUp = true;
        textScroll = 0;
	}

	/**
	 * From the pending header, focus goes to the first pending row, or to the finished header when
	 * that section is collapsed or empty. Moving past the last pending row reaches the finished
	 * header. From the finished header, focus goes to the first finished row when it is expanded
	 * and not empty. The last finished row is clamped and stays put.
	 */
	public final void moveDown() {
        
        if (inUpperList) {
            if (focusState == 0) {
                if (sectionExpanded[0] && items.size() > 0) {
                    cursor = 0;
                    focusState = 1;
                } else {
                    cursor = -1;
                    inUpperList = false;
                    focusState = 2;
                }
            } else {
                cursor++;
                if (cursor >= items.size()) {
                    cursor = -1;
                    inUpperList = false;
                    focusState = 2;
                }
            }
        } else {
            if (focusState == 2) {
                if (sectionExpanded[1] && finished.size() > 0) {
                    focusState = 3;
                    cursor = 0;
                } else cursor = -1;
            } else {
                cursor++;
                if (cursor >= finished.size()) {
                    cursor = finished.size() - 1;
                }
            }
        }
        scrollUp = false;
        textScroll = 0;
	}

	/**
	 * Only acts when pending items exist; it reselects with reset, so restartPending is cleared.
	 */
	public final void reselect(int index) {
        System.out.println(".??"+(items!=null?items.size():-1));
		if (items != null && items.size() > 0) {
            System.out.println("...??"+index);
			selectItem(index, true);
		}
	}

	public final void selectCurrent() {
		selectItem(cursor, true);
	}

	// The area arguments are not used; the layout is fixed to a 240x260 view starting at y = 30.
	public final void paint(Graphics g, int x, int y, int w, int h) {
        // upadd is the header height in pixels; down is the running y with scrollOffset already
        // applied.
        int upadd = 30;
        int down = upadd + scrollOffset;
        g.setFont(Resources.fonts[26]);
        g.setClip(0, 30, 240, 260);
        int pLen;
        // The panel spans the header plus 47 px per row (a 45 px row and a 2 px gap): 3 items give
        // 30+141 = 171.
        if (sectionExpanded[0])pLen = upadd + items.size() * 47;
        else pLen = upadd;
        ImageLoader2.drawFrame(Resources.panelBackground, 5, 5, 5, 5, 0, down, 240, pLen, g);
        
        g.setClip(0, 30, 240, 260);
        if (focusState == 0) {
            g.drawImage(Resources.selectedTab, 120, down + 5, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffff00);
            // selectionY is kept unscrolled by subtracting scrollOffset again.
            selectionY = down - scrollOffset;
        } else {
            g.drawImage(Resources.tab, 120, down + 5, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
        }
        if (sectionExpanded[0]) {
            g.drawImage(pointerImages[0], 205, down + 10, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(pointerImages[1], 205, down + 10, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("Начальная загрузка", 120, down + 5, Graphics.HCENTER | Graphics.TOP);
        down += upadd;
        
        if (sectionExpanded[0]) {
            for (int i = 0; i < items.size(); ++i) {
                DownloadItem e = (DownloadItem)items.elementAt(i);
                g.setColor(0x006699);
                // The bar width is scaled to 230 px using long math, and Math.max keeps a zero
                // totalSize from dividing by zero. Example: 512 of 2048 bytes gives 57 px.
                g.fillRect(5,down, (int)((long)230 * e.downloadedSize / Math.max(1, e.totalSize)), 45);
                g.setColor(0xffffff);
                // The name is clipped to a 170 px column so it does not run into the percentage
                // drawn at x 185.
                g.clipRect(5, down, 170, 45);
                if (i == cursor && inUpperList && focusState == 1) {
                    int strW = Resources.fonts[26].stringWidth(e.fileName);
                    // A selected name wider than the column moves 1 px left on each paint. Once
                    // its end passes the column edge, it jumps back. Example: width 200 scrolls to
                    // -36, then resets to 0.
                    if (strW + 5 > 170) {
                        --textScroll;
                        if (strW+5+textScroll < 170) {
                            textScroll = 0;
                        }
                    }
                    g.drawString(e.fileName, 5+textScroll, down, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawString(e.fileName, 5, down, Graphics.LEFT | Graphics.TOP);
                }
                // Restores the full view clip that clipRect narrowed.
                g.setClip(0, 30, 240, 260);
                g.setColor(0xffffff);
                Image active = null;
                // A restartPending item shows completeIcon. The active row shows busyIcon for
                // command 1 and idleIcon for commands 2 and 3. Other rows show idleIcon.
                if (e.restartPending) {
                    active = Resources.completeIcon;
                } else if (activeIndex == i && currentIndex >= 0) {
                    switch (workers[currentIndex].command) {
                        case 1:
                            active = Resources.busyIcon;
                            break;
                        case 2:
                        case 3:
                            active = Resources.idleIcon;
                            break;
                    }
                } else {
                    active = Resources.idleIcon;
                }
                g.drawImage(active, 205, down + 30, Graphics.LEFT | Graphics.TOP);
                // Integer percentage: 512*100/2048 = 25.
                g.drawString(e.downloadedSize * 100 / Math.max(1, e.totalSize)+"% ",
                        185, down, Graphics.LEFT | Graphics.TOP);
                // Sizes are shown in whole kilobytes, rounded down.
                g.drawString(e.downloadedSize/1024+"k/"+(e.totalSize/1024)+"k",
                     10,down+20,Graphics.LEFT | Graphics.TOP);
                if (i == cursor && inUpperList && focusState == 1) {
                    g.setColor(0xcccccc);
                    selectionY = down - scrollOffset;
                } else {
                    g.setColor(0x000000);
                }
                g.drawRect(4, down-1, 230, 45);
                
                down += 45 + 2;
            }
        }
        down += 10;
        if (sectionExpanded[1])pLen = upadd + finished.size() * 47;
        else pLen = upadd;
        ImageLoader2.drawFrame(Resources.panelBackground, 4, 4, 4, 4, 0, down, 240, pLen, g);
        g.setClip(0, 30, 240, 260);
        if (focusState == 2) {
            g.drawImage(Resources.selectedTab, 120, down + 5, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffff00);
            selectionY = down - scrollOffset;
        } else {
            g.drawImage(Resources.tab, 120, down + 5, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
        }
        
        if (sectionExpanded[1]) {
            g.drawImage(pointerImages[0], 205, down + 10, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(pointerImages[1], 205, down + 10, Graphics.TOP | Graphics.LEFT);
        }

        g.drawString("Полная загрузка", 120, down + 5, Graphics.HCENTER | Graphics.TOP);
		down += upadd;
        
        if (sectionExpanded[1]) {
            for (int i = 0; i < finished.size(); i++) {
                DownloadItem e = (DownloadItem)finished.elementAt(i);
                g.setColor(0xffffff);
                // Finished rows have no progress bar, so the name clip is 230 px wide, and the
                // scroll thresholds are 220 and 225.
                g.clipRect(5, down, 230, 45);
                if (i == cursor && !inUpperList && focusState == 3) {
                    int strW = Resources.fonts[26].stringWidth(e.fileName);
                    if (strW + 5 > 220) {
                        --textScroll;
                        if (strW+5+textScroll < 225) {
                            textScroll = 0;
                        }
                    }
                    g.drawString(e.fileName, 5+textScroll, down, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawString(e.fileName, 5, down, Graphics.LEFT | Graphics.TOP);
                }
                g.setClip(0, 30, 240, 260);

                if (i == cursor && !inUpperList && focusState == 3) {
                    g.setColor(0xcccccc);
                    selectionY = down - scrollOffset;
                } else {
                    g.setColor(0x000000);
                }
                g.drawRect(4, down-1, 230, 45);
                down += 45 + 2;
            }
        }
        
        // The view ends at y 290 (30+260). When moving down, the offset puts the selected row's
        // bottom on that line: selectionY 300 gives -55, so the row is drawn at 245..290. When
        // moving up, a row above y 30 after scrolling gets the offset that puts its top at 30.
        if (!scrollUp && selectionY + 45 > 290) {
            scrollOffset = 290 - (selectionY + 45);
        }

        if (scrollUp && selectionY <= 30 - scrollOffset) {
            scrollOffset = 30 - selectionY;
        }
	}

	public final int getCount() {
		return items.size();
	}

	public final int getCursor() {
		return cursor;
	}

	public final void setListener(QueueListener l) {
		listener = l;
	}

	/**
	 * True only when the cursor is on the active item, a worker is assigned, and its command is 1.
	 */
	public final boolean isDownloading() {
		if (!(cursor != activeIndex || currentIndex == -1) ) {
			if (workers[currentIndex].command == 1) {
				return true;
			}
		}
		return false;
	}

	public final int getFocusState() {
		return focusState;
	}

	/**
	 * Deletes the file at the item's path before dropping the entry; an empty list moves focus to
	 * the finished header.
	 */
	public final void removeFinished(int idx) {
		if (idx < 0 || idx >= finished.size()) return;
		DownloadItem t = (DownloadItem)finished.elementAt(idx);
		new FileUtil();
		FileUtil.deleteFile(t.path);
		finished.removeElementAt(idx);

		if (finished.size() <= 0) {
			focusState = 2; 
			cursor = -1;
		}
	}

	public final void toggleUpper() {
		sectionExpanded[0] = !sectionExpanded[0];
	}

	public final void toggleLower() {
		sectionExpanded[1] = !sectionExpanded[1];
	}

	/**
	 * Unlike isDownloading, this ignores the cursor: it is true when no worker is assigned or the
	 * worker's command is not 1.
	 */
	public final boolean isIdle() {
        System.out.println("currentUsed:"+currentIndex);
        if (currentIndex < 0) return true;
        System.out.println("VirsualState:"+workers[currentIndex].command);
        if (workers[currentIndex].command != 1) return true;
		return false;
	}

	/**
	 * These static accessors give other classes in the package access to private fields.
	 */
	static HttpLoader[] getWorkers(DownloadQueue queue) {
		return queue.workers;
	}

	// Runs one download on the given worker; a restart request starts it again from the beginning.
	static void runDownload(DownloadQueue queue, DownloadItem item, HttpLoader slot, int idx) {
		// Each pass of the loop is one attempt; continue starts a new attempt after a resume
		// request.
		item.paused = false;
		while (true) {
			slot.status = 1;
			item.restartPending = false;
			// Items that are not persistent always restart at zero, so openOutput truncates their
			// file.
			if (!item.persistent) item.downloadedSize = 0;
			final OutputStream os = openOutput(item);
			if (os == null) return;   // the file can't be written: the download fails rather than count bytes it drops

			// Asks the server for bytes from the current offset, for example "bytes=8192-"; only
			// persistent items send it.
			KeyValue[] headers = new KeyValue[]{new KeyValue("Range",
                "bytes="+ item.downloadedSize+"-")};

			boolean opened = slot.open(item.sourceUrl, idx, item.persistent ? headers : null);

			// Waits while the worker is paused. A stop then closes everything, sets status 3 and
			// returns. A resume closes everything, resets the offset and command, and starts the
			// next attempt.
			synchronized(slot) {
				while (slot.paused) {
					slot.status = 2;
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (slot.stopRequested) {
                    System.out.println("stop--"+item.path);
					slot.stopRequested = false;
					slot.status = 3;
					slot.close();
					closeOutput(os);
					return;
				} else if (slot.resumeRequested){
                    
					slot.resumeRequested = false;
					slot.close();
					closeOutput(os);
                    slot.command = 1;
                    item.downloadedSize = 0L;
                    continue;
                }
                slot.status = 1;
			}
			
			InputStream raw = slot.getInputStream();
			// A missing stream or a failed open ends the download without retrying; the file keeps
			// whatever was written.
			if (raw == null || !opened){
				closeOutput(os);
                System.out.println("is==null");
                return;
            }
			
			// The expected total is the reported length plus the bytes already on disk for
			// persistent items: 8192 saved plus 4096 reported gives 12288.
			final long estimatedLen = slot.getLength() + (item.persistent ? item.downloadedSize : 0);
			item.totalSize = estimatedLen;
			
			int bufLen = 4096;
			byte[] buf = new byte[bufLen];
			// Flags are checked again before every chunk; a resume request breaks out to the
			// cleanup, and the restart below follows.
			while (item.downloadedSize < estimatedLen) {
				synchronized (slot) {
					while (slot.paused) {
						slot.status = 2;
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (slot.stopRequested) {
						slot.stopRequested = false;
						slot.status = 3;
                        System.out.println("stop--"+item.path);
						try {raw.close();} catch (IOException e) {}
						slot.close();
						if (os != null) {
							try {os.close();} catch (IOException e) { e.printStackTrace();}
						}
						return;
					}
					
					if (slot.resumeRequested) break;
                    slot.status = 1;
				}
				
				// Reads no more than what remains, so downloadedSize does not pass estimatedLen:
				// with 1000 bytes left, 1000 is the limit.
				int toRead = (int)Math.min(bufLen, estimatedLen - item.downloadedSize);
				try {
					int got = raw.read(buf, 0, toRead);
					// End of stream or a read error stops copying early; downloadedSize keeps the
					// bytes counted so far.
					if (got < 0) break;
					item.downloadedSize += got;
					if (os != null) os.write(buf, 0, got);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}

			try {raw.close();} catch (IOException e) {}
			slot.close();
			if (os != null) {
				try {os.close();} catch (IOException e) { e.printStackTrace();}
			}
			
			// A resume request that broke the chunk loop restarts the download from byte 0 once
			// the streams are closed.
			if (slot.resumeRequested) {
				slot.resumeRequested = false;
				slot.command = 1;
				item.downloadedSize = 0L;
				continue;
			}
			return;
		}
	}

	/**
	 * Errors on close are ignored.
	 */
	private static void closeOutput(OutputStream os) {
		if (os != null) try {os.close();} catch (IOException e) {}
	}

	/**
	 * Keeps at most capacity entries: with capacity 5 and 5 finished, index 0 is dropped and the
	 * new item is appended, leaving 5.
	 */
	static void addFinished(DownloadQueue queue, DownloadItem item) {
		if (queue.finished.size() >= queue.capacity) {
			queue.finished.removeElementAt(0);
		}
		queue.finished.addElement(item);
	}

	static Vector getItems(DownloadQueue queue) {
		return queue.items;
	}

	static QueueListener getListener(DownloadQueue queue) {
		return queue.listener;
	}

}
