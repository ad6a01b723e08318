/**
 * Callback interface whose one method receives the chosen MenuItem.
 */
public interface MenuListener {

    void onResult(MenuItem item);
}
