/** An entry of a ring portal list: its id, detail address and order type (0 free, 1 SMS, 2 Xjoy, 3 direct). */
public final class PortalItem extends ListRow {
  public String id = "";
  public int kind = 0;   // 1: the "Далее>>" row that opens the section's full list
  public int orderType = 0;
  /**
   * id is "" and url is null until assigned.
   */
  public String url;

  public PortalItem() {
    super(null, null, 0, 0);
  }

  public PortalItem(String text) {
    super(text, null, 0, 0);
    this.orderType = 0;
  }
}
