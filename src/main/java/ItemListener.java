/** Receives the events a UiComponent fires. */
public interface ItemListener {
    void onResult(UiComponent source, String event, Object data);
}
