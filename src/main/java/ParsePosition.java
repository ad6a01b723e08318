/** Where a parser stands in its input, for the message of a ParseException. */
public interface ParsePosition {
    String getPosition();
}
