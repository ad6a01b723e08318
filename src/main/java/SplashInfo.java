/** A holiday splash descriptor: image url and the days (yyyymmdd) it is shown. */
final class SplashInfo {

    /**
     * Each field is set through its own setter, and clear resets all of them together.
     */
    String code;
    String desc;
    String ddNew;
    String id;
    String url;
    String dayStart;
    String dayEnd;

    /**
     * Sets every field to null so the same object can be refilled for another descriptor.
     */
    public final void clear() {
        code = desc = ddNew = id = url = dayStart = dayEnd = null;
    }

    public final void setCode(String s) {
        code = s;
    }

    public final void setDesc(String s) {
        desc = s;
    }

    public final void setDdNew(String s) {
        ddNew = s;
    }

    public final void setId(String s) {
        id = s;
    }

    public final void setUrl(String s) {
        url = s;
    }

    public final void setDayStart(String s) {
        dayStart = s;
    }

    public final void setDayEnd(String s) {
        dayEnd = s;
    }

    /**
     * Never returns null: an unset url comes back as "", so callers need no null check.
     */
    public final String getUrl() {
        return url == null ? "" : url;
    }
}
