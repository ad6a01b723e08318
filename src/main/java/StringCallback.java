/** Receives the commands of the popup menu (SearchForm): "into", "toggle mark", "backto root". */
public interface StringCallback {
    void handleCallback(String command, Item2 item);
}
