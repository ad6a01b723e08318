import java.util.Vector;

/** The background config: status, image URLs, optional update link (total 1 optional, 2 forced), page URL. */
final class SearchResult {

    int status = -1;
    final Vector items = new Vector();
    String message;
    int total;
    String pageUrl;

    public final int getStatus() {
        return status;
    }

    public final int getItemCount() {
        return items.size();
    }

    public final NameValuePair getItem(int index) {
        return (NameValuePair) items.elementAt(index);
    }

    public final String getMessage() {
        return message;
    }

    public final int getTotal() {
        return total;
    }

    public final String getPageUrl() {
        return pageUrl;
    }
}
