public interface Callback {

    void onResult(MenuItem item);
}
