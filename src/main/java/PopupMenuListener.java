/** Receives the commands of a PopupMenu: "into", "toggle mark", "backto root". */
public interface PopupMenuListener {
    /**
     * Called with one of the command strings above and the popup item concerned.
     */
    void handleCallback(String command, PopupItem item);
}
