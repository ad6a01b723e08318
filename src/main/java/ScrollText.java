/*
 * Paints a titled panel of coloured, wrapped text that scrolls line by line, with optional
 * soft-key commands at the bottom. Each paint saves the caller's clip and font, then draws the
 * background, the title and the visible lines shifted by slideOffset. It then draws the scroll bar
 * and the commands, and restores the clip and font. The text is split into coloured fragments by
 * simpleparse and into lines by wrapText only when its hash changes, and that also resets
 * scrolling. scrollUp and scrollDown move topLine between 0 and maxScroll, and the next paint
 * shows the result.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollText {
	private int topLine = 0;
	private int maxScroll = 0;
	private int lineHeight;
	private int lineCount = 0;
	private int viewHeight = 100;
	private int textWidth = 100;
	private int savedClipX = 0, savedClipY = 0, savedClipWidth = 0, savedClipHeight = 0;

	private byte scrollBarThickness = 7;
	private short thumbLength = 0;
	private int fontHeight = 0;
	private int textHash = -1;

	private ItemInfo[][] lines;

	private Font font;
	private String title, text, leftCommand, rightCommand;

	private boolean scrollable = false, loaded = false;

	private Image[] buttonImages;

	private Background background;

	public boolean focused;
	public String label;
	public int slideOffset;
	public int slideState = 0;

	public ScrollText(String title, String text, String leftCmd, String rightCmd, int font) {
		this.title = title;
		this.text = text;

		leftCommand = leftCmd;
		rightCommand = rightCmd;
		this.font = Resources.fonts[font];
		fontHeight = Resources.fontHeights[font];
		lineHeight = fontHeight;
		focused = false;

		background = Resources.background;
		buttonImages = Resources.commandImages;
	}

	public final void paint(Graphics g, int startX, int startY, int screenWidth, int screenHeight) {

		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();

		Font lastFont = g.getFont();
		g.setFont(font);

		// Everything from here until the command drawing is clipped above the command bar.
		g.setClip(0, 0, screenWidth, AppState.screenHeight - Resources.commandBar.getHeight());

		if (background != null) {
			ByteUtil.drawBackground(background, startX, startY + slideOffset, g);
		}

		// slideOffset shifts the whole panel vertically. The shift is undone after the scroll bar
		// by translating back by the current translate value.
		g.translate(0, slideOffset);

		int titleColor = (AppState.started) ? Resources.layout[1] : 0x00FFFFFF;

		g.setColor(titleColor);
		if (title != null)
			g.drawString(title, Resources.layout[5], Resources.layout[6], Resources.layout[7]);

		int textColor = (AppState.started) ? Resources.layout[2] : 0x00FFFFFF;
		g.setColor(textColor);

		if ((text != null) && (text.hashCode() != textHash)) {
			lineCount = 0;
			maxScroll = 0;
			topLine = 0;
			scrollable = false;

			textWidth = screenWidth - 6;
			viewHeight = Resources.layout[11];

			// Lines wrap at screenWidth - 40, while textWidth, set to screenWidth - 6, only places
			// the scroll bar.
			lines = wrapText(simpleparse(text, 0x00FFFFFF), font, screenWidth - 40);
			lineCount = lines.length;

			scrollable = (lineCount * lineHeight > viewHeight);
			if (scrollable) {
				maxScroll = (lineCount * lineHeight + lineHeight - 1 - viewHeight) / lineHeight;
			}

			scrollable = (lineCount * lineHeight > viewHeight);

			textHash = text.hashCode();
		}

		g.setFont(font);

		// clipRect intersects with the clip set above, so lines scrolled out of the text area are
		// cut off.
		g.clipRect(Resources.layout[8] - 1, Resources.layout[9], Resources.layout[10], Resources.layout[11]);

		if ((lines.length == 1) && (lines[0].length == 1)) // 只有一段文字时居中绘制
		{
			// The fragment's count field carries its colour, as simpleparse sets it.
			g.setColor(lines[0][0].count);
			g.drawString(lines[0][0].label, startX + screenWidth / 2, Resources.layout[9] - topLine * lineHeight,
					Graphics.TOP | Graphics.HCENTER);
		} else {
			for (int i = 0; i < lines.length; i++) {
				drawLine(lines[i], g, startX + Resources.layout[8], Resources.layout[9] + i * lineHeight - topLine
						* lineHeight);
			}
		}

		g.setClip(startX, startY, screenWidth, screenHeight);

		// With startX 0 and the text laid out, startX - 14 plus textWidth + 3 puts the bar at
		// screenWidth - 17.
		drawScrollBar(g, startX - 14, Resources.layout[9]);

		g.translate(0, -g.getTranslateY());

		g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);

		if (leftCommand != null)
			drawCommand(leftCommand, g, 0);
		if (rightCommand != null)
			drawCommand(rightCommand, g, 1);

		// Restores the caller's clip after drawCommand changed it. The font is restored next
		// because the text fallback in drawCommand switches fonts.
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

		if (lastFont != null)
			g.setFont(lastFont);
	}

	private static void drawLine(ItemInfo[] line, Graphics g, int startX, int startY) {
		if (line == null)
			return;

		Font f = g.getFont();

		// Fragments are placed side by side, each starting where the previous one's width in the
		// current font ended. Anchor 0x14 is TOP | LEFT.
		for (ItemInfo item : line) {
			g.setColor(item.count);
			g.drawString(item.label, startX, startY, 0x14);
			startX += f.stringWidth(item.label);
		}

	}

	private void drawCommand(String cmd, Graphics g, int location) {
		// Each known label selects an image index; any other label keeps -1 and is drawn as text.
		int type = -1;
		if (cmd.equals("选择")) {
			type = 1;
		} else if (cmd.equals("确定")) {
			type = 4;
		} else if (cmd.equals("返回")) {
			type = 3;
		} else if (cmd.equals("取消")) {
			type = 2;
		} else if (cmd.equals("刷新")) {
			type = 5;
		} else if (cmd.equals("退出")) {
			type = 6;
		} else if (cmd.equals("订购")) {
			type = 8;
		} else if (cmd.equals("本曲彩铃")) {
			type = 11;
		}

		// Without a matching image, the label is drawn as white text 10 pixels in from the left or
		// right screen edge.
		if (buttonImages != null && type >= 0 && type < buttonImages.length && buttonImages[type] != null) {
			if (location == 0) {
				g.setClip(Resources.commandOrigin[0], Resources.commandOrigin[1], buttonImages[type].getWidth(), buttonImages[type].getHeight());
				g.drawImage(buttonImages[type], Resources.commandOrigin[0], Resources.commandOrigin[1], 20);
			} else {
				int rcmdx = AppState.screenWidth - buttonImages[type].getWidth() - Resources.commandOrigin[0];
				g.setClip(rcmdx, Resources.commandOrigin[1], buttonImages[type].getWidth(), buttonImages[type].getHeight());
				g.drawImage(buttonImages[type], rcmdx, Resources.commandOrigin[1], 20);
			}
		} else {
			g.setFont(Resources.fonts[26]);
			g.setClip(0, Resources.commandOrigin[1], AppState.screenWidth, AppState.screenHeight - Resources.commandOrigin[1]);
			g.setColor(0x00FFFFFF);
			int cmdx;

			if (location == 0) {
				cmdx = 10;
			} else {
				cmdx = AppState.screenWidth - Resources.fonts[26].stringWidth(cmd) - 10;
			}

			g.drawString(cmd, cmdx, Resources.commandOrigin[1], 20);
		}
	}

	private void drawScrollBar(Graphics g, int startx, int starty) {
		// The step per scroll line shrinks until all the steps fit in the view less 24 pixels. It
		// is a field, so it never grows back for later text. With viewHeight 100, maxScroll 4 and
		// step 7, the 28 pixels fit, giving a thumb of 100 - 14 - 28 = 58 pixels.
		while (scrollBarThickness * maxScroll > viewHeight - 24)
			--scrollBarThickness;

		thumbLength = (short) (viewHeight - 14 - maxScroll * scrollBarThickness);

		if (thumbLength < 10)
			thumbLength = 10;

		// Two small triangles mark the ends of the track. The thumb starts 7 pixels down and moves
		// one step per topLine, so at topLine 4 it spans starty + 35 to starty + 93.
		if ((thumbLength < viewHeight) && (maxScroll > 0)) {
			g.setColor(0x00FFFFFF);

			g.drawLine(startx + textWidth + 3, starty + 1, startx + textWidth + 3, starty + 1);
			g.drawLine(startx + textWidth + 2, starty + 2, startx + textWidth + 4, starty + 2);
			g.drawLine(startx + textWidth + 1, starty + 3, startx + textWidth + 5, starty + 3);
			g.drawLine(startx + textWidth + 1, starty + viewHeight - 3, startx + textWidth + 5, starty + viewHeight - 3);
			g.drawLine(startx + textWidth + 2, starty + viewHeight - 2, startx + textWidth + 4, starty + viewHeight - 2);
			g.drawLine(startx + textWidth + 3, starty + viewHeight - 1, startx + textWidth + 3, starty + viewHeight - 1);

			g.setColor(0x00FFFFFF);
			g.fillRect(startx + textWidth + 2, starty + 7 + topLine * scrollBarThickness, 3, thumbLength);
		}
	}

	public final void scrollUp() {
		if (scrollable) {
			// Decrements first, then clamps at 0. Scrolling does nothing when the text fits.
			topLine = (--topLine < 0) ? 0 : topLine;
		}
	}

	public final void scrollDown() {
		if (scrollable) {
			topLine = (++topLine > maxScroll) ? maxScroll : topLine;
		}
	}

	public final String getTitle() {
		return title;
	}

	public final String toString() {
		return text;
	}

	public final boolean hasLeftCommand() {
		return (leftCommand != null);
	}

	public final boolean hasRightCommand() {
		return (rightCommand != null);
	}

	private ItemInfo[][] wrapText(Vector items, Font font, int width) {
		ItemInfo[][] lines = new ItemInfo[text.length() + 1][];   // a wrap at most per character of the text, then the last line

		Vector lineItem = new Vector();

		int tempWidth = 0;
		int totalWrapLines = 0;

		String tempWord = "";
		for (int i = 0; i < items.size(); ++i) {
			ItemInfo item = (ItemInfo) items.elementAt(i);
			String word = item.label;

			for (int j = 0; j < word.length(); ++j) {
				char c = word.charAt(j);
				int wordWidth = font.charWidth(c);

				// A character that would overflow the width, or a newline, closes the current
				// line. The pending piece then joins the line's fragments, which may also hold
				// pieces of earlier fragments. With width 50 and 10-pixel characters, abcdefg
				// gives abcde on one line and fg on the next.
				if (((tempWidth + wordWidth) > width) || (c == '\n')) {
					ItemInfo newItem = new ItemInfo(this);
					newItem.label = tempWord;
					newItem.count = item.count;

					lineItem.addElement(newItem);
					tempWord = "";
					tempWidth = 0;

					// The overflowing character is retried on the new line by stepping j back. A
					// newline is consumed and never drawn.
					if (c != '\n')
						--j;

					lines[totalWrapLines] = new ItemInfo[lineItem.size()];

					for (int k = 0; k < lines[totalWrapLines].length; ++k) {
						lines[totalWrapLines][k] = ((ItemInfo) lineItem.elementAt(k));
					}

					++totalWrapLines;

					lineItem.removeAllElements();
				} else {
					tempWord = tempWord + c;
					tempWidth += wordWidth;
				}
			}

			// Whatever remains of this fragment, possibly empty, stays on the current line, so the
			// next fragment continues that line in its own colour.
			ItemInfo newItem = new ItemInfo(this);
			newItem.label = tempWord;
			newItem.count = item.count;

			lineItem.addElement(newItem);
			tempWord = "";
		}

		if (lineItem.size() != 0) {
			lines[totalWrapLines] = new ItemInfo[lineItem.size()];

			for (int i = 0; i < lines[totalWrapLines].length; ++i) {
				lines[totalWrapLines][i] = ((ItemInfo) lineItem.elementAt(i));
			}

			++totalWrapLines;
		}

		ItemInfo[][] result = new ItemInfo[totalWrapLines][];

		for (int i = 0; i < totalWrapLines; ++i) {
			result[i] = new ItemInfo[lines[i].length];

			for (int j = lines[i].length - 1; j >= 0; --j) {
				result[i][j] = lines[i][j];
				lines[i][j] = null;
			}

			lines[i] = null;
		}

		return result;
	}

	// 将 [color=...]文字[/color] 标记拆分为带颜色的文字片段
	private Vector simpleparse(String text, int defaultColor) {
		// Text outside tags gets defaultColor, and the text between [color=...] and [/color] gets
		// the parsed colour. Text without tags becomes one fragment, and an empty text gives one
		// empty fragment.
		String targettext = text;
		int length = targettext.length();
		int endIndex = -1;
		int color = defaultColor;
		ItemInfo item;
		Vector tokens = new Vector();
		String token;
		for (int i = 0; (endIndex < length);) {
			if ((endIndex = targettext.indexOf("[color=", i)) == -1) {
				item = new ItemInfo(this);
				item.label = targettext.substring(i);
				item.count = color;
				tokens.addElement(item);
				break;
			}

			if (endIndex > i) {
				item = new ItemInfo(this);
				item.label = targettext.substring(i, endIndex);
				item.count = color;
				tokens.addElement(item);
			}

			// 93 is the character ], which ends the opening tag; colorSpec then runs from color=
			// up to it.
			int end = targettext.indexOf(93, endIndex);
			String colorSpec = targettext.substring(endIndex + 1, end);
			++end;
			endIndex = targettext.indexOf("[/color]", end);
			token = targettext.substring(end, endIndex);

			item = new ItemInfo(this);
			item.label = token;
			// substring(8) skips color= and two more characters. For example, [color=0xFF8800]
			// gives colorSpec color=0xFF8800, and FF8800 is parsed in base 16.
			item.count = Integer.parseInt(colorSpec.substring(8), 16);
			tokens.addElement(item);

			// [/color] is 8 characters long, so parsing resumes right after the closing tag. Text
			// that ends exactly there ends the loop with no empty trailing fragment.
			endIndex += 8;
			i = endIndex;
		}

		return tokens;
	}
}
