/*
 * Acts as an invisible form submitter. On key -5 it builds a query string from its parameters,
 * taking $(name) values from the browser's edit boxes and select fields. It then sends the query
 * with GET or POST to the URL resolved against the current page.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class UrlRequest extends Widget {
	public String url;
	public String method = "get";
	private Vector params = new Vector();
	private Browser browser;

	public UrlRequest(Browser b) {
		this.browser = b;
	}

	public final void addParam(String k, String v) {
		params.addElement(new Pair(k, v));
	}

	public final void handleKey(int keyCode) {
		if (keyCode == -5) {
			String u = null;
			for (int i = 0; i < params.size(); i++) {
				Pair pf = (Pair) params.elementAt(i);

				System.out.println("pf.value = " + pf.value);

				// For a $(name) value, the first edit box or select field with that name supplies
				// the encoded value. When no such field exists, the parameter is left out.
				if (pf.value.startsWith("$(") && pf.value.endsWith(")")) {
					String name = pf.value.substring(2, pf.value.length() - 1);

					for (int j = 0; j < browser.items.size(); ++j) {
						if (browser.itemAt(j) instanceof EditBox) {
							if (((EditBox) browser.itemAt(j)).name.equals(name)) {
								if (u == null) {

									u = pf.key + "=" + UrlEncoder.encode(((EditBox) browser.itemAt(j)).text,"UTF-8");
								} else {

									u = u + "&" + pf.key + "=" + UrlEncoder.encode(((EditBox) browser.itemAt(j)).text,"UTF-8");
								}
								break;
							}
						} else if (browser.itemAt(j) instanceof SelectField) {
							if (((SelectField) browser.itemAt(j)).name.equals(name)) {
								if (u == null) {
									u = pf.key + "=" + UrlEncoder.encode(((SelectField) browser.itemAt(j)).selection,"UTF-8");
								} else {
									u = u + "&" + pf.key + "=" + UrlEncoder.encode(((SelectField) browser.itemAt(j)).selection,"UTF-8");
								}
								break;
							}
						}

					}
				} else {
					if (u == null) {
						u = pf.key + "=" + UrlEncoder.encode(pf.value);
					} else {
						u = u + "&" + pf.key + "=" + UrlEncoder.encode(pf.value);
					}

				}
			}

			System.out.println("组成的链接地址 = " + u);

			// GET is chosen for a null or empty method, or for get in any case; every other method
			// posts. url kw.jsp?t=1 with u q=x&p=2 becomes kw.jsp?t=1&q=x&p=2. With no parameters,
			// u stays null and the URL is used as it is.
			if (method == null || method.toUpperCase().equals("GET") || method.equals("")) {
				System.out.println("当前的地址" + browser.pageUrl);
				System.out.println("原来的地址" + url);
				url = TextUtil.resolveUrl(browser.pageUrl, url);

				String finalUrl;
				if (url.indexOf('?') == -1)
					finalUrl = u == null ? url : url + "?" + u;
				else
					finalUrl = u == null ? url : url + "&" + u;
				System.out.println("最后的链接地址 = " + finalUrl);

				browser.navigate(finalUrl);
			} else {
				System.out.println("method是post");
				url = TextUtil.resolveUrl(browser.pageUrl, url);
				browser.pushHistory(url);

				try {
					// The POST body is the same query string in UTF-8, or empty when there are no
					// parameters. The resolved URL is pushed to history before loading.
					browser.startLoad(url, (u == null ? "" : u).getBytes("UTF-8"), "POST");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final void paint(Graphics g) {
	}

	public final void paintOverlay(Graphics g) {
	}

}
