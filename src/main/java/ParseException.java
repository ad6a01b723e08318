public final class ParseException extends Exception {
  private Throwable cause;

  public ParseException(String message, ParsePosition position, Throwable cause) {
    super(
        new StringBuffer(String.valueOf(message == null
                ? ""
                : new StringBuffer(String.valueOf(message)).append(" ").toString()))
            .append(position == null
                ? ""
                : new StringBuffer("(position:").append(position.getPosition()).append(") ").toString())
            .append(cause == null
                ? ""
                : new StringBuffer("caused by: ").append(cause).toString())
            .toString());

    this.cause = cause;
  }

  public final void printStackTrace() {
    if (this.cause == null) super.printStackTrace();
    else
      synchronized (System.err) {
        System.err.println(
            new StringBuffer(String.valueOf(super.getMessage())).append(";").append(" nested exception is:").toString());

        this.cause.printStackTrace();
      }
  }
}
