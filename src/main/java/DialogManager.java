import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The dialog queue (AppState.dialogManager): shows one ScrollText at a time, first in first out, and hands
 * the key that answers it to the callback (MainCanvas.notifyResult). MainCanvas slides the shown dialog
 * in and out through its slideState (1 in, 2 shown, 3 out, 4 gone) and slideOffset.
 */
public final class DialogManager {
    private final Vector queue = new Vector();
    private final ResultCallback callback;

    public DialogManager(ResultCallback callback) {
        this.callback = callback;
    }

    public final void enqueue(ScrollText dialog) {
        if (dialog == null) return;
        // A new dialog starts sliding in (state 1), offset by the progress bar height, or 0
        // without one.
        dialog.slideState = 1;
        dialog.slideOffset = Resources.progressBar != null ? Resources.progressBar.getHeight() : 0;
        queue.addElement(dialog);
        AppState.orderPending = true;
    }




    /** Queues dialog n of the dialog table AppState.menuItems: {title, text, left command, right command}. */
    public final void enqueueFromTable(int n) {
        // The row needs at least title and text. Command entries that are missing, null or empty
        // become null.
        String[] row = AppState.menuItems[n];
        enqueue(new ScrollText(row[0], row[1], entry(row, 2), entry(row, 3), 26));
    }

    private static String entry(String[] row, int i) {
        return i < row.length && row[i] != null && row[i].length() > 0 ? row[i] : null;
    }



    public final boolean hasPending() {
        return !queue.isEmpty();
    }

    /** The dialog on show, or null. */
    public final ScrollText getCurrent() {
        try {
            // firstElement throws on an empty queue, which is caught and returned as null.
            return (ScrollText) queue.firstElement();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Up/down (and 2/8) scroll the text; other keys answer the dialog. Ignored while it slides out. */
    public final void handleKey(int key) {
        ScrollText dialog = getCurrent();
        // Keys are ignored from state 3 on, while sliding out or gone.
        if (dialog == null || dialog.slideState >= 3) return;
        // -1 and -2 are up and down; 50 and 56 are the '2' and '8' key codes.
        if (key == -1 || key == 50) {
            dialog.scrollUp();
        } else if (key == -2 || key == 56) {
            dialog.scrollDown();
        } else {
            callback.notifyResult(dialog, key);
        }
        AppState.orderPending = true;
    }

    /** Starts the shown dialog sliding out; once it is out (slideState 4), takes it off the queue. */
    public final void dismissCurrent() {
        ScrollText dialog = getCurrent();
        if (dialog == null) return;
        // The first call only starts the slide out. Any later call at state 3 or above removes the
        // dialog, so it must come once the slide has ended.
        if (dialog.slideState < 3) {
            dialog.slideState = 3;
        } else {
            queue.removeElement(dialog);
            // Removing a dialog sets AppState.hasAlarm; every change sets AppState.orderPending.
            AppState.hasAlarm = true;
        }
        AppState.orderPending = true;
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        ScrollText dialog = getCurrent();
        if (dialog != null) dialog.paint(g, x, y, width, height);
    }
}
