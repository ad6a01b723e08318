/*
 * Draws a text label that, in mode 1, acts as a link. handleKey builds the target URL from href,
 * filling in a value from a matching edit box of the owner, resolves it against the page URL and
 * navigates there. Mode 0 labels are plain black text and ignore keys.
 */
import javax.microedition.lcdui.Graphics;

public final class LabelItem extends Widget {

	public int mode = 0;
	public String href = "";
	public boolean selected = false;
	public int index = -1;
	private String caption;
	private Browser owner;

	public LabelItem(Browser owner) {
		this.owner = owner;
	}

	public final void handleKey(int keyCode) {
		// keyCode is not checked, so any key forwarded to a link label follows it.
		if (mode == 1) {
			if (href.endsWith("=")) {
				href += UrlEncoder.encode(caption,"UTF-8");
			}
			
			// Only the first =( placeholder is filled. For example, href q?k=(kw)&p=1 with edit
			// box kw holding a b becomes q?k= plus the encoded text plus &p=1. The = is kept
			// because the front part is taken through start + 1.
			int start = href.indexOf("=(");
			System.out.println("start = " + start);

			if (start >= 0) {
				int end = href.indexOf(')', start);
				System.out.println("end = " + end);

				if (end >= 0) {
					String itemName = href.substring(start + 2, end);
					System.out.println("itemName = " + itemName);

					for (int j = 0; j < owner.items.size(); ++j) {
						if (owner.itemAt(j) instanceof EditBox) {

							if (((EditBox) owner.itemAt(j)).name.equals(itemName)) {
								String forth = href.substring(0, start + 1);
								System.out.println("forth" + forth);
								String back = href.substring(end + 1);
								System.out.println("back = " + back);
								href = forth + UrlEncoder.encode(((EditBox) owner.itemAt(j)).text,"UTF-8") + back;
								break;
							}

						}
					}
				}

			}

			href = TextUtil.resolveUrl(owner.pageUrl, href);
			owner.navigate(href);
		}
	}

	public final void paint(Graphics g) {
		if (mode == 0) {
			if (caption != null) {
				g.setColor(0x00000000);
				g.drawString(caption, x, y, Graphics.LEFT | Graphics.TOP);
			}
		} else {

			g.setColor(21414);
			if (caption != null) {
				g.drawString(caption, x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	public final void setCaption(String text) {
		caption = text;
		int w = Browser.textWidth(text);
		// Width and height only grow, so a shorter caption keeps the larger box.
		if (w > width)
			width = w;
		int h = Browser.fontHeight;
		if (h > height)
			height = h;
	}

	public final void paintOverlay(Graphics g) {
		if (mode == 0) {
			if (caption != null) {
				g.setColor(0x00000000);
				g.drawString(caption, x, y, Graphics.LEFT | Graphics.TOP);
			}
		} else {
			if (visible) {
				g.setColor(21414);
				g.fillRect(x, y, width, g.getFont().getHeight());
				g.setColor(0x00FFFFFF);
			} else {
				g.setColor(21414);
			}
			if (caption != null) {
				g.drawString(caption, x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

}
