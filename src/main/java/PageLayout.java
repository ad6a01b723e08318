/*
 * Turns a flat sequence of parsed markup nodes (Tag objects and text objects) into positioned
 * widgets for one page. The layout moves a cursor (xOffset, yOffset) left to right and line by
 * line. layoutNodes walks one Enumeration over the node vector. The handlers for a, anchor, table,
 * select and onevent read from that same enumeration up to their closing tag, so the outer loop
 * resumes after them. Every widget is appended to items in creation order, and lineItems tracks
 * those on the current line so centered paragraphs can shift them when the line ends. Card, timer
 * and onevent tags create no visible widget; they set fields on the Browser context instead.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class PageLayout {
	
	public PageLayout(Browser context) {
		this.context = context;
	}

	/**
	 * Used to construct widgets and to receive the card, cardEvent and timer that layout produces.
	 */
	private Browser context;
	
	/**
	 * Vertical cursor, the top of the current line. It grows by lineHeight + 1 at each line break
	 * and by a table's total height, and layoutNodes does not reset it.
	 */
	public int yOffset = 0;
	/**
	 * Horizontal cursor within the current line, advanced by each placed item's width and set back
	 * to 0 by newLine.
	 */
	private int xOffset = 0;
	/**
	 * Height of the tallest item on the current line; it starts at 18 and only grows until the
	 * next line break.
	 */
	private int lineHeight = 18;
	/**
	 * Page width used for wrapping text (with a 10 pixel margin taken off) and for centering
	 * lines.
	 */
	public int availableWidth;
	
	/**
	 * Every placed widget in creation order; the value addItem returns is the widget's position
	 * here.
	 */
	public Vector items = new Vector();
	/**
	 * Widgets on the current line only; it is emptied at each line end and read only by alignLine.
	 */
	private Vector lineItems = new Vector();
	
	/**
	 * 0 = left, 1 = right, 2 = center, set from a p tag's align attribute; alignLine is called
	 * only when it is 2.
	 */
	private int alignment;

	public final Widget getItem(int index) { return (Widget) items.elementAt(index); }

	/**
	 * Returns the new item's index, e.g. 2 when two items already exist; addText keeps this index
	 * to tag later pieces of a wrapped link.
	 */
	public final int addItem(Widget item) { items.addElement(item); return items.size() - 1; }

	/** A width or height attribute in pixels; any other form ("50%") keeps the given size. */
	private static int size(String value, int given) {
		try { return Integer.parseInt(value); } catch (NumberFormatException e) { return given; }
	}
	
	/**
	 * Moves the cursor to the start of the next line, one pixel below the tallest item of the
	 * finished line. It does not touch lineItems, so each caller centers the line if needed and
	 * then clears it.
	 */
	private void newLine(int marginLeft, int marginRight) {
		xOffset = 0;
		yOffset += (lineHeight + 1);
		lineHeight = 18;
	}
	
	// Tag states: 1 = opening, 2 = closing, 3 = self-closing
	private void parseAnchorContent(Enumeration enumer, Object next, Vector link) {
		// Reads the link target from the opening a tag, then consumes nodes until the closing a.
		// With a null link vector, content is placed inline at the cursor. With a vector (a table
		// row), each piece is appended to it unpositioned, and parseTable sets its position later.
		String href = ((Tag)next).getAttribute("href");			
		while (enumer.hasMoreElements()) {
			Object nextEl = enumer.nextElement();			
			if (nextEl instanceof Tag) {
				Tag tag = (Tag)nextEl;
				
				// If the closing a never comes, the rest of the document is consumed as link
				// content.
				if (tag.getName().equals("a") && tag.getState() == 2) {
					break;
				}
				else if (tag.getName().equals("br")) {
					newLine(0, 0);
					if (alignment == 2) {
						alignLine();
					}
    					lineItems.removeAllElements();
				}
				else if (tag.getName().equals("img")) {
					// The image starts at the cursor with zero size; mode is 1 only when the link
					// has an href.
					String alt = null, src = null, width = null, height = null;
					
					alt = tag.getAttribute("alt");
					src = tag.getAttribute("src");
					width = tag.getAttribute("width");
					height = tag.getAttribute("height");
					
					ImageItem image = new ImageItem(context);
					image.mode = href == null ? 0 : 1;
					image.setBounds(xOffset, yOffset, 0, 0);
					if (href != null) {
						// Entities are decoded and single quotes stripped, the same treatment
						// given to src and to link text.
						image.href = TextUtil.replaceAll(Tag.decodeEntities(href), "'", "");
					}
					if (alt != null) {
						image.setText(alt);
					}
					if (src != null) {
						image.load(TextUtil.replaceAll(Tag.decodeEntities(src), "'", ""));
					}
					// Size attributes are applied after load, so a numeric value replaces the
					// width or height at that point.
					if (width != null) {
						image.width = size(width, image.width);
					}	
					if (height != null) {
						image.height = size(height, image.height);
					}
					// Inside a table cell the image joins the row and the cursor does not move.
					if (link != null) {
						link.addElement(image);
					}
					else {
						addItem(image);
						lineItems.addElement(getItem(items.size() - 1));
						// Inline images advance the cursor with no wrap check, so a wide image can
						// run past availableWidth.
						xOffset += getItem(items.size() - 1).width;
						if (getItem(items.size() - 1).height > lineHeight) {
							lineHeight = getItem(items.size() - 1).height;
						}	
					}
				}
			}
			else { 
				// Text in a table cell becomes a single label with no wrapping or position.
				if (link != null) {
					LabelItem label = new LabelItem(context);
					label.mode = href == null ? 0 : 1;
					if (href != null) {
						label.href = TextUtil.replaceAll(Tag.decodeEntities(href), "'", "");
					}	
					label.setCaption(nextEl.toString());
					link.addElement(label);
				}
				else {
					addText(nextEl, href == null ? null : TextUtil.replaceAll(Tag.decodeEntities(href), "'", ""));
				}
			}
		}		
	}
	
	/**
	 * Places a text node at the cursor, wrapping it when it is too wide for the space left.
	 * Example: availableWidth 240 and xOffset 100 give tempWidth 130. A 300 pixel string is cut to
	 * a first part that fits in 130, which ends the line. The rest is wrapped to 230-wide lines,
	 * each on its own line.
	 */
	private void addText(Object nextEl, String href) {
		// Index in items of the first-part label, or -1 when no first part was placed.
		int index = -1;
		int tempWidth = (availableWidth - 10) - xOffset;
				
		if (Browser.textWidth(nextEl.toString()) > tempWidth) {
			String firstPart = TextUtil.truncateToWidth(nextEl.toString(), tempWidth);
			// When nothing fits in the remaining space, the first part is empty. No label is made,
			// and the whole string goes through wrapping.
			if ( (firstPart != null) && (firstPart.length() > 0)) {
				LabelItem label = new LabelItem(context);
				if (href != null) {
					label.mode = 1;
					label.href = href;
				}
				label.x = xOffset;
				label.y = yOffset;
				label.height = Browser.fontHeight + 2;
				label.setCaption(firstPart);
				
				index = addItem(label);
				lineItems.addElement(label);
				xOffset += label.width;
				if (label.height > lineHeight) {
					lineHeight = label.height;
				}
				// The first part always finishes its line, because the remainder starts on a fresh
				// one.
				newLine(0,0);
				if (alignment == 2) {
					alignLine();
				}

				lineItems.removeAllElements();
			}
						
			// The remainder is everything after the first occurrence of firstPart in the string.
			String remain = nextEl.toString().substring(nextEl.toString().indexOf(firstPart) + firstPart.length());
			Vector wrapped = TextUtil.wrapText(remain, availableWidth - 10);
			
			for (int i = 0; i < wrapped.size(); i++) {
				// Each wrapped piece starts its own line. The check skips the break when the
				// cursor is already at the line start, as it is right after the first part.
				if (xOffset > 0) {
					newLine(0,0);
					if (alignment == 2) {
						alignLine();
					}

					lineItems.removeAllElements();
				}
				LabelItem label = new LabelItem(context);
				if (href != null) {
					label.mode = 1;
					label.href = href;
					
					// For links, the first-part label and every wrapped label are marked selected
					// and given the same index, the first part's position in items (or -1).
					if (index >= 0) {
						((LabelItem)getItem(index)).selected = true;
						((LabelItem)getItem(index)).index = index;
					}
					
					label.selected = true;
					label.index = index;
				}
				label.x = xOffset;
				label.y = yOffset;
				label.height = Browser.fontHeight + 2;
				label.setCaption(wrapped.elementAt(i).toString());
				addItem(label);
				
				lineItems.addElement(getItem(items.size() - 1));
				xOffset += label.width;
				if (label.height > lineHeight) {
					lineHeight = label.height;
				}
			}
		}
		else {
			// Text that fits becomes one label on the current line.
			LabelItem label = new LabelItem(context);
			if (href != null) {
				label.mode = 1;
				label.href = href;
			}
			label.x = xOffset;
			label.y = yOffset;
			label.height = Browser.fontHeight + 2;
			label.setCaption(nextEl.toString());
			addItem(label);

			lineItems.addElement(label);
			xOffset += label.width;
			if (label.height > lineHeight) {
				lineHeight = label.height;
			}
		}							
	}
	
	/**
	 * Builds a CardEvent from content up to the closing onevent and stores it on the context,
	 * replacing any earlier one even when no action was found. A later go, prev or refresh
	 * overwrites the action set by an earlier one.
	 */
	private void parseOnEvent(Enumeration enumer, Object next) {
		String type = null, href = null, method = null;
		Tag tag = (Tag)next;
			
		CardEvent t = new CardEvent(context);	
		type = tag.getAttribute("type");
		if (type != null) {
			t.type = type;
		}
		while (enumer.hasMoreElements()) {
			Object nextEl = enumer.nextElement();
			Tag newTag = null;
			if (nextEl instanceof Tag) {
				newTag = (Tag)nextEl;
				if (newTag.getName().equals("onevent") && newTag.getState() == 2) {
					break;
				}
				else if (newTag.getName().equals("go") && ((newTag.getState() == 1) || (newTag.getState() == 3))) {
					href = newTag.getAttribute("href");
					method = newTag.getAttribute("method");
					
					UrlRequest request = new UrlRequest(context);
					if (href != null) {
						request.url = Tag.decodeEntities(href);
					}
					if (method != null) {
						request.method = method;
					}
					t.action = "go";
					t.request = request;
				}
				if (newTag.getName().equals("prev") && ((newTag.getState() == 1) || (newTag.getState() == 3))) {
					t.action = "prev";
				}
				if (newTag.getName().equals("refresh") && ((newTag.getState() == 1) || (newTag.getState() == 3))) {
					t.action = "refresh";
				}
				// A postfield is added only if a go request came before it; postfields that
				// precede the go are dropped.
				if (newTag.getName().equals("postfield")) {
					String name = null, value = null;
				
					name = newTag.getAttribute("name");
					value = newTag.getAttribute("value");
					
					if (t.request != null) {
						// Name and value have single quotes stripped before entities are decoded.
						t.request.addParam(TextUtil.decodeHtmlEntities(TextUtil.replaceAll(name, "'", "")),  TextUtil.decodeHtmlEntities(TextUtil.replaceAll(value, "'", "")));			
					}
				}
			}
		}
			
		context.cardEvent = t;
	}
	
	/**
	 * Lays out a table starting on a fresh line. Cells are collected into row vectors until the
	 * closing table. Each row's height and each column's width (tallest and widest cell) are
	 * turned into running sums. Cells are positioned from those sums and added to items, and
	 * yOffset then moves below the table.
	 */
	private void parseTable(Enumeration enumer, Object next) {	
		String align = null, columns = null, border = null;
		TableView tableView = new TableView();
		Vector currRow = null;
		
		align = ((Tag) next).getAttribute("align");
		columns = ((Tag) next).getAttribute("columns");
		border = ((Tag) next).getAttribute("border");
				
		// The table always starts on a new line, centering the line it ends.
		newLine(0,0);
		if (alignment == 2) {
			alignLine();
		}
		lineItems.removeAllElements();
					
		tableView.originX = xOffset;
		tableView.originY = yOffset;
		while (enumer.hasMoreElements()) {
			Object tmp = enumer.nextElement();
						
			if (tmp instanceof Tag) {
				Tag tableTag = (Tag)tmp;
							
				if (tableTag.getName().equals("table") && tableTag.getState() == 2) {
					break;
				}
				
				// An opening tr starts a new row vector, but the row joins entries only at the
				// closing tr.
				if (tableTag.getName().equals("tr") && tableTag.getState() == 1) {
					currRow = new Vector(2);
				}
				
				if (tableTag.getName().equals("tr") && tableTag.getState() == 2) {
					tableView.entries.addElement(currRow);
				}
				
				if (tableTag.getName().equals("td") && tableTag.getState() == 1) {
					if (currRow == null) tableView.entries.addElement(currRow = new Vector(2));   // a cell before any <tr> opens a row
					// Cell content is consumed up to the closing td. Text becomes a label, img
					// becomes an image, and a is handed to parseAnchorContent; other tags inside a
					// cell are ignored.
					while (enumer.hasMoreElements()) {
						Object tdContent = enumer.nextElement();
						
						if (tdContent instanceof Tag) {
							Tag tdTag = (Tag)tdContent;
							if (tdTag.getName().equals("td") && tdTag.getState() == 2) {
								break;
							}
							if (tdTag.getName().equals("a") && tdTag.getState() == 1) {
								// Each piece of a linked run lands in the row as its own cell.
								parseAnchorContent(enumer, tdContent, currRow);
							}
							if (tdTag.getName().equals("img")) {
							
								String alt = null, src = null;
								
								alt = tdTag.getAttribute("alt");
								src = tdTag.getAttribute("src");
								
								ImageItem image = new ImageItem(context);
								image.mode = 0;
								// Cell images get a fixed 30x20 box; width and height attributes
								// are not read here.
								image.setBounds(xOffset, yOffset, 30, 20);
								
								if (alt != null) {
									image.setText(alt);
								}
								
								if (src != null) {
									image.load(TextUtil.replaceAll(src, "'", ""));
								}
								
								currRow.addElement(image);
							}
						}	
						else {
							LabelItem tdLabel = new LabelItem(context);
							tdLabel.setCaption(tdContent.toString());				
							currRow.addElement(tdLabel);
						}	
					}
				}
			}
		}
		// heights[i] is the running total, the bottom of row i relative to the origin. Rows 20 and
		// 18 tall give {20, 38}.
		tableView.heights = new int[tableView.entries.size()];
		for (int i = 0; i < tableView.entries.size(); i++) {
			Vector currentVector;
			int currHeight = 0;
			if ( (currentVector = ((Vector) tableView.entries.elementAt(i))) != null) {
				for (int j = 0; j < currentVector.size(); j++) {
					if (currHeight < ((Widget)currentVector.elementAt(j)).height) {
						currHeight = ((Widget)currentVector.elementAt(j)).height;
					}
				}
				if (i > 0) {
					tableView.heights[i] = currHeight + tableView.heights[i - 1];
				}
				else {
					tableView.heights[i] = currHeight;
				}
			}
		}
						
		// The column count is the length of the longest row; shorter rows simply have no cell in
		// later columns.
		int tableWidth = 0;
		for (int i = 0; i < tableView.entries.size(); i++) tableWidth = Math.max(tableWidth, ((Vector)tableView.entries.elementAt(i)).size());
		tableView.widths = new int[tableWidth];
						
		// widths[i] is likewise a running total of the widest cell per column. Columns of 50 and
		// 80 give {50, 80 + 50 = 130}.
		for(int i = 0; i < tableWidth; i++) {
			int currWidth = 0;
			for (int j = 0; j < tableView.entries.size(); j++) {
				if (i < ((Vector)tableView.entries.elementAt(j)).size() && currWidth < ((Widget)((Vector)tableView.entries.elementAt(j)).elementAt(i)).width) {
					currWidth = ((Widget)((Vector)tableView.entries.elementAt(j)).elementAt(i)).width;
				}
			}
							
			if (i > 0) {
				tableView.widths[i] = currWidth + tableView.widths[i - 1];
			}
			else {
				tableView.widths[i] = currWidth;
			}
		}
		
		// Column j sits at widths[j - 1] plus 4 pixels per column of gap, and row i at heights[i -
		// 1] plus 1 pixel per row. With widths {50, 130}, column 1 gets x = originX + 54; the
		// first row and column are inset by 1.
		for (int i = 0; i < tableView.heights.length; i++) {
			for (int j = 0; j < tableView.widths.length; j++) {
				Object currEl = j < ((Vector)tableView.entries.elementAt(i)).size() ? ((Vector)tableView.entries.elementAt(i)).elementAt(j) : null;
					
				if (currEl != null)	{
					Widget currWidget = (Widget)currEl;
					

					if (j > 0) { 
						currWidget.x = tableView.originX + tableView.widths[j - 1] + (j << 2);
					}
					else {
						currWidget.x = tableView.originX + 1;
					}
					if (i > 0) {
						currWidget.y = tableView.originY + tableView.heights[i - 1] + i;
					}
					else {
						currWidget.y = tableView.originY + 1;
					}

				}
			}
		}
		
		// Cells are added row by row, left to right, after positioning. They never enter
		// lineItems, so centering does not move them.
		for (int i = 0; i < tableView.heights.length; i++) {
			for (int j = 0; j < tableView.widths.length; j++) {
				Object currEl = j < ((Vector)tableView.entries.elementAt(i)).size() ? ((Vector)tableView.entries.elementAt(i)).elementAt(j) : null;
					
				if (currEl != null)	{
					Widget currWidget = (Widget)currEl;
					addItem(currWidget);	
				}
			}
		}
		
		// The total is the last running row height and excludes the per-row gap pixels. The cursor
		// stays at x 0 below the table, and lineHeight stays at its reset value.
		tableView.totalHeight = tableView.heights.length == 0 ? 0 : tableView.heights[tableView.heights.length - 1]; 	
		yOffset += tableView.totalHeight;
	}
	
	/**
	 * A closing p centers the last line if needed and resets alignment to left, without a line
	 * break. An opening p starts a new line and reads align case-insensitively. A missing or
	 * unknown align keeps the previous alignment, and a self-closing p does nothing.
	 */
	private void parseParagraph(Object next) {
		Tag tag;
				
		if ((tag = (Tag) next).getState() == 2) {
			if (alignment == 2) {
				alignLine();
			}
			lineItems.removeAllElements();
			alignment = 0;
		}
		else if (tag.getState() == 1){
			newLine(0, 0);
			String align;
			if ((align = tag.getAttribute("align")) != null) {
				if (align.toUpperCase().equals("LEFT")) {
					alignment = 0;
					return;
				}
				
				if (align.toUpperCase().equals("RIGHT")) {
					alignment = 1;
					return;
				}
				
				if (align.toUpperCase().equals("CENTER")) {
					alignment = 2;
					return;
				}
			}
		}
	}
	
	/**
	 * Only an opening card tag creates a Card, which replaces context.card. A missing title
	 * becomes an empty string. The ontimer and onenterforward values are entity-decoded with
	 * single quotes stripped.
	 */
	private void parseCard(Object next) {
		Tag tag;
		if ( (tag = (Tag) next).getState() == 1) {
			Card card = new Card();
			String id = null, title = null, ontimer = null, onenterforward = null, onenterbackward = null;
							
			id = tag.getAttribute("id");
			title = tag.getAttribute("title");
			ontimer = tag.getAttribute("ontimer");
			onenterforward = tag.getAttribute("onenterforward");
			onenterbackward = tag.getAttribute("onenterbackward");
							
			if (title != null) {
				card.title = title;
			}
			else {
				card.title = "";
			}
							
			if (ontimer != null) {
				card.onTimer = TextUtil.replaceAll(Tag.decodeEntities(ontimer), "'", "");
			}
							
			if (onenterforward != null) {
				card.onEnterForward = TextUtil.replaceAll(Tag.decodeEntities(onenterforward), "'", "");
			}
							
			if (onenterbackward != null) {
				onenterbackward = TextUtil.replaceAll(Tag.decodeEntities(onenterbackward), "'", "");
			}
							
			context.card = card;
		}	
	}
	
	/**
	 * Places a 100 pixel select box at the cursor at once, then reads options until the closing
	 * select. An option's value comes from its opening tag. Its label is the latest text node seen
	 * before its closing tag, so an option with no text reuses the previous label, or "1" for the
	 * first.
	 */
	private void parseSelect(Enumeration enumer, Object next) {
		Tag selectTag = (Tag)next;
						
		String name = null, multiple = null;
		String value = null;
		String display = null;
		
		SelectField select = new SelectField();
			
		if ((name = selectTag.getAttribute("name")) != null) {
			select.name = name;
		}
						
		if ((multiple = selectTag.getAttribute("multiple")) != null && (multiple.equals("true"))) {
			select.multiple = true;
		}
		select.setBounds(xOffset, yOffset, 100, Browser.fontHeight + 2);
		addItem(select);
		lineItems.addElement(getItem(items.size() - 1));
		value = display = "1";
		
		while (enumer.hasMoreElements()) {
			Object nextObj = enumer.nextElement();
			if (nextObj instanceof Tag) {
				Tag newTag = (Tag)nextObj;
							
				if (newTag.getName().equals("option") && newTag.getState() == 1) {
					value = newTag.getAttribute("value");
				}
				else if (newTag.getName().equals("option") && newTag.getState() == 2) {
					select.options.addElement(new ListEntry(value, display));
					// Selection is reset to the first option after every option is added, making
					// the first option the default.
					select.selection = ((ListEntry) select.options.firstElement()).value;
					select.fullText = ((ListEntry) select.options.firstElement()).text;
					select.updateDisplay();
				}
				else if (newTag.getName().equals("select") && newTag.getState() == 2) {
						
					// The cursor advances past the box only at the closing select.
					xOffset += getItem(items.size() - 1).width;
					if (getItem(items.size() - 1).height > lineHeight) {
						lineHeight = getItem(items.size() - 1).height;
					}
					break;
				}
			}
			else {
				display = nextObj.toString();
			}
		}
	}
	
	/**
	 * Centers the current line by shifting every item by half the free space. Line width runs from
	 * the first item's x to the last item's right edge. Example: availableWidth 240 and items
	 * spanning 0 to 100 move each item right by 70. A line wider than availableWidth is left in
	 * place.
	 */
	private void alignLine() {
		if (!lineItems.isEmpty()) {
			int items;	
			int lineWidth = 0;
			
			if (lineItems. size() == 1) {
				lineWidth = ((Widget) lineItems.elementAt(0)).width;
			}
			else {
				lineWidth = (((Widget)lineItems.elementAt(lineItems.size() - 1)).x + ((Widget) lineItems.elementAt(lineItems.size() - 1)).width) - ((Widget) lineItems.elementAt(0)).x;
			}
			
			for (items = 0; items < lineItems.size(); items++) {
				if (availableWidth - lineWidth >= 0) {
					((Widget) lineItems.elementAt(items)).x += (availableWidth - lineWidth) / 2;
				}
			}
		}
	}
	
	/**
	 * Clears items and lays out the node vector in order. The cursor, lineItems and alignment are
	 * not reset, so they carry over from any earlier call. Text nodes go to addText with no link,
	 * and tags are dispatched by name; tags not listed are ignored.
	 */
	public final void layoutNodes(Vector nodes) {
						
		Object next;
		Enumeration enumer;
						
		items.removeAllElements();		
		enumer = nodes.elements();
					
		while (enumer.hasMoreElements()) {
			if (! ( (next = enumer.nextElement()) instanceof Tag)) {
				addText(next, null);
			}
			else if (next instanceof Tag) {
				String name = null;
				Tag tag;
									
				// The name alone is tested, so any a tag here, whatever its state, starts reading
				// link content.
				if ((name = (tag = (Tag) next).getName()).equals("a")) {
					parseAnchorContent(enumer, next, null);				
				}
				else if (name.equals("br")) {
					newLine(0, 0);
					if (alignment == 2) {
						alignLine();
					}
					lineItems.removeAllElements();
				}
				else if (name.equals("img")) {
					String alt = null, src = null, width = null, height = null;
						
					Tag newTag = (Tag) next;
					alt = newTag.getAttribute("alt");
					src = newTag.getAttribute("src");
					width = newTag.getAttribute("width");
					height = newTag.getAttribute("height");
									
					ImageItem image = new ImageItem(context);
					// Images outside links have mode 0, and their src is quote-stripped but not
					// entity-decoded.
					image.mode = 0;
					image.setBounds(xOffset, yOffset, 0, 0);
									
					if (alt != null) {
						image.setText(alt);
					}
									
					if (src != null) {
						image.load(TextUtil.replaceAll(src, "'", ""));
					}
									
					if (width != null) {
						image.width = size(width, image.width);
					}	
					if (height != null) {
						image.height = size(height, image.height);
					}
					addItem(image);
					lineItems.addElement(image);
					xOffset += getItem(items.size() - 1).width;
					if (getItem(items.size() - 1).height > lineHeight) {
						lineHeight = getItem(items.size() - 1).height;
					}
				}
				else if (name.equals("input")) {
					String value = null, type = null, maxlength = null, name_a = null;
					EditBox edit;
						
					Tag newTag = (Tag) next;
					name_a = newTag.getAttribute("name");
					type = newTag.getAttribute("type");
					maxlength = newTag.getAttribute("maxlength");
					value = newTag.getAttribute("value");
									
					edit = new EditBox();
					// Input fields are fixed at 80 pixels wide; name, maxlength and value have
					// single quotes stripped.
					edit.setBounds(xOffset, yOffset, 80, Browser.fontHeight + 2);
									
					if (name_a != null) {
						edit.name = TextUtil.replaceAll(name_a, "'", "");
					}
									
					if (type != null) {
						TextUtil.replaceAll(type, "'", "");
					}
									
					if (maxlength != null) {
						edit.maxLength = TextUtil.replaceAll(maxlength, "'", "");
					}
									
					if (value != null) {
						edit.setText(TextUtil.replaceAll(value, "'", ""));
					}
										
					addItem(edit);
					lineItems.addElement(getItem(items.size()-1));
					xOffset += getItem(items.size()-1).width;
					if (getItem(items.size() - 1).height > lineHeight) {
						lineHeight = getItem(items.size()-1).height;
					}
				}
				else if (name.equals("anchor")) {
					// The anchor widget, 40 pixels wide at first, is added before its content is
					// read. Content is consumed up to the closing anchor, and only then does the
					// cursor advance by the anchor's final width.
					AnchorItem current = new AnchorItem(context);
					Tag anchorTag = (Tag) next;					
											
					current.setBounds(xOffset, yOffset, 40, Browser.fontHeight + 2);
					addItem(current);
					lineItems.addElement(getItem(items.size() - 1));
											
					while (enumer.hasMoreElements()) {
						Object newObj = enumer.nextElement();
						if ( (newObj) instanceof Tag) {
							anchorTag = (Tag) newObj;
							System.out.println("newObj.toString()_" + newObj.toString());
							if (anchorTag.getName().equals("anchor") && anchorTag.getState() == 2) {
									
								xOffset += getItem(items.size()-1).width;
								if (getItem(items.size()-1).height > lineHeight) {
									lineHeight = getItem(items.size()-1).height;
								}
								break;
							}
							else if (anchorTag.getName().equals("go") && ((anchorTag.getState() == 1) || (anchorTag.getState() == 3))) {
								String url = null, method = null;
										
								url = anchorTag.getAttribute("href");
								method = anchorTag.getAttribute("method");
									
								UrlRequest request = new UrlRequest(context);
								if (url != null) {
									request.url = Tag.decodeEntities(url);
								}
								if (method != null) {
									request.method = method;
								}
								current.action = "go";
								current.request = request;
							}
										
							if (anchorTag.getName().equals("prev") && ((anchorTag.getState() == 1) || (anchorTag.getState() == 3))) {
								current.action = "prev";
							}
										
							if (anchorTag.getName().equals("refresh") && ((anchorTag.getState() == 1) || (anchorTag.getState() == 3))) {
								current.action = "refresh";
							}
										
							if (anchorTag.getName().equals("postfield") && (anchorTag.getState() != 2)) {
								String fieldName = null, fieldValue = null;
										
								fieldName = anchorTag.getAttribute("name");
								fieldValue = anchorTag.getAttribute("value");
									
								if (current.request != null) {
									current.request.addParam(TextUtil.decodeHtmlEntities(TextUtil.replaceAll(fieldName, "'", "")), TextUtil.decodeHtmlEntities(TextUtil.replaceAll(fieldValue, "'", "")));					
								}
							}
						}
						else {
							// The last text node becomes the anchor text. The widget widens to the
							// text width plus 4 when the text is wider than its current width.
							current.text = newObj.toString();
							if (current.text != null && (Browser.textWidth(current.text) > current.width)) {
								current.width = Browser.textWidth(current.text) + 4;
							}
						}
					}
				}
				else if (name.equals("table")) {
					parseTable(enumer, next);
				}
				else if (name.equals("p")) {
					parseParagraph(next);
				}
				else if (name.equals("card")) {
					parseCard(next);
				}
				else if (name.equals("select")) {
					parseSelect(enumer, next);
				}
				else if (name.equals("onevent")) {
					parseOnEvent(enumer, next);
				}
				else if (name.equals("timer")) {
					// The value attribute is used as both delay and url. Even a timer without a
					// value replaces context.timer.
					String  value;
					
					TimerItem timer = new TimerItem();
								
					if ((value = ((Tag)next).getAttribute("value")) != null) {
						timer.delay = timer.url = value;
					}
					
					context.timer = timer;
				}
			}			
		}		
	}
}
