/** While the keys are locked, turns the backlight off a while after the lock or the last key. */
final class LockScreenTask implements Runnable {
    private final MainCanvas canvas;

    LockScreenTask(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        long end = System.currentTimeMillis() + (AppState.cursorY > 0 ? AppState.cursorY : 5000L);
        while (AppState.refreshing && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (AppState.refreshing) canvas.lightsOff = true;
        canvas.threadStarted = false;
        canvas.repaint();
    }
}
