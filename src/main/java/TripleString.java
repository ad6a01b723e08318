/**
 * Three package-visible strings, each starting as "0", with no methods.
 */
public final class TripleString {
  String first = "0";
  String second = "0";
  String third = "0";
}
