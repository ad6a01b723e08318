public final class Item3 extends BaseItem2 {
  public String label = "";
  public int weight = 0;
  public int orderType = 0;
  public String url;

  public Item3() {
    super(null, null, 0, 0);
  }

  public Item3(String text) {
    super(text, null, 0, 0);
    this.orderType = 0;
  }
}
