/**
 * Mutable pair of a text and a code string; reset, also run by the constructor, sets them to empty
 * text and code "0".
 */
public final class Label {
  private String text;
  private String code;

  public Label() {
    reset();
  }

  final void reset() {
    this.text = "";
    this.code = "0";
  }

  public final String getText() {
    return this.text;
  }

  public final void setText(String text) {
    this.text = text;
  }

  public final String getCode() {
    return this.code;
  }

  public final void setCode(String code) {
    this.code = code;
  }
}
