/** Receives the key that answered a dialog of DialogManager. */
public interface ResultCallback {
    void notifyResult(ScrollText dialog, int keyCode);
}
